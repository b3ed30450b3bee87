/*
 * Renders chat messages as list rows, choosing a left or right row layout by message type and
 * filling each row with send state, timestamp, image and author details. getViewTypeCount and
 * getItemViewType together make the list recycle a row only into the same layout, and ViewHolder
 * keeps each row's child views on its tag. Author details come from the signed-in account when the
 * author id matches it, otherwise from a Realm user lookup. Avatar taps, image long presses and
 * error-icon taps go back through ChatClickImg with the row position and an action code, while a
 * tap on the image opens PicViewActivity directly.
 */
package com.veldalin.mine.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.model.AccountModel;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.TimeTransform;
import com.veldalin.uikit.CircleImageView;
import com.veldalin.view.GifMarkImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

public class ChatAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    private Context mContext;
    private List<MessageDB> mMessageList;
    private ChatClickImg chatClickImg;
    /**
     * Action codes given to ChatClickImg.clickImg as its second argument. In this adapter the
     * error icon sends RESENDING, an image long press LONGCLICEIMG and an avatar tap CLICEAVATAR.
     */
    public static int CLICEIMG = 1;
    public static int LONGCLICEIMG = 2;
    public static int CLICEAVATAR = 3;
    public static int RESENDING = 4;
    public Boolean isLodingMore = false;
    /**
     * Built once from the adapter's context and used in getView to look up authors other than the
     * signed-in user.
     */
    RealmUserUtils mRealmUserUtils;

    public ChatAdapter(Context context, List<MessageDB> list, ChatClickImg chatClickImg) {
        this.mContext = context;
        this.mMessageList = list;
        this.chatClickImg = chatClickImg;
        mRealmUserUtils = new RealmUserUtils(context);
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        MessageDB item = (MessageDB) getItem(position);
        // Type 0 gives view type 0, which getView draws as a left row. Every other type gives 1,
        // the right layout. Example: types 1 and 5 both give 1.
        return item.getType() == 0 ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final MessageDB item = mMessageList.get(position);
        Boolean isLeft = getItemViewType(position) == 0;
        mInflater = LayoutInflater.from(mContext);
        // A recycled convertView already has the layout this row needs, since the list only hands
        // back rows of the same view type.
        if (convertView == null) {
            int resource;
            if (isLeft) {
                resource = R.layout.message_chat_list_left_item;
            } else {
                resource = R.layout.message_chat_list_right_item;
            }
            convertView = mInflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.icon = (CircleImageView) convertView.findViewById(R.id.iv_icon);
            holder.src = (GifMarkImageView) convertView.findViewById(R.id.tv_img);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.bottomView = convertView.findViewById(R.id.view);
            holder.sending = (ProgressBar) convertView.findViewById(R.id.progressbar);
            holder.error = (ImageView) convertView.findViewById(R.id.error);
            holder.city = (TextView) convertView.findViewById(R.id.tv_location);
            holder.nickname = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the last row shows bottomView. Because rows are recycled, every other row has to
        // hide it again.
        if (mMessageList != null && mMessageList.size() - 1 == position) {
            holder.bottomView.setVisibility(View.VISIBLE);
        } else {
            holder.bottomView.setVisibility(View.GONE);
        }

        // sendType 0 hides both indicators, 1 shows only the progress bar and 2 shows only the
        // error icon. Any other value changes neither.
        if (item.getSendType() == 0) {
            holder.error.setVisibility(View.GONE);
            holder.sending.setVisibility(View.GONE);
        } else if (item.getSendType() == 1) {
            holder.error.setVisibility(View.GONE);
            holder.sending.setVisibility(View.VISIBLE);
        } else if (item.getSendType() == 2) {
            holder.error.setVisibility(View.VISIBLE);
            holder.sending.setVisibility(View.GONE);
        }

        // Listeners are set again on each bind so they capture this row's position rather than the
        // one the recycled row last showed.
        holder.error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatClickImg != null) {
                    chatClickImg.clickImg(position, RESENDING);
                }
            }
        });
        // Clearing the bitmap stops a recycled row from showing another message's image while
        // loading or when this message has no image URL.
        holder.src.setImageBitmap(null);
        final ViewHolder clickHolder = holder;
        long selfTime = item.getCreatTime();

        holder.src.setTag(R.id.imageloader_uri, position);
        holder.src.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PicViewActivity.class);
                // The viewer receives the origin and thumbnail URLs, plus the image loader's
                // memory cache key for the thumbnail at the view's current size, and the view's
                // on-screen rect, size and scale type.
                ImageViewAware thumbAware = new ImageViewAware((ImageView) v);
                ImageSize targetSize = new ImageSize(thumbAware.getWidth(), thumbAware.getHeight());
                intent.putExtra("image", item.getImgOriginUrl());
                intent.putExtra("thumb", item.getImgUrl());
                Rect rect = new Rect();
                clickHolder.src.getGlobalVisibleRect(rect);

                String memoryCacheKey = MemoryCacheUtils.generateKey(item.getImgUrl(), targetSize);
                intent.putExtra("cache_key", memoryCacheKey);
                Point thumbSize = new Point(clickHolder.src.getWidth(), clickHolder.src.getHeight());
                intent.putExtra("thumbSize", thumbSize);
                intent.putExtra("rect", rect);
                intent.putExtra("scaleType", clickHolder.src.getScaleType());
                mContext.startActivity(intent);
            }
        });

        // Returning true marks the long press as handled, so a tap is not also delivered.
        holder.src.setOnLongClickListener(view -> {

            if (chatClickImg != null) {
                chatClickImg.clickImg(position, LONGCLICEIMG);
            }
            return true;

        });

        holder.icon.setOnClickListener(view -> {

            if (chatClickImg != null) {
                chatClickImg.clickImg(position, CLICEAVATAR);
            }

        });
        holder.time.setText(TimeTransform.dayToNow(selfTime));


        // The image loads only for a non-null, non-empty thumbnail URL. Otherwise the view stays
        // cleared from the earlier setImageBitmap(null).
        if (item.getImgUrl() != null && !item.getImgUrl().equals("")) {
            holder.src.showGifFlag(item.getImgUrl());
            ImageLoadTool.loadImage(holder.src, item.getImgUrl(), ImageLoadTool.optionsImage);
        }
        // Messages by the signed-in user take their avatar, nickname and city from the account
        // instead of the Realm store.
        if (item.getAuthorId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
            if (AccountModel.getInstance().getAccount() != null && AccountModel.getInstance().getAccount().getUser() != null
                    && AccountModel.getInstance().getAccount().getUser().getAvatar() != null) {
                ImageLoadTool.loadAvatarFromUrl(holder.icon, AccountModel.getInstance().getAccount().getUser().getAvatar());
            }
            if (AccountModel.getInstance().getAccount() != null && AccountModel.getInstance().getAccount().getUser() != null
                    && AccountModel.getInstance().getAccount().getUser().getNickname() != null) {
                holder.nickname.setText(AccountModel.getInstance().getAccount().getUser().getNickname());
            }
            String city;
            // A null or empty city on the account shows the unknown-city text.
            if (TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getCity())) {
                city = "未知";
            } else {
                city = AccountModel.getInstance().getAccount().getUser().getCity();
            }
            holder.city.setText(city);
        } else {
            // If the author is not in the store, or has no avatar, the default avatar shows; an
            // author not in the store shows the anonymous name and the unknown city.
            UserDB userDB = mRealmUserUtils.findUserByID(item.getAuthorId());
            if (userDB != null && userDB.getAvatar() != null) {
                ImageLoadTool.loadAvatarFromUrl(holder.icon, userDB.getAvatar());
            } else {
                holder.icon.setImageResource(R.drawable.icon_head);
            }
            if (userDB != null) {
                String nickName;

                if (userDB.getNickname() != null) {
                    nickName = userDB.getNickname();
                } else {
                    nickName = "匿名用户";
                }
                holder.nickname.setText(nickName);

                // The same fallback applies to a stored author's city: null or empty gives the
                // unknown-city text.
                String city = TextUtils.isEmpty(userDB.getCity()) ? "未知" : userDB.getCity();
                holder.city.setText(city);
            } else {
                holder.nickname.setText("匿名用户");
                holder.city.setText("未知");
            }
        }


        return convertView;
    }

    private boolean lessThanStandard(long currenTime, long curMessageTime) {
        // True when curMessageTime is less than 30 minutes (1,800,000 ms) before currenTime.
        // Example: a gap of 1,000,000 ms gives true, and 2,000,000 gives false.
        return currenTime - curMessageTime < 1000 * 60 * 30;

    }

    /**
     * Holds one row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        CircleImageView icon;
        GifMarkImageView src;
        TextView time;
        TextView city;
        TextView nickname;
        View bottomView;
        ProgressBar sending;
        ImageView error;
    }

    /**
     * Implemented by the owner of the list. It receives the row position and one of the action
     * codes above.
     */
    public interface ChatClickImg {
        void clickImg(int position, int action);
    }
}
