package com.veldalin.gallery.utils;

import android.content.Intent;
import android.net.Uri;

import com.veldalin.gallery.PickerActivity;

import java.util.List;

/**
 * Reads the result the picker returns to onActivityResult.
 */
public class PicturePickerUtils {
    /**
     * The chosen images, in the order they were picked.
     */
    public static List<Uri> obtainResult(Intent data) {
        return data.getParcelableArrayListExtra(PickerActivity.EXTRA_RESULT_SELECTION);
    }

    /**
     * True when the user asked to send the originals, so the caller should not compress them.
     */
    public static boolean isOriginal(Intent data) {
        return data.getBooleanExtra(PickerActivity.EXTRA_RESULT_ORIGINAL, false);
    }
}
