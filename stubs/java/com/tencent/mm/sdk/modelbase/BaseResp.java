// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp: WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer to a request: errCode is 0 on success; transaction is the request's.
 */
public abstract class BaseResp {
    public int errCode;
    public String transaction;
}
