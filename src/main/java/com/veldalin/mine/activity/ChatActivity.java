/*
 * Runs a one-to-one private chat screen on RongIMClient: it resolves the partner's id from intent
 * extras or a data URI, finds the partner in the local user store or fetches and caches them, then
 * loads the newest page of history, checks blacklist status and, if a picture URL was passed in,
 * sends that picture. mMessageList is the one list shared by the adapter, the history loaders, the
 * local broadcast receiver and the send callbacks; it is kept oldest first, so older pages are
 * prepended and new messages appended before scrollToBottom runs. Images from the photo picker or
 * drawing screen arrive in onActivityResult and go through sendImageMessage into sendMessage,
 * while typed text goes through sendMessageText. Send-status callbacks patch the visible row in
 * place or refresh the whole adapter, and onDestroy releases the receiver and network subscription
 * registered in onCreate.
 */
package com.veldalin.mine.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.gallery.Picker;
import com.veldalin.gallery.PickerActivity;
import com.veldalin.gallery.engine.ImageLoaderEngine;
import com.veldalin.gallery.utils.PicturePickerUtils;
import com.veldalin.gallery.utils.ToastUtils;
import com.veldalin.global.AppApplication;
import com.veldalin.global.event.NetStateEvent;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.global.model.Account;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.BaseUiListener;
import com.veldalin.message.UserModel;
import com.veldalin.mine.adapter.ChatAdapter;
import com.veldalin.mine.adapter.ChatSingleAdapter;
import com.veldalin.mine.presenter.ChatActivityPresent;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.AlertDialogUtils;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.FileUtils;
import com.veldalin.tool.KeyboardUtils;
import com.veldalin.tool.Log;
import com.veldalin.tool.OkHttpClientManager;
import com.veldalin.tool.PlayShorkUtils;
import com.veldalin.tool.RxBus;
import com.veldalin.view.ShareDialog;
import com.veldalin.view.XListView;
import com.jiuwuliao.drawing.DrawingActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.exceptions.InvalidDataException;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

/**
 * The annotation ties this screen to ChatActivityPresent, which getPresenter() returns when the
 * first message of a conversation is attached.
 */
@RequiresPresenter(ChatActivityPresent.class)
public class ChatActivity extends BaseActivity<ChatActivityPresent> implements ChatAdapter.ChatClickImg {

    /**
     * Used as the page name passed to MobclickAgent in onResume and onPause, so it is the runtime
     * class name.
     */
    private final String NAME = getClass().getName();
    /**
     * The extra key holding the partner id; initData reads the same key through the literal
     * "targetId".
     */
    public static final String UID = "targetId";
    public static final String PICTUREURl = "pictureUrl";
    public static final String ISTUYA = "isTuYa";
    public static final String TYPE = "type";
    public static final int SQUARE = 1;
    public static final int CHATROOM = 2;
    public static final int PERSONALPROFILE = 3;

