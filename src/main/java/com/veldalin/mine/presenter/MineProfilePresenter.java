package com.veldalin.mine.presenter;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldalin.base.BaseApplication;
import com.veldalin.base.BaseListFragmentPresenter;
import com.veldalin.base.superrecycleview.adapter.RecyclerArrayAdapter;
import com.veldalin.changeim.R;
import com.veldalin.database.UserDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.global.model.AccountModel;
import com.veldalin.message.UserModel;
import com.veldalin.mine.activity.PicViewActivity;
import com.veldalin.mine.fragment.MineProfileFragment;
import com.veldalin.mine.model.ImageData;
import com.veldalin.mine.model.MineModel;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.ToastUtils;
import com.veldalin.uikit.CircleImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class MineProfilePresenter extends BaseListFragmentPresenter<MineProfileFragment, ImageData> {

    String userid;
    public TextView allNum;
    /**
     * Page size for album requests, shared by refresh and load-more.
     */
    int number = 5;
    public int allnumber;
    /**
     * This stays null until an avatar URL is known. The header click checks it before opening the
     * viewer.
     */
    String avatatUrl = null;
    RealmUserUtils mRealmUserUtils;


    @Override
    protected void onCreateView(@NonNull MineProfileFragment mineProfileFragment) {
        super.onCreateView(mineProfileFragment);
        // userid must be read before onRefresh and addHead, since both use it.
        userid = getView().getArguments().getString("userid");
        mRealmUserUtils = new RealmUserUtils(BaseApplication.context);
        onRefresh();
        addHead();
    }

    public void addHead() {
        getAdapter().addHeader(new RecyclerArrayAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return LayoutInflater.from(getView().getActivity()).inflate(R.layout.include_mine, null);
            }

            @Override
            public void onBindView(View headerView) {
                CircleImageView circleImageView = (CircleImageView) headerView.findViewById(R.id.iv_avatar);
                circleImageView.setOnClickListener(v -> {
                    if (getView().getActivity() != null) {
                        // A null or empty URL means no avatar is known yet, so the viewer is not
                        // opened.
                        if (TextUtils.isEmpty(avatatUrl)) {
                            ToastUtils.showToast(getView().getActivity(), "头像还没加载出来");
                            return;
                        } else {
                            Intent intent = new Intent(getView().getActivity(), PicViewActivity.class);
                            // The cache key combines the URL with this view's size, matching how
                            // the image loader keys its memory cache.
                            ImageViewAware imageAware = new ImageViewAware(circleImageView);
                            ImageSize targetImageSize = new ImageSize(imageAware.getWidth(), imageAware.getHeight());
                            Rect rect = new Rect();
                            // The avatar's on-screen rect, size and scale type go to the viewer
                            // with the URL.
                            circleImageView.getGlobalVisibleRect(rect);
                            // The thumbnail and full image use the same URL.
                            intent.putExtra("thumb", avatatUrl);
                            intent.putExtra("image", avatatUrl);
                            String imageKey = MemoryCacheUtils.generateKey(avatatUrl, targetImageSize);
                            intent.putExtra("cache_key", imageKey);
                            Point originSize = new Point(circleImageView.getWidth(), circleImageView.getHeight());
                            intent.putExtra("thumbSize", originSize);
                            intent.putExtra("rect", rect);
                            intent.putExtra("scaleType", circleImageView.getScaleType());
                            intent.putExtra("from", PicViewActivity.AVATAR);
                            getView().getActivity().startActivity(intent);
                        }
                    }
                });
                TextView tv_name = (TextView) headerView.findViewById(R.id.tv_name);
                TextView tv_address = (TextView) headerView.findViewById(R.id.tv_address);
                allNum = (TextView) headerView.findViewById(R.id.tv_all_num);
                allNum.setText("总共: " + allnumber + "张");
                // Without a signed-in account and user id, nothing is filled in and the header
                // keeps its layout defaults.
                if (AccountModel.getInstance().getAccount() != null && AccountModel.getInstance().getAccount().getUser() != null && AccountModel.getInstance().getAccount().getUser().getUser_id() != null) {
                    // Own profile: the data comes from the account rather than the local database.
                    if (userid.equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                        String name;
                        if (null == AccountModel.getInstance().getAccount().getUser().getNickname()) {
                            name = "匿名用户";
                        } else {
                            name = AccountModel.getInstance().getAccount().getUser().getNickname();
                        }
                        String address;
                        // Only a null city falls back to "未知" here. The other branches also treat
                        // an empty city as unknown.
                        if (null == AccountModel.getInstance().getAccount().getUser().getCity()) {
                            address = "未知";
                        } else {
                            address = AccountModel.getInstance().getAccount().getUser().getCity();
                        }
                        tv_name.setText(name);
                        tv_address.setText(address);
                        avatatUrl = AccountModel.getInstance().getAccount().getUser().getAvatar();
                        ImageLoadTool.loadAvatarFromUrl(circleImageView, AccountModel.getInstance().getAccount().getUser().getAvatar());
                    } else {
                        // Other users: the local Realm copy is tried first, and the network only
                        // when there is no record.
                        UserDB user = mRealmUserUtils.findUserByID(userid);
                        if (user != null) {
                            // With no avatar, avatatUrl stays null and a click shows the "not
                            // loaded" toast.
                            if (null != user.getAvatar()) {
                                avatatUrl = user.getAvatar();
                                ImageLoadTool.loadAvatarFromUrl(circleImageView, user.getAvatar());
                            }
                        }
                        if (user != null) {
                            String name;
                            if (null == user.getNickname()) {
                                name = "匿名用户";
                            } else {
                                name = user.getNickname();
                            }
                            String address;
                            if (TextUtils.isEmpty(user.getCity())) {
                                address = "未知";
                            } else {
                                address = user.getCity();
                            }
                            tv_name.setText(name);
                            tv_address.setText(address);
                        } else {
                            if (userid != null) {
                                UserModel.getUserInfo(userid).subscribe(new ServiceResponse<UserDB>() {
                                    @Override
                                    public void onNext(UserDB userObject) {
                                        super.onNext(userObject);
                                        // The fetched user is stored before use, so the next bind
                                        // finds it locally.
                                        mRealmUserUtils.saveUser(userObject);

                                        if (userObject != null) {
                                            if (null != userObject.getAvatar()) {
                                                avatatUrl = userObject.getAvatar();
                                                ImageLoadTool.loadAvatarFromUrl(circleImageView, userObject.getAvatar());
                                            }

                                        }
                                        if (userObject != null) {
                                            String name;
                                            if (null == userObject.getNickname()) {
                                                name = "匿名用户";
                                            } else {
                                                name = userObject.getNickname();
                                            }
                                            String address;
                                            if (TextUtils.isEmpty(userObject.getCity())) {
                                                address = "未知";
                                            } else {
                                                address = userObject.getCity();
                                            }
                                            tv_name.setText(name);
                                            tv_address.setText(address);
                                        }
                                    }
                                });
                            }


                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The total goes to allnumber and the header (or the header's bind, when that comes
        // later), and only the picture list reaches the refresh subscriber. For example, a total
        // of 12 shows "总共: 12张".
        add(MineModel.getAlbum(userid, number).map(data -> {
            allnumber = data.getPicture_total();
            if (allNum != null) allNum.setText("总共: " + allnumber + "张");
            return data.getPicture_list();
        }).unsafeSubscribe(getRefreshSubscriber()));
    }

    @Override
    public void onLoadMore() {
        // Load-more pages from the date of the last item. With an empty list there is no cursor,
        // so no request is made.
        if (getAdapter().getAllData().size() > 0) {
            add(MineModel.getAlbumLoadMore(userid, getAdapter().getLastItem().getPic_date(), number).unsafeSubscribe(getMoreSubscriber()));
        }
    }

}
