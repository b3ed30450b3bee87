/*
 * Uploads one image in two steps: MineModel.getUploadToken supplies a token, then upload posts the
 * file as a multipart form with OkHttp to the debug or release media URL. Every outcome goes
 * through deliver, which posts the callback to the main thread. This includes a failed token
 * request, a missing file, an HTTP error or bad JSON. The key is chosen before the token request,
 * so even a failure reports it.
 */
package com.veldalin.uikit;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldalin.global.AppApplication;
import com.veldalin.global.http.AppService;
import com.veldalin.mine.model.MineModel;
import com.veldalin.tool.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 七牛图片上传：先向服务器取上传 token（GET /v1.0/upload_token），再以表单 token、key、file 上传到媒体服务器，
 * 服务器回 JSON {key, hash}。
 */
public class UploadUtil {
    /**
     * 回调里的 type：目前只有图片上传
     */
    public static final int TYPE_IMAGE = 0;

    /**
     * One static client serves all instances, so they share its connection pool and threads.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    private final Context mContext;
    /**
     * Bound to the main looper, so results reach the callback on the UI thread whatever thread
     * produced them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UploadUtilCallBack mCallBack;

    public UploadUtil(Context context) {
        mContext = context;
    }

    public void setUploadUtilCallBack(UploadUtilCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Uri 转文件路径
     */
    public static String getPath(Context context, Uri uri) {
        return FileUtils.getRealFilePath(context, uri);
    }

    /**
     * 上传 uri 指向的图片，可在任意线程调用，结果在主线程回调。The key is a fresh UUID keeping the file's
     * extension; on failure the callback gets that key and a null hash.
     */
    public void uploadImage(final Uri uri, final String pictureId) {
        final String path = getPath(mContext, uri);
        // A null path gives an empty name, so lastIndexOf returns -1 and the key gets no
        // extension.
        String name = path == null ? "" : new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Example: the name "b.photo.jpg" has its last dot at index 7, so the key is "<uuid>.jpg";
        // only the text after the last dot is kept.
        final String key = UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
        MineModel.getUploadToken().subscribe(
                uploadToken -> upload(uploadToken.getQn_token(), path, key, uri, pictureId),
                throwable -> deliver(uri, key, null, pictureId, false));
    }

    private void upload(String token, String path, final String key, final Uri uri, final String pictureId) {
        // The path is checked only after the token arrives; a null token, a null path or a missing
        // file reports failure without sending a request.
        if (token == null || path == null || !new File(path).exists()) {
            deliver(uri, key, null, pictureId, false);
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token)
                .addFormDataPart("key", key)
                .addFormDataPart("file", new File(path).getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), new File(path)))
                .build();
        String url = AppApplication.isDebug ? AppService.BASE_QN_URL_DEBUG : AppService.BASE_QN_URL;
        Request request = new Request.Builder().url(url).post(body).build();
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(uri, key, null, pictureId, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    JSONObject json = new JSONObject(response.body().string());
                    String hash = json.optString("hash");
                    // Success needs a non-empty hash; the server's key is used if the JSON has
                    // one, else the locally made key.
                    deliver(uri, json.optString("key", key), hash, pictureId, !TextUtils.isEmpty(hash));
                } catch (Exception e) {
                    deliver(uri, key, null, pictureId, false);
                } finally {
                    // The finally block closes the response on every path, the exception branch
                    // included.
                    response.close();
                }
            }
        });
    }

    private void deliver(Uri uri, String key, String hash, String pictureId, boolean isSuccess) {
        // mCallBack is read when the posted runnable runs, not when deliver is called.
        mHandler.post(() -> {
            if (mCallBack != null) {
                mCallBack.onUploadResult(TYPE_IMAGE, uri, key, hash, pictureId, isSuccess);
            }
        });
    }

    public interface UploadUtilCallBack {
        void onUploadResult(int type, Uri uri, String key, String hash, String pictureId, boolean isSuccess);
    }
}
