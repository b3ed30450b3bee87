/*
 * Callback contract for an image load: start, progress as count of total, then one outcome of
 * failure, completion with the bitmap, or cancellation.
 */
package com.veldalin.gallery.engine;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {
    void onLoadingStarted(String url, View view);

    void onLoadingFailed(String url, View view);

    void onLoadingComplete(String url, View view, Bitmap bitmap);

    void onLoadingCancelled(String url, View view);

    void onProgressUpdate(String url, View view, int count, int total);
}
