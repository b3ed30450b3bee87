/*
 * Shows remote images through the shared Universal Image Loader singleton, using three preset
 * option sets and thin static helpers. The presets differ only in fade timing and in whether
 * images are also kept on disk. Most helpers pass a URL, view and preset to displayImage, which
 * loads asynchronously into the ImageView. downBitmapFromUrl hands the bitmap to a listener
 * instead, and getBitmap blocks the caller. The loader must already be initialized with a
 * configuration before any helper runs.
 */
package com.veldalin.tool;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.veldalin.changeim.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 功能：网络图片加载类
 */
public final class ImageLoadTool {
    /**
     * 设置头像的options
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.pic_loading)
            .showImageOnFail(R.drawable.pic_fail)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(1000, true, false, false))
            .considerExifParams(true)
            .build();

    /**
     * 设置普通图片的options
     */
    public static DisplayImageOptions optionsImage = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.pic_loading)
            .showImageOnFail(R.drawable.pic_fail)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(500))
            .considerExifParams(true)
            .build();

    /**
     * Chat-room preset: same placeholders and 500 ms fade as optionsImage, but with no disk cache,
     * so an image evicted from memory is downloaded again.
     */
    public static DisplayImageOptions chatRoom = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.pic_loading)
            .showImageOnFail(R.drawable.pic_fail)
            .cacheInMemory(true)
            .displayer(new FadeInBitmapDisplayer(500))
            .considerExifParams(true)
            .build();

    /**
     * Every helper except getBitmap goes through this one instance; getBitmap reaches the same
     * singleton through getInstance.
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * 从url获取头像图片
     *
     * @param view 加载到的view
     * @param url  图片连接url
     */
    public static void loadAvatarFromUrl(ImageView view, String url) {
        // A null or empty URL bypasses the loader and sets the local head icon at once, without
        // the loading placeholder.
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(R.drawable.icon_head);
        } else {
            // The avatar preset fades in over 1000 ms only for images fetched from the network, so
            // avatars served from disk or memory appear without animation.
            imageLoader.displayImage(url, view, options);
        }
    }

    /**
     * 从url获取图片
     *
     * @param view 加载到的view
     * @param url  图片连接url
     */
    public static void loadImageFromUrl(ImageView view, String url, DisplayImageOptions options) {

        imageLoader.displayImage(url, view, options);
    }


    /**
     * 根据url地址下载头像
     *
     * @param uri                    图片url地址
     * @param simpleImageLoadingList 下载监听
     */
    public static void loadAvatar(ImageView view, String uri,
                                  SimpleImageLoadingListener simpleImageLoadingList) {

        // Uses the same avatar preset, but an empty URI goes to the loader rather than being
        // replaced by the head icon, and the listener receives the load events.
        imageLoader.displayImage(uri, view, options, simpleImageLoadingList);
    }

    /**
     * 根据url地址下载图片
     *
     * @param uri                    图片url地址
     */
    public static void loadImage(ImageView view, String uri,DisplayImageOptions imageOptions) {
        imageLoader.displayImage(uri, view, imageOptions);
    }

    /**
     * 根据url地址下载图片
     *
     * @param uri                    图片url地址
     * @param simpleImageLoadingList 下载监听
     */
    public static void loadImage(ImageView view, String uri,
                                 DisplayImageOptions options,
                                 SimpleImageLoadingListener simpleImageLoadingList) {

        imageLoader.displayImage(uri, view, options, simpleImageLoadingList);
    }
    /**
     * 根据url地址下载图片
     *
     * @param imageUrl      图片url地址
     * @param loadingListen 下载监听
     */
    public static void downBitmapFromUrl(String imageUrl,
                                         ImageLoadingListener loadingListen) {

        // Loads with no target view using the avatar preset; the decoded bitmap reaches the caller
        // only through the listener's completion callback.
        imageLoader.loadImage(imageUrl, options, loadingListen);
    }

    /**
     * Blocks until the image is downloaded or read from cache, using the loader's default options
     * rather than any preset here, so it belongs off the main thread.
     */
    public static Bitmap getBitmap(String img_url) {
        return ImageLoader.getInstance().loadImageSync(img_url);
    }
}
