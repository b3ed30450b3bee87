// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent: plain, page and session statistics go nowhere.
package com.umeng.analytics;

import android.content.Context;

/**
 * Page and session statistics. There is no statistics service here, so every call does nothing.
 */
public class MobclickAgent {

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
