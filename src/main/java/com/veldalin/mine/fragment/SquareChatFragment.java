/*
 * Shows a feed of picture messages in a pull-to-refresh list that merges messages cached in Realm
 * with ones fetched over the network. On creation the cache for the signed-in user is read into
 * results, and the presenter is asked for messages after the last known message id. The newest
 * cached page is shown at once, and pull-to-refresh prepends older pages from the same cache.
 * Network results arrive through afterGetMsgList and are appended at the bottom. Locally sent
 * messages are appended with sendMessage and later updated through changeMessageState. Two stored
 * ids, the last message id and the last picture (local row) id, tie the lifecycle together:
 * onPause records where the user stopped, and a later onResume appends any cached rows that came
 * after it.
 */
package com.veldalin.mine.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldalin.base.BaseFragment;
import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmMessageUtils;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.event.NetStateEvent;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.BaseUiListener;
import com.veldalin.main.MainActivity;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.mine.activity.MineProfileActivity;
import com.veldalin.mine.activity.ReportActivity;
import com.veldalin.mine.adapter.RecycleAdapter;
import com.veldalin.mine.model.ExpMsg;
import com.veldalin.mine.presenter.SquareChatPresenter;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.AlertDialogUtils;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.DimenUtils;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.Log;
import com.veldalin.tool.NewPauseOnScrollListener;
import com.veldalin.tool.RxBus;
import com.veldalin.tool.ShareUtils;
import com.veldalin.tool.ToastUtils;
import com.veldalin.uikit.CircleImageView;
import com.veldalin.view.ShareDialog;
import com.veldalin.view.WrapContentLinearLayoutManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Subscription;

