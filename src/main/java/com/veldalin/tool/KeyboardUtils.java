/*
 * Hides the soft keyboard for the window that holds a given view.
 */
package com.veldalin.tool;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    /**
     * 收起 view 所在窗口的软键盘
     */
    public static void closeSoftKeyboard(View view) {
        // The view should be attached to a window so that getWindowToken has a token to hand over.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
