/*
 * Reads the userid, black and type extras once in onCreate, titles the bar by type and adds the
 * fragment only on first creation. The block item appears only on another user's page. Tapping it
 * asks the presenter to block or unblock, and the state changes only when the presenter calls
 * blackSuccess or removeBlackSuccess. Each of these flips isBlack, rebuilds the menu and resets
 * the result.
 */
package com.veldalin.mine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.global.model.AccountModel;
import com.veldalin.mine.fragment.MineProfileFragment;
import com.veldalin.mine.presenter.MineActivityPresent;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.ToastUtils;

/**
 * A user's profile and album: hosts MineProfileFragment for the "userid" extra. On another user's
 * page the menu blocks or unblocks them; the new state goes back to the caller as the boolean
 * extra "black" of a RESULT_OK.
 */
@RequiresPresenter(MineActivityPresent.class)
public class MineProfileActivity extends BaseActivity<MineActivityPresent> {
    /**
     * The id given to the added menu item and checked in onOptionsItemSelected.
     */
    private static final int MENU_BLACK = 1;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private String userId;
    /**
     * Starts from the "black" extra, so it is false when the page is opened through startActivity.
     */
    private boolean isBlack;

    /**
     * type is the entrance: ChatActivity.SQUARE, CHATROOM or PERSONALPROFILE (own album).
     */
    public static void startActivity(Context context, String userId, int type) {
        Intent intent = new Intent(context, MineProfileActivity.class);
        intent.putExtra("userid", userId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * isBlack is whether the user is blocked now; the result carries the state after this page.
     */
    public static void startActivityForResult(Activity activity, String userId, boolean isBlack, int type, int requestCode) {
        Intent intent = new Intent(activity, MineProfileActivity.class);
        intent.putExtra("userid", userId);
        intent.putExtra("black", isBlack);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_profile);
        ButterKnife.bind(this);
        userId = getIntent().getStringExtra("userid");
        isBlack = getIntent().getBooleanExtra("black", false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Any type value other than PERSONALPROFILE gets the profile title.
        getSupportActionBar().setTitle(getIntent().getIntExtra("type", 0) == ChatActivity.PERSONALPROFILE ? "我的相册" : "个人主页");

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            MineProfileFragment fragment = new MineProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("userid", userId);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only another user's page can block.
        if (userId != null && !userId.equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
            menu.add(Menu.NONE, MENU_BLACK, Menu.NONE, isBlack ? "取消拉黑" : "拉黑")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_BLACK) {
            // The action follows isBlack at tap time; the item text changes only after the
            // presenter reports success.
            if (isBlack) {
                getPresenter().removeBlack(userId);
            } else {
                getPresenter().black(userId);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void blackSuccess() {
        ToastUtils.showToast(this, "已拉黑");
        setBlack(true);
    }

    public void removeBlackSuccess() {
        ToastUtils.showToast(this, "已取消拉黑");
        setBlack(false);
    }

    private void setBlack(boolean black) {
        isBlack = black;
        // Makes onCreateOptionsMenu run again, so the item text matches the new state.
        invalidateOptionsMenu();
        // Each change overwrites the result, so blocking and then unblocking returns black false
        // with RESULT_OK.
        setResult(RESULT_OK, new Intent().putExtra("black", black));
    }
}
