package com.veldalin.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.veldalin.gallery.engine.LoadEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the picture picker ({@link PickerActivity}) for a result, for example
 * Picker.from(this).count(1).enableCamera(true).setEngine(engine).forResult(requestCode).
 * The result is read with {@link com.veldalin.gallery.utils.PicturePickerUtils}.
 */
public class Picker {
    private final Activity mActivity;
    private int mCount = 1;
    private boolean mEnableCamera;
    private ArrayList<Uri> mResume = new ArrayList<>();
    private LoadEngine mEngine;
    private boolean mIsSingleChat;

    private Picker(Activity activity) {
        mActivity = activity;
    }

    public static Picker from(Activity activity) {
        return new Picker(activity);
    }

    /**
     * The most pictures that can be picked.
     */
    public Picker count(int count) {
        mCount = count;
        return this;
    }

    /**
     * Puts a camera cell first in the grid.
     */
    public Picker enableCamera(boolean enableCamera) {
        mEnableCamera = enableCamera;
        return this;
    }

    /**
     * The pictures already picked, shown as selected.
     */
    public Picker resume(List<Uri> selected) {
        mResume = new ArrayList<>(selected);
        return this;
    }

    public Picker setEngine(LoadEngine engine) {
        mEngine = engine;
        return this;
    }

    /**
     * In a private chat a picked picture can also be drawn on; the drawing then comes back with
     * result code 1 and its path in "ARGUMENT_DRAWING_DESTINATION".
     */
    public Picker setIsSingleChat(boolean isSingleChat) {
        mIsSingleChat = isSingleChat;
        return this;
    }

    public void forResult(int requestCode) {
        if (mEngine == null) {
            throw new IllegalStateException(LoadEngine.INITIALIZE_ENGINE_ERROR);
        }
        Intent intent = new Intent(mActivity, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_COUNT, mCount);
        intent.putExtra(PickerActivity.EXTRA_ENABLE_CAMERA, mEnableCamera);
        intent.putParcelableArrayListExtra(PickerActivity.EXTRA_RESUME, mResume);
        intent.putExtra(PickerActivity.EXTRA_ENGINE, mEngine);
        intent.putExtra(PickerActivity.EXTRA_SINGLE_CHAT, mIsSingleChat);
        mActivity.startActivityForResult(intent, requestCode);
    }
}
