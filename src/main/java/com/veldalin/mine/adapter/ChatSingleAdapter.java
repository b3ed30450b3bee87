/*
 * Shows a one-to-one chat as ListView rows built from Rong IM messages, with four row layouts
 * chosen by whether a message holds an image and whether the current account sent it.
 * getItemViewType picks the layout, and getView inflates or reuses a row and fills it with the
 * timestamp, send state, picture or text, and avatar. Taps on a picture or avatar open
 * PicViewActivity, and resend and long-press events go back through the ChatAdapter.ChatClickImg
 * callback. The adapter keeps the caller's list itself, so changes to it appear after
 * notifyDataSetChanged. setSex should be called before rows are bound, because left image rows and
 * left avatar taps read the avatar it stores.
 */
package com.veldalin.mine.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldalin.changeim.R;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.global.model.AccountModel;
import com.veldalin.message.UserModel;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.TimeTransform;
import com.veldalin.uikit.CircleImageView;
import com.veldalin.view.GifMarkImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSingleAdapter extends BaseAdapter {

    /**
     * Kept as an Activity rather than a plain Context because a picture tap calls
     * startActivityForResult on it.
     */
    private Activity mContext;
    /**
     * The caller's own list. getCount, getItem and the previous-message time lookup all read from
     * it.
     */
    private List<Message> mMessageList;
    protected LayoutInflater mInflater;
    /**
     * May be null. Every use checks for null first, so with no callback the resend and long-press
     * taps do nothing.
     */
    private ChatAdapter.ChatClickImg chatClickImg;
    /**
     * Partner avatar URL set by setSex. Only left image rows and left avatar taps read it. Left
     * text rows take their avatar from the Realm user record instead.
     */
    private String avatar;
    private int sex = 0;
    /**
     * Local user store that left text rows read first, and that gets filled once a remote fetch
     * for a missing sender returns.
     */
    private RealmUserUtils realmUserUtils;

    public ChatSingleAdapter(Activity context, List<Message> collection, ChatAdapter.ChatClickImg chatClickImg) {
        mContext = context;
        mMessageList = collection;
        this.chatClickImg = chatClickImg;
        realmUserUtils = new RealmUserUtils(context);
    }

    /**
     * Stores both values for later binds. Rows already on screen show the new avatar only after
     * they are bound again.
     */
    public void setSex(int sex, String avatar) {
        this.sex = sex;
        this.avatar = avatar;

    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four values getItemViewType can return (0 to 3), so that ListView only
        // hands getView a recycled row built from the same layout.
        return 4;  // 4种类型
    }

    @Override
    public int getItemViewType(int position) {
        // Left or right is decided by comparing the sender id with the logged-in account's user
        // id, for example sender "b" with account "a" gives a left row.
        Message message = (Message) getItem(position);
        int type;
        if (message.getContent() instanceof ImageMessage) {
            // Image rows go left (0) only when both ids are present and differ. A missing id
            // places an image on the right (1).
            if ((message.getSenderUserId() != null && AccountModel.getInstance().getAccount().getUser().getUser_id() != null
                    && !message.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id()))) {
                type = 0;

            } else {
                type = 1;
            }
        } else {
            // Text rows go left (2) when the ids differ or when either id is missing, and right
            // (3) only when they match.
            if (message.getSenderUserId() != null && AccountModel.getInstance().getAccount().getUser().getUser_id() != null) {
                if (!message.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                    type = 2;
                } else {
                    type = 3;
                }
            } else {
                type = 2;
            }
        }
        return type;
    }

    @Override
    public Object getItem(int i) {
        return mMessageList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id, so ids change whenever messages are inserted
        // before a row.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Message message = mMessageList.get(position);
        // The inflater is fetched again on every bind rather than once in the constructor.
        mInflater = LayoutInflater.from(mContext);
        int type = getItemViewType(position);
        final ViewHolder holder;
        // Types 0 and 1 share the image code and types 2 and 3 share the text code. Only the
        // inflated layout and the avatar source differ between left and right.
        switch (type) {
            case 1:
            case 0:
                final Boolean isLeft = getItemViewType(position) == 0;
                // The layout is chosen only at inflation. A recycled view already has the right
                // layout because its view type matches.
                if (convertView == null) {
                    int resource = isLeft ? R.layout.message_chat_list_left_item_single : R.layout.message_chat_list_right_item_single;
                    convertView = mInflater.inflate(resource, parent, false);
                    holder = new ViewHolder();
                    holder.icon = (CircleImageView) convertView.findViewById(R.id.iv_icon);
                    holder.src = (GifMarkImageView) convertView.findViewById(R.id.tv_img);
                    holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                    holder.sending = (ProgressBar) convertView.findViewById(R.id.progressbar);
                    holder.error = (ImageView) convertView.findViewById(R.id.error);
                    holder.bottomView = convertView.findViewById(R.id.view);
                    holder.iceBreakHint = (TextView) convertView.findViewById(R.id.tv_iceBreakerHint);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Clears the bitmap left over from a recycled row so that the old picture does not
                // show while the new thumbnail loads.
                holder.src.setImageBitmap(null);
                //当消息是破冰图片的时候显示消息
                if (message.getContent() instanceof ImageMessage) {
                    String jsonMessage = ((ImageMessage) message.getContent()).getExtra();
                    // Any image whose extra is non-null shows the hint. The "firstBlood" field
                    // gives the text, and it becomes empty if the field is missing or the JSON
                    // fails to parse, while the hint stays visible.
                    if (jsonMessage != null) {
                        holder.iceBreakHint.setVisibility(View.VISIBLE);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonMessage);
                            String firstBlood = jsonObject.optString("firstBlood");
                            holder.iceBreakHint.setText(firstBlood);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            holder.iceBreakHint.setText("");
                        }
                    } else {
                        holder.iceBreakHint.setVisibility(View.GONE);
                    }
                } else {
                    holder.iceBreakHint.setVisibility(View.GONE);
                }


                // The bottom spacer appears only on the last row, for example position 9 of 10
                // messages.
                if (mMessageList != null && mMessageList.size() - 1 == position) {
                    holder.bottomView.setVisibility(View.VISIBLE);
                } else {
                    holder.bottomView.setVisibility(View.GONE);
                }
                // The spinner shows only while the message is SENDING, and the error icon only
                // when it is FAILED.
                if (message.getSentStatus() == Message.SentStatus.SENT) {
                    holder.error.setVisibility(View.GONE);
                    holder.sending.setVisibility(View.GONE);
                } else if (message.getSentStatus() == Message.SentStatus.SENDING) {
                    holder.error.setVisibility(View.GONE);
                    holder.sending.setVisibility(View.VISIBLE);

                } else if (message.getSentStatus() == Message.SentStatus.FAILED) {
                    holder.error.setVisibility(View.VISIBLE);
                    holder.sending.setVisibility(View.GONE);
                }
                // The listener is set again on every bind so that it reports this row's current
                // position rather than the one the recycled view first had.
                holder.error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (chatClickImg != null) {
                            chatClickImg.clickImg(position, ChatAdapter.RESENDING);
                        }

                    }
                });
                // The first row compares against 0. Its gap from the epoch is far above five
                // minutes, so it always shows a time.
                long lastTime = 0;
                if (position > 0) {
                    lastTime = ((Message) getItem(position - 1)).getSentTime();
                }
                //是否显示时间
                final long selfTime = message.getSentTime();
                // The time is hidden when this message is less than five minutes after the
                // previous one. For example, 10:00:00 then 10:04:59 hides it, and 10:00:00 then
                // 10:05:00 shows it.
                final boolean isSingleLine = lessThanStandard(selfTime, lastTime);
                if (isSingleLine) {
                    holder.time.setVisibility(View.GONE);
                } else {
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(TimeTransform.dayToNow(selfTime));
                }

                // The row shows the thumbnail URI. The full remote URI is used only when the
                // viewer opens.
                Uri imgUrl = ((ImageMessage) message.getContent()).getThumUri();
                if (imgUrl != null) {
                    if (!TextUtils.isEmpty(imgUrl.toString())) {
                        holder.src.showGifFlag(imgUrl.toString());
                        ImageLoadTool.loadImage(holder.src, imgUrl.toString(), ImageLoadTool.optionsImage);
                    }
                }
                // The position is stored on the view so the long-press handler reads it from the
                // view rather than from the captured variable.
                holder.src.setTag(R.id.imageloader_uri, position);
                holder.src.setOnClickListener(view -> {
                    Intent intent = new Intent(mContext, PicViewActivity.class);

                    // The viewer gets the remote URI as "image" when present, else the thumbnail
                    // URI. "thumb" is set only when a thumbnail exists, so with neither URI
                    // "image" is null.
                    String bigPic = null;
                    if (((ImageMessage) message.getContent()).getRemoteUri() != null) {
                        bigPic = ((ImageMessage) message.getContent()).getRemoteUri().toString();
                    }
                    if (((ImageMessage) message.getContent()).getThumUri() != null) {
                        intent.putExtra("thumb", ((ImageMessage) message.getContent()).getThumUri().toString());
                        if (bigPic == null) {
                            bigPic = ((ImageMessage) message.getContent()).getThumUri().toString();
                        }
                    }
                    intent.putExtra("image", bigPic);
                    ImageViewAware imageViewAware = new ImageViewAware((ImageView) view);
                    ImageSize imageSize = new ImageSize(imageViewAware.getWidth(), imageViewAware.getHeight());
                    Rect frame = new Rect();
                    holder.src.getGlobalVisibleRect(frame);
                    if (((ImageMessage) message.getContent()).getThumUri() != null) {
                        // The key is built from the thumbnail URI and this view's size, so it
                        // points at the bitmap Universal Image Loader cached for this row and the
                        // viewer can show it at once.
                        String memoryCacheKey = MemoryCacheUtils.generateKey(((ImageMessage) message.getContent()).getThumUri().toString(), imageSize);
                        intent.putExtra("cache_key", memoryCacheKey);
                    }
                    Point thumbSize = new Point(holder.src.getWidth(), holder.src.getHeight());
                    intent.putExtra("thumbSize", thumbSize);
                    // Screen rectangle, size and scale type let the viewer start its transition
                    // from where the thumbnail sits.
                    intent.putExtra("rect", frame);
                    intent.putExtra("scaleType", holder.src.getScaleType());
                    // "from" 1 marks a chat picture, and avatar taps send 2. Only picture taps
                    // pass the message and wait for a result with REQUEST_IMG.
                    intent.putExtra("from", 1);
                    intent.putExtra("message", message);
                    mContext.startActivityForResult(intent, ChatActivity.REQUEST_IMG);
                });

                holder.src.setOnLongClickListener(view -> {
                    int tagPosition = (int) view.getTag(R.id.imageloader_uri);
                    if (chatClickImg != null) {
                        chatClickImg.clickImg(tagPosition, ChatAdapter.LONGCLICEIMG);
                    }

                    // Returning true consumes the long press so that the click listener does not
                    // also fire.
                    return true;
                });

                holder.icon.setOnClickListener(view -> {
                    Intent intent = new Intent(mContext, PicViewActivity.class);

                    ImageViewAware imageViewAware = new ImageViewAware((ImageView) view);
                    ImageSize imageSize = new ImageSize(imageViewAware.getWidth(), imageViewAware.getHeight());
                    Rect frame = new Rect();
                    holder.icon.getGlobalVisibleRect(frame);
                    // A left avatar sends the partner avatar from setSex, and a right one sends
                    // the account's own avatar. If that URL is null, no thumb, image or cache key
                    // is added.
                    if (isLeft && avatar != null) {
                        intent.putExtra("thumb", avatar);

                        intent.putExtra("image", avatar);
                        String memoryCacheKey = MemoryCacheUtils.generateKey(avatar, imageSize);
                        intent.putExtra("cache_key", memoryCacheKey);
                    }
                    if (!isLeft && AccountModel.getInstance().getAccount().getUser().getAvatar() != null) {
                        String avatar = AccountModel.getInstance().getAccount().getUser().getAvatar();
                        intent.putExtra("thumb", avatar);
                        intent.putExtra("image", avatar);
                        String memoryCacheKey = MemoryCacheUtils.generateKey(avatar, imageSize);
                        intent.putExtra("cache_key", memoryCacheKey);
                    }
                    Point thumbSize = new Point(holder.icon.getWidth(), holder.icon.getHeight());
                    intent.putExtra("thumbSize", thumbSize);
                    intent.putExtra("rect", frame);
                    intent.putExtra("scaleType", holder.icon.getScaleType());
                    intent.putExtra("from", 2);
                    mContext.startActivity(intent);
                });

                // Image rows never query Realm. The left avatar always comes from the setSex
                // value.
                if (isLeft) {
                    // 异步加载显示头像信息
                    ImageLoadTool.loadAvatarFromUrl(holder.icon, avatar);

                } else {
                    ImageLoadTool.loadAvatarFromUrl(holder.icon, AccountModel.getInstance().getAccount().getUser().getAvatar());
                }
                break;
            case 2:
            case 3:
                final Boolean isLeftText = getItemViewType(position) == 2;
                if (convertView == null) {
                    int resource = isLeftText ? R.layout.message_text_chatroom_left_item : R.layout.message_text_chatroom_item_right;
                    convertView = mInflater.inflate(resource, parent, false);
                    holder = new ViewHolder();
                    holder.icon = (CircleImageView) convertView.findViewById(R.id.iv_icon);
                    holder.info = (RelativeLayout) convertView.findViewById(R.id.rl_info);
                    holder.content = (TextView) convertView.findViewById(R.id.tv_content);
                    holder.singleTime = (TextView) convertView.findViewById(R.id.tv_time_single);
                    holder.error = (ImageView) convertView.findViewById(R.id.error);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The info block is always hidden in this adapter's text rows.
                holder.info.setVisibility(View.GONE);
                holder.singleTime.setVisibility(View.VISIBLE);
                // Any message that is not an ImageMessage reaches this point and is read as a
                // TextMessage, so other content types must not be in the list.
                holder.content.setText(((TextMessage) message.getContent()).getContent());
                if (message.getSentStatus() == Message.SentStatus.SENT) {
                    holder.error.setVisibility(View.GONE);
                } else if (message.getSentStatus() == Message.SentStatus.SENDING) {
                    holder.error.setVisibility(View.GONE);

                } else if (message.getSentStatus() == Message.SentStatus.FAILED) {
                    holder.error.setVisibility(View.VISIBLE);
                }
                // Text rows have no progress spinner. SENDING and SENT both hide the error icon,
                // and FAILED shows it.
                holder.error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (chatClickImg != null) {
                            chatClickImg.clickImg(position, ChatAdapter.RESENDING);
                        }
                    }
                });

                // Follows the same five-minute rule as image rows, using the separate singleTime
                // view.
                long lastTm = 0;
                if (position > 0) {
                    lastTm = ((Message) getItem(position - 1)).getSentTime();
                }
                //是否显示时间
                final long time = message.getSentTime();
                final boolean isLineTime = lessThanStandard(time, lastTm);
                if (isLineTime) {
                    holder.singleTime.setVisibility(View.GONE);
                } else {
                    holder.singleTime.setVisibility(View.VISIBLE);
                    holder.singleTime.setText(TimeTransform.dayToNow(time));
                }

                // Same avatar-viewer launch as for image rows, with left and right decided by text
                // row type 2.
                holder.icon.setOnClickListener(view -> {
                    Intent intent = new Intent(mContext, PicViewActivity.class);

                    ImageViewAware imageViewAware = new ImageViewAware((ImageView) view);
                    ImageSize imageSize = new ImageSize(imageViewAware.getWidth(), imageViewAware.getHeight());
                    Rect frame = new Rect();
                    holder.icon.getGlobalVisibleRect(frame);
                    if (isLeftText && avatar != null) {
                        intent.putExtra("thumb", avatar);

                        intent.putExtra("image", avatar);
                        String memoryCacheKey = MemoryCacheUtils.generateKey(avatar, imageSize);
                        intent.putExtra("cache_key", memoryCacheKey);
                    }
                    if (!isLeftText && AccountModel.getInstance().getAccount().getUser().getAvatar() != null) {
                        String avatar = AccountModel.getInstance().getAccount().getUser().getAvatar();
                        intent.putExtra("thumb", avatar);
                        intent.putExtra("image", avatar);
                        String memoryCacheKey = MemoryCacheUtils.generateKey(avatar, imageSize);
                        intent.putExtra("cache_key", memoryCacheKey);
                    }
                    Point thumbSize = new Point(holder.icon.getWidth(), holder.icon.getHeight());
                    intent.putExtra("thumbSize", thumbSize);
                    intent.putExtra("rect", frame);
                    intent.putExtra("scaleType", holder.icon.getScaleType());
                    intent.putExtra("from", 2);
                    mContext.startActivity(intent);
                });

                if (isLeftText) {
                    // Left text rows look the sender up in the local Realm store first. Only on a
                    // miss do they show the default avatar, fetch the user remotely, save it and
                    // then redraw the rows, which now find it.
                    UserDB userObject = realmUserUtils.findUserByID(message.getSenderUserId());
                    // 异步加载显示头像信息
                    if (userObject != null) {
                        ImageLoadTool.loadAvatarFromUrl(holder.icon, userObject.getAvatar());
                    } else {
                        // Without a sender id there is nothing to fetch, so the row returns before
                        // any avatar load or remote request.
                        if (message.getSenderUserId() == null) return convertView;
                        // Passing null shows the default avatar while the remote user info is
                        // fetched.
                        ImageLoadTool.loadAvatarFromUrl(holder.icon, null);
                        UserModel.getUserInfo(message.getSenderUserId()).subscribe(new ServiceResponse<UserDB>() {
                            @Override
                            public void onNext(UserDB userObject) {
                                super.onNext(userObject);
                                realmUserUtils.saveUser(userObject);
                                // A full redraw makes every row from this sender bind again and
                                // read the newly saved record.
                                notifyDataSetChanged();
                            }
                        });

                    }


                } else {
                    // The own avatar is loaded only when the account user exists and has a
                    // non-empty URL.
                    if (AccountModel.getInstance().getAccount().getUser() != null && !TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getAvatar())) {
                        ImageLoadTool.loadAvatarFromUrl(holder.icon, AccountModel.getInstance().getAccount().getUser().getAvatar());
                    }
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * The result is true when the gap is under 300,000 ms (5 × 60 × 1000, five minutes). Negative
     * gaps, for example from out-of-order times, also count as under.
     */
    private boolean lessThanStandard(long selfTime, long lastTime) {
        return selfTime - lastTime < 5 * 60 * 1000;
    }


    /**
     * One holder class serves both row kinds. Image rows fill icon, src, time, sending, error,
     * bottomView and iceBreakHint, and text rows fill icon, info, content, singleTime and error,
     * leaving the other fields null.
     */
    static class ViewHolder {
        // 头像
        CircleImageView icon;
        ImageView error;
        TextView content;
        // 时间
        TextView time;
        RelativeLayout info;
        ProgressBar sending;
        GifMarkImageView src;
        //底部添加一个横线
        View bottomView;
        TextView singleTime;
        //只在破冰消息中显示这个提示点，一般提示点都隐藏
        TextView iceBreakHint;
    }
}
