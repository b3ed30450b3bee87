// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI: the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Talks to WeChat: sends requests and reads WeChat's answers from the Intent that starts the
 * app's wxapi.WXEntryActivity.
 */
public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    /**
     * @return whether the intent carried an answer from WeChat (then handed to the handler)
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
