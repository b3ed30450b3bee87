// Stand-in for RongCloud IMLib's io.rong.message.ImageMessage: an image message body.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.MessageContent;

/**
 * An image body: the thumbnail and local file on the sending device, the remote address set once
 * the image is uploaded by the client, and a free extra string.
 */
public class ImageMessage extends MessageContent {
    private Uri thumUri;
    private Uri localUri;
    private Uri remoteUri;
    /**
     * The full flag is only set by obtain and carried through parceling. RongCloud's ImageMessage
     * exposes it through isFull(), but this stub has no getter for it.
     */
    private boolean full;
    private String extra;

    public static ImageMessage obtain(Uri thumUri, Uri localUri, boolean isFull) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumUri;
        message.localUri = localUri;
        message.full = isFull;
        return message;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(Uri remoteUri) {
        this.remoteUri = remoteUri;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeUserInfo(dest);
        dest.writeString(thumUri == null ? null : thumUri.toString());
        dest.writeString(localUri == null ? null : localUri.toString());
        dest.writeString(remoteUri == null ? null : remoteUri.toString());
        dest.writeInt(full ? 1 : 0);
        dest.writeString(extra);
    }

    private static Uri readUri(Parcel in) {
        String s = in.readString();
        return s == null ? null : Uri.parse(s);
    }

    public static final Parcelable.Creator<ImageMessage> CREATOR = new Parcelable.Creator<ImageMessage>() {
        @Override
        public ImageMessage createFromParcel(Parcel in) {
            ImageMessage message = new ImageMessage();
            message.readUserInfo(in);
            message.thumUri = readUri(in);
            message.localUri = readUri(in);
            message.remoteUri = readUri(in);
            message.full = in.readInt() == 1;
            message.extra = in.readString();
            return message;
        }

        @Override
        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };
}
