/*
 * Holds one shared RongIM client, a Realm user cache and the SDK listeners. getRongIMClient
 * connects on demand with the account's token. It posts SignOutEvent when there is no account,
 * when this device is kicked off or when the token is bad, and it reconnects when the network is
 * unavailable. connect registers the listeners before connecting. Private messages get sender info
 * from Realm or UserModel, are broadcast locally, raise the unread badge and may show a
 * notification. Chat room messages are thinned through a timed queue and broadcast under their own
 * action. Connection status changes are broadcast locally as well.
 */
package com.veldalin.message;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.veldalin.changeim.R;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.AppApplication;
import com.veldalin.global.Injection;
import com.veldalin.global.event.MsgTypeEvent;
import com.veldalin.global.event.SignOutEvent;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.global.model.AccountModel;
import com.veldalin.message.modle.TimeMessage;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.Log;
import com.veldalin.tool.RxBus;
import com.veldalin.tool.TimeTransform;
import com.veldalin.tool.ToastUtils;
import com.veldalin.uikit.BadgeUtil;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有融云资源
 */
public class RongIMContext {

    /**
     * Whichever of init or getInstance runs first decides which context is kept, and later init
     * calls leave it unchanged.
     */
    static RongIMContext sInstance;
    Context mContext;
    private RealmUserUtils realmUserUtils;
    private RongIMClient mRongIMClient;
    /**
     * Timestamped chat room messages for the thinning window. Only onReceived reads or changes
     * this list.
     */
    private List<TimeMessage> allMessage = new ArrayList<>();

    private RongIMContext(Context context) {
        mContext = context;
        realmUserUtils = new RealmUserUtils(context);
    }


    /**
     * 获取单例，未初始化时使用应用上下文创建
     */
    public static RongIMContext getInstance() {
        if (sInstance == null) {
            sInstance = new RongIMContext(AppApplication.getInstance());
        }
        return sInstance;
    }

