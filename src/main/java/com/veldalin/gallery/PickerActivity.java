/*
 * The screen first reads its extras and closes at once if no load engine was passed. It then
 * builds the grid, whose adapter reads mImages and mSelected directly; mImages is filled from the
 * MediaStore once the storage permission is held, either at once or after the prompt. Every tap
 * changes mSelected and then redraws both the grid and the bottom bar, so the check marks and
 * button states always follow the list. Album and camera results both leave through finishWith.
 * Camera photos only arrive because onActivityResult hands every result to CameraIntentHelper,
 * whose callback then calls finishWith.
 */
package com.veldalin.gallery;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.gallery.camera.helper.BitmapHelper;
import com.veldalin.gallery.camera.helper.CameraIntentHelper;
import com.veldalin.gallery.camera.helper.CameraIntentHelperCallback;
import com.veldalin.gallery.engine.LoadEngine;
import com.veldalin.gallery.utils.BundleUtils;
import com.veldalin.gallery.utils.ToastUtils;
import com.jiuwuliao.drawing.DrawingActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * The picture picker opened by {@link Picker}: the MediaStore's images, newest first, in a grid
 * (a camera cell first when enabled). Tapping a picture selects or unselects it, up to the count;
 * "预览" pages through the selection, "原图" asks for uncompressed sending, "确定" returns it.
 * A photo taken with the camera cell returns at once. In a private chat "涂鸦" draws on the one
 * selected picture and returns the drawing with result code 1.
 * <p>
 * The result (RESULT_OK): the Uris under EXTRA_RESULT_SELECTION, the original flag under
 * EXTRA_RESULT_ORIGINAL and the int "type", how the picture was got: TYPE_ALBUM or TYPE_CAMERA.
 */
public class PickerActivity extends AppCompatActivity {
    public static final String EXTRA_COUNT = BundleUtils.buildKey(PickerActivity.class, "EXTRA_COUNT");
    public static final String EXTRA_ENABLE_CAMERA = BundleUtils.buildKey(PickerActivity.class, "EXTRA_ENABLE_CAMERA");
    /**
     * A list of Uris that becomes the starting selection, so reopening the picker keeps earlier
     * choices; these Uris need not be among the loaded images.
     */
    public static final String EXTRA_RESUME = BundleUtils.buildKey(PickerActivity.class, "EXTRA_RESUME");
    /**
     * A Parcelable LoadEngine that draws every cell and sets the grid's scroll behaviour; without
     * it onCreate shows an error and finishes.
     */
    public static final String EXTRA_ENGINE = BundleUtils.buildKey(PickerActivity.class, "EXTRA_ENGINE");
    public static final String EXTRA_SINGLE_CHAT = BundleUtils.buildKey(PickerActivity.class, "EXTRA_SINGLE_CHAT");
    public static final String EXTRA_RESULT_SELECTION = BundleUtils.buildKey(PickerActivity.class, "EXTRA_RESULT_SELECTION");
    public static final String EXTRA_RESULT_ORIGINAL = BundleUtils.buildKey(PickerActivity.class, "EXTRA_RESULT_ORIGINAL");
    /**
     * Sent under the plain key "type" by finishWith; only TYPE_ALBUM results can carry the
     * original flag.
     */
    public static final int TYPE_ALBUM = 0;
    public static final int TYPE_CAMERA = 1;
    /**
     * The result code of a drawing, as PicViewActivity returns it too.
     */
    public static final int RESULT_DRAWING = 1;

    /**
     * REQUEST_STORAGE and REQUEST_CAMERA are permission request codes, and REQUEST_DRAWING is an
     * activity request code; all differ from CameraIntentHelper.REQUEST_CODE_TAKE_PHOTO, so
     * onActivityResult can tell a drawing from a photo.
     */
    private static final int REQUEST_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_DRAWING = 3;

    /**
     * The most pictures that may be selected; it defaults to 1, which makes toggle move the
     * selection instead of refusing.
     */
    private int mCount;
    private boolean mEnableCamera;
    private LoadEngine mEngine;
    /**
     * The images, newest first; with the camera cell on, grid position p shows mImages[p - 1].
     */
    private ArrayList<Uri> mImages = new ArrayList<>();
    /**
     * The selection in tap order, shared by the adapter's check marks, the preview, the drawing
     * button and the result.
     */
    private ArrayList<Uri> mSelected;
    private CameraIntentHelper mCameraIntentHelper;

