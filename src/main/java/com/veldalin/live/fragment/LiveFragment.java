/*
 * Runs one chat room on RongIMClient as a fragment, with messages listed in a RecyclerView. The
 * presenter supplies the Room through afterGetChatRoom, which can join it. Incoming messages
 * arrive as local broadcasts on the "chat_room" action. They are filtered by room id and go
 * through addMessage, which downloads image thumbnails first, to setLiveMessage, which appends to
 * the list and keeps at most 50 entries. Images the user sends are inserted as SENDING when the
 * SDK attaches them, then marked SENT or FAILED by message id. A timer and sendPictureNumber are
 * reset on joining and on most resumes, and showTime posts them to the room as a text summary.
 */
package com.veldalin.live.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldalin.base.BaseFragment;
import com.veldalin.changeim.R;
import com.veldalin.global.AppApplication;
import com.veldalin.global.model.Account;
import com.veldalin.global.model.AccountModel;
import com.veldalin.live.adapter.ChatRoomAdapter;
import com.veldalin.live.model.LiveMessage;
import com.veldalin.live.presenter.LivePresenter;
import com.veldalin.main.modle.Room;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.mine.activity.MineProfileActivity;
import com.veldalin.mine.activity.ReportActivity;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.AlertDialogUtils;
import com.veldalin.tool.ChatRoomTool;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.DimenUtils;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.Log;
import com.veldalin.tool.NewPauseOnScrollListener;
import com.veldalin.tool.PlayShorkUtils;
import com.veldalin.tool.ToastUtils;
import com.veldalin.view.WrapContentLinearLayoutManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.exceptions.InvalidDataException;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

@RequiresPresenter(LivePresenter.class)
public class LiveFragment extends BaseFragment<LivePresenter> implements ChatRoomAdapter.ChatClickImg {
    /**
     * Page name reported to MobclickAgent in onResume and onPause.
     */
    private final String NAME = getClass().getName();
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    /**
     * Hint shown only when the user scrolls to the top of a full, trimmed list.
     */
    @BindView(R.id.tv_first_position_hint)
    TextView firstPosition;
    /**
     * Retained across onCreateView calls so the list and its adapter survive view recreation.
     */
    View mView;
    @BindView(R.id.lv_chat)
    RecyclerView mRecyclerView;
    ChatRoomAdapter mChatRoomAdapter;
    /**
     * Set by afterGetChatRoom. Most methods check for a non-empty room id before use, but
     * sendMessage reads the id directly, so a room must be set before sending.
     */
    Room mRoom;
    /**
     * Backing list given to the adapter. Each change here is followed by a notify call on
     * mChatRoomAdapter.
     */
    List<LiveMessage> mMessageList;
    private Context mContext;
    /**
     * Dialog options for an image: position 0 opens ChatActivity with the image, position 1 opens
     * ReportActivity.
     */
    private String[] items = new String[]{"回复", "举报"};
    /**
     * Images sent successfully since the last reset in joinRoom or onResume; reported by showTime.
     */
    private int sendPictureNumber = 0;
    /**
     * Set by clickImg type 1 so the next onResume keeps the timer and count. Each onResume clears
     * it, so it affects only one resume.
     */
    public Boolean isStop = false;
    /**
     * Whether new rows auto-scroll the list. The scroll listener recomputes it on every scroll;
     * joins and the user's own sends force it to true.
     */
    Boolean isScrollBottom = true;
    WrapContentLinearLayoutManager wrapContentLinearLayoutManager;

    /**
     * The stored context is used later for receivers, dialogs, sounds, analytics and starting
     * activities.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and kept. ButterKnife rebinds on every call so the fields
        // point into the retained view. The list and the receiver are set up with the view, once.
        boolean firstView = mView == null;
        if (firstView)
            mView = inflater.inflate(R.layout.activity_chat_room, null);
        ButterKnife.bind(this, mView);
        // Requested on every onCreateView, including when the retained view is reused.
        getPresenter().getChatRoomList(false);

        if (firstView) {
            initView();

            // Registered once with the view and unregistered in onDestroy, so messages keep
            // arriving while only the view is torn down.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("chat_room"));
        }
        return mView;
    }

    /**
     * Presenter callback: replaces the room and joins it only when asked.
     */
    public void afterGetChatRoom(Room room, boolean isJoinChatRoom) {
        mRoom = room;
        if (isJoinChatRoom) {
            joinChatRoom();
        }
    }