//广场列表
@RequiresPresenter(SquareChatPresenter.class)
public class SquareChatFragment extends BaseFragment<SquareChatPresenter> implements RecycleAdapter.ChatClickImg {
    /**
     * Class name used as the page name for the analytics page start and end calls in onResume and
     * onPause.
     */
    private final String NAME = getClass().getName();
    @BindView(R.id.spl_refresh)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.lv_chat)
    RecyclerView mLvChat;
    /**
     * Backing list shared with the adapter, which gets this same list in initView, so every add or
     * remove here must be followed by the matching adapter notify call.
     */
    public List<MessageDB> mMessageList = new ArrayList<>();
    public RecycleAdapter mChatAdapter;
    ShareDialog shareDialog;
    MainActivity activity;
    WrapContentLinearLayoutManager wrapContentLinearLayoutManager;

    /**
     * Long-press menu labels (reply, delete, report); clickImg replaces this array before each
     * menu is shown.
     */
    private String[] items = new String[]{"回复","删除","举报"};
    Context mContext;
    private RealmMessageUtils realmMessageUtils;
    private RealmUserUtils mRealmUserUtils;
    /**
     * Messages read from the cache once in initData, oldest first; initDataMore pages backwards
     * through them and resumeNewhint compares against their count.
     */
    List<MessageDB> results;
    /**
     * One-based page of results to prepend next; page 1 is the newest pageSize rows.
     */
    private int currentPage = 1;
    private int pageSize = 20;
    private boolean haveMore = true;
    private int currentSize = 0;
    /**
     * Request code that onActivityResult matches to remove a message after the image detail screen
     * returns RESULT_OK.
     */
    public static final int seeImageDetail = 1000;

    Subscription mSubscriptionNetwork;
    @BindView(R.id.error_hint)
    TextView mErrorHint;
    /**
     * Index in mMessageList of the item last passed to clickImg; the menu's delete choices remove
     * at this index.
     */
    int position = 0;

    /**
     * Keeps the context before super runs so later setup can use it, then casts it to
     * MainActivity, so this fragment can only be attached to that activity.
     */
    @Override
    public void onAttach(Context context) {
        mContext = context;
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    Tencent mTencent;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent, and the views are bound before initView uses
        // them.
        View view = inflater.inflate(R.layout.fragment_squarechat, null);
        ButterKnife.bind(this, view);
        WXAPIFactory.createWXAPI(mContext, APP_ID, true);
        if (mContext != null) {
            mTencent = Tencent.createInstance(QQ_APP_ID, mContext);
        } else {
            mTencent = Tencent.createInstance(QQ_APP_ID, getActivity());
        }
        // initView must run before initData, because initData may call initDataMore, which uses
        // the adapter created in initView.
        initView();
        initData();
        // Shows the error hint while NetStateEvent reports no network and hides it again
        // otherwise; onDestroy ends this subscription.
        mSubscriptionNetwork = RxBus.getDefault().toObserverable(NetStateEvent.class)
                .subscribe(netState -> {
                    if (netState.getHaveNewWork()) {
                        mErrorHint.setVisibility(View.GONE);
                    } else {
                        mErrorHint.setVisibility(View.VISIBLE);
                    }
                });
        return view;
    }

    //初始化布局以及监听
    public void initView() {
        // Sets up the list, passing this fragment to the adapter as both owner and click callback,
        // so taps arrive in clickImg.
        wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mLvChat.setLayoutManager(wrapContentLinearLayoutManager);
        mChatAdapter = new RecycleAdapter(mContext, this, mMessageList, this);
        mLvChat.setAdapter(mChatAdapter);
        mLvChat.setItemAnimator(new DefaultItemAnimator());
        mLvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Once the list is scrolled to its end, the square badge on the host activity is
                // hidden, if the activity and badge exist.
                if (isSlideToBottom(recyclerView)) {
                    if (getActivity() != null) {
                        if (((MainActivity) getActivity()).getSquarePoint() != null) {
                            ((MainActivity) getActivity()).getSquarePoint().setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        // Pulling down loads the next older page only while the cache may still have more and at
        // least one full page is shown; otherwise it shows a no-more toast and stops the spinner
        // at once.
        refreshLayout.setOnRefreshListener(() -> {
            if (haveMore && mMessageList.size() >= pageSize) {
                currentPage += 1;
                initDataMore(true);
            } else {
                ToastUtils.showToast(mContext, "没有更多了");
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The list is at its bottom when the visible extent plus the scroll offset reaches the total
     * range, for example 800 + 1200 >= 2000.
     */
    protected boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
                >= recyclerView.computeVerticalScrollRange())
            return true;
        return false;
    }

    public void initData() {
        // Reads the signed-in user's cache, which stays null when no account or user is set.
        realmMessageUtils = new RealmMessageUtils(mContext);
        mRealmUserUtils = new RealmUserUtils(mContext);
        if (AccountModel.getInstance().getAccount() != null) {
            if (AccountModel.getInstance().getAccount().getUser() != null)
                results = realmMessageUtils.readMessage(AccountModel.getInstance().getAccount().getUser().getUser_id());
        }

        // Picks where the network fetch starts. With a cache and a stored id of "0", it starts
        // from the newest cached message id; with a cache and any other id, from the stored id.
        // With no cache, it uses the stored id and passes true instead of false.
        String messageId = CommonSharedPreference.getLastMessageId();
        if (results != null && results.size() > 0) {
            if (messageId.equals("0")) {
                getPresenter().getMsgList(results.get(results.size() - 1).getMessageId(), false);
            } else {
                getPresenter().getMsgList(messageId, false);
            }
        } else {
            getPresenter().getMsgList(messageId, true);
        }
        // Cached history is shown only when the cache is not empty. It is prepended at once, with
        // no refresh delay. With nothing cached there is no older page to pull.
        if (results != null && results.size() > 0) {
            initDataMore(false);
        } else {
            haveMore = false;
        }
    }

    //网络请求后更新数据
    public void afterGetMsgList(List<ExpMsg> items) {
        // Turns each fetched item into a list row, skipping any item that is null or lacks a user
        // or a picture.
        List<MessageDB> messageDBs = new ArrayList<>();
        for (ExpMsg item : items) {
            if (item != null && item.getUser() != null) {
                if (item.getPicture() != null) {
                    // Saves the author so that showPopwindow can later find their avatar with
                    // findUserByID.
                    mRealmUserUtils.saveUser(item.getUser());
                    MessageDB messageDB = new MessageDB();
                    messageDB.setType(0);
                    // The created value is multiplied by 1000, so 1500000000 seconds becomes
                    // 1500000000000 ms, the unit guide uses with System.currentTimeMillis.
                    messageDB.setCreatTime(Long.valueOf(item.getPicture().getCreated()) * 1000);
                    // A fresh UUID is the local row id used for lookups, deletes and the last
                    // picture id; the server id goes into messageId.
                    messageDB.setId(UUID.randomUUID().toString());
                    messageDB.setSendType(0);
                    messageDB.setMessageId(item.getMsg_id());
                    messageDB.setImgUrl(item.getPicture().getThumbnail_url());
                    messageDB.setAuthorId(item.getUser().getUser_id());
                    messageDB.setImgOriginUrl(item.getPicture().getOrigin_url());
                    messageDB.setUserId(AccountModel.getInstance().getAccount().getUser().getUser_id());
                    messageDB.setPictureId(item.getPicture().getPicture_id());
                    // Each row is written to the cache 1500 ms later on a Handler for the calling
                    // thread; the row is added to the list straight away.
                    new Handler().postDelayed(() -> realmMessageUtils.saveMessage(messageDB), 1500);
                    messageDBs.add(messageDB);
                }
            }
        }
        sendMessageAll(messageDBs);
    }

    public Boolean isShowDialog = false;

    //添加广场引导数据
    public void guide() {
        // Marks that the hint popup may be shown; sendMessage checks this flag before showing it.
        isShowDialog = true;
        // Adds a type 100 entry with empty author and image fields, which sets it apart from type
        // 0 picture rows.
        MessageDB messageDB = new MessageDB();
        messageDB.setSendType(0);
        messageDB.setCreatTime(System.currentTimeMillis());
        messageDB.setUserId(AccountModel.getInstance().getAccount().getUser().getUser_id());
        messageDB.setAuthorId("");
        messageDB.setImgUrl("");
        messageDB.setImgOriginUrl("");
        messageDB.setId(UUID.randomUUID().toString());
        messageDB.setType(100);
        mMessageList.add(messageDB);
        mChatAdapter.notifyItemInserted(mMessageList.size() - 1);
    }

    //添加数据
    public void sendMessage(MessageDB messageDB, boolean isGetOrPush, boolean isScrollBottom) {
        // Does nothing until initView has created the adapter. Otherwise it appends one row and
        // records its local id as the last picture id, so onPause and resumeNewhint treat it as
        // the last shown row.
        if (mChatAdapter != null) {
            mMessageList.add(messageDB);
            CommonSharedPreference.saveLastPictureId(messageDB.getId());
            // Only rows with send type 0 update the stored last message id, which initData uses as
            // the next fetch start.
            if (messageDB.getSendType() == 0) {
                try {
                    CommonSharedPreference.saveLastMessageId(messageDB.getMessageId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mChatAdapter.notifyItemInserted(mMessageList.size() - 1);
            if (isScrollBottom) {
                smoothScrollToBottom(); //跳到底部
            }
            // Rows with any other send type, and calls with isGetOrPush false, are shown but not
            // written to the cache here.
            if (messageDB.getSendType() == 0) {
                if (isGetOrPush) {
                    new Handler().postDelayed(() -> {
                        realmMessageUtils.saveMessage(messageDB);
                    }, 1500);
                    // The first-time hint pops up 500 ms later, anchored at the last visible row,
                    // and then turns its flag off so it shows only once.
                    if (CommonSharedPreference.getFristHint() && isShowDialog) {
                        new Handler().postDelayed(() -> {
                            showPopwindow(messageDB, wrapContentLinearLayoutManager.findViewByPosition(wrapContentLinearLayoutManager.findLastVisibleItemPosition()));
                            CommonSharedPreference.saveFristHint(false);
                        }, 500);
                    }
                }
            }
        }
    }

    public void sendMessageAll(List<MessageDB> messageDBs) {
        // Unused here; the count of new rows is passed on as messageDBs.size() instead.
        int currentListSize = mMessageList.size();
        mMessageList.addAll(messageDBs);
        // For an empty batch, get(-1) throws, the exception is printed, and the stored last
        // message id stays as it was.
        try {
            CommonSharedPreference.saveLastMessageId((messageDBs.get(messageDBs.size() - 1).getMessageId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mChatAdapter.notifyDataSetChanged();
        String pictureID = CommonSharedPreference.getLastPictureId();
        // With no stored last picture id it jumps to the end. Otherwise it jumps to the first row
        // of this batch, so the new messages are read from their start.
        if (TextUtils.isEmpty(pictureID)) {
            scrollToBottom();
        } else {
            ScrolltoBottomView(messageDBs.size());
        }
    }

    //修改数据状态
    public void changeMessageState(final String pictureId, final String pictureKey, final int state, final String messageId) {
        // Searches from the newest row, since the matching local row is most likely near the end,
        // and stops at the first match.
        if (mMessageList != null) {
            if (pictureId != null) {
                for (int i = mMessageList.size() - 1; i >= 0; i--) {
                    final int pos = i;
                    if (mMessageList.get(i).getId().equals(pictureId)) {
                        mMessageList.get(i).setSendType(state);
                        try {
                            if (mChatAdapter != null) {
                                mChatAdapter.notifyItemChanged(i);
                            }
                        } catch (Exception ignored) {
                            Log.d("notifyItemChanged bug", ignored);
                        }
                        // Scrolls to the end after any state change, whether the send succeeded or
                        // not.
                        scrollToBottom();
                        // On success with a server id, after 1500 ms the row gets its thumbnail
                        // and origin URLs built from pictureKey. A GIF thumbnail requests height
                        // 100 and any other image height 200. The row then gets its server id and
                        // is saved to the cache.
                        if (state == 0) {
                            if (!TextUtils.isEmpty(messageId)) {
                                new Handler().postDelayed(() -> {
                                    // The delayed task checks that the saved index is still inside
                                    // the list, which may have shrunk during the 1500 ms wait.
                                    if (pos < mMessageList.size()) {
                                        mMessageList.get(pos).setImgUrl("http://images.example/" + pictureKey + (ShareUtils.isGif("http://images.example/" + pictureKey) ? "?imageView2/0/h/100" : "?imageView2/0/h/200"));
                                        mMessageList.get(pos).setImgOriginUrl("http://images.example/" + pictureKey);
                                        if (realmMessageUtils != null)
                                        {
                                            mMessageList.get(pos).setMessageId(messageId);
                                            realmMessageUtils.saveMessage(mMessageList.get(pos));
                                        }
                                    }
                                }, 1500);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }


    //滚到底部
    private void scrollToBottom() {
        // Posting with zero delay runs the scroll after the current message, once the adapter
        // changes queued so far have been handled.
        mLvChat.postDelayed(() -> mLvChat.scrollToPosition(mMessageList.size() - 1), 0);
    }

    //滚到底部
    private void smoothScrollToBottom() {
        // A 100 ms delay is added before the smooth scroll, giving the insert animation started in
        // sendMessage time to begin.
        mLvChat.postDelayed(() -> mLvChat.smoothScrollToPosition(mMessageList.size() - 1), 100);

    }

    public List<MessageDB> mMessageListNew;

    //分页加载
    public void initDataMore(Boolean removeHeader) {
        // Takes page currentPage counting back from the newest cached row. With 50 rows: page 1 is
        // [30,50), page 2 is [10,30), and page 3 falls into the else branch as [0,10) and clears
        // haveMore.
        try {
            mMessageListNew = new ArrayList<>();
            if (results.size() >= (currentPage - 1) * pageSize + pageSize) {
                mMessageListNew = results.subList(results.size() - pageSize * currentPage, results.size() - (currentPage - 1) * pageSize);
            } else {
                mMessageListNew = results.subList(0, results.size() - (currentPage - 1) * pageSize);
                haveMore = false;
            }
            // Index of the last row in the new page, which after the prepend sits just above the
            // row that was at the top before.
            if (mMessageListNew.size() > 0) {
                currentSize = mMessageListNew.size() - 1;
            } else {
                currentSize = 0;
            }
            // A pull-to-refresh prepends after a random delay of 500, 1000 or 1500 ms. For
            // example, random 0.47 gives round(4.7) = 5, 5 % 3 = 2, and (2+1)*500 = 1500 ms. It
            // then scrolls to the seam and stops the spinner.
            if (removeHeader) {
                new Handler().postDelayed(() -> {
                    mMessageList.addAll(0, mMessageListNew);
                    mChatAdapter.notifyDataSetChanged();
                    mLvChat.scrollToPosition(currentSize);
                    refreshLayout.setRefreshing(false);
                }, (Math.round(Math.random() * 10.0) % 3L + 1L) * 500L);//得到1到3之间的随机数)
            } else {

                // The first load prepends at once with a range insert and then jumps to the
                // bottom.
                mMessageList.addAll(0, mMessageListNew);
                mChatAdapter.notifyItemRangeInserted(0, mMessageListNew.size());
                scrollToBottom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only seeImageDetail with RESULT_OK. It finds the returned message by local id,
        // removes it from the cache when its send type is 0, and then removes it from the list.
        switch (requestCode) {
            case seeImageDetail:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        MessageDB messageDB = data.getParcelableExtra("message");
                        int idex = 0;
                        for (int i = 0; i < mMessageList.size(); i++) {
                            if (mMessageList.get(i).getId().equals(messageDB.getId())) {
                                idex = i;
                                break;
                            }
                        }
                        if (messageDB.getSendType() == 0) {
                            realmMessageUtils.delete(messageDB.getId(), AccountModel.getInstance().getAccount().getUser().getUser_id());
                        }
                        mMessageList.remove(idex);
                        mChatAdapter.notifyItemRemoved(idex);
                        break;
                }
                break;
        }
    }

    /**
     * Closes the cache's Realm and ends the network-state subscription before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {

        if (realmMessageUtils.getRealm()!=null){
            realmMessageUtils.getRealm().close();
        }
        if (!mSubscriptionNetwork.isUnsubscribed()){
            mSubscriptionNetwork.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(NAME);
        // Re-adds the image pause listener on each resume, removing it first so it is never
        // registered twice.
        applyScrollListener();
        // The first resume only clears the flag, since initData has just loaded everything. Later
        // resumes append cached rows added while the fragment was away.
        if (isFirstResume) {
            isFirstResume = false;
        } else {
            try {
                resumeNewhint();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    boolean isFirstResume = true;
    private NewPauseOnScrollListener mPauseOnScrollListener = new NewPauseOnScrollListener(ImageLoader.getInstance(), true, true);

    private void applyScrollListener() {
        mLvChat.removeOnScrollListener(mPauseOnScrollListener);
        mLvChat.addOnScrollListener(mPauseOnScrollListener);
    }

    //添加引导弹窗
    public void showPopwindow(MessageDB messageDB, View view) {
        // Builds a full-screen hint dialog whose marker is placed 16 dp from the left. Its top is
        // the list's top plus the anchor row's top plus 64 dp; for example, a list top of 100 px
        // and a row top of 300 px give 400 px plus 64 dp.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popwindow_click_hint, null);
        RelativeLayout pos = (RelativeLayout) contentView.findViewById(R.id.rl_position);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pos.getLayoutParams();
        int top = view.getTop();
        lp.setMargins(DimenUtils.dip2px(16), mLvChat.getTop() + top + DimenUtils.dip2px(64), 0, 0);
        pos.setLayoutParams(lp);
        CircleImageView avatar = (CircleImageView) contentView.findViewById(R.id.iv_icon);
        TextView textView = (TextView) contentView.findViewById(R.id.tv_hint);
        // Prefixes the hint text with a character built from a fixed Unicode code point.
        textView.setText(new String(Character.toChars(128072)) + textView.getText().toString());
        // Looks up the author saved by afterGetMsgList to load the avatar shown in the hint.
        UserDB userDB = mRealmUserUtils.findUserByID(messageDB.getAuthorId());
        ImageLoadTool.loadAvatarFromUrl(avatar, userDB.getAvatar());
        Dialog dialog = new Dialog(mContext, com.veldalin.gallery.R.style.dialog);
        dialog.setContentView(contentView);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Tapping the avatar opens a chat with the author unless the author is the signed-in user,
        // and always closes the dialog.
        avatar.setOnClickListener((v) -> {
            if (messageDB != null) {
                if (!messageDB.getAuthorId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                    ChatActivity.startActivity(mContext, messageDB.getAuthorId(), 1);
                }
            }
            dialog.dismiss();
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(NAME);
        // Records the local id of the last displayed row, which resumeNewhint uses as the place to
        // continue from.
        if (mMessageList != null) {
            if (mMessageList.size() > 0) {
                CommonSharedPreference.saveLastPictureId(mMessageList.get(mMessageList.size() - 1).getId());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets the last picture id to the newest cached row for the signed-in user, leaving it
     * unchanged when the cache is empty.
     */
    public void savePictureID() {
        if (realmMessageUtils != null)
        {
            List<MessageDB> messageDBList = realmMessageUtils.readMessage(AccountModel.getInstance().getAccount().getUser().getUser_id());
            if (messageDBList.size() > 0) {
                CommonSharedPreference.saveLastPictureId(messageDBList.get(messageDBList.size() - 1).getId());
            }
        }
    }

    //从数据库补充上次显示的最后一条之后的消息
    public void resumeNewhint() {
        // Runs only when a last picture id has been stored.
        String pictureID = CommonSharedPreference.getLastPictureId();
        if (!TextUtils.isEmpty(pictureID)) {
            if (realmMessageUtils != null)
            {
                List<MessageDB> messageDBList = realmMessageUtils.readMessage(AccountModel.getInstance().getAccount().getUser().getUser_id());
                if (messageDBList != null) {
                    if (messageDBList.size() != 0) {
                        // Runs only when the database holds more messages than were loaded at
                        // start. The rows after the last one shown are appended; the newest row is
                        // not looked at, since when it was the last one shown nothing was missed.
                        if (messageDBList.size() > results.size()) {
                            // Example: results held 40 rows, the cache now has 43, and the stored
                            // id is at index 40. Then newNumber = 43 - 1 - 40 = 2, rows 41 and 42
                            // are appended, and the view jumps to the first of them.
                            for (int i = messageDBList.size() - 2; i >= 0; i--) {
                                if (messageDBList.get(i).getId().equals(pictureID)) {
                                    int newNumber = messageDBList.size() - 1 - i;
                                    mMessageList.addAll(messageDBList.subList(i + 1, messageDBList.size()));
                                    mChatAdapter.notifyDataSetChanged();
                                    try {
                                        // Advances the stored last message id to the newest
                                        // appended row so the next fetch starts after it.
                                        CommonSharedPreference.saveLastMessageId(mMessageList.get(mMessageList.size() - 1).getMessageId());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ScrolltoBottomView(newNumber);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A count of 0 jumps to the last row. Otherwise it jumps to index size - number, the first of
     * the last number rows; with 30 rows and 5 new it jumps to 25. When number is at least the
     * list size, it goes to 0.
     */
    public void ScrolltoBottomView(int number) {
        try {
            if (number == 0) {
                mLvChat.scrollToPosition(mMessageList.size() - 1);
            } else {
                int i = 0;
                if (mMessageList.size() - 1 - number < 0) {
                    i = 0;
                } else {
                    i = mMessageList.size() - 1 - number + 1;
                }
                int pager = i;
                // Posted so the jump runs after the preceding notifyDataSetChanged has been
                // handled.
                mLvChat.postDelayed(() -> mLvChat.scrollToPosition(pager), 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //adapter回调
    @Override
    public void clickImg(MessageDB messageDB, int type) {
        // Records the index of the clicked row by local id; if nothing matches, position keeps its
        // previous value.
        for (int i = 0; i < mMessageList.size(); i++) {
            if (mMessageList.get(i).getId().equals(messageDB.getId())) {
                position = i;
                break;
            }
        }
        // Type 2 is a long press that opens a menu, type 3 is an avatar tap that opens the
        // author's profile unless it is the signed-in user, and type 4 is a resend tap.
        switch (type) {
            case 2:
                //长按点击事件
                Boolean isMyself;
                if (!messageDB.getAuthorId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                    isMyself = false;
                } else {
                    isMyself = true;
                }
                // Other people's messages get reply, delete, report and share; the user's own
                // messages get only delete and share. The index passed to the callback therefore
                // means different actions in each branch.
                if (!isMyself) {
                    items = new String[]{"回复", "删除", "举报", "分享"};
                } else {
                    items = new String[]{"删除", "分享"};
                }
                AlertDialogUtils.showHintdialog(mContext, items, index -> {
                    if (isMyself) {
                        switch (index) {
                            case 0:
                                // Only rows with send type 0 exist in the cache, so the delete
                                // call is made only for those; the row is always removed from the
                                // list.
                                if (messageDB.getSendType()==0){
                                    realmMessageUtils.delete(messageDB.getId(), AccountModel.getInstance().getAccount().getUser().getUser_id());
                                }
                                mMessageList.remove(position);
                                mChatAdapter.notifyItemRemoved(position);
                                break;
                            case 1:
                                // The share dialog is created once and reused; its callback shares
                                // the file at the given local path to QQ with the app name.
                                if (shareDialog == null) {
                                    shareDialog = new ShareDialog(mContext, url -> {
                                        Bundle params = new Bundle();
                                        params.putString("imageLocalUrl", url);
                                        params.putString("appName", getResources().getString(com.veldalin.gallery.R.string.app_name));
                                        params.putInt("req_type", 5);
                                        mTencent.shareToQQ(getActivity(), params, new BaseUiListener());
                                    });
                                }
                                String nickname = "";
                                if (AccountModel.getInstance().getAccount().getUser().getNickname() == null) {
                                    nickname = "匿名用户";
                                } else {
                                    nickname = AccountModel.getInstance().getAccount().getUser().getNickname();
                                }
                                // A GIF shares its thumbnail URL with mode 0; any other image
                                // shares its origin URL with mode 1. The user id passed is the
                                // signed-in user's for one's own messages and the author's for
                                // other people's.
                                if (ShareUtils.isGif(messageDB.getImgOriginUrl())) {
                                    shareDialog.setUrl(messageDB.getImgUrl(), nickname, isMyself, AccountModel.getInstance().getAccount().getUser().getUser_id(), 0);
                                } else {
                                    shareDialog.setUrl(messageDB.getImgOriginUrl(), nickname, isMyself, AccountModel.getInstance().getAccount().getUser().getUser_id(), 1);
                                }
                                shareDialog.show();
                                break;
                        }
                    } else {
                        switch (index) {
                            case 0:
                                if (!messageDB.getAuthorId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                                    ChatActivity.startActivity(mContext, messageDB.getAuthorId(), messageDB.getImgOriginUrl(), 1);
                                }
                                break;
                            case 1:
                                if (messageDB.getSendType()==0){
                                    realmMessageUtils.delete(messageDB.getId(), AccountModel.getInstance().getAccount().getUser().getUser_id());
                                }
                                mMessageList.remove(position);
                                mChatAdapter.notifyItemRemoved(position);
                                break;
                            case 2:
                                ReportActivity.startActivity(mContext, messageDB.getAuthorId(), messageDB.getPictureId(), 2);
                                break;
                            case 3:
                                if (shareDialog == null) {
                                    shareDialog = new ShareDialog(mContext, url -> {
                                        Bundle params = new Bundle();
                                        params.putString("imageLocalUrl", url);
                                        params.putString("appName", getResources().getString(com.veldalin.gallery.R.string.app_name));
                                        params.putInt("req_type", 5);
                                        mTencent.shareToQQ(getActivity(), params, new BaseUiListener());
                                    });
                                }
                                String nickname1 = "";
                                if (AccountModel.getInstance().getAccount().getUser().getNickname() == null) {
                                    nickname1 = "匿名用户";
                                } else {
                                    nickname1 = AccountModel.getInstance().getAccount().getUser().getNickname();
                                }
                                if (ShareUtils.isGif(messageDB.getImgOriginUrl())) {
                                    shareDialog.setUrl(messageDB.getImgUrl(), nickname1, isMyself, messageDB.getAuthorId(), 0);
                                } else {
                                    shareDialog.setUrl(messageDB.getImgOriginUrl(), nickname1, isMyself, messageDB.getAuthorId(), 1);
                                }
                                shareDialog.show();
                                break;
                        }
                    }
                });
                break;
            case 3:
                //头像点击事件
                if (!messageDB.getAuthorId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                    MineProfileActivity.startActivity(mContext, messageDB.getAuthorId(), 1);
                }
                break;
            // Resend needs the host activity. It passes the origin URL and local id to
            // MainActivity.reSend and marks the row with send type 1 until changeMessageState
            // reports the result by that same local id.
            case 4:
                //重新发送点击事件
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).reSend(messageDB.getImgOriginUrl(), messageDB.getId());
                    messageDB.setSendType(1);
                    try {
                        mChatAdapter.notifyItemChanged(position);
                    } catch (Exception ignored) {
                        Log.d("notifyItemChanged bug", ignored);
                    }
                }
                break;

        }
    }
}