    private GridView mGridView;
    private TextView mPreview;
    private CheckBox mOriginal;
    private TextView mDrawing;
    private Button mConfirm;
    private PictureAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("选择图片");
        }
        mCount = getIntent().getIntExtra(EXTRA_COUNT, 1);
        mEnableCamera = getIntent().getBooleanExtra(EXTRA_ENABLE_CAMERA, false);
        mEngine = getIntent().getParcelableExtra(EXTRA_ENGINE);
        // A missing extra gives null, so an empty list replaces it and later code never needs a
        // null check.
        mSelected = getIntent().getParcelableArrayListExtra(EXTRA_RESUME);
        if (mSelected == null) {
            mSelected = new ArrayList<>();
        }
        if (mEngine == null) {
            ToastUtils.showToast(this, LoadEngine.INITIALIZE_ENGINE_ERROR);
            finish();
            return;
        }

        mGridView = (GridView) findViewById(R.id.gv_picker);
        mPreview = (TextView) findViewById(R.id.tv_preview);
        mOriginal = (CheckBox) findViewById(R.id.cb_original);
        mDrawing = (TextView) findViewById(R.id.tv_drawing);
        mConfirm = (Button) findViewById(R.id.bt_confirm);
        // The drawing button exists only for a private chat; elsewhere it is GONE, although
        // updateBottomBar still sets its enabled state.
        mDrawing.setVisibility(getIntent().getBooleanExtra(EXTRA_SINGLE_CHAT, false) ? View.VISIBLE : View.GONE);

        mAdapter = new PictureAdapter();
        mGridView.setAdapter(mAdapter);
        // The engine may install its own scroll listener on the grid, for example to pause loading
        // while the grid scrolls.
        mEngine.scrolling(mGridView);
        mGridView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the camera cell only when the camera is enabled; otherwise it is the
            // newest image.
            if (mEnableCamera && position == 0) {
                takePhoto();
            } else {
                toggle(mAdapter.getItem(position));
            }
        });
        // The preview opens at the first selected picture and is given the same engine to load its
        // pages.
        mPreview.setOnClickListener(v -> ImageViewActivity.startActivity(this, mSelected, 0, mEngine));
        mDrawing.setOnClickListener(v -> {
            Intent intent = new Intent(this, DrawingActivity.class);
            // updateBottomBar enables this button only when exactly one picture is selected, so
            // index 0 is that picture.
            intent.putExtra("ARGUMENT_BACKGROUND_IMAGE", mSelected.get(0).toString());
            startActivityForResult(intent, REQUEST_DRAWING);
        });
        // Confirm is enabled only with a non-empty selection, so the returned list has at least
        // one Uri.
        mConfirm.setOnClickListener(v -> finishWith(mSelected, TYPE_ALBUM));
        // This runs before any image is loaded, so a resumed selection already shows in the count,
        // e.g. "确定(2/9)".
        updateBottomBar();

        // The helper must exist before any activity result can arrive, because onActivityResult
        // calls it unconditionally.
        mCameraIntentHelper = new CameraIntentHelper(this, new CameraIntentHelperCallback() {
            @Override
            public void onPhotoUriFound(Date dateCameraIntentStarted, Uri photoUri, int rotateXDegrees) {
                ArrayList<Uri> photo = new ArrayList<>();
                photo.add(photoUri);
                // A camera photo bypasses the selection: it is returned alone, with the original
                // flag false.
                finishWith(photo, TYPE_CAMERA);
            }

            @Override
            public void deletePhotoWithUri(Uri photoUri) {
                // Called when the camera returns without success, to remove the empty MediaStore
                // entry the helper inserted.
                BitmapHelper.deleteImageWithUriIfExists(photoUri, PickerActivity.this);
            }

            @Override
            public void onSdCardNotMounted() {
                ToastUtils.showToast(PickerActivity.this, "没找到存储卡，请插入SD卡重试...");
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onCouldNotTakePhoto() {
                ToastUtils.showToast(PickerActivity.this, "当前环境不能拍摄照片，请稍后重试...");
            }

            @Override
            public void onPhotoUriNotFound() {
                ToastUtils.showToast(PickerActivity.this, "没有找到拍摄的照片，请重试...");
            }

            @Override
            public void logException(Exception e) {
                ToastUtils.showToast(PickerActivity.this, "出现未知错误，请重试...");
            }
        });

        // Images are read only with the read permission; otherwise they are loaded in
        // onRequestPermissionsResult once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    /**
     * Reads the MediaStore's images, newest first.
     */
    private void loadImages() {
        // Clearing the list first means that loading a second time replaces the grid instead of
        // doubling it.
        mImages.clear();
        // Only _ID is read, and each Uri is rebuilt from it, e.g. id 42 gives the content Uri for
        // images ending in "/42".
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor, which a provider may return, leaves the list empty instead of
            // throwing.
            while (cursor != null && cursor.moveToNext()) {
                mImages.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
        } catch (Exception e) {
            ToastUtils.showToast(this, "读取相册失败");
        }
        // This runs after a failure too, so the grid still shows the camera cell and whatever was
        // read.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * With a count of 1 a tap moves the selection; otherwise a full selection refuses more.
     */
    private void toggle(Uri uri) {
        // A second tap on a selected picture removes it, whatever the count.
        if (mSelected.contains(uri)) {
            mSelected.remove(uri);
        } else if (mCount == 1) {
            mSelected.clear();
            mSelected.add(uri);
        } else if (mSelected.size() >= mCount) {
            ToastUtils.showToast(this, String.format("最多能选择%d张图片", mCount));
        } else {
            mSelected.add(uri);
        }
        // Each tap redraws the whole grid so every check mark follows mSelected.
        mAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    private void updateBottomBar() {
        mPreview.setEnabled(!mSelected.isEmpty());
        // Drawing needs exactly one picture, e.g. it is disabled for two selected and enabled
        // again after one is removed.
        mDrawing.setEnabled(mSelected.size() == 1);
        mConfirm.setEnabled(!mSelected.isEmpty());
        mConfirm.setText(String.format("确定(%d/%d)", mSelected.size(), mCount));
    }

    private void takePhoto() {
        // Without the camera permission the request is made, and the camera opens from
        // onRequestPermissionsResult when it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mCameraIntentHelper.startCameraIntent();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private void finishWith(ArrayList<Uri> uris, int type) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, uris);
        // The original checkbox counts only for album results; a camera photo always reports
        // false.
        data.putExtra(EXTRA_RESULT_ORIGINAL, type == TYPE_ALBUM && mOriginal.isChecked());
        data.putExtra("type", type);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read; for the storage request that is READ_EXTERNAL_STORAGE,
        // the first entry in the requested array.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_STORAGE) {
            if (granted) {
                loadImages();
            } else {
                ToastUtils.showToast(this, "没有权限，不能读取相册");
            }
        } else if (requestCode == REQUEST_CAMERA && granted) {
            mCameraIntentHelper.startCameraIntent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the helper, which acts only on its own request code, so the drawing
        // result passes through it unchanged.
        mCameraIntentHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DRAWING && resultCode == RESULT_OK) {
            // The drawing activity's data is passed on as it is, with RESULT_DRAWING instead of
            // RESULT_OK so callers can tell the two results apart.
            setResult(RESULT_DRAWING, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Square cells: the camera cell (when enabled), then the images.
     */
    class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra cell for the camera, e.g. 10 images give 11 cells.
            return mImages.size() + (mEnableCamera ? 1 : 0);
        }

        @Override
        public Uri getItem(int position) {
            // Null marks the camera cell; getItemViewType and getView both rely on it.
            return mEnableCamera ? (position == 0 ? null : mImages.get(position - 1)) : mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The camera cell has its own type, so its view is never reused for a picture.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the camera cell, so a recycled camera view is only ever reused for the
            // camera cell.
            return getItem(position) == null ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_picker, parent, false);
            }
            // The column width is 0 before the grid is laid out; in that case the cell keeps its
            // inflated size.
            int size = mGridView.getColumnWidth();
            if (size > 0) {
                convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }
            ImageView picture = (ImageView) convertView.findViewById(R.id.iv_picture);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_check);
            Uri uri = getItem(position);
            if (uri == null) {
                picture.setScaleType(ImageView.ScaleType.CENTER);
                // The scale type is set in both branches because the view types already separate
                // camera and picture views, but the setting is kept explicit per cell.
                picture.setImageResource(android.R.drawable.ic_menu_camera);
                check.setVisibility(View.GONE);
            } else {
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mEngine.displayImage(uri.toString(), picture);
                check.setVisibility(View.VISIBLE);
                // The check mark is rebuilt from mSelected on every bind, so a recycled view never
                // keeps an old state.
                check.setChecked(mSelected.contains(uri));
            }
            return convertView;
        }
    }
}
