/*
 * Bottom-anchored sharing dialog for one picture. The caller creates it with a callback, then
 * calls setUrl to give the picture address, nickname and GIF flag, and optionally trendShare to
 * expose QQ, before showing it. setUrl needs to run before a WeChat button is tapped, since those
 * branches unbox isGif. Each target button starts an asynchronous image load or download, records
 * a ShareToSocial analytics event and dismisses at once, so the share itself finishes in a load
 * callback after the dialog has closed. Static pictures are first stamped with a QR bitmap and the
 * nickname.
 */
package com.veldalin.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldalin.changeim.R;
import com.veldalin.tool.BitmapUtils;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.OkHttpClientManager;
import com.veldalin.tool.SaveImageUtils;
import com.veldalin.tool.ShareUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.exceptions.InvalidDataException;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享弹窗
 */

public class ShareDialog extends Dialog implements View.OnClickListener {




	private LinearLayout wChar, friend, sina,qq;
	private TextView cancle;
	private Context context;

	/**
	 * 0 after construction, 1 after trendShare.
	 */
	private int type;	//分享类型  0 专辑分享   1社区分享(非微信平台分享的名字需要单独处理)
	String authorId;
	/**
	 * The mkid given to setUrl; mkid 1 hides the timeline button for GIFs.
	 */
	int from;

	private ClickShareCallBack mClickShareCallBack;
	private String pictureUrl = "";
	private String title; //社区朋友圈分享title
	private String nickName = "";
	private String crowName,crowImg; //小群信息
	private String shareUrl;  //小群二维码信息
	private IWXAPI wxApi;
	private Tencent mTencent;
	/**
	 * Null until setUrl runs; every tracked button sends it as the ShareSelf analytics property.
	 */
	Boolean isShareSelf ; //是否是分享自己的内容
	Boolean isGif;


	// 微信分享APPID
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	public ShareDialog(Context cxt, ClickShareCallBack clickShareCallBack) {
		super(cxt, R.style.repay_dialog);

		setContentView(R.layout.dialog_share);
		context = cxt;
		type = 0;
		mClickShareCallBack = clickShareCallBack;

		// Kept in a field because every WeChat share in the load callbacks goes through this API
		// object.
		wxApi = WXAPIFactory.createWXAPI(cxt, APP_ID, true);
		mTencent = Tencent.createInstance(APP_ID,cxt.getApplicationContext());

		wChar = (LinearLayout) findViewById(R.id.ll_share_wchar);
		wChar.setOnClickListener(this);
		friend = (LinearLayout) findViewById(R.id.ll_share_friend);
		friend.setOnClickListener(this);
		sina = (LinearLayout) findViewById(R.id.ll_share_sina);
		sina.setOnClickListener(this);
		qq = (LinearLayout) findViewById(R.id.ll_share_qq);
		qq.setOnClickListener(this);
		cancle = (TextView) findViewById(R.id.tv_cancle);
		cancle.setOnClickListener(this);


		// Full width, content height and bottom gravity make the dialog a full-width strip along
		// the bottom of the screen.
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		window.setWindowAnimations(R.style.dialog_style); // 添加动画
		window.setAttributes(params);
	}

	public void setUrl( String nUrl, String aName, Boolean isSelf, String uid,int mkid) {
		pictureUrl = nUrl;
		nickName = aName;
		isShareSelf = isSelf;
		isGif = ShareUtils.isGif(pictureUrl);
		authorId = uid;
		from = mkid;
		//不分享gif到朋友圈
		if (mkid == 1) {
			if (isGif) friend.setVisibility(View.GONE);
		}
	}

	public void trendShare(String title){
		// This is the only place the class shows the QQ button; the title is kept for the
		// community share.
		qq.setVisibility(View.VISIBLE);
		this.title = title;
		type = 1;
	}

