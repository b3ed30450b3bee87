package com.veldalin.mine.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldalin.base.BaseAdapter;
import com.veldalin.changeim.R;
import com.veldalin.message.RongIMContext;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.tool.AlertDialogUtils;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.TimeTransform;
import com.veldalin.tool.ToastUtils;
import com.veldalin.uikit.BadgeUtil;
import com.veldalin.uikit.CircleImageView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class ConversationAdapter
        extends BaseAdapter<Conversation, ConversationAdapter.ConversationViewHolder> {
    private DeleteCallback deleteCallback;
    private String[] items = {"删除"};
    /**
     * A conversation whose target id equals this value shows guanhao and never a sex icon.
     */
    private static String OFFICER_TILE = "136642";
    private Drawable boy;
    private Drawable girl;

    public ConversationAdapter(Context context, List<Conversation> data, DeleteCallback deleteCallback) {
        super(context, data);
        this.deleteCallback = deleteCallback;

        // setCompoundDrawables draws with the bounds already set, so both icons get their own
        // minimum size here once; without setBounds they would draw at zero size.
        boy = mContext.getResources().getDrawable(R.drawable.sex_boy);
        boy.setBounds(0, 0, boy.getMinimumWidth(), boy.getMinimumHeight());
        girl = mContext.getResources().getDrawable(R.drawable.sex_gril);
        girl.setBounds(0, 0, girl.getMinimumWidth(), girl.getMinimumHeight());
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ConversationViewHolder(getLayoutInflater().inflate(R.layout.message_user_list_item,
                parent,
                false));
    }

    @Override
    public void onBindViewHolder(final ConversationViewHolder holder, final int position) {
        final Conversation data = getItem(position);
        ImageLoadTool.loadAvatarFromUrl(holder.mIcon, data.getPortraitUrl());
        // The title holds the name followed by one flag character, e.g. "Alice1" shows "Alice"
        // with the boy icon. '1' and '2' get their icon and any other flag none; an empty title
        // shows no name and no icon.
        if (!TextUtils.isEmpty(data.getConversationTitle())) {
            String titleStr =
                    data.getConversationTitle().substring(0, data.getConversationTitle().length() - 1);
            holder.mTitle.setText(titleStr);
            char sexStr = data.getConversationTitle().charAt(data.getConversationTitle().length() - 1);
            if (sexStr == '1') {
                if (!data.getTargetId().equals(OFFICER_TILE)) {
                    holder.mTitle.setCompoundDrawables(null, null, boy, null);
                    holder.guanhao.setVisibility(View.GONE);
                } else {
                    holder.guanhao.setVisibility(View.VISIBLE);
                    holder.mTitle.setCompoundDrawables(null, null, null, null);
                }
            } else if (sexStr == '2') {
                if (!data.getTargetId().equals(OFFICER_TILE)) {
                    holder.mTitle.setCompoundDrawables(null, null, girl, null);
                    holder.guanhao.setVisibility(View.GONE);
                } else {
                    holder.guanhao.setVisibility(View.VISIBLE);
                    holder.mTitle.setCompoundDrawables(null, null, null, null);
                }
            } else {
                holder.mTitle.setCompoundDrawables(null, null, null, null);
                if (!data.getTargetId().equals(OFFICER_TILE)) {
                    holder.guanhao.setVisibility(View.GONE);
                } else {
                    holder.guanhao.setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.mTitle.setText("");
            holder.mTitle.setCompoundDrawables(null, null, null, null);
            holder.guanhao.setVisibility(data.getTargetId().equals(OFFICER_TILE) ? View.VISIBLE : View.GONE);
        }
        // Captured at bind time; the click handler subtracts this value from the stored total.
        final int count = data.getUnreadMessageCount();
        displayNotify(holder.mBadge, countToString(count));
        // A zero received time gets fixed text instead of a relative time.
        if (data.getReceivedTime() == 0) {
            holder.mTime.setText("刚刚");
        } else {
            holder.mTime.setText(TimeTransform.dayToNow(data.getReceivedTime()));
        }
        // The draft field carries the location with ';' separators, e.g. "A;B" shows as "A B"; an
        // empty draft shows the placeholder.
        if (TextUtils.isEmpty(data.getDraft())) {
            holder.loacation.setText("未知");
        } else {
            holder.loacation.setText(data.getDraft().replace(";", " "));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.startActivity(v.getContext(), data.getTargetId(), 2);
                // Keeps the stored total and the launcher badge in step as this chat is opened,
                // e.g. total 10 minus count 3 saves and shows 7.
                int allCount = CommonSharedPreference.getUnReadAllCount();
                allCount = allCount - count;
                CommonSharedPreference.saveUnReadAllCount(allCount);
                BadgeUtil.setBadgeCount(mContext, allCount);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dialog has the single delete entry, so the chosen index is not checked.
                AlertDialogUtils.showHintdialog(mContext, items, new AlertDialogUtils.ClickCallBack() {
                    @Override
                    public void clickPosition(int idex) {
                        RongIMClient.getInstance()
                                .clearMessages(Conversation.ConversationType.PRIVATE,
                                        data.getTargetId(),
                                        null);
                        // Messages are cleared first, then the conversation itself is removed; the
                        // list is only told to drop the row after removal succeeds.
                        RongIMContext.getRongIMClient()
                                .removeConversation(Conversation.ConversationType.PRIVATE,
                                        data.getTargetId(),
                                        new RongIMClient.ResultCallback<Boolean>() {
                                            @Override
                                            public void onSuccess(Boolean aBoolean) {
                                                ToastUtils.showToast(mContext, "删除成功");
                                                // Uses the position captured when this row was
                                                // bound.
                                                deleteCallback.delete(position);
                                            }

                                            @Override
                                            public void onError(RongIMClient.ErrorCode errorCode) {
                                                ToastUtils.showToast(mContext, "删除失败，请稍后重试...");
                                            }
                                        });
                    }
                });

                // Returning true consumes the long press so the click handler does not also open
                // the chat.
                return true;
            }
        });
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv_avatar)
        CircleImageView mIcon;
        @BindView(R.id.tv_name)
        TextView mTitle;
        @BindView(R.id.tv_location)
        TextView loacation;
        @BindView(R.id.tv_time)
        TextView mTime;
        @BindView(R.id.tv_badge)
        TextView mBadge;
        @BindView(R.id.guanhao)
        TextView guanhao;


        public ConversationViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift when
     * the count is zero.
     */
    private static void displayNotify(TextView mNotify, String notify) {
        if (notify.isEmpty()) {
            mNotify.setVisibility(View.INVISIBLE);
        } else {
            mNotify.setText(notify);
            mNotify.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the unread count to badge text: 0 gives "" (badge hidden), 7 gives "7", 150 gives
     * "99+".
     */
    private static String countToString(int count) {
        if (count == 0) {
            return "";
        }
        if (count > 99) {
            return "99+";
        }
        return String.valueOf(count);
    }

    /**
     * Called with the adapter position after a conversation is removed on the server side.
     */
    public interface DeleteCallback {
        void delete(int position);
    }
}
