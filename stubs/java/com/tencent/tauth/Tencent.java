// Stand-in for the QQ SDK's com.tencent.tauth.Tencent, with a stand-in for the QQ app itself.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * The app's handle on QQ. QQ accepts every share at once: the listener's onComplete follows on the
 * main thread. The shares' params are kept in {@link #SHARED}.
 */
public class Tencent {
    /** The params of the shares QQ has received, oldest first. */
    public static final java.util.List<Bundle> SHARED = new java.util.ArrayList<>();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        SHARED.add(params);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new JSONObject());
            }
        });
    }
}
