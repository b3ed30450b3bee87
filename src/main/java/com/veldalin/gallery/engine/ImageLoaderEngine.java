/*
 * Implements the engine by delegating to the application's Universal-Image-Loader singleton, with
 * one shared set of display options. The grid gets a pause-on-fling scroll listener, and loadImage
 * adapts the library's listener callbacks to the engine's own listener. Because the class holds no
 * instance fields, it crosses Intents as an empty parcel.
 */
package com.veldalin.gallery.engine;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * A {@link LoadEngine} over Universal-Image-Loader, which the application configures. It has no
 * state, so the parcel carries nothing.
 */
public class ImageLoaderEngine implements LoadEngine {
    /**
     * Images are cached in memory and on disk, and considerExifParams lets the library apply the
     * EXIF orientation when decoding.
     */
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    public ImageLoaderEngine() {
    }

    @Override
    public void displayImage(String imageUri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(imageUri, imageView, OPTIONS);
    }

    /**
     * Loading pauses while the grid is flung and resumes when it stops.
     */
    @Override
    public void scrolling(GridView gridView) {
        // The flags mean scrolling does not pause loading but flinging does; this listener
        // replaces any scroll listener the grid had before.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
    }

    @Override
    public void loadImage(String imageUri, final ImageLoadingListener loadingListener) {
        // No target view is given, and every callback except progress is forwarded; the FailReason
        // is dropped because the engine's listener has no parameter for it.
        ImageLoader.getInstance().loadImage(imageUri, null, OPTIONS, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String url, View view) {
                loadingListener.onLoadingStarted(url, view);
            }

            @Override
            public void onLoadingFailed(String url, View view, FailReason failReason) {
                loadingListener.onLoadingFailed(url, view);
            }

            @Override
            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                loadingListener.onLoadingComplete(url, view, bitmap);
            }

            @Override
            public void onLoadingCancelled(String url, View view) {
                loadingListener.onLoadingCancelled(url, view);
            }
        }, (url, view, current, total) -> loadingListener.onProgressUpdate(url, view, current, total));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written because there is no state; createFromParcel must read nothing in return,
     * so both sides stay matched.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ImageLoaderEngine> CREATOR = new Creator<ImageLoaderEngine>() {
        @Override
        public ImageLoaderEngine createFromParcel(Parcel source) {
            // A fresh instance is made, which behaves the same as the one that was written.
            return new ImageLoaderEngine();
        }

        @Override
        public ImageLoaderEngine[] newArray(int size) {
            return new ImageLoaderEngine[size];
        }
    };
}
