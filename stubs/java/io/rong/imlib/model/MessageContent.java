// Stand-in for RongCloud IMLib's io.rong.imlib.model.MessageContent: the base of message bodies.
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The body of a message, carrying the sender's user info. Subclasses parcel their own fields
 * after the user info.
 */
public abstract class MessageContent implements Parcelable {
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    protected void writeUserInfo(Parcel dest) {
        dest.writeInt(userInfo == null ? 0 : 1);
        if (userInfo != null) {
            dest.writeString(userInfo.getUserId());
            dest.writeString(userInfo.getName());
            dest.writeString(userInfo.getPortraitUri() == null ? null : userInfo.getPortraitUri().toString());
        }
    }

    protected void readUserInfo(Parcel in) {
        if (in.readInt() == 1) {
            String id = in.readString();
            String name = in.readString();
            String portrait = in.readString();
            userInfo = new UserInfo(id, name, portrait == null ? null : Uri.parse(portrait));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
