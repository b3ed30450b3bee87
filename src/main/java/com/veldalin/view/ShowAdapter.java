/*
 * Binds each feed entry of ChatRoomShowLayout to a row, filling the name and content text views
 * and wiring name taps to the layout's callback.
 */
package com.veldalin.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.uikit.CommonAdapter;
import com.veldalin.uikit.ViewHolderList;

import java.util.List;

public class ShowAdapter extends CommonAdapter<ChatRoomShowLayout.AnimalBean> {
    private ChatRoomShowLayout.ChatRoomCallBack mChatRoomCallBack;

    public ShowAdapter(Context context, List<ChatRoomShowLayout.AnimalBean> data) {
        super(context, data, R.layout.item_chatroom_show_each);
    }

    public void setChatRoomCallBack(ChatRoomShowLayout.ChatRoomCallBack chatRoomCallBack){
        mChatRoomCallBack = chatRoomCallBack;
    }
    @Override
    public void convert(ViewHolderList viewHolder, final ChatRoomShowLayout.AnimalBean item, int position) {
        final TextView name = viewHolder.getView(R.id.tv_name);
        // The uid is stored as the view's tag so the click listener reads the uid of the row
        // currently bound, even when the row view is reused.
        name.setTag(item.uid);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = (String) name.getTag();
                // A tap is reported only when a callback is set and the uid differs from the
                // current account's user id, so tapping one's own name does nothing.
                if (mChatRoomCallBack != null && !uid.equals(AccountModel.getInstance().getAccount().getUser().getUser_id())){
                    mChatRoomCallBack.clickName(uid);
                }
            }
        });
        viewHolder.setText(R.id.tv_name, item.name).setText(R.id.tv_content,item.content);
    }
}
