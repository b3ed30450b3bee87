// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXEmojiObject: an emoji (GIF) to share.
package com.tencent.mm.sdk.modelmsg;

/**
 * An emoji to share, given as a local file path.
 */
public class WXEmojiObject implements WXMediaMessage.IMediaObject {
    public String emojiPath;
}
