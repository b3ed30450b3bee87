// Stand-in for Umeng push's com.umeng.message.UTrack: plain, click statistics go nowhere.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Push statistics. There is no statistics service here, so tracking does nothing.
 */
public class UTrack {
    private static final UTrack sInstance = new UTrack();

    public static UTrack getInstance(Context context) {
        return sInstance;
    }

    public void trackMsgClick(UMessage msg) {
    }
}
