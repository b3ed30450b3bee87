// Stand-in for RongCloud IMLib's io.rong.message.TextMessage: a text message body.
package io.rong.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.MessageContent;

/**
 * A plain text body.
 */
public class TextMessage extends MessageContent {
    /**
     * Only the text is kept and parceled here. RongCloud's TextMessage also carries an extra
     * string, which this stub neither stores nor parcels.
     */
    private String content;

    public static TextMessage obtain(String text) {
        TextMessage message = new TextMessage();
        message.content = text;
        return message;
    }

    public String getContent() {
        return content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeUserInfo(dest);
        dest.writeString(content);
    }

    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel in) {
            TextMessage message = new TextMessage();
            message.readUserInfo(in);
            message.content = in.readString();
            return message;
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
