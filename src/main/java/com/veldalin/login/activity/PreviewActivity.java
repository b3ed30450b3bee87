/*
 * Splash and entry screen that decides where a launch goes: the main screen, the password login
 * screen, or a sign-in card that slides up for WeChat login. A "code" extra on the launching
 * intent or a WxLogin event on RxBus is passed to the presenter's login; without an intent code,
 * init asks the presenter for the operation image and the login choice. showHasOperation and
 * afterGetIsShowLogin take those answers and share state with next(): isLoadingImage, showBitmap
 * and webUrl decide whether a startup image is shown first. phoneStatus gates clicks and the login
 * choice, and loginParams holds a choice until the permission is granted. Delayed calls to next()
 * go through one Handler so onDestroy can drop them.
 */
package com.veldalin.login.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.global.model.Params;
import com.veldalin.global.widget.swipeback.SwipeBackHelper;
import com.veldalin.login.model.Operation;
import com.veldalin.login.model.WxLogin;
import com.veldalin.login.presenter.PreviewPresenter;
import com.veldalin.main.MainActivity;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.operation.activity.ShowOperationActivity;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.DimenUtils;
import com.veldalin.tool.RxBus;
import com.veldalin.tool.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The annotation binds PreviewPresenter to this screen; the activity is the click listener for the
 * skip text, the operation image and the WeChat card.
 */
