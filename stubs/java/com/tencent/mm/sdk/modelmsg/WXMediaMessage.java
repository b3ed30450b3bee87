// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage: a message shared into WeChat.
package com.tencent.mm.sdk.modelmsg;

/**
 * A shared message: a media object with a title, description and thumbnail bytes.
 */
public class WXMediaMessage {

    /**
     * What a message carries: an image, an emoji, a web page.
     */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
