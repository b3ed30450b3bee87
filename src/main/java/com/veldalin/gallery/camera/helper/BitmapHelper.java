package com.veldalin.gallery.camera.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Helpers for camera photos.
 */
public class BitmapHelper {
    /**
     * Removes the image behind uri: a file:// uri deletes the file, a content:// uri its
     * MediaStore entry. Nothing happens when it is already gone.
     */
    public static void deleteImageWithUriIfExists(Uri uri, Context context) {
        if (uri == null) {
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                file.delete();
            }
        } else {
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
