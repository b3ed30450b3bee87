// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXWebpageObject: a web page to share.
package com.tencent.mm.sdk.modelmsg;

/**
 * A web page to share, given by its address.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
