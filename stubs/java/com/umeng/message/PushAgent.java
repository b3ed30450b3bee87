// Stand-in for Umeng push's com.umeng.message.PushAgent: holds the app's push handlers.
package com.umeng.message;

import android.content.Context;

/**
 * The app's push settings: the handlers for incoming messages and tapped notifications, and
 * whether push is enabled. Nothing delivers messages yet (that is the push service's part).
 */
public class PushAgent {
    private static PushAgent sInstance;

    final Context context;
    UmengMessageHandler messageHandler;
    UmengNotificationClickHandler notificationClickHandler;
    boolean enabled;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public void enable() {
        enabled = true;
    }
}
