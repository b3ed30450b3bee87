/*
 * Splash screen that shows an image, either the static showBitmap or one loaded from the "path"
 * extra, and then leaves for another screen. After a 2000 ms delay it opens MainActivity, unless
 * the user already tapped the image (which opens ShowOperationActivity with the "detail" URL) or
 * tapped skip. The hasClick flag shared by these paths keeps the delayed step from starting a
 * second navigation. showBitmap is static, so it has to be set before this activity starts, and it
 * is cleared when the activity pauses.
 */
package com.veldalin.login.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.global.widget.swipeback.SwipeBackHelper;
import com.veldalin.login.presenter.OperationPresenter;
import com.veldalin.main.MainActivity;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.operation.activity.ShowOperationActivity;
import com.veldalin.tool.ImageLoadTool;
import com.umeng.analytics.MobclickAgent;

@RequiresPresenter(OperationPresenter.class)
public class OperationActivity extends BaseActivity<OperationPresenter> implements View.OnClickListener {
    @BindView(R.id.iv_show)
    ImageView mIvShow;
    @BindView(R.id.tv_skip)
    TextView mTvSkip;
    private String path;
    private String detailUrl;
    /**
     * A static bitmap takes priority over loading from the path; clearing it in onPause drops the
     * reference once the screen leaves the foreground.
     */
    public static Bitmap showBitmap;
    private boolean hasClick = false;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false);
        setContentView(R.layout.activity_operation);
        ButterKnife.bind(this);
        findView();
        normal();
    }

    private void normal() {
      // After 2000 ms this goes to MainActivity. next() checks hasClick to avoid opening it twice;
      // onDestroy removes the task.
      handler.postDelayed(() -> {
        next();
      }, 2000);
    }

    private void findView() {
        path = getIntent().getStringExtra("path");
        detailUrl = getIntent().getStringExtra("detail");
        // If showBitmap is null and path is empty, nothing is loaded and the image view keeps
        // whatever its layout gives it.
        if(showBitmap == null){
            if (!TextUtils.isEmpty(path)) {
                ImageLoadTool.loadAvatarFromUrl(mIvShow, path);
            }
        }else{
            mIvShow.setImageBitmap(showBitmap);
        }
    }

    @OnClick({R.id.iv_show, R.id.tv_skip})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_show:
                // With no detail URL the tap is ignored and hasClick stays false, so the timed
                // jump to MainActivity still happens.
                if (!TextUtils.isEmpty(detailUrl)) {
                    hasClick = true;
                    Intent intent = new Intent(this, ShowOperationActivity.class);
                    intent.putExtra("detail",detailUrl);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.tv_skip:
                hasClick = true;
                Intent intentSkip = new Intent(this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in
                // the task instead of stacking a new copy on top of them.
                intentSkip.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentSkip);
                finish();
                break;
            default:
                break;
        }
    }

    void next() {
        // Set by either click path, hasClick turns this delayed step into a no-op once the user
        // has navigated away.
        if(!hasClick){
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page and session tracking is opened here and closed in the matching onPause calls.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
        showBitmap = null;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
