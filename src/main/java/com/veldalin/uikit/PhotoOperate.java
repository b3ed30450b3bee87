package com.veldalin.uikit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;

/**
 * 重新上传前处理图片。The context is only kept here (it may be an Activity that is not created yet)
 * and first used in scal.
 */
public class PhotoOperate {
    private final Context mContext;

    public PhotoOperate(Context context) {
        mContext = context;
    }

    /**
     * 把 uri（content: 或 file:）指向的图片复制到缓存目录再压缩缩放，返回结果文件。
     */
    public File scal(Uri uri) throws Exception {
        String name = uri.getLastPathSegment();
        name = name == null ? "image" : name.replace('/', '_');
        // A content: uri often has no extension; a GIF keeps ".gif" so Compressor leaves it as it is.
        if ("image/gif".equals(mContext.getContentResolver().getType(uri)) && !name.endsWith(".gif")) {
            name += ".gif";
        }
        File temp = new File(mContext.getCacheDir(), "photo_" + name);
        InputStream is = mContext.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new java.io.FileNotFoundException(uri.toString());
        }
        try (BufferedSink sink = Okio.buffer(Okio.sink(temp))) {
            sink.writeAll(Okio.source(is));
        } finally {
            is.close();
        }
        return Compressor.get(mContext).load(temp).compress();
    }
}
