package com.veldalin.mine.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.veldalin.base.BasePresenter;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.AppApplication;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.message.RongIMContext;
import com.veldalin.message.UserModel;
import com.veldalin.mine.fragment.UserListFragment;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.ToastUtils;
import com.veldalin.uikit.BadgeUtil;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.Date;
import java.util.List;

public class UserListPresent extends BasePresenter<UserListFragment> {

    private RealmUserUtils realmUserUtils;
    private int unReadAllCount = 0;//计算出的更新未读消息数目


    @Override
    protected void onCreateView(@NonNull UserListFragment userListFragment) {
        super.onCreateView(userListFragment);
        // The receiver is registered here and unregistered in onDestroyView, so pushes arrive only
        // while the view exists.
        LocalBroadcastManager.getInstance(userListFragment.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("action.message"));
        realmUserUtils = new RealmUserUtils(userListFragment.getContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getView().hideLoadingIndicator();
        //重新获取全部会话列表
        onRefresh();
    }

    public void onRefresh() {
        // The total is rebuilt from zero on each refresh by summing each conversation's unread
        // count.
        unReadAllCount = 0;
        RongIMContext.getRongIMClient().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(final List<Conversation> conversations) {
                if (conversations == null) {
                    getView().hideLoadingIndicator();
                } else {
                    for (final Conversation item : conversations) {
                        UserDB user = realmUserUtils.findUserByID(item.getTargetId());
                        if (user != null) {
                            item.setPortraitUrl(user.getAvatar());
                            // The title is the nickname directly followed by the sex value. The
                            // city is stored in the draft field.
                            item.setConversationTitle(user.getNickname()+user.getSex());
                            item.setTargetId(user.getUser_id());

                            item.setDraft(user.getCity());
                        } else {
                            // An uncached user is fetched, and the item is filled in when the
                            // response arrives, which may be after the list is shown, so the list
                            // is redrawn then.
                            UserModel.getUserInfo(item.getTargetId()).unsafeSubscribe(new ServiceResponse<UserDB>() {
                                @Override
                                public void onNext(UserDB userObject) {
                                    super.onNext(userObject);
                                    if (userObject == null) return;
                                    realmUserUtils.saveUser(userObject);
                                    item.setPortraitUrl(userObject.getAvatar());
                                    item.setConversationTitle(userObject.getNickname() + userObject.getSex());
                                    item.setTargetId(userObject.getUser_id());
                                    item.setDraft(userObject.getCity());
                                    getView().getAdapter().notifyDataSetChanged();
                                }


                            });
                        }

                        // The count is saved inside the loop, so it holds the full sum after the
                        // last item. For example, unread counts of 2, 0 and 3 give 5.
                        unReadAllCount += item.getUnreadMessageCount();
                        CommonSharedPreference.saveUnReadAllCount(unReadAllCount);
                        // Badge errors are caught, so one failure does not stop the loop or the
                        // list display.
                        try {
                            BadgeUtil.setBadgeCount(AppApplication.getInstance(), unReadAllCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    getView().showConversations(conversations);
                    getView().hideLoadingIndicator();
                }
                // This runs in both branches, including when the list is null.
                getView().showOrHideEmptyView();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                getView().hideLoadingIndicator();
                // If items are already shown, the error is a toast. If there are none, the error
                // view takes the place of the list.
                if (getView().getAdapter().getItemCount() > 0) {
                    ToastUtils.showToast(getView().getContext(), errorCode.getMessage());
                } else {
                    getView().showError(errorCode.getValue() + " 请检查网络设置...");
                }
            }
        }, Conversation.ConversationType.PRIVATE);

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = intent.getParcelableExtra("message_content");
            messagePush(message);
        }
    };

    /**
     * 推送消息处理
     */

    public void messagePush(Message content) {
        // A conversation with the same target gets the new content and one more unread. Otherwise
        // a new item is added.
        boolean exist = false;
        for (int i = 0; i < getView().getAdapter().getItemCount(); i++) {
            Conversation oldItem = getView().getAdapter().getItem(i);
            //存在旧的会话列表项
            if (oldItem != null && oldItem.getTargetId().equals(content.getTargetId())) {
                oldItem.setLatestMessage(content.getContent());
                // Only this item's count changes: RongIMContext has already counted the message in
                // the saved total and the badge.
                oldItem.setUnreadMessageCount(oldItem.getUnreadMessageCount() + 1);

                //重新加载数据
                getView().getAdapter().notifyItemChanged(i);
                exist = true;
                break;
            }
        }
        //没有存在旧的会话
        if (!exist) {
            // RongIMContext saved the sender before the broadcast; titled nickname+sex as in onRefresh.
            UserDB user = realmUserUtils.findUserByID(content.getTargetId());
            Conversation item = Conversation.obtain(Conversation.ConversationType.PRIVATE,
                    content.getTargetId(), user.getNickname() + user.getSex());
            item.setPortraitUrl(content.getContent().getUserInfo().getPortraitUri().toString());
            item.setLatestMessage(content.getContent());
            // The sent time is the device's current time, not the message's own time.
            item.setSentTime(new Date().getTime());
            item.setUnreadMessageCount(1);

            //添加新的会话列表项
            getView().getAdapter().addData(item);
            getView().showOrHideEmptyView();
        }
    }

    public void deleteItem(int position) {
        // Positions at or past the item count are ignored.
        if (position < getView().getAdapter().getItemCount()) {
            getView().getAdapter().removeItem(position);
            getView().showOrHideEmptyView();
        }
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getView().getContext()).unregisterReceiver(mMessageReceiver);
    }
}
