/*
 * Formats message timestamps as relative text and decides the quiet-night window, both in the
 * device's default time zone.
 */
package com.veldalin.tool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeTransform {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    /**
     * 消息时间显示（毫秒）：一分钟内（含将来的时间）"刚刚"，一小时内"N分钟前"，今天"N小时前"，
     * 昨天"昨天 HH:mm"，今年"MM-dd HH:mm"，更早"yyyy-MM-dd HH:mm"。
     */
    public static String dayToNow(long time) {
        long now = System.currentTimeMillis();
        long diff = now - time;
        // A negative diff, meaning a time in the future, also lands here.
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long startOfToday = today.getTimeInMillis();
        // Covers times earlier today that are over an hour old. At 15:00, a message from 13:30 has
        // a diff of 90 minutes and shows "1小时前".
        if (time >= startOfToday) {
            return diff / HOUR + "小时前";
        }
        today.add(Calendar.DAY_OF_MONTH, -1);
        // Compares against the start of yesterday. A message sent at 23:00 and seen at 00:30 is
        // only 90 minutes old but shows "昨天 23:00".
        if (time >= today.getTimeInMillis()) {
            return "昨天 " + format("HH:mm", time);
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Compared with the current calendar year, so in January a message from the previous
        // December shows its full year.
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return format("MM-dd HH:mm", time);
        }
        return format("yyyy-MM-dd HH:mm", time);
    }

    /**
     * 是否夜间（本地时间 23:00 至次日 07:00 之前），夜间不弹消息通知。
     */
    public static boolean isNight(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // For example, 23:30 and 06:59 count as night, and 07:00 does not.
        return hour >= 23 || hour < 7;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
