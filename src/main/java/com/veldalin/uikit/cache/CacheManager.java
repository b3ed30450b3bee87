/*
 * Measures and clears the app's internal and external cache directories through two AsyncHelper
 * tasks, using the application context from AppApplication. CalculateTask sums file sizes
 * recursively. ClearTask clears ImageLoader's caches first, then deletes everything else under
 * both directories.
 */
package com.veldalin.uikit.cache;

import android.content.Context;
import android.text.format.Formatter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldalin.global.AppApplication;

import java.io.File;

/**
 * 应用缓存：内部与外部缓存目录（其中含 ImageLoader 的磁盘缓存和下载的 GIF）。
 */
public class CacheManager {

    private Context getContext() {
        return AppApplication.getInstance();
    }

    private File[] getCacheDirs() {
        // getExternalCacheDir can return null when external storage is unavailable; getSize and
        // deleteContents both accept a null directory.
        return new File[]{getContext().getCacheDir(), getContext().getExternalCacheDir()};
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // A plain file counts by its length; a directory sums its children, and one that cannot be
        // listed counts as 0.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /**
     * 删除目录下的内容（目录本身保留），跳过 keep
     */
    private static void deleteContents(File dir, File keep) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.equals(keep)) {
                continue;
            }
            // A subdirectory is emptied before delete, because File.delete removes only empty
            // directories; a directory that still holds keep stays.
            if (child.isDirectory()) {
                deleteContents(child, keep);
            }
            child.delete();
        }
    }

    /**
     * 计算缓存大小，完成后 getCacheSize() 给出格式化的大小（如 "3.25 MB"）
     */
    public class CalculateTask extends AsyncHelper {
        private long mSize;

        @Override
        protected void doInBackground() {
            long size = 0;
            for (File dir : getCacheDirs()) {
                size += getSize(dir);
            }
            // Written on the background thread and read by getCacheSize after onAsyncFinish; until
            // then it is 0 or the previous total.
            mSize = size;
        }

        public String getCacheSize() {
            return Formatter.formatFileSize(getContext(), mSize);
        }
    }

    /**
     * 清除缓存。ImageLoader's disk cache is cleared through ImageLoader, so its index stays
     * consistent; the rest of the cache dirs is deleted file by file.
     */
    public class ClearTask extends AsyncHelper {

        @Override
        protected void doInBackground() {
            File imageCacheDir = null;
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (imageLoader.isInited()) {
                imageCacheDir = imageLoader.getDiskCache().getDirectory();
                imageLoader.clearMemoryCache();
                imageLoader.clearDiskCache();
            }
            for (File dir : getCacheDirs()) {
                deleteContents(dir, imageCacheDir);
            }
        }
    }
}
