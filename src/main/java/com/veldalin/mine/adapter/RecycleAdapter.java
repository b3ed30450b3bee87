/*
 * Shows chat image messages in a RecyclerView, choosing a left, right or hint row layout from each
 * message's type. Binding fills in the picture, the sender's avatar, nickname, city and sex icon,
 * the send-status indicators and a "new" marker. The sender's profile comes from the logged-in
 * account when the message is the user's own, and from the local Realm user store otherwise.
 * Tapping a picture opens PicViewActivity through the owning fragment. Long-press, avatar tap and
 * the error icon are reported to the ChatClickImg callback with a flag constant. getItemViewType
 * and onCreateViewHolder must agree on the codes 0, 1 and 100.
 */
package com.veldalin.mine.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.model.AccountModel;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.mine.fragment.SquareChatFragment;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.TimeTransform;
import com.veldalin.uikit.CircleImageView;
import com.veldalin.view.GifMarkImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.MyViewHolder> {


    private LayoutInflater mInflater;
    private Context mContext;
    private ChatClickImg chatClickImg;
    /**
     * The list passed to the constructor is stored as given, so every bind, count and view-type
     * lookup reads its current contents, and adapter positions index straight into it.
     */
    public List<MessageDB> mMessageList;
    SquareChatFragment mSquareChatFragment;
    /**
     * These flags are the second argument to ChatClickImg.clickImg, so one callback can tell which
     * gesture happened on which message.
     */
    public static int CLICEIMG = 1;    //点击图片
    public static int LONGCLICEIMG = 2;    //长按图片
    public static int CLICEAVATAR = 3;    //点击头像
    public static int RESENDING = 4;    //重新发送
    /**
     * Used only to look up authors other than the logged-in user.
     */
    RealmUserUtils mRealmUserUtils;

    public RecycleAdapter(Context context, SquareChatFragment squareChatFragment, List<MessageDB> list, ChatClickImg chatClickImg) {
        mInflater = LayoutInflater.from(context);
        mMessageList = list;
        mContext = context;
        this.chatClickImg = chatClickImg;
        mSquareChatFragment = squareChatFragment;
        mRealmUserUtils = new RealmUserUtils(context);
    }

    /**
     * Supplied by the host to handle long-press, avatar tap and resend; the adapter checks it for
     * null before each call.
     */
    public interface ChatClickImg {
        void clickImg(MessageDB messageDB, int formFlag);
    }

    /**
     * Only view types 0 and 1 are filled in; hint rows (type 100) keep their inflated layout
     * untouched.
     */
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 0:
            case 1:
                if (mMessageList != null && mMessageList.size() > 0) {
                    final MessageDB item = mMessageList.get(position);
                    // Clearing both images first stops a recycled holder from showing the previous
                    // message's picture and avatar while the new ones load.
                    holder.src.setImageBitmap(null);
                    holder.icon.setImageBitmap(null);
                    // A message with an empty or null thumbnail URL gets nothing bound beyond the
                    // cleared images.
                    if (!TextUtils.isEmpty(item.getImgUrl())) {
                        holder.src.setOnClickListener(v -> {
                            Intent intent = new Intent(mContext, PicViewActivity.class);

                            // The size is read through ImageViewAware so the cache key below is
                            // built from the same view size the image loader works with.
                            ImageViewAware imageViewAware = new ImageViewAware((ImageView) v);
                            ImageSize targetSize = new ImageSize(imageViewAware.getWidth(), imageViewAware.getHeight());

                            intent.putExtra("image", item.getImgOriginUrl());
                            intent.putExtra("thumb", item.getImgUrl());
                            Rect rect = new Rect();
                            holder.src.getGlobalVisibleRect(rect);
                            final String memoryCacheKey = MemoryCacheUtils.generateKey(item.getImgUrl(), targetSize);                      //获取memory cache 中保存的key

                            intent.putExtra("cache_key", memoryCacheKey);
                            Point point = new Point(holder.src.getWidth(), holder.src.getHeight());
                            intent.putExtra("thumbSize", point);
                            // The on-screen rect, thumbnail size and scale type are handed to the
                            // viewer so it knows where and how the thumbnail is drawn.
                            intent.putExtra("rect", rect);
                            intent.putExtra("scaleType", holder.src.getScaleType());
                            intent.putExtra("message",item);
                            intent.putExtra("from", 0);

                            // Started through the fragment rather than the context, so the result
                            // returns to SquareChatFragment under the seeImageDetail request code.
                            mSquareChatFragment.startActivityForResult(intent, SquareChatFragment.seeImageDetail);
                        });

                        holder.src.setOnLongClickListener(v -> {
                            if (chatClickImg != null) {
                                chatClickImg.clickImg(item, LONGCLICEIMG);
                            }
                            // Returning true consumes the long press, so the click listener does
                            // not also open the viewer.
                            return true;
                        });

                        holder.icon.setOnClickListener(v -> {
                            if (chatClickImg != null) {
                                chatClickImg.clickImg(item, CLICEAVATAR);
                            }
                        });

                        holder.src.showGifFlag(item.getImgUrl());
                        ImageLoadTool.loadImage(holder.src, item.getImgUrl(), ImageLoadTool.optionsImage);
                        holder.src.setTag(item.getImgUrl());
                        // The marker shows on the message whose id matches the stored last picture
                        // id, except on the final row; with 5 messages, a match at position 2
                        // shows it, but a match at position 4 hides it.
                        String pictureId = CommonSharedPreference.getLastPictureId();
                        if (!TextUtils.isEmpty(pictureId) && pictureId.equals(item.getId()) && position != mMessageList.size() - 1) {
                            holder.newHint.setVisibility(View.VISIBLE);
                        } else {
                            holder.newHint.setVisibility(View.GONE);
                        }

                        // A send type other than 0, 1 or 2 leaves both indicators as they were.
                        if (item.getSendType() == 0) {    //不显示发送状态
                            holder.error.setVisibility(View.GONE);
                            holder.sending.setVisibility(View.GONE);
                        } else if (item.getSendType() == 1) { //正在发送的
                            holder.error.setVisibility(View.GONE);
                            holder.sending.setVisibility(View.VISIBLE);
                        } else if (item.getSendType() == 2) { //发送失败的
                            holder.error.setVisibility(View.VISIBLE);
                            holder.sending.setVisibility(View.GONE);
                        }

                        holder.error.setOnClickListener(v -> {
                            if (chatClickImg != null) {
                                chatClickImg.clickImg(item, RESENDING);
                            }
                        });
                        long time = item.getCreatTime();
                        holder.time.setText(TimeTransform.dayToNow(time));
                        // Without a logged-in account and user, none of the sender fields are set.
                        if (AccountModel.getInstance().getAccount() != null
                                && AccountModel.getInstance().getAccount().getUser() != null) {
                            // The user's own messages take profile data from the in-memory
                            // account, and everyone else's come from the Realm user store.
                            if (item.getAuthorId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {

                                if (AccountModel.getInstance().getAccount() != null
                                        && AccountModel.getInstance().getAccount().getUser() != null
                                        && AccountModel.getInstance().getAccount().getUser().getAvatar() != null) {
                                    ImageLoadTool.loadAvatar(holder.icon, AccountModel.getInstance().getAccount().getUser().getAvatar(), new SimpleImageLoadingListener());
                                }

                                if (AccountModel.getInstance().getAccount() != null
                                        && AccountModel.getInstance().getAccount().getUser() != null
                                        && AccountModel.getInstance().getAccount().getUser().getNickname() != null) {
                                    holder.nickname.setText(AccountModel.getInstance().getAccount().getUser().getNickname());
                                }

                                // Sex code 1 shows the boy icon, 2 shows the girl icon and 0 hides
                                // the icon.
                                if (AccountModel.getInstance().getAccount().getUser().getSex() == 1) {
                                    holder.sex.setVisibility(View.VISIBLE);
                                    holder.sex.setImageResource(R.drawable.sex_boy);
                                } else if (AccountModel.getInstance().getAccount().getUser().getSex() == 2) {
                                    holder.sex.setVisibility(View.VISIBLE);
                                    holder.sex.setImageResource(R.drawable.sex_gril);
                                } else if (AccountModel.getInstance().getAccount().getUser().getSex() == 0) {
                                    holder.sex.setVisibility(View.GONE);
                                }

                                // An empty or null city is shown as "未知".
                                String city = TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getCity()) ?
                                        "未知" : (AccountModel.getInstance().getAccount().getUser().getCity());
                                holder.city.setText(city);
                            } else {
                                // If the author has no stored record, the avatar, nickname, city
                                // and sex are all left unset.
                                UserDB userDB = mRealmUserUtils.findUserByID(item.getAuthorId());
                                if (userDB != null && userDB.getAvatar() != null) {
                                    ImageLoadTool.loadAvatarFromUrl(holder.icon, userDB.getAvatar());
                                }

                                if (userDB != null) {
                                    // A null nickname falls back to "匿名用户", but an empty one is
                                    // shown as it is.
                                    String nickname = (userDB.getNickname() == null) ? "匿名用户" : userDB.getNickname();
                                    holder.nickname.setText(nickname);

                                    String city = TextUtils.isEmpty(userDB.getCity()) ? "未知" : userDB.getCity();
                                    holder.city.setText(city);
                                    if (userDB.getSex() == 1) {
                                        holder.sex.setVisibility(View.VISIBLE);
                                        holder.sex.setImageResource(R.drawable.sex_boy);
                                    } else if (userDB.getSex() == 2) {
                                        holder.sex.setVisibility(View.VISIBLE);
                                        holder.sex.setImageResource(R.drawable.sex_gril);
                                    } else if (userDB.getSex() == 0) {
                                        holder.sex.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    public int getItemCount() {
        return mMessageList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resLayout = R.layout.message_chat_list_left_item;
        if (viewType == 100) {
            resLayout = R.layout.message_chat_list_left_item_hint;
        } else if (viewType == 0) {
            resLayout = R.layout.message_chat_list_left_item;
        } else {
            resLayout = R.layout.message_chat_list_right_item;
        }
        View convertView = mInflater.inflate(resLayout, parent, false);
        return new MyViewHolder(convertView);
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        MessageDB db = mMessageList.get(position);
        if (db != null) {
            try {
                if (db.getType() == 100) {    //提示条目
                    type = 100;
                } else {
                    if (db.getType() == 0) {    //左侧的消息type
                        type = 0;
                    } else {    //右侧的消息type
                        type = 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Child views are looked up once when the holder is created, so binding avoids repeated
     * findViewById calls.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        //        放置控件的容器
        CircleImageView icon;
        GifMarkImageView src;
        TextView time, nickname, city;
        ProgressBar sending;
        ImageView error, sex;
        View bottomView;
        RelativeLayout newHint;

        public MyViewHolder(View convertView) {
            super(convertView);
            //  初始化复用view,只需要加载一次
            icon = (CircleImageView) convertView.findViewById(R.id.iv_icon);
            src = (GifMarkImageView) convertView.findViewById(R.id.tv_img);
            time = (TextView) convertView.findViewById(R.id.tv_time);
            sex = (ImageView) convertView.findViewById(R.id.iv_sex);
            bottomView = convertView.findViewById(R.id.view);
            sending = (ProgressBar) convertView.findViewById(R.id.progressbar);
            error = (ImageView) convertView.findViewById(R.id.error);

            city = (TextView) convertView.findViewById(R.id.tv_location);
            nickname = (TextView) convertView.findViewById(R.id.tv_name);
            newHint = (RelativeLayout) convertView.findViewById(R.id.rl_newHint);
        }
    }

}
