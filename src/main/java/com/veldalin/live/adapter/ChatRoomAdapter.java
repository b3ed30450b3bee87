/*
 * Binds a live chat room's message list to a RecyclerView. Each entry is drawn as an image row or
 * a text row, on the left for other senders or on the right for the signed-in account.
 * getItemViewType compares the message's sender id with the current account's user id to pick one
 * of four view types, and onCreateViewHolder and onBindViewHolder both switch on that same number,
 * so the three must stay in step. Binding fills the picture, time and send state, then fills the
 * sender's avatar, city, nickname and sex from a local Realm record, a server request, or the
 * current account. Taps on images, avatars and the failure mark are reported through ChatClickImg
 * with one of four integer codes.
 */
package com.veldalin.live.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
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
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.global.model.AccountModel;
import com.veldalin.live.model.LiveMessage;
import com.veldalin.message.UserModel;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.TimeTransform;
import com.veldalin.uikit.CircleImageView;
import com.veldalin.view.GifMarkImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * Keeps the caller's list by reference and reads it on every call, so the caller changes that list
 * and then notifies the adapter for the rows to update.
 */
public class ChatRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<LiveMessage> mMessageList;
    private LayoutInflater mInflater;
    /**
     * Receives gesture events from rows; the image, long-press, avatar and failure handlers of
     * image rows check it for null before calling it.
     */
    private ChatClickImg chatClickImg;
    /**
     * CLICEIMG is sent on an image tap, LONGCLICEIMG on an image long press and CLICEAVATAR on an
     * avatar tap; together with RESENDING's 4, the receiver tells the gestures apart only by these
     * distinct values.
     */
    public static int CLICEIMG = 1;
    public static int LONGCLICEIMG = 2;
    public static int CLICEAVATAR = 3;
    /**
     * 重新发送
     */
    public static int RESENDING = 4;
    /**
     * Scratch field reused by every image bind for the memory-cache lookup; it is reset to null
     * before each lookup so a bitmap found for an earlier row is not shown on this one.
     */
    Bitmap bitmap;
    /**
     * Looks up locally stored user profiles by sender id when filling other users' rows.
     */
    private RealmUserUtils realmUserUtils;

    public ChatRoomAdapter(Context context, List<LiveMessage> messageList, ChatClickImg chatClickImg) {
        this.mContext = context;
        this.mMessageList = messageList;
        this.mInflater = LayoutInflater.from(context);
        this.chatClickImg = chatClickImg;
        realmUserUtils = new RealmUserUtils(context);
    }

    /**
     * data is the IM message of the row the gesture happened on and from is one of the click codes
     * above.
     */
    public interface ChatClickImg {
        void clickImg(Message data, int from);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder holder = null;
        // Types 0 and 1 are image rows (left, right) and types 2 and 3 are text rows (left,
        // right); getItemViewType returns only these four values.
        switch (type) {
            case 0:
            case 1:
                Boolean isLeft = false;
                if (type == 0)
                    isLeft = true;
                else
                    isLeft = false;
                int layoutId = isLeft ? R.layout.message_chat_list_left_item : R.layout.message_chat_list_right_item;
                holder = new MyViewHolder(mInflater.inflate(layoutId, viewGroup, false));
                break;
            case 2:
            case 3:
                Boolean isLeftText = false;
                if (type == 2)
                    isLeftText = true;
                else
                    isLeftText = false;
                int layout = isLeftText ? R.layout.message_text_chatroom_left_item : R.layout.message_text_chatroom_item_right;
                holder = new TextViewHolder(mInflater.inflate(layout, viewGroup, false));
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        LiveMessage imMsg = mMessageList.get(position);
        final Message msg = imMsg.getMessage();
        if (msg != null) {
            mInflater = LayoutInflater.from(mContext);
            // True only for view type 0, an image from another sender; text rows decide their side
            // separately through isMyself.
            Boolean isLeft = getItemViewType(position) == 0;
            switch (getItemViewType(position)) {
                case 0:
                case 1:
                    MyViewHolder holder = (MyViewHolder) viewHolder;
                    // Clears the previous picture first, because a recycled holder would otherwise
                    // show another message's image until the new one is set.
                    holder.src.setImageBitmap(null);
                    // The bottom spacer is visible only on the last row; with 5 messages only
                    // position 4 shows it.
                    if (mMessageList != null && mMessageList.size() - 1 == position) {
                        holder.bottomView.setVisibility(View.VISIBLE);
                    } else {
                        holder.bottomView.setVisibility(View.GONE);
                    }
                    // Maps send state to the spinner and the failure mark: SENT hides both,
                    // SENDING shows only the spinner, FAILED shows only the mark.
                    if (msg.getSentStatus() == Message.SentStatus.SENT) {
                        holder.error.setVisibility(View.GONE);
                        holder.sending.setVisibility(View.GONE);
                    } else if (msg.getSentStatus() == Message.SentStatus.SENDING) {
                        holder.error.setVisibility(View.GONE);
                        holder.sending.setVisibility(View.VISIBLE);
                    } else if (msg.getSentStatus() == Message.SentStatus.FAILED) {
                        holder.error.setVisibility(View.VISIBLE);
                        holder.sending.setVisibility(View.GONE);
                    }
                    // The listener is set on every bind, but a mark that is GONE takes no taps, so
                    // RESENDING is reported only for a FAILED message.
                    holder.error.setOnClickListener(v -> {
                        if (chatClickImg != null) {
                            chatClickImg.clickImg(msg, RESENDING);
                        }
                    });
                    long selfTime = msg.getSentTime();
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(TimeTransform.dayToNow(selfTime));
                    // Prefers the thumbnail URI and falls back to the remote URI when the
                    // thumbnail is null or its string is empty; the cast holds because
                    // getItemViewType gives types 0 and 1 only to ImageMessage content.
                    Uri imageUri = ((ImageMessage) (msg.getContent())).getThumUri();
                    if (imageUri == null || TextUtils.isEmpty(imageUri.toString())) {
                        imageUri = ((ImageMessage) (msg.getContent())).getRemoteUri();
                    }
                    if (imageUri != null && !TextUtils.isEmpty(imageUri.toString())) {
                        holder.src.showGifFlag(imageUri.toString());
                        bitmap = null;
                        // A cache key stored on the LiveMessage lets a bitmap already held in
                        // Universal Image Loader's memory cache be shown at once; with no key or
                        // no cache hit, ImageLoadTool loads the URI with the chatRoom option.
                        if (mMessageList.get(position).getMemoryCacheKey() != null) {
                            bitmap = ImageLoader.getInstance().getMemoryCache().get(mMessageList.get(position).getMemoryCacheKey());
                        }
                        if (bitmap != null) {
                            holder.src.setImageBitmap(bitmap);
                        } else {
                            ImageLoadTool.loadImage(holder.src, imageUri.toString(), ImageLoadTool.chatRoom);
                        }
                    }
                    // Captured for the click handler as the fallback thumbnail and as the base of
                    // the cache key; null when neither URI was found.
                    final String thumbImage = imageUri == null ? null : imageUri.toString();
                    holder.src.setTag(R.id.imageloader_uri, position);
                    // One tap both reports CLICEIMG to the callback and opens PicViewActivity, so
                    // the two always happen together.
                    holder.src.setOnClickListener(v -> {
                        if (chatClickImg != null)
                            chatClickImg.clickImg(msg, CLICEIMG);
                        Intent intent = new Intent(mContext, PicViewActivity.class);
                        // Full-size image choice: the message's extra string when present, else
                        // its remote URI; when both are null the thumbnail URI fills in just
                        // below.
                        String orignImage = null;
                        if (((ImageMessage) (msg.getContent())).getExtra() != null) {
                            orignImage = ((ImageMessage) (msg.getContent())).getExtra() == null ? null : ((ImageMessage) (msg.getContent())).getExtra().toString();
                        } else {
                            orignImage = ((ImageMessage) (msg.getContent())).getRemoteUri() == null ? null : ((ImageMessage) (msg.getContent())).getRemoteUri().toString();
                        }
                        // The thumb extra takes the message's own thumbnail URI when there is one,
                        // else the URI chosen at bind time, which may be the remote URI or null.
                        if (((ImageMessage) (msg.getContent())).getThumUri() != null) {
                            intent.putExtra("thumb", ((ImageMessage) (msg.getContent())).getThumUri().toString());
                            orignImage = orignImage == null ? ((ImageMessage) (msg.getContent())).getThumUri().toString() : orignImage;
                        } else {
                            intent.putExtra("thumb", thumbImage);
                            orignImage = orignImage == null ? thumbImage : orignImage;
                        }
                        intent.putExtra("image", orignImage);
                        // The key is built by Universal Image Loader's MemoryCacheUtils from the
                        // thumbnail URI and the view's measured width and height, so the viewer
                        // can look the thumbnail up in the memory cache under it.
                        ImageViewAware imageViewAware = new ImageViewAware((ImageView) v);
                        ImageSize imageSize = new ImageSize(imageViewAware.getWidth(), imageViewAware.getHeight());
                        // getGlobalVisibleRect fills frame with the visible part of the image in
                        // screen coordinates; it is sent with the view's size and scale type.
                        Rect frame = new Rect();
                        holder.src.getGlobalVisibleRect(frame);
                        String memoryCacheKey = MemoryCacheUtils.generateKey(thumbImage, imageSize);
                        intent.putExtra("cache_key", memoryCacheKey);
                        // 将imageView的宽高传入intent
                        Point thumbSize = new Point(holder.src.getWidth(), holder.src.getHeight());
                        intent.putExtra("thumbSize", thumbSize);
                        intent.putExtra("rect", frame);
                        intent.putExtra("scaleType", holder.src.getScaleType());
                        // 将数据传入intent
                        intent.putExtra("from", 3);
                        intent.putExtra("message", msg);
                        mContext.startActivity(intent);
                    });
                    // Returns true so the long press is consumed and no tap, and so no viewer
                    // launch, follows it.
                    holder.src.setOnLongClickListener(v -> {
                        if (chatClickImg != null) {
                            chatClickImg.clickImg(msg, LONGCLICEIMG);
                        }
                        return true;
                    });
                    // On image rows an avatar tap reports CLICEAVATAR for either side; text rows
                    // report it only for other senders.
                    holder.icon.setOnClickListener(v -> {
                        if (chatClickImg != null) {
                            chatClickImg.clickImg(msg, CLICEAVATAR);
                        }
                    });
                    // For others' images, the profile comes from the local Realm copy. It is
                    // fetched from the server only when no local copy exists and the sender id is
                    // known. The reply binds into the holder captured here while it still shows
                    // this message.
                    if (isLeft) {
                        UserDB userObject = realmUserUtils.findUserByID(msg.getSenderUserId());
                        if (userObject == null) {
                            if (msg.getSenderUserId() != null) {
                                UserModel.getUserInfo(msg.getSenderUserId())
                                        .subscribe(new ServiceResponse<UserDB>() {
                                            @Override
                                            public void onNext(UserDB userObject) {
                                                super.onNext(userObject);
                                                if (stillShows(holder, msg))
                                                    setUserObject(userObject, holder);
                                            }
                                        });
                            }
                        } else {
                            setUserObject(userObject, holder);
                        }
                    } else {
                        // Own image rows take the profile from the current account only when its
                        // user has a non-empty avatar; otherwise avatar, city, nickname and sex
                        // keep what the holder last showed.
                        if (AccountModel.getInstance().getAccount().getUser() != null && !TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getAvatar())) {
                            setMineData(holder);
                        }
                    }
                    break;
                case 2:
                case 3:
                    TextViewHolder textViewHolder = (TextViewHolder) viewHolder;
                    // Follows the same sender-equals-account rule as getItemViewType, except that
                    // an empty account user id counts as not mine here.
                    boolean isMyself = false;
                    if (AccountModel.getInstance().getAccount() != null && !TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getUser_id()) && msg != null && msg.getSenderUserId() != null && msg.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                        isMyself = true;
                    }
                    textViewHolder.content.setText(((TextMessage) msg.getContent()).getContent());
                    // Reports CLICEAVATAR only for another user's message, so on one's own text
                    // row the avatar tap does nothing.
                    textViewHolder.icon.setOnClickListener(v -> {
                        if (AccountModel.getInstance().getAccount() != null && !TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getUser_id()) && msg != null && msg.getSenderUserId() != null && !msg.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                            chatClickImg.clickImg(msg, CLICEAVATAR);
                        }
                    });
                    long time = msg.getSentTime();
                    textViewHolder.time.setText(TimeTransform.dayToNow(time));
                    if (!isMyself) {
                        // Same lookup order as the image rows, with isMyself in place of isLeft:
                        // local record first, else a server request whose reply is bound only
                        // while stillShows holds.
                        UserDB userObject = realmUserUtils.findUserByID(msg.getSenderUserId());
                        if (userObject == null) {
                            if (msg.getSenderUserId() != null) {
                                UserModel.getUserInfo(msg.getSenderUserId())
                                        .subscribe(new ServiceResponse<UserDB>() {
                                            @Override
                                            public void onNext(UserDB userObject) {
                                                super.onNext(userObject);
                                                if (stillShows(textViewHolder, msg))
                                                    setUserObject(userObject, textViewHolder);
                                            }
                                        });
                            }
                        } else {
                            setUserObject(userObject, textViewHolder);
                        }
                    } else {
                        // As on image rows, the account's profile is bound only when its user
                        // exists and has a non-empty avatar.
                        if (AccountModel.getInstance().getAccount().getUser() != null && !TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getAvatar())) {
                            setMineData(textViewHolder);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * False once the holder was recycled for another row, e.g. while a profile request ran.
     */
    private boolean stillShows(RecyclerView.ViewHolder holder, Message msg) {
        // getAdapterPosition gives NO_POSITION once the holder is unbound or its row removed;
        // otherwise the Message at that position is compared by identity. A holder bound to
        // message A at position 3 and recycled to show B at position 7 yields false, since entry 7
        // holds B.
        int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && mMessageList.get(position).getMessage() == msg;
    }

    /**
     * Fills avatar, city and nickname, with 未知 for an empty city and 匿名用户 for an empty nickname,
     * and the sex badge: 1 shows sex_boy, 2 shows sex_gril, 0 hides it. The two branches are the
     * same work, as the two holder classes share field names but no common type.
     */
    private void setUserObject(UserDB userObject, RecyclerView.ViewHolder holders) {
        if (holders instanceof MyViewHolder) {
            MyViewHolder holder = (MyViewHolder) holders;
            ImageLoadTool.loadAvatarFromUrl(holder.icon, userObject.getAvatar());
            String city = TextUtils.isEmpty(userObject.getCity()) ? "未知" : userObject.getCity();
            holder.city.setText(city);
            String nickname = TextUtils.isEmpty(userObject.getNickname()) ? "匿名用户" : userObject.getNickname();
            holder.nickname.setText(nickname);
            if (userObject.getSex() == 1) {
                holder.sex.setVisibility(View.VISIBLE);
                holder.sex.setImageResource(R.drawable.sex_boy);
            } else if (userObject.getSex() == 2) {
                holder.sex.setVisibility(View.VISIBLE);
                holder.sex.setImageResource(R.drawable.sex_gril);
            } else if (userObject.getSex() == 0) {
                holder.sex.setVisibility(View.GONE);
            }

        } else if (holders instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder) holders;
            ImageLoadTool.loadAvatarFromUrl(textViewHolder.icon, userObject.getAvatar());
            String city = TextUtils.isEmpty(userObject.getCity()) ? "未知" : userObject.getCity();
            textViewHolder.city.setText(city);
            String nickname = TextUtils.isEmpty(userObject.getNickname()) ? "匿名用户" : userObject.getNickname();
            textViewHolder.nickname.setText(nickname);
            if (userObject.getSex() == 1) {
                textViewHolder.sex.setVisibility(View.VISIBLE);
                textViewHolder.sex.setImageResource(R.drawable.sex_boy);
            } else if (userObject.getSex() == 2) {
                textViewHolder.sex.setVisibility(View.VISIBLE);
                textViewHolder.sex.setImageResource(R.drawable.sex_gril);
            } else if (userObject.getSex() == 0) {
                textViewHolder.sex.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same fill as setUserObject but from the signed-in account's user; callers first check that
     * this user exists and has a non-empty avatar. Here only a null nickname falls back to 匿名用户,
     * so an empty one shows empty, while the city falls back on empty too.
     */
    private void setMineData(RecyclerView.ViewHolder holders) {
        if (holders instanceof MyViewHolder) {
            MyViewHolder holder = (MyViewHolder) holders;
            ImageLoadTool.loadAvatarFromUrl(holder.icon, AccountModel.getInstance().getAccount().getUser().getAvatar());
            String city = TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getCity()) ? "未知" : AccountModel.getInstance().getAccount().getUser().getCity();
            holder.city.setText(city);
            String nickname = AccountModel.getInstance().getAccount().getUser().getNickname() != null ? AccountModel.getInstance().getAccount().getUser().getNickname() : "匿名用户";
            holder.nickname.setText(nickname);
            if (AccountModel.getInstance().getAccount().getUser().getSex() == 1) {
                holder.sex.setVisibility(View.VISIBLE);
                holder.sex.setImageResource(R.drawable.sex_boy);
            } else if (AccountModel.getInstance().getAccount().getUser().getSex() == 2) {
                holder.sex.setVisibility(View.VISIBLE);
                holder.sex.setImageResource(R.drawable.sex_gril);
            } else if (AccountModel.getInstance().getAccount().getUser().getSex() == 0) {
                holder.sex.setVisibility(View.GONE);
            }

        } else if (holders instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder) holders;
            ImageLoadTool.loadAvatarFromUrl(textViewHolder.icon, AccountModel.getInstance().getAccount().getUser().getAvatar());
            String city = TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getCity()) ? "未知" : AccountModel.getInstance().getAccount().getUser().getCity();
            textViewHolder.city.setText(city);
            String nickname = AccountModel.getInstance().getAccount().getUser().getNickname() != null ? AccountModel.getInstance().getAccount().getUser().getNickname() : "匿名用户";
            textViewHolder.nickname.setText(nickname);
            if (AccountModel.getInstance().getAccount().getUser().getSex() == 1) {
                textViewHolder.sex.setVisibility(View.VISIBLE);
                textViewHolder.sex.setImageResource(R.drawable.sex_boy);
            } else if (AccountModel.getInstance().getAccount().getUser().getSex() == 2) {
                textViewHolder.sex.setVisibility(View.VISIBLE);
                textViewHolder.sex.setImageResource(R.drawable.sex_gril);
            } else if (AccountModel.getInstance().getAccount().getUser().getSex() == 0) {
                textViewHolder.sex.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        LiveMessage imMsg = mMessageList.get(position);
        Message msg = imMsg.getMessage();
        if (msg != null && msg.getContent() instanceof ImageMessage) {
            if (msg.getSenderUserId() != null && AccountModel.getInstance().getAccount() != null && AccountModel.getInstance().getAccount().getUser().getUser_id() != null) {
                return (msg.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) ? 1 : 0;
            }
            return 0;
        } else {
            if (msg != null && msg.getSenderUserId() != null && AccountModel.getInstance().getAccount() != null && AccountModel.getInstance().getAccount().getUser().getUser_id() != null) {
                return (msg.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) ? 3 : 2;
            }
            // Same fallback for text: an unknown sender or account gives the left-hand layout, and
            // so does an entry with no Message, which onBindViewHolder leaves unbound.
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, including ones whose LiveMessage has no Message.
        return mMessageList.size();
    }

    /**
     * Views of one image row, found once from either image layout when the holder is created and
     * reused on every later bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        //图片
        CircleImageView icon;
        GifMarkImageView src;
        //姓名
        TextView nickname;
        TextView city;
        TextView time;
        ImageView sex;
        /**
         * Spacer shown only under the last row of the list.
         */
        View bottomView;
        RelativeLayout newHint;
        /**
         * Spinner shown while the message is SENDING.
         */
        ProgressBar sending;
        /**
         * Failure mark shown for a FAILED message; tapping it reports RESENDING.
         */
        ImageView error;

        public MyViewHolder(View convertView) {
            super(convertView);
            icon = (CircleImageView) convertView.findViewById(R.id.iv_icon);
            src = (GifMarkImageView) convertView.findViewById(R.id.tv_img);
            time = (TextView) convertView.findViewById(R.id.tv_time);
            nickname = (TextView) convertView.findViewById(R.id.tv_name);
            city = (TextView) convertView.findViewById(R.id.tv_location);
            sex = (ImageView) convertView.findViewById(R.id.iv_sex);
            this.bottomView = convertView.findViewById(R.id.view);
            this.sending = (ProgressBar) convertView.findViewById(R.id.progressbar);
            this.error = (ImageView) convertView.findViewById(R.id.error);
            newHint = (RelativeLayout) convertView.findViewById(R.id.rl_newHint);
        }
    }

    //文字消息
    class TextViewHolder extends RecyclerView.ViewHolder {

        //图片
        CircleImageView icon;
        //姓名
        TextView nickname;
        TextView city;
        TextView time;
        /**
         * Receives the TextMessage's content string on bind.
         */
        TextView content;

        ImageView sex;

        public TextViewHolder(View convertView) {
            super(convertView);
            nickname = (TextView) convertView.findViewById(R.id.tv_name);
            content = (TextView) convertView.findViewById(R.id.tv_content);
            icon = (CircleImageView) convertView.findViewById(R.id.iv_icon);
            city = (TextView) convertView.findViewById(R.id.tv_location);
            time = (TextView) convertView.findViewById(R.id.tv_time);
            sex = (ImageView) convertView.findViewById(R.id.iv_sex);
        }
    }
}
