// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXImageObject: an image to share.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/**
 * An image to share, given as a bitmap.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {
    public Bitmap bitmap;

    public WXImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
