package com.veldalin.gallery.camera.helper;

import android.net.Uri;

import java.util.Date;

/**
 * What {@link CameraIntentHelper} reports about a photo taken with the system camera.
 */
public interface CameraIntentHelperCallback {
    /**
     * The photo was taken and stored at photoUri, which must be turned by rotateXDegrees to show
     * upright.
     */
    void onPhotoUriFound(Date dateCameraIntentStarted, Uri photoUri, int rotateXDegrees);

    /**
     * The (empty) entry made for a photo that was not taken should be removed.
     */
    void deletePhotoWithUri(Uri photoUri);

    /**
     * There is no external storage to put the photo in.
     */
    void onSdCardNotMounted();

    void onCanceled();

    /**
     * No camera app can take the photo, or its destination could not be made.
     */
    void onCouldNotTakePhoto();

    /**
     * The camera came back, but where the photo went is no longer known.
     */
    void onPhotoUriNotFound();

    void logException(Exception e);
}
