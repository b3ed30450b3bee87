package com.veldalin.tool;

/**
 * 项目日志，按 android.util.Log 的写法调用，输出到 logcat。
 * The first String is the message; any further arguments are appended to it, each after a space
 * (a Throwable as its stack trace). So Log.d(TAG, "start") logs "LocationUtil start".
 * Nothing is logged in a process until init() has run there (AppApplication calls it in the
 * processes that want logs).
 */
public class Log {
    private static final String TAG = "veldalin";
    private static boolean sInit = false;

    public static void init() {
        sInit = true;
    }

    public static void d(String message, Object... args) {
        if (sInit) android.util.Log.d(TAG, join(message, args));
    }

    public static void i(String message, Object... args) {
        if (sInit) android.util.Log.i(TAG, join(message, args));
    }

    public static void e(String message, Object... args) {
        if (sInit) android.util.Log.e(TAG, join(message, args));
    }

    public static void e(Throwable throwable) {
        if (sInit) android.util.Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        if (sInit) android.util.Log.e(TAG, join(message, args), throwable);
    }

    private static String join(String message, Object[] args) {
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            sb.append(' ').append(arg instanceof Throwable
                    ? android.util.Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
        }
        return sb.toString();
    }
}
