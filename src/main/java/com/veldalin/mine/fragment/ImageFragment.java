/*
 * Shows one image of a viewer page: a GIF in a GifImageView or a still picture in a
 * PinchImageView, picked by the origin URL. onCreateView runs initData and then initView. initData
 * reads the Image argument and derives the origin URL and a memory-cache key from the thumbnail
 * URL. initView shows any cached thumbnail bitmap at once, then loads the full image over it: a
 * GIF is downloaded to the cache directory, a still image goes through ImageLoadTool. Taps on the
 * visible view alternate between hiding and showing the hosting ImageViewerActivity's operations
 * bar.
 */
package com.veldalin.mine.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldalin.base.BaseFragment;
import com.veldalin.changeim.R;
import com.veldalin.gallery.widget.PinchImageView;
import com.veldalin.global.AppApplication;
import com.veldalin.mine.activity.ImageViewerActivity;
import com.veldalin.mine.model.Image;
import com.veldalin.tool.DimenUtils;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.OkHttpClientManager;
import com.veldalin.tool.ShareUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

import okhttp3.Request;

import pl.droidsonroids.gif.GifImageView;

public class ImageFragment extends BaseFragment {
    /**
     * Thumbnail found in the image loader's memory cache, or null if there was none.
     */
    Bitmap bitmap;

    @BindView(R.id.background)
    ImageView mBackground;

    @BindView(R.id.gif)
    GifImageView mGif;
    @BindView(R.id.pic)
    PinchImageView mImageView;

    View mView;
    String memoryCacheKey;
    String image;
    boolean isGif;
    /**
     * True while the operations bar is taken as shown, so the first tap hides it.
     */
    Boolean isFirst = true;
    /**
     * Square side used for the thumbnail cache key: a quarter of the screen width less the value
     * dip2px gives for 44. If sWidthPix is 1080 and that value is 132, width = (1080 - 132) / 4 =
     * 237.
     */
    int width = (AppApplication.sWidthPix - DimenUtils.dip2px(44.0F)) / 4;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and reused when the fragment view is created again, but data
        // and view setup still run on every call.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_image_item, null);
            ButterKnife.bind(this, mView);
        }

        initData();
        initView();
        ButterKnife.bind(this, mView);

        return mView;
    }

    public void initData() {
        // With no Image under "data", image and memoryCacheKey stay null.
        Image item = (Image) getArguments().getSerializable("data");

        if (item != null) {
            image = item.getOrigin_url();
            ImageSize targetSize = new ImageSize(width, width); // result Bitmap will be fit to this size
            // The key combines the thumbnail URL with a width×width size. A bitmap is found only
            // if it was cached for that same URL at that same size.
            memoryCacheKey = MemoryCacheUtils.generateKey(item.getThumbnail_url(), targetSize);
        }
    }

    public void initView() {
        DisplayImageOptions originOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        if (ShareUtils.isGif(image)) {
            isGif = true;
            mImageView.setVisibility(View.GONE);
            mGif.setVisibility(View.VISIBLE);
        } else {
            isGif = false;
            mImageView.setVisibility(View.VISIBLE);
            mGif.setVisibility(View.GONE);
        }

        // Without a key, bitmap is left as it was and no cache lookup happens.
        if (!TextUtils.isEmpty(memoryCacheKey)) {
            bitmap = ImageLoader.getInstance().getMemoryCache().get(memoryCacheKey);
        }

        if (isGif) {
            if (bitmap != null && !bitmap.isRecycled()) {
                // The cached thumbnail fills the view until the full GIF arrives.
                mGif.setImageBitmap(bitmap);
            }
            OkHttpClientManager.downloadAsyn(image, AppApplication.getInstance().getCacheDir().getAbsolutePath(), new OkHttpClientManager.ResultCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Object response) {
                    // The callback's result is taken as the path of the downloaded file in the
                    // cache directory.
                    String path = (String) response;
                    File file = new File(path);
                    Uri uri = Uri.fromFile(file);
                    mGif.setImageURI(uri);
                }
            });

        } else {
            if (bitmap != null && !bitmap.isRecycled()) {
                mImageView.setImageBitmap(bitmap);
            }
            // The cached thumbnail shows first. The loader then replaces it with the origin image,
            // using the memory, disk and EXIF settings built above.
            ImageLoadTool.loadImage(mImageView, image, originOptions);
        }

        if (isGif) {
            // Each tap flips isFirst and hides or shows the bar to match, so taps alternate.
            mGif.setOnClickListener(v -> {
                if (!isFirst) {
                    isFirst = true;

                    ((ImageViewerActivity) getActivity()).showOperationsBar();
                } else {
                    isFirst = false;

                    ((ImageViewerActivity) getActivity()).hiddenOperationsBar();
                }
            });
        } else {
            mImageView.setOnClickListener(v -> {
                if (!isFirst) {
                    isFirst = true;

                    ((ImageViewerActivity) getActivity()).showOperationsBar();
                } else {
                    isFirst = false;

                    ((ImageViewerActivity) getActivity()).hiddenOperationsBar();
                }
            });
        }
    }
}
