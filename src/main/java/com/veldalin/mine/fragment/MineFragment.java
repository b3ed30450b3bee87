/*
 * Shows the signed-in user's "mine" page: avatar, nickname with a sex icon, city, notification
 * switches and the cache size, all read from AccountModel and CommonSharedPreference. The cache
 * size is computed by a CacheManager task. Clearing the cache runs a second task and then starts
 * the size computation again. One click handler sends each bound view to its action: opening
 * activities, saving switches, rating the app, signing out, or opening the avatar in a viewer.
 * onResume re-syncs the switches and city and starts the analytics page that onPause ends.
 */
package com.veldalin.mine.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.base.BaseFragment;
import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.activity.PreviewActivity;
import com.veldalin.message.RongIMContext;
import com.veldalin.mine.activity.FeedBackActivity;
import com.veldalin.mine.activity.MineProfileActivity;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.mine.presenter.MinePresent;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.ToastUtils;
import com.veldalin.uikit.CircleImageView;
import com.veldalin.uikit.cache.AsyncHelper;
import com.veldalin.uikit.cache.CacheManager;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.umeng.analytics.MobclickAgent;

@RequiresPresenter(MinePresent.class)
public class MineFragment extends BaseFragment<MinePresent> {
    /**
     * Class name used as the analytics page name, so the start and end calls in onResume and
     * onPause match.
     */
    private final String NAME = getClass().getName();
    @BindView(R.id.iv_avatar)
    CircleImageView mIvAvatar; //头像
    @BindView(R.id.tv_name)
    TextView mTvName; //昵称
    @BindView(R.id.checkbox_voice)
    CheckBox mCheckboxVoice;    //声音提醒
    @BindView(R.id.checkbox_disturb_no)
    CheckBox mCheckboxDisturbNo;    //消息免打扰
    @BindView(R.id.tv_address)
    TextView mTvAddress;
    @BindView(R.id.tv_disturb_no)
    TextView mTvDisturbNo;
    @BindView(R.id.tv_sing)
    TextView voice;
    @BindView(R.id.tv_clear_num)
    TextView tvClearNum;
    @BindView(R.id.rl_photo_album)
    RelativeLayout mRlPhotoAlbum;
    @BindView(R.id.pb_cache)
    ProgressBar pbCache;