	/**
	 * Strips any query first, then returns what follows the last slash: "a/b/pic.gif?w=100" gives
	 * "pic.gif", and a path without slashes comes back whole.
	 */
	private String getFileName(String path) {
		int index = path.lastIndexOf("?");
		if (index >= 0)
			path = path.substring(0, index);

		int separatorIndex = path.lastIndexOf("/");
		return (separatorIndex < 0) ? path : path.substring(separatorIndex + 1, path.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_share_wchar:
			CommonSharedPreference.saveIsWxLogin(false);
			if(isGif){
				// GIFs are shared to a chat as a file, so they are downloaded into a "tuyo" folder
				// on external storage rather than decoded as a bitmap. mkdir creates only that
				// last folder, and its result is not checked.
				String filePath = Environment.getExternalStorageDirectory() + File.separator + "tuyo";
				File appDir = new File(filePath);
				if (!appDir.exists()) {
					appDir.mkdir();
				}
				OkHttpClientManager.downloadAsyn(pictureUrl, appDir.toString(),
						new OkHttpClientManager.ResultCallback() {
					@Override
					public void onError(Request request, Exception e) {
						e.printStackTrace();
					}

					@Override
					public void onResponse(Object response) {
						// The download callback delivers the saved file path, which is cast to
						// String and shared to WeChat.
						String path = (String) response;
						ShareUtils.shareGif(wxApi,context,path);
					}
				});
			}else{
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.considerExifParams(false)
						.build();
				//设置参数
				ImageLoader.getInstance().loadImage(pictureUrl, options, new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						//将二维码加在图片上
						Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.erwm);
						loadedImage = BitmapUtils.getQRcodePicture(loadedImage, bmp,nickName,context.getResources().getColor(R.color.five_four_color));
						// The last argument is false here and true in the timeline branch, the
						// only difference between the two static-picture paths.
						ShareUtils.sharePicture(wxApi, loadedImage, false);
					}
				});
			}

			// The event is recorded right after the load starts, so it is counted even if the load
			// or share later fails. SharePlatform is 3 here, 4 for the timeline and 2 for QQ.
			try{
				JSONObject properties = new JSONObject();
				properties.put("SharePlatform", 3);
				properties.put("ShareSelf", isShareSelf);
				SensorsDataAPI.sharedInstance(context).track("ShareToSocial", properties);
			} catch (InvalidDataException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Dismissing does not cancel the pending load, and its callback still uses this
			// dialog's fields afterwards.
			dismiss();
			break;
		case R.id.ll_share_friend:
			CommonSharedPreference.saveIsWxLogin( false);
			if(isGif){
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.considerExifParams(false)
						.build();
				//设置参数
				ImageLoader.getInstance().loadImage(pictureUrl, options, new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						// A timeline GIF is shared as a web page whose address ends in the author
						// id and the picture's file name, with the decoded bitmap passed
						// alongside.
						String key =getFileName(pictureUrl);

						ShareUtils.shareGifTimeline(wxApi, "https://exp.app-host.example/pic_share/"+ authorId + "/" + key,loadedImage);
					}
				});
			}else{
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.considerExifParams(false)
						.build();
				//设置参数
				ImageLoader.getInstance().loadImage(pictureUrl, options, new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						//将二维码加在图片上
						Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.erwm);
						loadedImage = BitmapUtils.getQRcodePicture(loadedImage, bmp,nickName,context.getResources().getColor(R.color.five_four_color));
						ShareUtils.sharePicture(wxApi, loadedImage, true);
					}
				});
			}

			try{
				JSONObject properties = new JSONObject();
				properties.put("SharePlatform", 4);
				properties.put("ShareSelf", isShareSelf);
				SensorsDataAPI.sharedInstance(context).track("ShareToSocial", properties);
			} catch (InvalidDataException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dismiss();
			break;

		case R.id.ll_share_sina://往新浪微博分享
			dismiss();
			break;

		case R.id.ll_share_qq://往qq好友分享
			// QQ gets no SDK call here. The stamped picture is saved to the gallery, and the
			// callback receives its path only when saving returned a non-empty one.
			DisplayImageOptions options3 = new DisplayImageOptions.Builder()
					.considerExifParams(false)
					.build();
			//设置参数
			ImageLoader.getInstance().loadImage(pictureUrl, options3, new SimpleImageLoadingListener() {
				public void onLoadingComplete(String imageUri, View view,
											  Bitmap loadedImage) {
					//将二维码加在图片上
					Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.erwm);
					loadedImage = BitmapUtils.getQRcodePicture(loadedImage, bmp,nickName,context.getResources().getColor(R.color.five_four_color));
					String url = SaveImageUtils.saveImageToGallery(context, loadedImage);
					if (url != null && !url.equals("")){
						mClickShareCallBack.clickSharePosition(url);
					}
				}
			});
			try{
				JSONObject properties = new JSONObject();
				properties.put("SharePlatform", 2);
				properties.put("ShareSelf", isShareSelf);
				SensorsDataAPI.sharedInstance(context).track("ShareToSocial", properties);
			} catch (InvalidDataException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dismiss();
			break;
		case R.id.tv_cancle:
			dismiss();
			break;
		}
	}

	public interface ClickShareCallBack{
		public void clickSharePosition(String url);
	}
}