    public static RongIMClient getRongIMClient() {
        // A connect is tried when there is no client yet or the current one is DISCONNECTED.
        // connect reports through its callback, so the checks below read the status at the moment
        // it returns.
        if (getInstance().mRongIMClient == null || getInstance().mRongIMClient.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED) {
            if (AccountModel.getInstance().getAccount() == null) {
                ToastUtils.showToast(Injection.provideContext(), "\u767b\u5f55\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                RxBus.getDefault().post(new SignOutEvent());
            } else {
                if (!TextUtils.isEmpty(AccountModel.getInstance().getAccount().getRong_token()))
                    getInstance().connect(AccountModel.getInstance().getAccount().getRong_token());
            }
        }
        // With no connect made yet (no account or an empty token), the SDK's own client is used.
        if (getInstance().mRongIMClient == null)
            getInstance().mRongIMClient = RongIMClient.getInstance();

        // The three checks are separate ifs on the current status. Kicked off and bad token each
        // post SignOutEvent and show a toast. No network calls reconnect with a null callback. The
        // client is returned in every case.
        if (getInstance().mRongIMClient.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
            RxBus.getDefault().post(new SignOutEvent());
            ToastUtils.showToast(Injection.provideContext(), "\u4f60\u5df2\u7ecf\u5728\u53e6\u5916\u4e00\u4e2a\u8bbe\u5907\u4e0a\u767b\u5f55...");
        }
        if (getInstance().mRongIMClient.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT) {
            RxBus.getDefault().post(new SignOutEvent());
            ToastUtils.showToast(Injection.provideContext(), "\u672a\u77e5\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55...");
        }
        if (getInstance().mRongIMClient.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            getInstance().mRongIMClient.reconnect(null);
        }
        return getInstance().mRongIMClient;
    }


    /**
     * 初始化
     */
    public static void init(Context context) {
        // A null context fails here even when an instance already exists.
        if (context == null) {
            throw new IllegalArgumentException("Context\u5f02\u5e38");
        }
        if (sInstance == null) {
            sInstance = new RongIMContext(context);
        }
    }

    /**
     * 注册监听并连接融云
     *
     * @param token 融云token
     */
    public void connect(String token) {
        // Listeners are registered before connecting, so status changes and messages after the
        // connection succeeds reach them.
        setRongYun();
        // The client returned here replaces mRongIMClient, which getRongIMClient then checks. A
        // bad token posts SignOutEvent; other errors only show a toast and log.
        mRongIMClient = RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                RxBus.getDefault().post(new SignOutEvent());
                Log.e("\u878d\u4e91Token\u5931\u6548");
            }

            @Override
            public void onSuccess(String userId) {
                Log.i("\u878d\u4e91\u8fde\u63a5\u6210\u529f " + userId);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                ToastUtils.showToast(Injection.provideContext(), errorCode.getValue() + "  \u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e...");
                Log.e("\u878d\u4e91\u8fde\u63a5\u5931\u8d25\uff1a" + errorCode.getValue() + ":" + errorCode.getMessage());
            }
        });
    }


    /**
     * 融云设置
     */
    public void setRongYun() {
        //处理消息

        try {
            // If registration throws, the exception is logged and swallowed, so connect still goes
            // on to connect.
            registerReceiveMessageListener();
        } catch (Exception e) {
            Log.e(e, "\u878d\u4e91\u51fa\u9519");
        }
    }

    public void registerReceiveMessageListener() {
        RongIMClient.setOnReceiveMessageListener(onReceiveMessageListener);
        RongIMClient.setConnectionStatusListener(connectionStatusListener);
    }

    /**
     * 查看是否在前台
     */
    public boolean isAppOnForeground() {
        // The app counts as foreground only when a running process has this package's name with
        // IMPORTANCE_FOREGROUND. A null process list counts as background.
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = mContext.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private RongIMClient.ConnectionStatusListener connectionStatusListener = new RongIMClient.ConnectionStatusListener() {
        @Override
        public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
            //连接状态改变
            Intent intent = new Intent("connection.change");
            // ConnectionStatus is an enum, and so Serializable, so it can travel as an extra.
            // Receivers must filter on "connection.change".
            intent.putExtra("ConnectionStatus", connectionStatus);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    };

    /**
     * 接收消息
     */
    private RongIMClient.OnReceiveMessageListener onReceiveMessageListener = new RongIMClient.OnReceiveMessageListener() {
        @Override
        public boolean onReceived(final Message message, final int left) {
            if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
                //获取发送图片人信息
                final UserDB userObject = realmUserUtils.findUserByID(message.getTargetId());
                if (userObject == null) {
                    // A null target id returns here, before MsgTypeEvent and the unread count, so
                    // that message is not counted.
                    if (message.getTargetId() == null) {
                        return false;
                    }
                    UserModel.getUserInfo(message.getTargetId()).subscribe(new ServiceResponse<UserDB>() {
                        @Override
                        public void onNext(UserDB userDB) {
                            super.onNext(userDB);
                            realmUserUtils.saveUser(userDB);
                            sendMessage(userDB, message, left);
                            //判断是否设置免打扰
                            if (!isAppOnForeground() && !CommonSharedPreference.getSwitchNoDisturb() && !TimeTransform.isNight(System.currentTimeMillis())) {
                                //当前应用没有在前台，弹出通知
                                setNotification(userDB.getNickname(), userDB.getUser_id());
                            }
                        }
                    });

                } else {
                    sendMessage(userObject, message, left);
                    if (!isAppOnForeground()) {
                        if (!CommonSharedPreference.getSwitchNoDisturb()) {
                            //没免打扰模式
                            if (!TimeTransform.isNight(System.currentTimeMillis())) {
                                //只有不是开启这个系统设置，并且不是夜晚模式的时候才弹出
                                setNotification(userObject.getNickname(), userObject.getUser_id());
                            }
                        }
                    }
                }

                // Runs for every counted private message, even while the sender's profile is still
                // loading. For example, a stored count of 4 becomes 5, and the badge shows 5.
                RxBus.getDefault().post(new MsgTypeEvent(2));
                int count = CommonSharedPreference.getUnReadAllCount();
                count++;
                CommonSharedPreference.saveUnReadAllCount(count);

                try {
                    // Badge failures are printed and ignored, so the listener still returns
                    // normally.
                    BadgeUtil.setBadgeCount(mContext, count);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (message.getConversationType() == Conversation.ConversationType.CHATROOM) {
                //聊天室消息
                Message finalMessage = message;
                // Chat room messages are thinned in a window that starts at the first queued
                // message. For example, a message at t=0 is queued and broadcast. Those at 400 ms
                // and 900 ms are queued and not broadcast. The one at 1500 ms is queued too, then
                // one of the three not yet broadcast (index r in [1, 4)) is looked up and
                // broadcast, and the list is emptied.
                if (allMessage.size() == 0) {
                    allMessage.add(new TimeMessage(message, System.currentTimeMillis()));
                } else {
                    // The window is measured from the first queued message, not the previous one.
                    // A message at exactly 1000 ms is still held back.
                    if (System.currentTimeMillis() - allMessage.get(0).getTime() <= 1000) {
                        allMessage.add(new TimeMessage(message, System.currentTimeMillis()));
                        return false;
                    }
                    //丢弃
                    allMessage.add(new TimeMessage(message, System.currentTimeMillis()));
                    int r = 1 + (int) (Math.random() * (allMessage.size() - 1));
                    finalMessage = allMessage.get(r).getMessage();
                    allMessage.clear();
                }
                // A final copy is needed so the anonymous callback below can capture the chosen
                // message.
                final Message shownMessage = finalMessage;
                //获取发送信息人信息
                final UserDB userObject = realmUserUtils.findUserByID(shownMessage.getSenderUserId());
                if (userObject == null) {
                    // With no cached sender and a null UId, the message is dropped without any
                    // broadcast.
                    if (shownMessage.getUId() != null) {
                        UserModel.getUserInfo(shownMessage.getSenderUserId()).subscribe(new ServiceResponse<UserDB>() {
                            @Override
                            public void onNext(UserDB userDB) {
                                super.onNext(userDB);
                                realmUserUtils.saveUser(userDB);
                                sendChatRoomMessage(userDB, shownMessage, left);
                            }
                        });
                    }
                } else {
                    sendChatRoomMessage(userObject, shownMessage, left);
                }
            }


            return false;
        }
    };

    /**
     * 发送通知
     */
    private void setNotification(String nickName, String targetId) {
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("targetId", targetId);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its targetId extra
        // is replaced by the latest sender. Notification id 1 makes each new notification replace
        // the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.mipmap.icon)
                .setTicker("\u60a8\u6536\u5230\u4e00\u5f20\u56fe\u7247")
                .setAutoCancel(true)
                .setContentTitle("\u56fe\u53cb")
                .setContentText(nickName + "\u5411\u4f60\u53d1\u9001\u4e86\u4e00\u5f20\u56fe\u7247")
                .setContentIntent(pendingIntent);
        notification = builder.build();

        // Set after build, so sound is the only default applied.
        notification.defaults = Notification.DEFAULT_SOUND;
        notificationManager.notify(1, notification);

    }


    private void sendMessage(UserDB userObject, Message message, int left) {
        // The sender's id, nickname and avatar are attached to the content, so broadcast receivers
        // can read them from the message. A null avatar gives a null Uri instead of being parsed.
        message.getContent().setUserInfo(new UserInfo(userObject.getUser_id(), userObject.getNickname(), userObject.getAvatar() == null ? null : Uri.parse(userObject.getAvatar())));
        Intent intent = new Intent("action.message");
        intent.putExtra("message_content", message);
        intent.putExtra("message_left", left);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendChatRoomMessage(UserDB userObject, Message message, int left) {
        // Same as sendMessage, but sent under the "chat_room" action.
        message.getContent().setUserInfo(new UserInfo(userObject.getUser_id(), userObject.getNickname(), userObject.getAvatar() == null ? null : Uri.parse(userObject.getAvatar())));
        Intent intent = new Intent("chat_room");
        intent.putExtra("message_content", message);
        intent.putExtra("message_left", left);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
