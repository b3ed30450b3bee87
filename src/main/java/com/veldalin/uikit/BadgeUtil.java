package com.veldalin.uikit;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标角标（未读数）
 */
public class BadgeUtil {

    /**
     * 发出 BADGE_COUNT_UPDATE 广播（三星、LG 等桌面支持），0 清除角标。Launchers that do not listen
     * ignore it; nothing is sent when the app has no launcher activity.
     */
    public static void setBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
