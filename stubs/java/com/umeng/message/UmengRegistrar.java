// Stand-in for Umeng push's com.umeng.message.UmengRegistrar: the device token of this install.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The push device token: made once per install and kept in preferences.
 */
public class UmengRegistrar {
    private static final String PREFS = "umeng_push";
    private static final String KEY_TOKEN = "device_token";

    public static synchronized String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
