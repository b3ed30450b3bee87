/*
 * Turns a Uri into a file system path. Uris with the file scheme or no scheme give their path
 * directly, content Uris are looked up in MediaStore, and any other scheme returns null.
 */
package com.veldalin.tool;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {
    /**
     * Uri 转文件路径：无 scheme 或 file: 取其路径，content: 查 MediaStore 的 DATA 列；查不到时返回 null。
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String data = null;
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Only the DATA column is asked for. A provider without it gives index -1 below, so
            // data stays null.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // Runs whenever a cursor was opened, including when the result is empty.
                cursor.close();
            }
        }
        return data;
    }
}
