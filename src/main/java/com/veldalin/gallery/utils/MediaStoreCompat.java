package com.veldalin.gallery.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * MediaStore and camera helpers.
 */
public class MediaStoreCompat {
    /**
     * Whether the device has any camera, front or back.
     */
    public static boolean hasCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
