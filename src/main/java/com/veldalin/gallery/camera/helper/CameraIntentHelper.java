/*
 * A photo is requested by first inserting an empty JPEG entry into the MediaStore and passing its
 * Uri to the camera app as EXTRA_OUTPUT. The Uri and the start time are kept in fields between
 * startCameraIntent and onActivityResult. On success the callback receives the Uri and the
 * orientation MediaStore recorded for it; on any other result the empty entry is deleted through
 * the callback and onCanceled follows.
 */
package com.veldalin.gallery.camera.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.Date;

/**
 * Takes a photo with the system camera into a new MediaStore entry and reports it to the
 * callback. The activity must pass every onActivityResult to {@link #onActivityResult}; results
 * of other requests are ignored.
 */
public class CameraIntentHelper {
    /**
     * The activity's other request codes must not be 1005, or their results would be taken for a
     * photo.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 1005;

    private final Activity mActivity;
    private final CameraIntentHelperCallback mCallback;
    /**
     * The destination of the photo in progress; it is null when no photo is pending.
     */
    private Uri mPhotoUri;
    private Date mDateCameraIntentStarted;

    public CameraIntentHelper(Activity activity, CameraIntentHelperCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Opens the camera app. Needs the camera permission and mounted external storage.
     */
    public void startCameraIntent() {
        // This is checked before anything is inserted, so a failure here leaves no empty entry
        // behind.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mCallback.onSdCardNotMounted();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            mCallback.onCouldNotTakePhoto();
            return;
        }
        try {
            // The start time both names the entry, e.g. "IMG_" plus its millisecond value, and is
            // reported with the photo.
            mDateCameraIntentStarted = new Date();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "IMG_" + mDateCameraIntentStarted.getTime());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // A null Uri means the provider made no entry, so the camera is not opened.
            mPhotoUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (mPhotoUri == null) {
                mCallback.onCouldNotTakePhoto();
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            mActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        } catch (Exception e) {
            mCallback.logException(e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_TAKE_PHOTO) {
            return;
        }
        Uri photoUri = mPhotoUri;
        // The field is cleared before the callbacks run, so a repeated OK result reports
        // onPhotoUriNotFound instead of the same photo twice.
        mPhotoUri = null;
        if (resultCode == Activity.RESULT_OK) {
            if (photoUri == null) {
                mCallback.onPhotoUriNotFound();
            } else {
                mCallback.onPhotoUriFound(mDateCameraIntentStarted, photoUri, getRotation(photoUri));
            }
        } else {
            // The entry made for the photo stays empty.
            if (photoUri != null) {
                mCallback.deletePhotoWithUri(photoUri);
            }
            mCallback.onCanceled();
        }
    }

    /**
     * The orientation MediaStore recorded for the photo, 0 when unknown.
     */
    private int getRotation(Uri photoUri) {
        try (Cursor cursor = mActivity.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // A null cursor, an empty cursor or a failed query all give 0.
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
