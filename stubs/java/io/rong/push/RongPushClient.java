// Stand-in for RongCloud's io.rong.push.RongPushClient (Xiaomi push registration): plain, nothing to register with here.
package io.rong.push;

import android.content.Context;

/**
 * Vendor push registration. There is no vendor push service on this machine, so registering does
 * nothing; IM messages reach the app through the IM client itself.
 */
public class RongPushClient {

    public static void registerMiPush(Context context, String appId, String appKey) {
    }
}
