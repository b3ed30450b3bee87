package com.veldalin.gallery.engine;

import android.os.Parcelable;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * @describe the image load engine interface
 */
public interface LoadEngine extends Parcelable {
    /**
     * Message used when an engine is required but null. Engines extend Parcelable so they can be
     * passed in Intent or Bundle extras between screens.
     */
    String INITIALIZE_ENGINE_ERROR = "initialize error,image load engine can " +
            "not be null";

    /**
     * 遇到ImageView需要加载图片时会调用该方法
     *
     * @param imageUri
     * @param imageView
     */
    void displayImage(String imageUri, ImageView imageView);

    /**
     * 由于GridView监听到滑动动作可以决定ImageLoader是否执行加载任务；所以可能由用户自定
     * 义GridView的滑动监听，并且在此方法中执行加载图片任务
     *
     * @param gridView
     */
    void scrolling(GridView gridView);

    /**
     * 遇到需要直接加载图片并获取到Bitmap时调用此方法
     *
     * @param imageUri
     * @param loadingListener
     */
    void loadImage(String imageUri, ImageLoadingListener loadingListener);
}
