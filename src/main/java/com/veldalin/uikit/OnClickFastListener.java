/*
 * Forwards a click to onFastClick only when a second has passed since the last forwarded click;
 * each listener instance keeps its own timer.
 */
package com.veldalin.uikit;

import android.view.View;

/**
 * 防连点：距上次有效点击不足 MIN_CLICK_DELAY_TIME 的点击被忽略。
 */
public abstract class OnClickFastListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    private long mLastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // mLastClickTime starts at 0, so the first click always passes.
        if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            onFastClick(v);
        }
    }

    public abstract void onFastClick(View v);
}
