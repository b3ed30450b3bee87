/*
 * Shows the user's feedback conversation as a chat and lets the user add replies to it. The reply
 * list of the FeedbackAgent's default conversation is held in mData, and the inner ChatAdapter
 * reads that field directly: developer replies go on the left, the user's own go on the right.
 * Sending, pull-to-refresh and startup all go through sync(), which syncs the conversation with
 * this activity as its listener. onSendUserReply then stops the refresh spinner, reloads mData,
 * redraws the list and scrolls to the newest reply.
 */
package com.veldalin.mine.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.TimeTransform;
import com.veldalin.view.WrapContentLinearLayoutManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 友盟意见反馈
 */

public class FeedBackActivity extends BaseActivity implements SyncListener {
    /**
     * The fully qualified class name, passed to both onPageStart and onPageEnd so the two
     * analytics calls name the same page.
     */
    private final String NAME = getClass().getName();
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.comment)
    EditText showInput;
    @BindView(R.id.send)
    TextView send;
    @BindView(R.id.recycleView)
    RecyclerView feed;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    private FeedbackAgent agent;
    private Conversation defaultConversation;
    private List<Reply> mData;
    private ChatAdapter chatAdapter;
    private WrapContentLinearLayoutManager wrapContentLinearLayoutManager;
    protected LayoutInflater mInflater;

    /**
     * Key in the user's contact map under which saveUserInfo stores the nickname.
     */
    private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);

        agent = new FeedbackAgent(this);
        mInflater = getLayoutInflater();
        defaultConversation = agent.getDefaultConversation();
        // mData must be set before initView attaches the adapter, because getItemCount reads
        // mData.size() as soon as the list lays out.
        mData = defaultConversation.getReplyList();

        initView();
    }
    @OnClick(R.id.toolbar)
    void onClickToolbar(){
        hideKeyboard();
    }
    private void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("意见反馈");
        // The navigation arrow goes through onBackPressed so the keyboard is hidden before
        // leaving.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        send.setOnClickListener(onClickSend);

        showInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box greys the send button and makes it unclickable. onClickSend also
                // checks for empty text, so a click that gets through with no text does nothing.
                if (showInput.getText().toString().length() != 0) {
                    send.setTextColor(getResources().getColor(R.color.eight_seven_color));
                    send.setClickable(true);
                } else {
                    send.setTextColor(getResources().getColor(R.color.five_four_color));
                    send.setClickable(false);
                }

            }
        });

        chatAdapter = new ChatAdapter();
        feed.setAdapter(chatAdapter);
        wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(this);
        feed.setLayoutManager(wrapContentLinearLayoutManager);

        // The spinner started by pull-to-refresh is only cleared in onSendUserReply.
        swipeRefreshLayout.setOnRefreshListener(() ->
                sync()
        );
        sync();
        scrollToLast();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        super.onBackPressed();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) showInput.getContext().getSystemService(INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whatever way it was opened; the input field's window token
        // identifies the window.
        inputMethodManager.hideSoftInputFromWindow(showInput.getWindowToken(), 0);
    }

    View.OnClickListener onClickSend = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The order is: store the nickname as contact info, clear the box, add the reply to
            // the conversation, then scroll, sync and redraw the list.
            String s = showInput.getText().toString();
            if (!TextUtils.isEmpty(s)) {
                saveUserInfo();
                showInput.setText("");
                defaultConversation.addUserReply(s);
                scrollToLast();
                sync();
                chatAdapter.notifyDataSetChanged();
            }
        }
    };

    private void sync() {
        defaultConversation.sync(this);
    }

    /**
     * post() runs the scroll after the pending layout, so the item count includes a reply that was
     * just added. With 5 replies it scrolls to position 4 with offset 0.
     */
    public void scrollToLast() {
        feed.post(() -> wrapContentLinearLayoutManager.scrollToPositionWithOffset(
                chatAdapter.getItemCount() - 1, 0));
    }

    @Override
    public void onReceiveDevReply(List<Reply> list) {

    }

    @Override
    public void onSendUserReply(List<Reply> list) {
        swipeRefreshLayout.setRefreshing(false);
        mData = defaultConversation.getReplyList();
        chatAdapter.notifyDataSetChanged();
        scrollToLast();

    }

    private void saveUserInfo() {
        // Stores the logged-in user's nickname as plain-text contact info. It creates a UserInfo
        // or a contact map if none exists and keeps any other contact entries. An empty nickname
        // leaves the stored info unchanged.
        String infoStr = AccountModel.getInstance().getAccount().getUser().getNickname();
        if (!TextUtils.isEmpty(infoStr)) {
            UserInfo info = agent.getUserInfo();
            if (info == null) {
                info = new UserInfo();
            }
            Map<String, String> contact = info.getContact();
            if (contact == null) {
                contact = new HashMap<String, String>();
            }
            contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT, infoStr);
            info.setContact(contact);
            agent.setUserInfo(info);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause, so each visible stretch counts once.
        MobclickAgent.onPageStart(NAME);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(NAME);
        MobclickAgent.onPause(this);
    }

    class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types: replies typed "dev_reply" use ITEM_LEFT, and every other reply uses
         * ITEM_RIGHT.
         */
        private final int ITEM_LEFT = 0;

        private final int ITEM_RIGHT = 1;

        /**
         * 600,000 ms is the gap after which a reply gets its own timestamp.
         */
        private final long TIME_INTERVAL = 10 * 60 * 1000; // 10 min

        @Override
        public long getItemId(int position) {
            // The id is the row's position, not a value stored in the reply.
            return position;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout;
            if (viewType == ITEM_LEFT) {
                layout = R.layout.message_feedback_item_left;
            } else {
                layout = R.layout.message_feedback_item_right;
            }
            // The row is inflated without a parent.
            View convertView = mInflater.inflate(layout, null);
            return new ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Reply msg = mData.get(position);
            ViewHolder viewHolder = (ViewHolder) holder;
            if (getItemViewType(position) == ITEM_LEFT) {

            } else if (getItemViewType(position) == ITEM_RIGHT) {
                // Only user rows set the icon, and they use the current account's avatar rather
                // than one stored in the reply.
                ImageLoadTool.loadAvatarFromUrl(viewHolder.icon, AccountModel.getInstance().getAccount().getUser().getAvatar());
            }
            // Holders are recycled, so the time view's visibility and text are set on every bind.
            // A hidden time gets empty text so an old date cannot show again.
            viewHolder.time.setVisibility(shouldShowTime(position) ? View.VISIBLE : View.GONE);
            long selfTime = msg.created_at;
            if (viewHolder.time.getVisibility() == View.VISIBLE) {
                // dayToNow turns the reply's created_at value into the text shown above the
                // message.
                viewHolder.time.setText(TimeTransform.dayToNow(selfTime));
            } else {
                viewHolder.time.setText("");
            }
            viewHolder.content.setText(msg.content);

        }

        @Override
        public int getItemViewType(int position) {
            Reply msg = mData.get(position);
            // Any type other than "dev_reply" counts as the user's own reply and is shown on the
            // right.
            return msg.type.equals("dev_reply") ? ITEM_LEFT : ITEM_RIGHT;
        }

        // 第一条消息或与上一条间隔超过十分钟时显示时间
        private boolean shouldShowTime(int position) {
            // Example: replies created at 1,000 and 601,001 are 600,001 apart, so the second one
            // shows its time. At exactly 600,000 apart it stays hidden, because the check is
            // strictly greater. Position 0 always shows.
            boolean show = true;
            if (position != 0) {
                long lastTime = mData.get(position - 1).created_at;
                long curTime = mData.get(position).created_at;
                show = (curTime - lastTime > TIME_INTERVAL);
            }
            return show;
        }

        /**
         * Looks up the icon, time and content views once per row so that each bind can reuse them.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView time;
            private TextView content;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(com.veldalin.gallery.R.id.icon);
                time = (TextView) itemView.findViewById(com.veldalin.gallery.R.id.time);
                content = (TextView) itemView.findViewById(R.id.content);

            }
        }
    }
}
