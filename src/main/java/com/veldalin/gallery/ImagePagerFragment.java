/*
 * Builds one page of an image pager from its arguments: each time the view is created, a new
 * zoomable view into which the given LoadEngine loads the image at the given uri.
 */
package com.veldalin.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldalin.gallery.engine.LoadEngine;
import com.veldalin.gallery.utils.BundleUtils;
import com.veldalin.gallery.widget.PinchImageView;

/**
 * One page of {@link ImageViewActivity}: the image at EXTRA_URI, loaded through the LoadEngine at
 * EXTRA_ENGINE, in a zoomable view.
 */
public class ImagePagerFragment extends Fragment {
    public static final String EXTRA_URI = BundleUtils.buildKey(ImagePagerFragment.class, "EXTRA_URI");
    public static final String EXTRA_ENGINE = BundleUtils.buildKey(ImagePagerFragment.class, "EXTRA_ENGINE");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PinchImageView imageView = new PinchImageView(getContext());
        Uri uri = getArguments().getParcelable(EXTRA_URI);
        LoadEngine engine = getArguments().getParcelable(EXTRA_ENGINE);
        // With either argument missing the page stays an empty view instead of failing.
        if (uri != null && engine != null) {
            // The engine takes a string, so the uri is passed in its string form.
            engine.displayImage(uri.toString(), imageView);
        }
        return imageView;
    }
}
