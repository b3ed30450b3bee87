/*
 * Downloads one URL into a file on a new background thread and reports back through
 * DownloadStatusListener. DownloadProgress carries the running byte counts. Each call starts its
 * own thread and keeps its own file and connection, so calls share no state.
 */
package com.veldalin.tool;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把一个 URL 下载保存为本地文件
 */
public class HttpFileDownloader {

    /**
     * 在新线程里下载 url 到 destPath（父目录须已存在）。OnProgress and OnError are called on that
     * download thread; OnDownloadDone is posted to the main thread. A failed download deletes the
     * partial file.
     */
    public static void DownloadFile(final DownloadStatusListener listener, final URL url, final String destPath) {
        new Thread(() -> {
            File file = new File(destPath);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Any status other than 200 goes to the catch block, redirects included. That way
                // the partial-file cleanup and OnError cover it too.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + connection.getResponseCode());
                }
                // getContentLength gives -1 when the server sends no length, and that value
                // becomes DownloadProgress.total.
                long total = connection.getContentLength();
                InputStream is = connection.getInputStream();
                OutputStream os = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[4096];
                    long done = 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                        done += len;
                        // Fires after every read of up to 4096 bytes, on the download thread.
                        // Listeners that touch views must post to the main thread themselves.
                        listener.OnProgress(new DownloadProgress(done, total));
                    }
                } finally {
                    os.close();
                    is.close();
                }
                // Reached only after both streams closed without an exception. The done callback
                // then runs later on the main looper.
                new Handler(Looper.getMainLooper()).post(listener::OnDownloadDone);
            } catch (Exception e) {
                // Removes whatever was written, so a failed download leaves no truncated file at
                // destPath.
                file.delete();
                listener.OnError(file.getName(), e, e.getMessage());
            } finally {
                if (connection != null) {
                    // Frees the connection on success and on failure alike.
                    connection.disconnect();
                }
            }
        }).start();
    }

    public interface DownloadStatusListener {
        void OnDownloadDone();

        void OnError(String filename, Exception exception, String error);

        void OnProgress(DownloadProgress downloadProgress);
    }

    /**
     * 已下载字节数和总字节数（未知时为 -1）
     */
    public static class DownloadProgress {
        public final long downloaded;
        public final long total;

        public DownloadProgress(long downloaded, long total) {
            this.downloaded = downloaded;
            this.total = total;
        }
    }
}
