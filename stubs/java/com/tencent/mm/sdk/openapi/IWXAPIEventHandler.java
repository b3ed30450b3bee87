// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPIEventHandler: receives what WeChat sends back.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Told, through IWXAPI.handleIntent, of a request from WeChat or WeChat's answer to the app's request.
 */
public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
