/*
 * Downloads a URL into a directory with one shared OkHttp client and hands the result back on the
 * main thread. downloadAsyn enqueues the call. On OkHttp's worker thread the body is either
 * written to a file or the call fails. Both outcomes go through sendSuccessCallback or
 * sendFailedCallback, which post to sDelivery.
 */
package com.veldalin.tool;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * OkHttp 异步下载
 */
public class OkHttpClientManager {
    /**
     * One client serves every download, so all calls share its connection pool and dispatcher.
     */
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Handler sDelivery = new Handler(Looper.getMainLooper());

    /**
     * 异步下载文件到 destFileDir，文件名取 url 最后一段（去掉 ? 后的参数），同名文件被覆盖。
     * Both callbacks run on the main thread; onResponse receives the saved file's absolute path.
     */
    public static void downloadAsyn(final String url, final String destFileDir, final ResultCallback callback) {
        final Request request = new Request.Builder().url(url).build();
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailedCallback(request, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Responses without a 2xx status become an IOException, so they reach onError
                    // the same way network failures do.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    File dir = new File(destFileDir);
                    // Creates any missing directories. An existing file with the derived name is
                    // overwritten by the sink.
                    dir.mkdirs();
                    File file = new File(dir, getFileName(url));
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(response.body().source());
                    }
                    // Reached only after try-with-resources has closed the sink, so the file is
                    // complete when onResponse receives its path.
                    sendSuccessCallback(file.getAbsolutePath(), callback);
                } catch (Exception e) {
                    sendFailedCallback(request, e, callback);
                } finally {
                    // Closes the response on success and failure alike.
                    response.close();
                }
            }
        });
    }

    /**
     * Strips the query, then keeps the text after the last slash, so a url ending in
     * "/img/cat.png?v=2" gives "cat.png". A url ending with a slash leaves an empty name, and the
     * url's hashCode is used instead.
     */
    private static String getFileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : String.valueOf(url.hashCode());
    }

    /**
     * The raw ResultCallback takes the path as an Object, hence the unchecked call.
     */
    @SuppressWarnings("unchecked")
    private static void sendSuccessCallback(final Object object, final ResultCallback callback) {
        sDelivery.post(() -> {
            // A null callback is allowed, and the result is then dropped.
            if (callback != null) {
                callback.onResponse(object);
            }
        });
    }

    private static void sendFailedCallback(final Request request, final Exception e, final ResultCallback callback) {
        sDelivery.post(() -> {
            if (callback != null) {
                callback.onError(request, e);
            }
        });
    }

    public static abstract class ResultCallback<T> {
        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
