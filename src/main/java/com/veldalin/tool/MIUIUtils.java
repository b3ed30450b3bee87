/*
 * Detects MIUI by asking the getprop command for the MIUI version property.
 */
package com.veldalin.tool;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MIUIUtils {
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * 是否小米 MIUI 系统：读系统属性 ro.miui.ui.version.name（getprop），没有该属性或读取失败时为 false。
     */
    public static boolean isMIUI() {
        BufferedReader reader = null;
        try {
            // Each call starts a new getprop process, and the answer is not cached.
            Process process = Runtime.getRuntime().exec(new String[]{"getprop", KEY_MIUI_VERSION_NAME});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            // Only the first output line counts. An unset property prints an empty line, and
            // output that is only whitespace is also treated as not MIUI.
            return !TextUtils.isEmpty(line) && !TextUtils.isEmpty(line.trim());
        } catch (Exception e) {
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
