package com.veldalin.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtils {
    /**
     * 微信分享缩略图的最长边（px）
     */
    private static final int THUMB_SIZE = 150;

    /**
     * 按比例缩放成分享缩略图，最长边为 THUMB_SIZE。Always returns a new bitmap, since the caller
     * recycles the result and the source may still be in use.
     */
    public static Bitmap bitmapBig(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) THUMB_SIZE / Math.max(width, height);
        int w = Math.max(1, Math.round(width * scale));
        int h = Math.max(1, Math.round(height * scale));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, w, h, true);
        return thumb == bitmap ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : thumb;
    }

    /**
     * 在图片副本上加二维码和昵称：二维码画在右下角，边长为图片较短边的 1/5；昵称用 color 画在二维码左侧、
     * 与其底边对齐。The source bitmap is left untouched (it may sit in the image cache).
     */
    public static Bitmap getQRcodePicture(Bitmap src, Bitmap qrcode, String nickName, int color) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        int width = result.getWidth();
        int height = result.getHeight();
        int qrSize = Math.min(width, height) / 5;
        int margin = qrSize / 8;
        Rect qrRect = new Rect(width - margin - qrSize, height - margin - qrSize, width - margin, height - margin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (qrcode != null) {
            canvas.drawBitmap(qrcode, null, qrRect, paint);
        }
        if (nickName != null && nickName.length() > 0) {
            paint.setColor(color);
            paint.setTextSize(Math.max(12, qrSize / 5));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(nickName, qrRect.left - margin, qrRect.bottom - paint.descent(), paint);
        }
        return result;
    }
}
