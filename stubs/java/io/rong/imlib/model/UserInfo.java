// Stand-in for RongCloud IMLib's io.rong.imlib.model.UserInfo: the sender shown with a message.
package io.rong.imlib.model;

import android.net.Uri;

/**
 * Who sent a message: id, display name and avatar.
 */
public class UserInfo {
    private String userId;
    private String name;
    private Uri portraitUri;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }

    String getUserId() {
        return userId;
    }
}