    private DrawerLayout drawer_layout;
    private CacheManager cacheManager = new CacheManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        ButterKnife.bind(this, rootView);
        ImageLoadTool.loadAvatarFromUrl(mIvAvatar, AccountModel.getInstance().getAccount().getUser().getAvatar());
        mTvName.setText(AccountModel.getInstance().getAccount().getUser().getNickname());
        // Sex 1 and 2 each put their own icon right of the nickname. Any other value leaves the
        // name without an icon.
        if (AccountModel.getInstance().getAccount().getUser().getSex() == 1)         {
            Drawable drawable = getResources().getDrawable(R.drawable.sex_boy);
            // setCompoundDrawables draws a drawable with the bounds it already has, so they are
            // set to its minimum size first.
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            mTvName.setCompoundDrawables(null, null, drawable, null);
        } else if(AccountModel.getInstance().getAccount().getUser().getSex() == 2) {
            Drawable drawable = getResources().getDrawable(R.drawable.sex_gril);
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            mTvName.setCompoundDrawables(null, null, drawable, null);
        }
        setCacheSize();
        return rootView;
    }

    public void setDrawerLayout(DrawerLayout drawer_layout) {
        this.drawer_layout = drawer_layout;
    }

    //计算Cache的数值
    public void setCacheSize() {
        // CalculateTask is an inner class of this CacheManager, so it is created through that
        // instance.
        CacheManager.CalculateTask asyncHelper = cacheManager.new CalculateTask();
        asyncHelper.setOnAsyncListener(new AsyncHelper.OnAsyncListener() {
            @Override
            public void onAsyncStart() {

            }

            @Override
            public void onAsyncDoInBackground() {

            }

            @Override
            public void onAsyncFinish() {
                // Runs when the task finishes and shows the size text the task computed, making
                // the label visible again after a clear hid it.
                tvClearNum.setText(asyncHelper.getCacheSize());
                tvClearNum.setVisibility(View.VISIBLE);
            }
        });
        asyncHelper.execute();
    }

    //清除Cache
    public void clearCacheSize() {
        CacheManager.ClearTask asyncHelper = cacheManager.new ClearTask();
        asyncHelper.setOnAsyncListener(new AsyncHelper.OnAsyncListener() {
            @Override
            public void onAsyncStart() {
                // The size label is swapped for the progress bar while the clear runs.
                tvClearNum.setVisibility(View.GONE);
                pbCache.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAsyncDoInBackground() {

            }

            @Override
            public void onAsyncFinish() {
                pbCache.setVisibility(View.GONE);
                // The toast is skipped if the fragment has been detached by the time clearing
                // ends.
                if (getActivity() != null)
                    ToastUtils.showToast(getActivity(), R.string.clear_successfull);
                // Recomputes the size so the label shows the cache after clearing and becomes
                // visible again.
                setCacheSize();
            }
        });
        asyncHelper.execute();
    }

    /**
     * A view handled below only gets clicks if its id is in this list.
     */
    @OnClick({R.id.rl_photo_album, R.id.tv_feedBack, R.id.tv_clear, R.id.tv_loginout, R.id.iv_avatar,
            R.id.checkbox_voice, R.id.checkbox_disturb_no, R.id.tv_mark, R.id.tv_address})
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.rl_photo_album:
                if(getActivity() != null){
                    // userid stays null when there is no account or user, and the activity is
                    // started with null.
                    String userid = null;

                    if(AccountModel.getInstance().getAccount() != null &&
                            AccountModel.getInstance().getAccount().getUser() != null) {
                        userid = AccountModel.getInstance().getAccount().getUser().getUser_id();
                    }

                    MineProfileActivity.startActivity(getContext(), userid, 3);
                }
                break;
            case R.id.checkbox_voice:
                // By the time the click arrives the checkbox has already toggled, so its new state
                // is what gets saved.
                if (mCheckboxVoice.isChecked()) {
                    CommonSharedPreference.saveSwitchVoice(true);
                } else {
                    CommonSharedPreference.saveSwitchVoice(false);
                }
                break;
            case R.id.checkbox_disturb_no:
                if (mCheckboxDisturbNo.isChecked()) {
                    CommonSharedPreference.saveSwitchNoDisturb(true);
                    // The no-disturb switch is saved locally and also passed to the presenter.
                    getPresenter().upIsMessageDisturbNo(true);
                } else {
                    CommonSharedPreference.saveSwitchNoDisturb(false);
                    getPresenter().upIsMessageDisturbNo(false);
                }
                break;
            case R.id.tv_feedBack:
                if (getActivity() != null) {
                    startActivity(new Intent(getActivity(), FeedBackActivity.class));
                }
                break;
            case R.id.tv_mark:
                if (getContext() == null) {
                    return;
                }
                // Builds a market details link for this app's own package.
                Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                if (uri == null) {
                    ToastUtils.showToast(getContext(), "暂未找到与图友相关的应用市场");
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The store link is opened only if some installed app can handle it. Otherwise a
                // toast is shown, so a missing store app does not cause an error.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(getContext(), "暂未找到与图友相关的应用市场");
                }
                break;
            case R.id.tv_clear://清除缓存
                clearCacheSize();
                break;
            case R.id.tv_loginout://退出登录
                // Sign-out order: the IM client logs out, then the account model, then preferences
                // are cleared and the preview screen replaces this activity. Preferences are
                // cleared only while an activity is attached.
                RongIMContext.getRongIMClient().logout();
                AccountModel.getInstance().signOut();
                if (getActivity() != null) {
                    CommonSharedPreference.cleanSharedPreference(getActivity());
                    startActivity(new Intent(getActivity(), PreviewActivity.class));
                    getActivity().finish();
                }
                break;
            case R.id.iv_avatar:
                if(getContext() != null) {
                    Intent intent1 = new Intent(getContext(), PicViewActivity.class);
                    ImageViewAware imageViewAware = new ImageViewAware((ImageView) view);

                    //传递的路径
                    //key 的生成
                    ImageSize targetSize = new ImageSize(imageViewAware.getWidth(), imageViewAware.getHeight()); // result Bitmap will be fit to this size
                    Rect frame = new Rect();

                    // The avatar's on-screen rectangle, its size and its scale type go to the
                    // viewer along with the URLs and cache key.
                    mIvAvatar.getGlobalVisibleRect(frame);
                    intent1.putExtra("thumb", AccountModel.getInstance().getAccount().getUser().getAvatar());
                    intent1.putExtra("image", AccountModel.getInstance().getAccount().getUser().getAvatar());
                    String memoryCacheKey = MemoryCacheUtils.generateKey(AccountModel.getInstance().getAccount().getUser().getAvatar(), targetSize);
                    intent1.putExtra("cache_key", memoryCacheKey);
                    Point thumbSize = new Point(mIvAvatar.getWidth(), mIvAvatar.getHeight());
                    intent1.putExtra("thumbSize", thumbSize);
                    intent1.putExtra("rect", frame);
                    intent1.putExtra("scaleType", mIvAvatar.getScaleType());
                    intent1.putExtra("from", 2);
                    startActivity(intent1);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checkboxes are reset from stored preferences on every resume, so saved values win
        // over what the widgets showed before.
        if (CommonSharedPreference.getSwitchVoice()) {
            mCheckboxVoice.setChecked(true);
        } else {
            mCheckboxVoice.setChecked(false);
        }
        if (CommonSharedPreference.getSwitchNoDisturb()) {
            mCheckboxDisturbNo.setChecked(true);
        } else {
            mCheckboxDisturbNo.setChecked(false);
        }
        // An empty or null city is shown as "未知".
        String s = TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getCity()) ? "未知" : AccountModel.getInstance().getAccount().getUser().getCity();
        mTvAddress.setText(s);
        MobclickAgent.onPageStart(NAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(NAME);
    }
}
