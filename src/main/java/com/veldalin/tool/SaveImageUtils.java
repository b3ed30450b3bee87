/*
 * Saves a bitmap as a JPEG at quality 100 in the tuyo folder of external storage and asks the
 * media scanner to index it.
 */
package com.veldalin.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class SaveImageUtils {
    /**
     * 把图片以 JPEG 存到外部存储的 tuyo 目录并通知图库扫描。
     *
     * @return 保存的文件路径，失败时为 null
     */
    public static String saveImageToGallery(Context context, Bitmap bmp) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "tuyo");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // Named by the current time in milliseconds, so two saves in the same millisecond write to
        // the same file.
        File file = new File(appDir, System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also reached when the directory could not be made, since FileOutputStream then
            // throws.
            return null;
        }
        // Sent only after a successful write, so the scanner is only pointed at a finished file.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }
}
