/*
 * Shrinks and rotates a picture file into a JPEG copy in the cache. get makes a fresh instance and
 * load stores the source. compress must come after load, since it reads mFile. The work runs on
 * the calling thread and decodes the file twice, once for its size and once for its pixels.
 */
package com.veldalin.uikit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.veldalin.tool.ShareUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片压缩：Compressor.get(context).load(file).compress()。
 * The picture is scaled to fit MAX_SIZE x MAX_SIZE, turned upright by its EXIF orientation and
 * written as a JPEG (quality QUALITY) to the app's cache dir "compressor", under the source's name.
 */
public class Compressor {
    /**
     * Largest side, in px, of the written picture.
     */
    private static final int MAX_SIZE = 1280;
    private static final int QUALITY = 80;

    private final Context mContext;
    private File mFile;

    private Compressor(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Compressor get(Context context) {
        return new Compressor(context);
    }

    public Compressor load(File file) {
        mFile = file;
        return this;
    }

    /**
     * 返回压缩后的文件。GIFs (which would lose their animation) and files that cannot be decoded or
     * written come back unchanged. Large pictures can still throw OutOfMemoryError.
     */
    public File compress() {
        // Decided only from the file name, through ShareUtils.isGif.
        if (ShareUtils.isGif(mFile.getName())) {
            return mFile;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        int sample = 1;
        // Picks the largest power-of-two sample that keeps both sides at or above MAX_SIZE after
        // sampling. For 4000x3000, sample 4 would give 1000, under 1280, so sample 2 is used and
        // the decode is about 2000x1500.
        while (options.outWidth / (sample * 2) >= MAX_SIZE || options.outHeight / (sample * 2) >= MAX_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        if (bitmap == null) {
            return mFile;
        }
        Matrix matrix = new Matrix();
        // Finishes the exact fit: 2000x1500 scales by 0.64 to 1280x960. A picture already within
        // MAX_SIZE keeps a scale of 1.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        // Rotating after scaling does not change the side lengths, so MAX_SIZE still bounds the
        // turned picture.
        matrix.postRotate(getRotation(mFile));
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File dir = new File(mContext.getCacheDir(), "compressor");
        dir.mkdirs();
        String name = mFile.getName();
        int dot = name.lastIndexOf('.');
        // The extension is swapped for .jpg, so two sources with the same base name overwrite each
        // other's output.
        File out = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(out);
            try {
                scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mFile;
        } finally {
            // createBitmap can return the source bitmap itself when nothing changes, so it is
            // recycled only once.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
        }
        return out;
    }

    /**
     * Maps the EXIF orientation tag to degrees. Mirrored orientations, a missing tag or an
     * unreadable file all give 0.
     */
    private static int getRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
