package com.veldalin.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.mine.fragment.ImageFragment;
import com.veldalin.mine.model.Image;
import com.veldalin.mine.presenter.ImageViewerPresenter;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.AlertDialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through one album group ("data", a List of Image, from "position"), titled "i/n"; a tap
 * on the picture hides or shows the top bar. In one's own album ("userid") "更多" deletes the
 * shown picture. After a delete the result (RESULT_OK) tells the album: "deleteNumber",
 * "isDeleteAll", "positionItem" (the group) and "data" (the pictures left).
 */
@RequiresPresenter(ImageViewerPresenter.class)
public class ImageViewerActivity extends BaseActivity<ImageViewerPresenter> {

    @BindView(R.id.vp_images)
    ViewPager mViewPager;
    @BindView(R.id.rl_top)
    RelativeLayout mRlTop;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_more)
    TextView mTvMore;

    List<Image> mImages;
    int positionItem;
    int deleteNumber = 0;
    ImagesAdapter mAdapter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ButterKnife.bind(this);
        mImages = new ArrayList<>((List<Image>) getIntent().getSerializableExtra("data"));
        positionItem = getIntent().getIntExtra("positionItem", 0);
        String userid = getIntent().getStringExtra("userid");
        boolean isMyself = userid != null && userid.equals(AccountModel.getInstance().getAccount().getUser().getUser_id());
        mTvMore.setVisibility(isMyself ? View.VISIBLE : View.GONE);

        mAdapter = new ImagesAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        int position = getIntent().getIntExtra("position", 0);
        mViewPager.setCurrentItem(position);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        updateTitle(position);
    }

    private void updateTitle(int position) {
        mTvTitle.setText((position + 1) + "/" + mImages.size());
    }

    @OnClick({R.id.tv_back, R.id.tv_more})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_more:
                AlertDialogUtils.showHintdialog(this, new String[]{"删除"}, which ->
                        getPresenter().delete(mImages.get(mViewPager.getCurrentItem()).getPicture_id()));
                break;
        }
    }

    public void showOperationsBar() {
        mRlTop.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    public void hiddenOperationsBar() {
        mRlTop.animate().translationY(-mRlTop.getHeight()).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    /**
     * The shown picture was deleted on the server: it leaves the pager, and the result is updated.
     * When none is left the viewer closes.
     */
    public void deleteSuc() {
        mImages.remove(mViewPager.getCurrentItem());
        deleteNumber++;
        Intent data = new Intent();
        data.putExtra("deleteNumber", deleteNumber);
        data.putExtra("isDeleteAll", mImages.isEmpty());
        data.putExtra("positionItem", positionItem);
        data.putExtra("data", new ArrayList<>(mImages));
        setResult(RESULT_OK, data);
        if (mImages.isEmpty()) {
            finish();
        } else {
            mAdapter.notifyDataSetChanged();
            updateTitle(mViewPager.getCurrentItem());
        }
    }

    /**
     * Each page is an ImageFragment given its Image as "data".
     */
    class ImagesAdapter extends FragmentStatePagerAdapter {
        ImagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImageFragment fragment = new ImageFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", mImages.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        /**
         * Pages are built again after a delete, so each shows the picture now at its place.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