    /**
     * When the partner id equals this value, initData shows mGuanhao and onCreateOptionsMenu
     * leaves the chat menu out.
     */
    private static String OFFICER_TILE = "136642";

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.tv_write)
    ImageView mTvWrite;
    @BindView(R.id.error_hint)
    TextView mErrorHint;
    @BindView(R.id.take_photo)
    RelativeLayout mTakePhoto;
    @BindView(R.id.lv_chat)
    XListView mLvChat;
    @BindView(R.id.comment)
    EditText mComment;
    @BindView(R.id.write)
    RelativeLayout mWrite;
    @BindView(R.id.rl_send)
    RelativeLayout mRlSend;
    @BindView(R.id.tv_send)
    TextView mTvSend;
    @BindView(R.id.guanhao)
    TextView mGuanhao;


    /**
     * The picker is limited to this many images per pick, so each pick sends at most one image.
     */
    private int PHOTO_MAX_COUNT = 1;
    private String mTargetId;
    /**
     * Cleared when a history fetch returns null or there is no conversation to page from; once
     * false, pull-to-refresh stops at once without querying.
     */
    private boolean haveMore = true;

    ChatSingleAdapter mChatAdapter;
    private UserDB userDB;
    /**
     * Set by initBlack and by the profile screen's result; the camera and drawing buttons read it
     * before opening their screens.
     */
    private boolean blackStatus;//判断这个用户是否被拉黑
    /**
     * An image URL or path handed in by the caller; after history loads it is sent once, either as
     * a drawing or as a downloaded picture with an extra.
     */
    String pictureUrl;

    /**
     * Chooses how pictureUrl is sent: true sends it as a local file path, false downloads it first
     * through sendFirstBloodHint.
     */
    private boolean isTuya;
    List<Message> mMessageList;
    ShareDialog shareDialog;

    /**
     * The picture "Method" sent with the SendPicture event; it comes from the picker result, and
     * sendImageMessage forces it to 2 for drawings.
     */
    private int type;
    /**
     * The "type" intent extra, defaulting to SQUARE; it is only reported as ChatEntrance in the
     * PrivateChat event and is separate from type above.
     */
    private int enterType;
    Subscription mSubscriptionNetwork;

    /**
     * Page size for both the first history load and each pull-to-refresh page.
     */
    public static int messageCount = 20;

    /**
     * Gets messages broadcast locally on "action.message" while this screen is alive, registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = intent.getParcelableExtra("message_content");

            // 接收不是文本和图片不显示
            if (message != null && !TextUtils.isEmpty(message.getSenderUserId()) && userDB!=null && !TextUtils.isEmpty(userDB.getUser_id())) {
                // Only messages sent by the current partner with text or image content are
                // appended, so broadcasts for other conversations or other content types are
                // dropped.
                if (message.getSenderUserId().equals(userDB.getUser_id()) && (message.getContent() instanceof ImageMessage || message.getContent() instanceof TextMessage)) {
                    if (mMessageList != null)
                        mMessageList.add(message);
                    if (mChatAdapter != null)
                        mChatAdapter.notifyDataSetChanged();
                    scrollToBottom();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);
        // The Tencent instance is created before any click can happen because the share dialog's
        // callback uses mTencent to share to QQ.
        mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());

        mTakePhoto.setOnClickListener(v -> {
            onCameraClick(v);
        });

        // Opens the drawing screen for a result; its image comes back to onActivityResult under
        // REQUEST_DRAWING and is sent as a drawing.
        mWrite.setOnClickListener(v -> {
            if (blackStatus)
                ToastUtils.showToast(ChatActivity.this, "对方在你的黑名单里面，不能发送消息");
            else {
                Intent intent = new Intent(this, DrawingActivity.class);
                startActivityForResult(intent, REQUEST_DRAWING);
            }
        });

        // Shows the error hint while the network event reports no connection and hides it when the
        // connection returns; the subscription is kept so onDestroy can cancel it.
        mSubscriptionNetwork = RxBus.getDefault().toObserverable(NetStateEvent.class)
                .subscribe(netState -> {
                    if (netState.getHaveNewWork())
                        mErrorHint.setVisibility(View.GONE);
                    else
                        mErrorHint.setVisibility(View.VISIBLE);
                });

        // initAdapter must run before initData because initData's callbacks write to mMessageList
        // and mChatAdapter, which initAdapter creates.
        initView();
        initAdapter();
        initData();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("action.message"));

        initText();
    }

    /**
     * Swaps the input underline between blue and gray and shows the send button only while the
     * field has text, otherwise the drawing button.
     */
    public void initText(){
        mComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mComment != null)
                    if (mComment.getText().length() > 0) {
                        Drawable drawable = getResources().getDrawable(R.drawable.shape_blue_line);
                        // Compound drawables are drawn only when they have bounds, so the bounds
                        // are set to the drawable's minimum size before it is attached below the
                        // text.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mComment.setCompoundDrawables(null, null, null, drawable);
                        mRlSend.setVisibility(View.VISIBLE);
                        mTvWrite.setVisibility(View.GONE);

                    } else {
                        Drawable drawable = getResources().getDrawable(R.drawable.shape_gray_line);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        mComment.setCompoundDrawables(null, null, null, drawable);
                        mRlSend.setVisibility(View.GONE);
                        mTvWrite.setVisibility(View.VISIBLE);
                    }
            }
        });
    }



    public void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }


    /**
     * Binds the shared message list to the adapter and installs the pull-to-refresh handler that
     * pages older history in front of what is loaded.
     */
    public void initAdapter() {
        mMessageList = new ArrayList<>();
        mChatAdapter = new ChatSingleAdapter(this, mMessageList, this);
        mLvChat.setAdapter(mChatAdapter);
        // isLoding blocks overlapping page requests: a second pull while one is running only stops
        // the refresh animation.
        mLvChat.setXListViewListener(() -> {
            if (!haveMore || isLoding) {
                mLvChat.stopRefresh();
                return;
            }
            isLoding = true;
            // 已有会话，继续加载
            if (userDB != null && userDB.getUser_id() != null && mMessageList.size() != 0) {
                // Asks for up to messageCount messages older than the first entry of mMessageList,
                // which is the oldest one shown.
                RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, userDB.getUser_id(),
                        mMessageList.get(0).getMessageId(), messageCount, new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                if (messages != null) {
                                    // The batch is reversed and inserted at index 0 so the list
                                    // stays oldest first; the code treats the fetched batch as
                                    // newest first.
                                    Collections.reverse(messages);
                                    mMessageList.addAll(0, messages);
                                    mChatAdapter.notifyDataSetChanged();
                                    // Selecting the position equal to the batch size, for example
                                    // 20 after loading 20, keeps the reader near the rows they
                                    // were viewing instead of jumping to the oldest message.
                                    mLvChat.setSelection(messages.size());
                                    mLvChat.stopRefresh();
                                    isLoding = false;
                                } else {
                                    ToastUtils.showToast(ChatActivity.this, "没有更多了");
                                    haveMore = false;
                                    mLvChat.stopRefresh();
                                    isLoding = false;
                                }
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                ToastUtils.showToast(ChatActivity.this, "应用异常-" + errorCode.getMessage());
                                mLvChat.stopRefresh();
                                isLoding = false;
                            }
                        });
            } else {
                // With no partner or an empty list there is no anchor to page from, so paging is
                // turned off for this screen.
                haveMore = false;
                mLvChat.stopRefresh();
                isLoding = false;
            }
        });

        // Tapping a row or the list's dismiss callback only hides the soft keyboard.
        mLvChat.setOnItemClickListener((adapterView, view, i, l) -> dismissTextView());

        mLvChat.setDismissTextViewListener(() -> dismissTextView());
    }

    /**
     * True while a pull-to-refresh page request is in flight; reset on every success, empty and
     * error path.
     */
    private boolean isLoding = false;

    /**
     * Resolves the partner and starts loading; the history, blacklist check and first picture send
     * all wait until a partner record with a user id is known.
     */
    public void initData() {
        realmUserUtils = new RealmUserUtils(this);
        mTargetId = getIntent().getStringExtra("targetId");
        enterType = getIntent().getIntExtra("type", SQUARE);
        // mGuanhao is shown only for the OFFICER_TILE partner id.
        if (mTargetId != null && mTargetId.equals(OFFICER_TILE))
            mGuanhao.setVisibility(View.VISIBLE);
        // With no id in the extras, the id can come from a "targetId" query parameter on the
        // intent's data URI.
        if (getIntent() != null && TextUtils.isEmpty(mTargetId)) {
            Uri uri = getIntent().getData();
            // Without an id and without a data URI setup ends here, so no user lookup, history,
            // blacklist check or analytics happen.
            if (uri == null) return;

            String acionData = uri.getQueryParameter("targetId");
            if (!TextUtils.isEmpty(acionData)) {
                mTargetId = acionData;
            }
        }
        pictureUrl = getIntent().getStringExtra(PICTUREURl);
        isTuya = getIntent().getBooleanExtra(ISTUYA, false);
        if (!TextUtils.isEmpty(mTargetId)) {
            userDB = realmUserUtils.findUserByID(mTargetId);
        }
        // A missing or id-less local record triggers a fetch by id; the loading steps then run in
        // the callback instead of here.
        if (userDB == null || TextUtils.isEmpty(userDB.getUser_id())) {
            UserModel.getUserInfo(mTargetId).unsafeSubscribe(new ServiceResponse<UserDB>() {
                @Override
                public void onNext(UserDB userObject) {
                    // A null user from the server closes the screen, since every later step needs
                    // the partner's id.
                    if (userObject == null) {
                        ToastUtils.showToast(ChatActivity.this, "服务器异常");
                        finish();
                        return;
                    }
                    super.onNext(userObject);
                    // The fetched user is stored locally only if no record with that id exists, so
                    // an existing record is never replaced.
                    if (realmUserUtils.findUserByID(userObject.getUser_id()) == null)
                        realmUserUtils.saveUser(userObject);
                    userDB = userObject;
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(userDB.getNickname());
                    mChatAdapter.setSex(userDB.getSex(), userDB.getAvatar());
                    initStatistic("PrivateChat");
                    getHistory();
                    initBlack();
                }
            });
        } else {
            // A cached partner takes the same steps as the fetched one at once: title, adapter
            // avatar and sex, PrivateChat event, history and blacklist check.
            getSupportActionBar().setTitle(userDB.getNickname());
            mChatAdapter.setSex(userDB.getSex(), userDB.getAvatar());
            initStatistic("PrivateChat");
            getHistory();
            initBlack();
        }
        // The first-chat time is set once per profile, while the private-chat counter rises by one
        // on every open of this screen.
        try {
            JSONObject newProperties = new JSONObject();
            newProperties.put("FirstPrivateTime", System.currentTimeMillis());
            SensorsDataAPI.sharedInstance(this).profileSetOnce(newProperties);
            SensorsDataAPI.sharedInstance(this).profileIncrement("PrivateCount", 1);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends an analytics event with the partner's id and sex when known and the sender's sex; for
     * PrivateChat it adds the entry type.
     */
    private void initStatistic(String type) {
        try {
            JSONObject properties = new JSONObject();
            if (userDB != null) {
                properties.put("ReceiveId", userDB.getUser_id());
                properties.put("ReceiveGender", userDB.getSex());
            }
            properties.put("SenderGender", AccountModel.getInstance().getAccount().getUser().getSex());
            if (type.equals("PrivateChat")) {
                properties.put("ChatEntrance", enterType);
            }

            SensorsDataAPI.sharedInstance(this).track(type, properties);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same event builder with a number that is reported as PrivateConvType for
     * SendPrivatePicture: 1 from sendMessage and 2 from sendMessageText.
     */
    private void initStatistic(String type, int number) {
        try {
            JSONObject properties = new JSONObject();
            if (userDB != null) {
                properties.put("ReceiveId", userDB.getUser_id());
                properties.put("ReceiveGender", userDB.getSex());
            }
            properties.put("SenderGender", AccountModel.getInstance().getAccount().getUser().getSex());
            if (type.equals("PrivateChat")) {
                properties.put("ChatEntrance", enterType);
            } else if (type.equals("SendPrivatePicture")) {
                properties.put("PrivateConvType", number);
            }

            SensorsDataAPI.sharedInstance(this).track(type, properties);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the partner's blacklist status into blackStatus asynchronously; until it answers,
     * blackStatus keeps its previous value, false at start.
     */
    private void initBlack() {
        if (userDB != null && !TextUtils.isEmpty(userDB.getUser_id())) {
            //查看是否在黑名单里面
            RongIMClient.getInstance().getBlacklistStatus(userDB.getUser_id(), new RongIMClient.ResultCallback<RongIMClient.BlacklistStatus>() {
                @Override
                public void onSuccess(RongIMClient.BlacklistStatus blacklistStatus) {
                    if (blacklistStatus == RongIMClient.BlacklistStatus.IN_BLACK_LIST)
                        blackStatus = true;
                    else
                        blackStatus = false;
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                }
            });
        }
    }


    /**
     * Loads the newest page with -1 as the anchor instead of a message id, then starts the pending
     * picture send so it appears after the history.
     */
    private void getHistory() {
        // userDB must be non-null here; both callers run only after userDB has been set.
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, userDB.getUser_id(), -1, messageCount, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                if (messages != null) {
                    Collections.reverse(messages);
                    mMessageList.addAll(0, messages);
                    mChatAdapter.notifyDataSetChanged();
                    scrollToBottom();
                } else {
                    haveMore = false;
                }
                // A non-empty pictureUrl is sent right after history: drawings go straight to
                // sendImageMessage as a local path, other pictures are downloaded first.
                if (pictureUrl != null && !pictureUrl.equals("")) {
                    if (isTuya)
                        sendImageMessage(pictureUrl, 1, true);
                    else
                        sendFirstBloodHint();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                ToastUtils.showToast(ChatActivity.this, "应用异常-" + errorCode.getMessage());
            }
        });
    }

    /**
     * Fills in the sender's id, nickname and avatar for the recipient and sends the content; only
     * ImageMessage content is sent here, text goes through sendMessageText.
     */
    public void sendMessage(MessageContent content) {
        if (CommonSharedPreference.getSwitchVoice()) {
            PlayShorkUtils.playSound(this);
        }
        //设置头像，昵称
        Account account = AccountModel.getInstance().getAccount();
        // Falls back to a fixed anonymous name when the account has no nickname, and the same name
        // is used in the push text below.
        String name = "";//推送消息
        if (account != null) {
            if (account.getUser().getNickname() == null) {
                name = "匿名用户";
            } else {
                name = account.getUser().getNickname();
            }
            String avatar = account.getUser().getAvatar() == null ? "" : account.getUser().getAvatar();
            if (account.getUser().getUser_id() != null) {
                // User info is attached only when the account has a user id, and a null avatar is
                // replaced by an empty string before parsing.
                content.setUserInfo(new UserInfo(account.getUser().getUser_id(), name, Uri.parse(avatar)));
            }
        }
        // Every call is counted as SendPrivatePicture with PrivateConvType 1, even a resend from
        // clickImg.
        initStatistic("SendPrivatePicture", 1);
        // pushContent is the notification text the recipient sees, built from the sender's name.
        String pushContent = name + "给你发了一条私信";
        String pushData = null;
        if (content instanceof ImageMessage) {
            RongIMClient.getInstance().sendImageMessage(Conversation.ConversationType.PRIVATE, userDB.getUser_id(), content, pushContent, pushData, new RongIMClient.SendImageMessageCallback() {
                @Override
                public void onAttached(final Message message) {
                    // The attached message is added at once with SENDING status so its row shows
                    // progress before the upload finishes.
                    message.setSentStatus(Message.SentStatus.SENDING);
                    mMessageList.add(message);
                    mChatAdapter.notifyDataSetChanged();
                    scrollToBottom();
                    // When this attached message is the only one in the list, the presenter's
                    // sendWxMessage is called with the partner's id.
                    if (mMessageList != null && mMessageList.size() == 1) {
                        getPresenter().sendWxMessage(userDB.getUser_id());
                    }
                }

                @Override
                public void onSuccess(final Message message) {
                    onSuccessMessage(message.getMessageId());
                }

                @Override
                public void onProgress(final Message message, int progress) {
                }

                @Override
                public void onError(final Message message, RongIMClient.ErrorCode errorCode) {
                    // A blacklist rejection gets its own toast; any other error gets a generic
                    // network toast, and both mark the row failed.
                    if (errorCode == RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST) {
                        ToastUtils.showToast(ChatActivity.this, "对方把你拉黑了");
                    } else {
                        ToastUtils.showToast(ChatActivity.this, "网络异常，请稍后重试");
                    }
                    onFailedMessage(message.getMessageId());
                }
            });
        }
    }

    /**
     * 消息发送成功
     */
    private void onSuccessMessage(Integer messageId) {
        // Both outcomes go to updateView, which finds the message by id and sets the new status.
        updateView(messageId, Message.SentStatus.SENT);
    }

    /**
     * 消息发送失败
     */
    private void onFailedMessage(Integer messageId) {
        updateView(messageId, Message.SentStatus.FAILED);

    }

    /**
     * 更新消息的发送状态
     */
    private void updateView(int messageId, Message.SentStatus sentStatus) {
        // Sets the status on the matching entry of mMessageList, then updates only that row's
        // progress and error icons if the row is on screen.
        int count = mMessageList.size();
        View view = null;
        Message message = null;

        // Searches from the end because the message being updated is most often among the newest.
        for (int i = count - 1; i >= 0; --i) {
            message = mMessageList.get(i);
            if (messageId == message.getMessageId()) {
                message.setSentStatus(sentStatus);
                // Converts a list index to a child index of the visible rows, plus one for the
                // refresh header; for example index 25 with first visible position 20 gives child
                // 6.
                int index = i - mLvChat.getFirstVisiblePosition() + 1;//此处+1是因为加了一个上拉加载
                view = mLvChat.getChildAt(index);
                break;
            }
        }

        // If the row is off screen or no id matched, the whole adapter is refreshed so the status
        // shows when the row is next drawn.
        if (view != null && message != null) {
            ImageView error = (ImageView) view.findViewById(R.id.error);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

            if (error != null && progressBar != null) {
                progressBar.setVisibility(message.getSentStatus() == Message.SentStatus.SENDING ? View.VISIBLE : View.GONE);
                error.setVisibility(message.getSentStatus() == Message.SentStatus.FAILED ? View.VISIBLE : View.GONE);
            }
        } else {
            if (mChatAdapter != null) {
                mChatAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 消息滚动到底部
     */
    public void scrollToBottom() {
        // The selection is posted after a layout request so it runs once the list has laid out the
        // newly added items; with 30 messages it selects position 29.
        mLvChat.requestLayout();
        mLvChat.post(new Runnable() {
            @Override
            public void run() {
                if (mMessageList.size() > 0) {
                    mLvChat.setSelection(mMessageList.size() - 1);
                }
            }
        });
    }


    /**
     * 点击弹出图片按钮拍摄照片
     */
    public void onCameraClick(View v) {
        // Blacklisted partners get a toast instead of the picker; otherwise the SendPicture timer
        // starts and the first-send time is set once before the picker opens.
        if (blackStatus)
            ToastUtils.showToast(ChatActivity.this, "对方在你的黑名单里面，不能发送消息");
        else {
            try {
                SensorsDataAPI.sharedInstance(this).trackTimer("SendPicture");
                JSONObject newProperties = new JSONObject();
                newProperties.put("FirstSendTime", System.currentTimeMillis());
                SensorsDataAPI.sharedInstance(this).profileSetOnce(newProperties);
            } catch (InvalidDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startPhotoPickActivity();
        }
    }

    /**
     * 启动相册界面
     */
    private void startPhotoPickActivity() {

        // Opens the picker for one image with the camera allowed and no preselection; its result
        // arrives in onActivityResult under REQUEST_PICK_PHOTO.
        Picker.from(this)
                .count(PHOTO_MAX_COUNT)
                .enableCamera(true)
                .resume(new ArrayList<Uri>())
                .setEngine(new ImageLoaderEngine()) // 设置图片引擎加载图片
                .setIsSingleChat(true)
                .forResult(REQUEST_PICK_PHOTO);
    }

    /**
     * Request codes used in onActivityResult; REQUEST_BLACK is the code the profile screen returns
     * its blacklist flag under.
     */
    public static final int REQUEST_PICK_PHOTO = 1003;
    public static final int REQUEST_DRAWING = 1001;
    public static final int REQUEST_BLACK = 101;

    public static final int REQUEST_IMG = 1002;

    /**
     * Opens a chat with only a partner id and entry type, so no picture is sent on open.
     */
    public static void startActivity(Context context, String uid, int type) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(UID, uid);
        intent.putExtra(TYPE, type);
        context.startActivity(intent);
    }

    /**
     * Opens a chat that sends pictureUrl after history loads; isTuYa true sends it as a local
     * drawing path instead of downloading it.
     */
    public static void startActivity(Context context, String uid, String pictureUrl, int type, boolean isTuYa) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(UID, uid);
        intent.putExtra(PICTUREURl, pictureUrl);
        intent.putExtra(TYPE, type);
        intent.putExtra(ISTUYA, isTuYa);
        context.startActivity(intent);
    }

    /**
     * Without the isTuYa extra, isTuya reads false, so pictureUrl is downloaded and sent with the
     * extra JSON.
     */
    public static void startActivity(Context context, String uid, String pictureUrl, int type) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(UID, uid);
        intent.putExtra(PICTUREURl, pictureUrl);
        intent.putExtra(TYPE, type);
        context.startActivity(intent);
    }

    /**
     * Routes each returned image to sendImageMessage, removes deleted messages, and takes the
     * blacklist flag back from the profile screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                try {
                    // The picker's "type" extra becomes the Method field of the next SendPicture
                    // event; the try block stops a bad path or URI from closing the screen.
                    type = data.getIntExtra("type", 0);
                    List<Uri> mSelected = PicturePickerUtils.obtainResult(data);
                    boolean isOriginal = PicturePickerUtils.isOriginal(data);
                    for (Uri item : mSelected) {
                        sendImageMessage(FileUtils.getRealFilePath(this, item), 0, isOriginal);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            } else if (resultCode == PickerActivity.RESULT_DRAWING) {
                // A picker that returns a drawing sends it with from 1, the same as an image from
                // the drawing screen.
                String distImagePath = data.getStringExtra("ARGUMENT_DRAWING_DESTINATION");
                sendImageMessage(distImagePath, 1, true);
            }
        } else if (requestCode == REQUEST_IMG) {
            if (resultCode == RESULT_OK) {
                // The returned message is matched by id; with no message in the result a
                // delete-failed toast is shown.
                Message message = data.getParcelableExtra("message");
                if (message != null) {
                    for (Message i : mMessageList) {
                        if (i.getMessageId() == message.getMessageId()) {
                            int[] messageId = new int[1];
                            messageId[0] = i.getMessageId();
                            RongIMClient.getInstance().deleteMessages(messageId, new RongIMClient.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                }
                            });
                            // The loop breaks right after removing, because going on with a
                            // for-each over a list just changed would throw
                            // ConcurrentModificationException.
                            mMessageList.remove(i);
                            mChatAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    ToastUtils.showToast(ChatActivity.this, "删除失败");
                }
            } else if (resultCode == PickerActivity.RESULT_DRAWING) {
                String distImagePath = data.getStringExtra("ARGUMENT_DRAWING_DESTINATION");
                sendImageMessage(distImagePath, 1, true);
            }
        } else if (requestCode == REQUEST_DRAWING) {
            if (resultCode == RESULT_OK) {
                String distImagePath = data.getStringExtra("ARGUMENT_DRAWING_DESTINATION");
                sendImageMessage(distImagePath, 1, true);
            }
        } else if (requestCode == REQUEST_BLACK) {
            // The flag falls back to the current blackStatus if the profile screen sends none.
            if (resultCode == RESULT_OK)
                blackStatus = data.getBooleanExtra("black", blackStatus);
        }
    }


    /**
     * @param distImagePath
     * @param from          发送类型 0为从相册中选取 ，1为画图完剪切之后
     */
    private void sendImageMessage(String distImagePath, int from, boolean isOriginal) {
        // Drawings always report Method 2; a picker image keeps the type the picker returned, or
        // the last value if none was set.
        if (from == 1)
            type = 2;

        try {
            JSONObject properties = new JSONObject();
            properties.put("Channel", "app");
            properties.put("Source", 1);
            properties.put("Method", type);
            properties.put("Gender", AccountModel.getInstance().getAccount().getUser().getSex());
            SensorsDataAPI.sharedInstance(this).track("SendPicture", properties);

        } catch (InvalidDataException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Uri locationUri = Uri.parse("file://" + distImagePath);
        final ImageMessage message = ImageMessage.obtain(locationUri, locationUri, isOriginal);
        sendMessage(message);
    }

    /**
     * Downloads pictureUrl into the app cache and sends it as an image whose extra holds a JSON
     * object with a "firstBlood" key.
     */
    public void sendFirstBloodHint() {
        if (mMessageList != null && !TextUtils.isEmpty(pictureUrl)) {
            // The send happens only in the success callback, so a failed download sends nothing
            // and shows nothing.
            OkHttpClientManager.downloadAsyn(pictureUrl, AppApplication.getInstance().getCacheDir().getAbsolutePath(), new OkHttpClientManager.ResultCallback() {
                @Override
                public void onError(Request request, Exception e) {
                }

                @Override
                public void onResponse(Object response) {
                    String path = (String) response;
                    File file = new File(path);
                    Uri netUri = Uri.fromFile(file);
                    final ImageMessage message = ImageMessage.obtain(netUri, netUri, false);
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("firstBlood", "我很喜欢你这张图片");
                        message.setExtra(properties.toString());
                        sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The chat menu, with its profile entry, is left out for the OFFICER_TILE partner.
        if (!mTargetId.equals(OFFICER_TILE))
            getMenuInflater().inflate(R.menu.chat_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_homepage) {
            // The profile screen gets the current blacklist flag and returns a new one under
            // REQUEST_BLACK.
            MineProfileActivity.startActivityForResult(this, mTargetId, blackStatus, type, REQUEST_BLACK);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver and RxBus subscription made in onCreate so they no longer touch
        // this activity's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (!mSubscriptionNetwork.isUnsubscribed())
            mSubscriptionNetwork.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(NAME);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // Opening the screen clears the unread status of this conversation; onStop clears it again
        // for messages received while it was open.
        if (userDB != null)
            RongIMClient.getInstance().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, userDB.getUser_id(), null);
        super.onResume();
        MobclickAgent.onPageStart(NAME);//统计页面
        MobclickAgent.onResume(this);
        applyScrollListener();
    }

    private void applyScrollListener() {
        // The image loader pauses while the list is flung and scrolled, which cuts image decoding
        // during fast scrolling.
        mLvChat.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (userDB != null && userDB.getUser_id() != null) {
            RongIMClient.getInstance().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, userDB.getUser_id(), null);
        }
    }

    private RealmUserUtils realmUserUtils;


    @Override
    public void clickImg(final int position, int type) {
        switch (type) {
            case 2:
                // The dialog lists the entries of items, so index 0 deletes and index 1 shares.
                AlertDialogUtils.showHintdialog(this, items, index -> {
                    switch (index) {
                        case 0://0为删除
                            int[] messageId = new int[1];
                            messageId[0] = mMessageList.get(position).getMessageId();
                            RongIMClient.getInstance().deleteMessages(messageId, new RongIMClient.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                }
                            });
                            // The row is removed locally at once; the result of the stored-message
                            // delete is not waited for.
                            mMessageList.remove(position);
                            mChatAdapter.notifyDataSetChanged();
                            break;
                        case 1:
                            Message message = mMessageList.get(position);
                            String orignImage = null;
                            // Sharing casts the content to ImageMessage and shares its remote URI,
                            // which stays null if the image has no remote copy.
                            if (((ImageMessage) message.getContent()).getRemoteUri() != null) {
                                orignImage = ((ImageMessage) message.getContent()).getRemoteUri().toString();
                            }
                            // The share dialog is built once and reused; its callback sends the
                            // chosen local image URL to QQ through mTencent.
                            if (shareDialog == null) {
                                shareDialog = new ShareDialog(ChatActivity.this, url -> {
                                    final Bundle params = new Bundle();
                                    params.putString("imageLocalUrl", url);
                                    params.putString("appName", getResources().getString(com.veldalin.gallery.R.string.app_name));
                                    params.putInt("req_type", 5);
                                    mTencent.shareToQQ(ChatActivity.this, params, new BaseUiListener());
                                });
                            }
                        // The sharer's nickname, or the fixed anonymous name when it is null, is
                        // passed to the dialog.
                        String name ="匿名用户";
                            if (AccountModel.getInstance().getAccount().getUser().getNickname()!=null){
                                name = AccountModel.getInstance().getAccount().getUser().getNickname();
                            }
                            shareDialog.setUrl(orignImage,name,false,"",1);
                            shareDialog.show();
                            break;
                    }
                });

                break;
            case 4:
                // The position check skips a resend when the list has shrunk since the row was
                // drawn.
                if (position < mMessageList.size()) {
                    Message message = mMessageList.get(position);
                    // The old message is removed from the list and from storage before the resend,
                    // so only the new copy remains.
                    mMessageList.remove(position);
                    int[] messageIds = new int[1];
                    messageIds[0] = message.getMessageId();
                    RongIMClient.getInstance().deleteMessages(messageIds, new RongIMClient.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                        }
                    });

                    // Text is resent to mTargetId through sendMessageText, images through
                    // sendMessage; other content types are dropped without a resend.
                    if (message.getContent() instanceof TextMessage) {
                        sendMessageText(((TextMessage) message.getContent()).getContent(), mTargetId);
                    } else if (message.getContent() instanceof ImageMessage) {
                        sendMessage(message.getContent());
                    }
                }
                break;
        }
    }

    /**
     * Dialog entries for clickImg case 2, in the order its index switch expects: delete, then
     * share.
     */
    String items[] = {"删除", "分享"};
    private Tencent mTencent;
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";


    /**
     * Hides the soft keyboard from the input field; finish also calls it before the screen closes.
     */
    public void dismissTextView() {
        if (mComment != null)
            KeyboardUtils.closeSoftKeyboard(mComment);
    }


    /**
     * Sends plain text to userId with empty push text and data, and appends the stored message
     * once the store callback returns it.
     */
    public void sendMessageText(String content, final String userId) {
        // Counted as SendPrivatePicture with PrivateConvType 2, which marks a text send.
        initStatistic("SendPrivatePicture", 2);
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE,
                userId,
                TextMessage.obtain(content), "", "", new RongIMClient.SendMessageCallback() {
                    @Override
                    public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
                        // A failed send marks the message FAILED through updateView, which matches
                        // it by the id the callback returns.
                        onFailedMessage(integer);
                    }

                    @Override
                    public void onSuccess(Integer integer) {
                    }
                }, new RongIMClient.ResultCallback<Message>() {
                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                    }

                    @Override
                    public void onSuccess(Message message) {
                        // The stored message is appended only when non-null, but the adapter
                        // refresh and scroll run either way.
                        if (message != null)
                            mMessageList.add(message);
                        mChatAdapter.notifyDataSetChanged();
                        scrollToBottom();
                    }
                });
    }


    @OnClick({R.id.comment, R.id.tv_send, R.id.rl_bg})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_bg:
                dismissTextView();
                break;
            case R.id.comment://延迟后滚动到底部
                // commentHanler was created with the activity on the main thread, so the delayed
                // scroll runs on the UI thread 300 ms after the field is tapped.
                commentHanler.postDelayed(() -> scrollToBottom(), 300);
                break;
            case R.id.tv_send:
                // Whitespace-only text is not blocked, only an empty field; the field is cleared
                // right after the send starts.
                if (!TextUtils.isEmpty(mComment.getText().toString())) {
                    sendMessageText(mComment.getText().toString(), mTargetId);
                    mComment.setText("");
                }
                break;
        }
    }

    /**
     * Holds the delayed scroll posted when the input field is tapped.
     */
    private Handler commentHanler = new Handler();

    @Override
    public void finish() {
        // The keyboard is hidden before the screen closes, on every finish path, including the
        // null-user case in initData.
        dismissTextView();
        super.finish();
    }
}
