/*
 * Sets up app-wide services at startup, choosing what to start from the name of the current
 * process. The main process registers push click and custom-message handlers, a connectivity
 * receiver, the default Realm configuration and, on MIUI, Xiaomi push. The pickImage, drawing and
 * main processes start logging and the image loader, and drawing and main also start analytics.
 * The push and main processes start the IM client. A custom push message is parsed from JSON into
 * a GetImgMsg, stored as a user record and a message record, and announced on RxBus. The static
 * instance is shared through getInstance.
 */
package com.veldalin.global;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldalin.base.BaseApplication;
import com.veldalin.database.MessageDB;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmMessageUtils;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.event.MsgTypeEvent;
import com.veldalin.global.event.NetStateEvent;
import com.veldalin.global.model.AccountModel;
import com.veldalin.global.model.GetImgMsg;
import com.veldalin.message.RongIMContext;
import com.veldalin.mvp.EConfig;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.ConnectivityUtils;
import com.veldalin.tool.Log;
import com.veldalin.tool.MIUIUtils;
import com.veldalin.tool.RxBus;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.IOException;
import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.rong.imlib.RongIMClient;
import io.rong.push.RongPushClient;

/**
 * The application class
 */
public class AppApplication extends BaseApplication {

    /**
     * the application instance
     */
    private static AppApplication instance = null;
    /**
     * Stores the push sender's user record; it is created in every process, though only the main
     * process's push handler writes to it.
     */
    RealmUserUtils mRealmUserUtils;
    /**
     * Stores messages built from push payloads; the delayed save in the push handler writes
     * through it.
     */
    RealmMessageUtils messageUtils;
    /**
     * debug flag
     */
    public static final boolean isDebug = false;
    /**
     * Screen width in pixels, read once per process during onCreate.
     */
    public static int sWidthPix;
    @Override
    public void onCreate() {
        super.onCreate();
        // Every branch below depends on this name. If no running process matches the pid it is
        // null, and because each test calls equals on a string literal, no branch matches and
        // nothing is started.
        String processName = getCurProcessName(getApplicationContext());
        mRealmUserUtils = new RealmUserUtils(getApplicationContext());
        messageUtils = new RealmMessageUtils(getApplicationContext());
        // Set here, so getInstance returns null until onCreate has run in that process.
        instance = this;
        sWidthPix = getResources().getDisplayMetrics().widthPixels;
        // Only the main process gets push handling, the network receiver, Realm setup and Xiaomi
        // push.
        if ("com.veldalin.changeim".equals(processName)) {
            EConfig.setActivityLifeCycleDelegateProvider( activity ->
                    new ActivityDelegate(activity));

            UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
                @Override
                public void dealWithCustomAction(Context context, UMessage msg) {
                    // Reports the notification click to the push tracker; no other handling is
                    // done for a custom action.
                    UTrack.getInstance(context).trackMsgClick(msg);
                }
            };
            PushAgent.getInstance(this).setNotificationClickHandler(notificationClickHandler);
            UmengMessageHandler messageHandler = new UmengMessageHandler(){
                @Override
                public void dealWithCustomMessage(Context context, UMessage msg) {
                    // Moves the work onto the main looper so the Realm writes, the Handler created
                    // below and the RxBus posts all run on the main thread, which gives the
                    // no-argument Handler a looper.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
                            GetImgMsg getImgMsg = null;
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                               // If parsing fails the stack trace is printed and getImgMsg stays
                               // null, so the message is dropped by the check below.
                               getImgMsg = mapper.readValue(msg.custom, GetImgMsg.class);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Only payloads with version "0.1" are handled, and only while a user
                            // is signed in, because the message owner is read from the signed-in
                            // account.
                            if (getImgMsg != null && getImgMsg.getVersion().equals("0.1") && AccountModel.getInstance().isSignedIn()) {
                                UserDB userDB = new UserDB();
                                userDB.setUser_id(getImgMsg.getUser_id());
                                userDB.setAvatar(getImgMsg.getAvatar());
                                userDB.setSex(getImgMsg.getSex());
                                userDB.setNickname(getImgMsg.getNickname());
                                userDB.setCity(getImgMsg.getCity());
                                mRealmUserUtils.saveUser(userDB);

                                MessageDB messageDB = new MessageDB();
                                messageDB.setType(0);
                                // The payload time is in seconds and is stored in milliseconds,
                                // e.g. 1500 becomes 1500000; the long literal makes the
                                // multiplication use long arithmetic.
                                messageDB.setCreatTime(getImgMsg.getTime()*1000L);
                                // A random UUID serves as the local record id, separate from the
                                // server message id set below.
                                messageDB.setId(UUID.randomUUID().toString());
                                messageDB.setSendType(Constants.SUCCESS);
                                // The stored display URL is the picture URL with an image-view
                                // query suffix, while the bare URL is kept as the origin URL.
                                messageDB.setImgUrl(getImgMsg.getPic_url()+"?imageView2/0/h/200");
                                messageDB.setAuthorId(getImgMsg.getUser_id());
                                messageDB.setImgOriginUrl(getImgMsg.getPic_url());
                                messageDB.setMessageId(getImgMsg.getMsg_id());
                                messageDB.setPictureId(getImgMsg.getPic_id());
                                messageDB.setUserId(AccountModel.getInstance().getAccount().getUser().getUser_id());
                                // The Realm save runs 1.5 seconds later, but the last-id save and
                                // both RxBus events below fire at once, so subscribers receive the
                                // message object before it is in Realm.
                                new Handler().postDelayed( () -> {
                                    messageUtils.saveMessage(messageDB);
                                },1500L);
                                CommonSharedPreference.saveLastMessageId(messageDB.getMessageId());
                                RxBus.getDefault().post(new MsgTypeEvent(MsgTypeEvent.NEW_SQUARE));
                                RxBus.getDefault().post(messageDB);
                            }
                        }
                    });
                }
            };
            PushAgent.getInstance(this).setMessageHandler(messageHandler);
            PushAgent.getInstance(this).enable();
            // Posts the network state when it goes and comes, for the error hints.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    RxBus.getDefault().post(new NetStateEvent(ConnectivityUtils.hasInternet(context)));
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // Schema version 2; when a migration would be needed, the database file is deleted
            // instead of migrated, so stored users and messages are lost.
            RealmConfiguration config =
                    new RealmConfiguration.Builder(this).name("veldalin.exchangim").schemaVersion(2).deleteRealmIfMigrationNeeded().build();
            Realm.setDefaultConfiguration(config);
            // 初始化融云推送的小米推送
            if (MIUIUtils.isMIUI()){
                RongPushClient.registerMiPush(this, "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY");
            }
        }
        // The image picker, drawing and main processes need logging and the image loader.
        if ("com.veldalin.changeim:pickImage".equals(processName)
                || "com.veldalin.changeim:drawing".equals(processName)
                || "com.veldalin.changeim".equals(processName)) {
            Log.init();
            initImageLoader(this);
        }
        // Analytics runs only in the drawing and main processes.
        if ("com.veldalin.changeim:drawing".equals(processName) || "com.veldalin.changeim".equals(processName)) {
            initSensorsData();
        }

        // The IM client and its context are started in the push process and the main process.
        if ("io.rong.push".equals(processName) || "com.veldalin.changeim".equals(processName)) {
            RongIMClient.init(this);
            RongIMContext.init(this);
        }
    }

    /**
     * get the application context instance
     *
     * @return instance
     */
    public static AppApplication getInstance() {
        return instance;
    }


    /**
     * Configures the shared ImageLoader at lowered thread priority, keeping one size per image in
     * memory, naming disk files by MD5, capping the disk cache at 50 MB and 1000 files, and
     * loading the most recently requested images first. It must run before any image display call
     * in the process.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .diskCacheFileCount(1000)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static String getCurProcessName(Context context) {

        // The current pid is matched against the running app processes to find this process's
        // name.
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Starts the analytics SDK with debug mode off, passing the event receiving URL and the visual
     * tracking configuration URL.
     */
    private void initSensorsData() {
        /**
         * 神策数据埋点设置
         */
        final SensorsDataAPI.DebugMode SA_DEBUG_MODE = SensorsDataAPI.DebugMode.DEBUG_OFF; //Debug模式选项
        final String SA_SERVER_URL = "http://analytics.example:8006/sa?project=picture&token=YOUR_SENSORS_TOKEN"; //数据接收的URL
        final String SA_CONFIGURE_URL = "http://analytics.example/api/vtrack/config?project=picture";
        SensorsDataAPI.sharedInstance(
                this,                               // 传入 Context
                SA_SERVER_URL,                      // 数据接收的 URL
                SA_CONFIGURE_URL,                   // 可视化全埋点 Configure URL
                SA_DEBUG_MODE);                     // Debug 模式选项
    }
}
