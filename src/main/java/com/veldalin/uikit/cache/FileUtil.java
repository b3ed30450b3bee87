/*
 * Returns a file path inside a directory under the external storage root; only the directories are
 * created, never the file itself.
 */
package com.veldalin.uikit.cache;

import android.os.Environment;

import java.io.File;

public class FileUtil {
    /**
     * 外部存储根目录下 relDir 里名为 fileName 的文件；relDir 不存在时先创建。
     */
    public static File getDestinationInExternalPublicDir(String relDir, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), relDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }
}