    /**
     * Tracks the first-ever tap once, then posts to the room a text made of ChatRoomTool's end
     * time and the image count. For example, with 3 images the text ends in "在这里发了3张图". The local
     * copy is added from the second callback. isScrollBottom becomes true only after addMessage,
     * so that insert scrolls only if the list was already at the bottom.
     */
    public void showTime() {
        // The flag is saved before tracking, so the event is tracked at most once even if tracking
        // throws.
        if (!CommonSharedPreference.getFristChatroomPoint()) {
            CommonSharedPreference.saveFirstChatroomPoint(true);
            try {
                SensorsDataAPI.sharedInstance(mContext).track("ClickCheckinBtn");
            } catch (InvalidDataException e) {
                e.printStackTrace();
            }
        }
        // Analytics run even without a room; only the message is skipped.
        if (mRoom == null || TextUtils.isEmpty(mRoom.getRoom_id())) {
            return;
        }
        if (CommonSharedPreference.getSwitchVoice()) {
            PlayShorkUtils.playSound(mContext);
        }
        // The send callback is empty; the message is shown through the ResultCallback below
        // instead.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.CHATROOM, mRoom.getRoom_id(), TextMessage.obtain(ChatRoomTool.getInstance().endTime() + ",在这里发了" + sendPictureNumber + "张图"), "", "", new RongIMClient.SendMessageCallback() {
            @Override
            public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {

            }

            @Override
            public void onSuccess(Integer integer) {

            }
        }, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                if (message != null) {
                    addMessage(message);
                    isScrollBottom = true;
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });

    }

    /**
     * Text messages are appended at once. For an image, the thumbnail URI is used, or the remote
     * URI when the thumbnail is null or empty, and the row is appended only when the download
     * reports back. Failure appends it without a cache key; a cancelled load appends nothing.
     */
    public void addMessage(Message message) {
        if (message.getContent() instanceof ImageMessage) {
            Uri imgUrl = ((ImageMessage) message.getContent()).getThumUri();
            if (imgUrl == null || TextUtils.isEmpty(imgUrl.toString())) {
                imgUrl = ((ImageMessage) message.getContent()).getRemoteUri();
            }
            ImageLoadTool.downBitmapFromUrl(imgUrl == null ? null : imgUrl.toString(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    setLiveMessage(new LiveMessage(message));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The key combines the image URI with a 150x150 target size and is stored on
                    // the LiveMessage.
                    ImageSize targetSize = new ImageSize(150, 150);
                    String memoryCacheKey = MemoryCacheUtils.generateKey(imageUri, targetSize);
                    LiveMessage liveMessage = new LiveMessage(message);
                    liveMessage.setMemoryCacheKey(memoryCacheKey);
                    setLiveMessage(liveMessage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            setLiveMessage(new LiveMessage(message));
        }
    }

    /**
     * Takes the Message from the "message_content" extra. It is added only when a room is set and
     * the message's target id equals that room's id.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = intent.getParcelableExtra("message_content");
            if (mRoom != null && !TextUtils.isEmpty(mRoom.getRoom_id()) && message.getTargetId().equals(mRoom.getRoom_id()))
                addMessage(message);
        }
    };

    /**
     * Appends, then drops the oldest row once the list passes 50. For example, the 51st insert
     * removes index 0 and the size returns to 50. Each step is notified separately so the adapter
     * stays in step with the list.
     */
    private void setLiveMessage(LiveMessage liveMessage) {
        mMessageList.add(liveMessage);
        mChatRoomAdapter.notifyItemInserted(mMessageList.size() - 1);
        if (mMessageList.size() > 50) {
            mMessageList.remove(0);
            mChatRoomAdapter.notifyItemRemoved(0);
        }

        if (isScrollBottom) {
            scrollToBottom();
        }

    }


    /**
     * Called once, with the first inflated view. The first scroll listener hands ImageLoader to
     * NewPauseOnScrollListener. The second keeps isScrollBottom current and moves the top hint.
     */
    private void initView() {
        mMessageList = new ArrayList<>();
        wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(wrapContentLinearLayoutManager);
        mChatRoomAdapter = new ChatRoomAdapter(mContext, mMessageList, this);
        mRecyclerView.setAdapter(mChatRoomAdapter);
        mRecyclerView.addOnScrollListener(new NewPauseOnScrollListener(ImageLoader.getInstance(), true, true));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (isSlideToBottom(recyclerView)) {
                    isScrollBottom = true;
                } else {
                    isScrollBottom = false;
                }

                // The top is reached when the first child is adapter position 0 and its top is not
                // above the RecyclerView's top.
                View firstVisibleView = recyclerView.getChildAt(0);
                int firstVisiblePosition = recyclerView.getChildAdapterPosition(firstVisibleView);
                // 判断是否滑动到顶部
                if (firstVisiblePosition == 0 && firstVisibleView.getTop() >= recyclerView.getTop()) {
                    // A size of 50 or more means older rows were trimmed by setLiveMessage, so the
                    // hint slides down by 28dp. In every other case it is hidden and slides back
                    // up by 28dp.
                    if (mMessageList != null && mMessageList.size() >= 50) {
                        firstPosition.setVisibility(View.VISIBLE);
                        firstPosition.animate()
                                .translationY(DimenUtils.dip2px(28))
                                .setInterpolator(new DecelerateInterpolator(2))
                                .start();
                    } else {
                        firstPosition.setVisibility(View.GONE);
                        firstPosition.animate()
                                .translationY(DimenUtils.dip2px(-28))
                                .setInterpolator(new DecelerateInterpolator(2))
                                .start();
                    }

                } else {
                    firstPosition.setVisibility(View.GONE);
                    firstPosition.animate()
                            .translationY(DimenUtils.dip2px(-28))
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                }
            }
        });

    }


    /**
     * At the bottom when the visible extent plus the scroll offset reaches the range. For example,
     * extent 800 + offset 1200 >= range 2000 gives true. A null view gives false.
     */
    protected boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
                >= recyclerView.computeVerticalScrollRange())
            return true;
        return false;
    }

    /**
     * The first-live dialog is shown once and its flag is cleared right after. The count passed to
     * RongIMClient.joinChatRoom is -1 when rows are already listed and 5 for an empty list.
     */
    public void joinChatRoom() {
        if (CommonSharedPreference.getIsFirstLive()) {
            AlertDialogUtils.showLiveHintDialog(mContext, null);
            CommonSharedPreference.saveIsFirstLive(false);

        }
        if (mMessageList != null && mMessageList.size() != 0) {
            //  退出了聊天室再进入
            joinRoom(-1);
        } else {
            joinRoom(5);
            // 进入聊天室
        }

    }

    /**
     * The count, scroll flag and timer are reset before the room check, so even a join without a
     * room resets them. Without a room id the list is requested again with true and nothing is
     * joined. Both join callbacks only log.
     */
    public void joinRoom(int number) {
        sendPictureNumber = 0;
        isScrollBottom = true;
        ChatRoomTool.getInstance().startTime();
        if (mRoom == null || TextUtils.isEmpty(mRoom.getRoom_id())) {
            // 没有房间时重新获取列表
            getPresenter().getChatRoomList(true);
            return;
        }
        RongIMClient.getInstance().joinChatRoom(mRoom.getRoom_id(), number, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                Log.d("join sucess");
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.d("join chatRoom error");
            }
        });

    }


    public void sendImageMessage(String distImagePath, int from, boolean isOriginal) {
        Uri locationUri = Uri.parse("file://" + distImagePath);
        ImageMessage message = ImageMessage.obtain(locationUri, locationUri, isOriginal);
        sendMessage(message);
    }

    /**
     * Attaches the signed-in user's id, nickname and avatar to the content and uses the name as
     * push content. Only ImageMessage content is handed to the SDK here.
     */
    public void sendMessage(MessageContent content) {
        if (CommonSharedPreference.getSwitchVoice()) {
            PlayShorkUtils.playSound(mContext);
        }
        String name = "";
        Account account = AccountModel.getInstance().getAccount();

        String strAvatar = "";
        if (account != null) {
            // A null nickname falls back to a fixed anonymous label. A null avatar becomes "" so
            // Uri.parse gets a string.
            if (account.getUser().getNickname() == null) {
                name = "匿名用户";
            } else {
                name = account.getUser().getNickname();
            }
            if (account.getUser().getAvatar() == null) {
                strAvatar = "";
            } else {
                strAvatar = account.getUser().getAvatar();
            }

            content.setUserInfo(new UserInfo(account.getUser().getUser_id(), name, Uri.parse(strAvatar)));
        }


        String pushContent = name;
        String pushData = null;
        if (content instanceof ImageMessage) {
            // Needs mRoom to be set, since its id is read without a check.
            RongIMClient.getInstance().sendImageMessage(Conversation.ConversationType.CHATROOM, mRoom.getRoom_id(), content, pushContent,
                    pushData, new RongIMClient.SendImageMessageCallback() {
                        @Override
                        public void onAttached(Message message) {
                            message.setSentStatus(Message.SentStatus.SENDING);
                            setLiveMessage(new LiveMessage(message));
                            scrollToBottom();
                            isScrollBottom = true;
                        }

                        @Override
                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                            // A blacklist rejection gets its own toast; every other error code
                            // shows the network toast.
                            if (errorCode == RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST) {
                                ToastUtils.showToast(AppApplication.getInstance(), "对方把你拉黑了");
                            } else {
                                ToastUtils.showToast(AppApplication.getInstance(), "网络异常，请稍后重试");
                            }
                            // Marks the row FAILED so the adapter can show it as unsent.
                            onFailedMessage(message.getMessageId());
                        }

                        @Override
                        public void onSuccess(Message message) {
                            // Only successful sends count toward the total that showTime posts.
                            sendPictureNumber++;
                            onSuccessMessage(message.getMessageId());
                        }

                        @Override
                        public void onProgress(Message message, int i) {

                        }
                    });
        }
    }


    private void onFailedMessage(Integer messageId) {
        updateView(messageId, Message.SentStatus.FAILED);
    }

    private void onSuccessMessage(Integer messageId) {
        updateView(messageId, Message.SentStatus.SENT);
    }

    /**
     * Linear search that updates only the first row with a matching id. If that row was already
     * trimmed past the 50-row cap, nothing changes.
     */
    private void updateView(int messageId, Message.SentStatus sentStatus) {
        int length = mMessageList.size();

        for (int i = 0; i < length; i++) {
            Message message = mMessageList.get(i).getMessage();
            if (messageId == message.getMessageId()) {
                message.setSentStatus(sentStatus);
                mChatRoomAdapter.notifyItemChanged(i);
                break;
            }
        }
    }


    /**
     * Posted rather than run directly so the scroll happens after the pending insert is laid out.
     * The target index is read when the runnable runs, not when it is posted.
     */
    private void scrollToBottom() {

        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.scrollToPosition(mMessageList.size() - 1);
            }
        }, 0);
    }

    /**
     * Does nothing without a room id; both quit callbacks only log.
     */
    public void quitChatRoom() {
        if (mRoom == null || TextUtils.isEmpty(mRoom.getRoom_id())) {
            return;
        }
        RongIMClient.getInstance().quitChatRoom(mRoom.getRoom_id(), new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {

                Log.d("退出聊天室成功");

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.d("退出聊天室失败");

            }
        });
    }

    /**
     * Dispatches by numberType. 1 marks the next resume as a return; 2 shows the reply/report
     * dialog; 3 opens another user's profile; 4 deletes the message and sends its content again.
     */
    @Override
    public void clickImg(final Message message, int numberType) {
        switch (numberType) {
            case 1:
                isStop = true;
                break;
            case 2:
                AlertDialogUtils.showHintdialog(mContext, items, new AlertDialogUtils.ClickCallBack() {
                    @Override
                    public void clickPosition(int position) {
                        switch (position) {
                            case 0:
                                // Replying to one's own image is skipped, and the comparison needs
                                // a signed-in account.
                                if (!message.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                                    String imageUrl;
                                    // The extra field is preferred as the image URL, with the
                                    // remote URI as fallback. The content is cast to ImageMessage,
                                    // so this path expects image messages.
                                    if (((ImageMessage) message.getContent()).getExtra() != null) {
                                        imageUrl = ((ImageMessage) message.getContent()).getExtra();
                                    } else {
                                        imageUrl = ((ImageMessage) message.getContent()).getRemoteUri().toString();
                                    }
                                    ChatActivity.startActivity(mContext, message.getSenderUserId(), imageUrl, 2);
                                }
                                break;
                            case 1:

                                // The sender id is passed as both of the first two arguments.
                                ReportActivity.startActivity(mContext, message.getSenderUserId(), message.getSenderUserId(), 1);
                                break;
                        }
                    }
                });
                break;
            case 3:
                // Opening one's own profile from here is skipped.
                if (!message.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                    MineProfileActivity.startActivity(mContext, message.getSenderUserId(), 2);
                }
                break;
            case 4:

                // Searches from the newest row and removes only the first match.
                for (int i = mMessageList.size() - 1; i >= 0; i--) {
                    if (message.getMessageId() == mMessageList.get(i).getMessage().getMessageId()) {
                        mMessageList.remove(i);
                        break;
                    }
                }

                RongIMClient.getInstance().deleteMessages(new int[]{message.getMessageId()}, new RongIMClient.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });
                // The whole list is refreshed because the removal above was not notified.
                mChatRoomAdapter.notifyDataSetChanged();

                // Re-sending goes through sendMessage, whose onAttached inserts the message again
                // as a new SENDING row at the bottom.
                sendMessage(message.getContent());
                break;
        }
    }

    /**
     * Restarts the timer and the image count unless clickImg set isStop. Page analytics start here
     * and end in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isStop) {
            ChatRoomTool.getInstance().startTime();
            sendPictureNumber = 0;
        }
        isStop = false;
        com.umeng.analytics.MobclickAgent.onPageStart(NAME);
        try {
            SensorsDataAPI.sharedInstance(mContext).track("LivePhotoEnter");
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(NAME);
    }

    /**
     * Undoes the registration made in onCreateView and leaves the room if one was set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        if (mRoom != null)
            quitChatRoom();
    }

}
