// Stand-in for Umeng push's com.umeng.message.UmengNotificationClickHandler: reacts to a tapped push notification.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Told when the user taps a push notification carrying a custom action; apps override
 * dealWithCustomAction.
 */
public class UmengNotificationClickHandler {

    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
