// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq: a request the app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

/**
 * A request to WeChat; transaction tells requests apart.
 */
public abstract class BaseReq {
    public String transaction;
}
