package com.veldalin.gallery.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The gallery's toasts: those of {@link com.veldalin.tool.ToastUtils}, plus one with a duration in
 * milliseconds.
 */
public class ToastUtils extends com.veldalin.tool.ToastUtils {
    /**
     * Shows text for about duration ms: the toast is cancelled when the time is up. A toast can
     * last no longer than Toast.LENGTH_LONG (3.5 s).
     */
    public static void showToast(Context context, String text, int duration) {
        final Toast toast = Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
        new Handler(Looper.getMainLooper()).postDelayed(toast::cancel, duration);
    }
}
