/*
 * Converts dp to px with the whole system's display density. At density 2.0, 44dp gives 88px.
 */
package com.veldalin.tool;

import android.content.res.Resources;

public class DimenUtils {
    /**
     * dp 转 px，按系统屏幕密度计算，四舍五入；负值同样换算（-44dp 得到负的 px）。
     */
    public static int dip2px(float dpValue) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dpValue * scale);
    }
}
