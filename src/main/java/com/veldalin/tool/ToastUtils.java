/*
 * Shows short toasts from either a string or a string resource.
 */
package com.veldalin.tool;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * 短提示。Must be called on the main thread.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * resId must name a string resource.
     */
    public static void showToast(Context context, @StringRes int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
