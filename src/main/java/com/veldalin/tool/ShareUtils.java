/*
 * Builds WeChat SDK share requests for a bitmap, for a local GIF sent as an emoji, and for a GIF
 * link posted as a webpage, and hands each to the given IWXAPI. Every request carries JPEG
 * thumbnail bytes from getThum. getThum lowers the quality until the bytes fit IMAGE_SIZE, then
 * recycles the bitmap it was given. Transaction ids are a type prefix plus the current millisecond
 * time. isGif decides from the URL text alone.
 */
package com.veldalin.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ShareUtils {
	private static final int THUMB_SIZE = 150;
	/**
	 * Target of 32768 bytes for thumbnail data; getThum lowers only quality, never dimensions.
	 */
	public static final int IMAGE_SIZE = 32 * 1024;

	/**
	 * 分享图片
	 *
	 * @param api  IWXAPI
	 * @param bmp  为空时不分享
	 * @param flag false：分享会话 true：分享朋友圈
	 */
	public static void sharePicture(IWXAPI api, Bitmap bmp, boolean flag) {
		// A null bitmap sends nothing and gives the caller no signal.
		if (bmp != null) {
			// 初始化 WXImageObject 和 WXMediaMessage 对象
			WXImageObject imgObj = new WXImageObject(bmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			Bitmap thumbBmp = BitmapUtils.bitmapBig(bmp);
			// getThum recycles thumbBmp, so it must not be drawn after this call.
			msg.thumbData = getThum(thumbBmp);

			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			// true posts to Moments (timeline); false sends to a chat session.
			req.scene = flag ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

			// 调用api接口发送数据到微信
			api.sendReq(req);
		}
	}


	/**
	 * 分享gif图片
	 *
	 * @param api IWXAPI
	 * @param path gif的本地路径地址
	 */
	public static void shareGif(IWXAPI api, Context context, String path) {
		WXEmojiObject mEmojiObject = new WXEmojiObject();
		mEmojiObject.emojiPath = path;

		// 初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(mEmojiObject);

		msg.title = "表情标题";
		msg.description = "表情描述";

		// 设置缩略图
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// The thumbnail is decoded from the whole GIF file at full size and is recycled by
		// getThum.
		msg.thumbData = getThum(bitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// transaction字段用于唯一标识一个请求
		req.transaction = buildTransaction("send_motion");
		req.message = msg;
		// GIF emoji always go to a chat session; shareGifTimeline reaches Moments by sharing a
		// webpage link.
		req.scene = SendMessageToWX.Req.WXSceneSession;

		api.sendReq(req);
	}

	/**
	 * 分享GIF到朋友圈--显示快照
	 *
	 * @param webUrl GIF连接
	 * @param bitmap 快照链接的内容
	 */
	public static void shareGifTimeline(IWXAPI api, String webUrl, Bitmap bitmap) {
		WXWebpageObject mWebpage = new WXWebpageObject();
		mWebpage.webpageUrl = webUrl;

		WXMediaMessage msg = new WXMediaMessage(mWebpage);
		msg.title = "分享给你一个好玩的动图，来不及解释了，快来看!";
		msg.description = "分享给你一个好玩的动图，来不及解释了，快来看!";

		Bitmap thumbBmp = BitmapUtils.bitmapBig(bitmap);
		msg.thumbData = getThum(thumbBmp);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		api.sendReq(req);
	}


	/**
	 * 将Bitmap转为PNG格式的字节数组
	 *
	 * @param bmp
	 * @return
	 */
	public static byte[] bmpToByteArray(Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		byte[] result = output.toByteArray();

		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String buildTransaction(final String type) {
		// The type "img" gives "img" followed by the epoch milliseconds; a null type gives the
		// milliseconds alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public static byte[] getThum(Bitmap thumbBmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		int options = 100;
		// The first pass re-encodes at quality 100, then 90, 80 and so on. When options reaches 10
		// the loop stops, so the lowest quality tried is 20 and the result can still exceed
		// IMAGE_SIZE.
		while (output.toByteArray().length > IMAGE_SIZE && options != 10) {
			output.reset(); // 清空baos
			thumbBmp.compress(Bitmap.CompressFormat.JPEG, options, output);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;
		}
		thumbBmp.recycle();

		byte[] result = output.toByteArray();

		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 判断图片是否是gif图片，根据扩展名是否是gif
	 *
	 * @param pictureUrl
	 * @return
	 */
	public static Boolean isGif(String pictureUrl) {
		Boolean isType = false;
		if (!TextUtils.isEmpty(pictureUrl) && pictureUrl.length() >= 4){
			// Checks the last three characters, then looks for ".gif" anywhere, so "a.gif?x=1"
			// counts as a GIF. The match is case-sensitive, so "A.GIF" does not.
			String type = pictureUrl.substring(pictureUrl.length() - 3, pictureUrl.length());
			if (TextUtils.isEmpty(type)) {
				isType = false;
			} else if (type.equals("gif")) {
				isType = true;
			} else {
				if (pictureUrl.contains(".gif")) {
					isType = true;
				} else {
					isType = false;
				}
			}
		}
		return isType;
	}

}