@RequiresPresenter(PreviewPresenter.class)
public class PreviewActivity extends BaseActivity<PreviewPresenter> implements View.OnClickListener {
    private CardView wchar;
    private ImageView xiaomi;
    private ImageView icon;
    private ImageView operation;
    private TextView skip;
    /**
     * The same id creates the API in initView and registers the app just before each auth request.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;
    /**
     * True when the launching intent carried a login code; onCreate then skips init, so no timer
     * or server query races that login.
     */
    Boolean isWechat = false;
    /**
     * True only after the startup image has fully loaded; next() then shows the image instead of
     * opening MainActivity, and the skip tap and the 2000 ms timer clear it again.
     */
    private Boolean isLoadingImage = false;
    private Boolean phoneStatus;
    /**
     * A login choice held while the permission request is pending; it is replayed once the grant
     * arrives.
     */
    private Params loginParams;
    private Subscription subscription;
    private String webUrl;
    /**
     * Any broadcast with this action closes the screen through the receiver below.
     */
    public static final String BROADCAST_PREVIEW_ACTIVITY = "BROADCAST_PREVIEW_ACTIVITY";
    private Bitmap showBitmap;
    /**
     * One request code is shared by all three permission requests and the result check.
     */
    private int REQUEST_READ_PHONE_STATE = 100;
    /**
     * Set by a tap on skip or on the image, so the 2000 ms timer in next() no longer advances.
     */
    private boolean hasClick = false;
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false);//禁用滑动退出
        // On API 19 and above the status bar is made translucent so the layout draws beneath it.
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_preview);
        UmengRegistrar.getRegistrationId(this);

        findView();
        initView();
        wechatLogin();
        if (!isWechat) {
            init();
        }
        String key = "UMENG_CHANNEL";
        String channel_name = getAppMetaData(this, key); // 渠道名称
        if (!TextUtils.isEmpty(channel_name) && channel_name.equals("xiaomi")) {
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PREVIEW_ACTIVITY);
        // Registered here and unregistered in onDestroy.
        registerReceiver(receiver, filter);
        // The permission is checked after init has already started; a request's outcome arrives in
        // onRequestPermissionsResult.
        int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);  //校验是否已具有读取手机状态权限
        if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            phoneStatus = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        } else {
            phoneStatus = true;
        }


        // Only type 1 events with a non-empty code trigger a login; other types are ignored. The
        // subscription is released in onDestroy.
        subscription = RxBus.getDefault().toObserverable(WxLogin.class)
                .subscribe(new Action1<WxLogin>() {
                    @Override
                    public void call(WxLogin wxLogin) {
                        if (wxLogin.getType() == 1) {  //微信授权登录
                            String code=wxLogin.getCode();
                            if(!TextUtils.isEmpty(code)) {
                                getPresenter().login(code);
                            }
                        }
                    }
                });

    }
    /**
     * The operation query is only made for a saved account. A signed-in start runs the 1500 ms
     * timer, so the startup image is shown only if it finishes loading before that timer fires;
     * a signed-out start asks the server whether to show the password login instead.
     */
    void  init(){

        if (AccountModel.getInstance().getAccount() != null) {
            getPresenter().getIsShowOperation();
        }
        if (AccountModel.getInstance().isSignedIn()) {
            normal();
        } else {
            try {
                getPresenter().getIsShowLogin(getVersionName());
            } catch (Exception e) {
                normal();
            }
        }

    }

    /**
     * A non-empty "code" extra means the screen was opened to finish a WeChat authorization.
     */
    public void wechatLogin() {
        String code = getIntent().getStringExtra("code");
        if (!TextUtils.isEmpty(code)) {
            isWechat = true;
            getPresenter().login(code);
        }
    }

    /**
     * Waits 1500 ms before next(); posting on the shared handler lets onDestroy cancel it.
     */
    public void normal() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                next();
            }
        }, 1500);

    }

    /**
     * 获取App在清单中配置的meta-data值,比如渠道名
     *
     * @param context 上下文
     * @param key     xml里配置的key
     * @return 配置的值,取不到时为null
     */
    public static String getAppMetaData(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        String resultData = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Without GET_META_DATA the returned metaData bundle is not filled, so the lookup
                // would find nothing.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        resultData = applicationInfo.metaData.getString(key);
                    }
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is only logged and the method returns null.
            e.printStackTrace();
        }

        return resultData;
    }

    /**
     * An empty startup_pic leaves isLoadingImage false, so next() goes straight on; a failed or
     * cancelled load also leaves it false, as only onLoadingComplete sets it.
     */
    public void showHasOperation(final Operation object) {
        if (TextUtils.isEmpty(object.getStartup_pic())) {
            isLoadingImage = false;
        } else {
            ImageLoader.getInstance().loadImage(object.getStartup_pic(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    showBitmap = loadedImage;
                    // The first advertisement's page is the URL opened when the shown image is
                    // tapped.
                    webUrl = object.getAdv_list().get(0).getAdv_pg();
                    // next() reads this flag to choose the image path, so the bitmap and URL above
                    // are set before it.
                    isLoadingImage = true;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    public void afterGetIsShowLogin(Params params) {
        // Same permission gate as onClick; without the permission the answer waits for its grant.
        // usr_pwd_pg == 1 sends the user to the password login screen.
        if (!phoneStatus) {
            loginParams = params;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        } else {
            if (params.getUsr_pwd_pg() == 1) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                // Finishing after the start removes this screen from the back stack.
                finish();
            } else {
                next();
            }
        }
    }

    /**
     * Must run before initView, which attaches listeners to wchar and skip; the operation image
     * gets its listener only when next() shows it.
     */
    private void findView() {
        wchar = (CardView) findViewById(R.id.cv_wchar);
        xiaomi= (ImageView) findViewById(R.id.iv_xiaomi);
        icon = (ImageView) findViewById(R.id.iv_icon);
        operation = (ImageView) findViewById(R.id.iv_operation);
        skip = (TextView) findViewById(R.id.tv_skip);
    }

    private void initView() {
        wchar.setOnClickListener(this);
        skip.setOnClickListener(this);
        // The third argument turns on signature checking for the WeChat API.
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);

    }

    /**
     * Throws if the package info cannot be read; init catches that and falls back to normal().
     */
    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionName;
    }

    /**
     * Closes this screen when a BROADCAST_PREVIEW_ACTIVITY broadcast arrives.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            PreviewActivity.this.finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Nulling after unregistering keeps a second pass from unregistering twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // A timer still pending from normal() or next() would open MainActivity after this screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // Only the first result is checked because each request asks for one permission. On
            // denial loginParams stays pending and the next click asks again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                phoneStatus = true;
                if (loginParams != null) {
                    afterGetIsShowLogin(loginParams);
                }
            } else {
                phoneStatus = false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Without the permission a tap only asks for it again and is otherwise ignored.
        if (!phoneStatus) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        } else {
            switch (view.getId()) {
                case R.id.tv_skip:
                    // Clearing the flag makes next() open MainActivity rather than show the image
                    // again.
                    isLoadingImage=false;
                    hasClick = true;
                    next();
                    break;
                // Opens the advertisement page in ShowOperationActivity under the "detail" extra
                // and closes this screen.
                case R.id.iv_operation:
                    hasClick = true;
                    Intent intent = new Intent(this, ShowOperationActivity.class);
                    intent.putExtra("detail", webUrl);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.cv_wchar:
                    // Without WeChat installed a toast is shown and no request is sent.
                    if (!api.isWXAppInstalled()) {
                        ToastUtils.showToast(this, "您未安装微信");
                        return;
                    }
                    // The preferences record a WeChat login and turn off the password-login screen
                    // before the request goes out.
                    CommonSharedPreference.saveIsWxLogin(true);
                    CommonSharedPreference.saveIsShowLogin(false);
                    api.registerApp(APP_ID);
                    final SendAuth.Req req = new SendAuth.Req();
                    // snsapi_userinfo asks for access to the user's profile, and WeChat returns
                    // the state string unchanged with the response.
                    req.scope = "snsapi_userinfo";
                    req.state = "from_tuyou";
                    api.sendReq(req);
                    break;
            }
        }

    }

    /**
     * A missing account, an empty user token or an empty rong token slides the WeChat card into
     * view; the last case also toasts that the login has expired. Otherwise, with no loaded image
     * it opens MainActivity, and with one it shows the image and tries again 2000 ms later.
     * Example: image loaded at 800 ms, the 1500 ms timer shows it, and with no tap MainActivity
     * opens at 3500 ms.
     */
    void next() {
        if (AccountModel.getInstance().getAccount() == null) {
            // A negative translation of 124 dp moves the card up into view.
            wchar.animate().translationY(DimenUtils.dip2px(-124)).setInterpolator(new DecelerateInterpolator(2)).start();
        } else {
            String token = AccountModel.getInstance().getAccount().getUser_token();
            if(TextUtils.isEmpty(token)){
                wchar.animate().translationY(DimenUtils.dip2px(-124)).setInterpolator(new DecelerateInterpolator(2)).start();
            }else {
                if(TextUtils.isEmpty(AccountModel.getInstance().getAccount().getRong_token())){
                    ToastUtils.showToast(this,"登录失效，请重新登录");
                    wchar.animate().translationY(DimenUtils.dip2px(-124)).setInterpolator(new DecelerateInterpolator(2)).start();
                }else {
                    if (!isLoadingImage) {
                        Intent intent = new Intent(this, MainActivity.class);
                        // CLEAR_TOP removes activities above an existing MainActivity instead of
                        // stacking a second one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        icon.setVisibility(View.GONE);
                        skip.setVisibility(View.VISIBLE);
                        operation.setImageBitmap(showBitmap);
                        operation.setOnClickListener(this);
                        // If neither skip nor the image is tapped, clearing the flag makes the
                        // repeat next() call open MainActivity.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!hasClick) {
                                    isLoadingImage = false;
                                    next();
                                }
                            }
                        }, 2000);
                    }
                }

            }
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName()); //统计页面，以类名作为页面名称
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName()); // 保证 onPageEnd 在onPause之前调用
        MobclickAgent.onPause(this);
    }


}
