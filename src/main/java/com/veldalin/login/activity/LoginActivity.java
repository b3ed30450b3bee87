/*
 * Login screen that offers two routes: account and password checked locally and passed to the
 * presenter, or WeChat authorization. A WeChat login starts by sending an auth request and
 * spinning the top image, and continues only when a WxLogin event of type 2 with a non-empty code
 * arrives on RxBus, which is forwarded to the presenter. The RxBus subscription is created in
 * onCreate and released in onDestroy, and the animation is cancelled when the screen pauses.
 */
package com.veldalin.login.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.global.widget.swipeback.SwipeBackHelper;
import com.veldalin.login.model.WxLogin;
import com.veldalin.login.presenter.LoginPresent;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.RxBus;
import com.veldalin.tool.ToastUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import rx.Subscription;

@RequiresPresenter(LoginPresent.class) public class LoginActivity
    extends BaseActivity<LoginPresent> {
  @BindView(R.id.iv_top)
  ImageView mIvTop;
  @BindView(R.id.edit_cell)
  EditText mEditCell;
  @BindView(R.id.edit_password)
  EditText mEditPassword;
  @BindView(R.id.edit_layout_cell)
  TextInputLayout mEditLayoutCell;
  @BindView(R.id.edit_layout_password)
  TextInputLayout mEditLayoutPassword;
  @BindView(R.id.tv_login)
  TextView mTvLogin;
  @BindView(R.id.tv_register)
  TextView mTvRegister;
  @BindView(R.id.rl_phone)
  RelativeLayout mRlPhone;
  @BindView(R.id.phone)
  ImageView mPhone;
  @BindView(R.id.iv_passward)
  ImageView mIvPassward;
  @BindView(R.id.rl_passward)
  RelativeLayout mRlPassward;
  @BindView(R.id.tv_login_wechat)
  TextView mTvLoginWechat;
  private static final String APP_ID = "YOUR_WECHAT_APP_ID";
  private IWXAPI api;
  private Subscription subscription;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Swipe-back is turned off so the login screen cannot be dismissed by a swipe gesture.
    SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false);
    setContentView(R.layout.fragment_login);
    ButterKnife.bind(this);
    api = WXAPIFactory.createWXAPI(this, APP_ID, true);
    // Only events of type 2 that carry a non-empty code reach loginWechat; other types or an empty
    // code are dropped silently. The subscription is stored so onDestroy can cancel it.
    subscription = RxBus.getDefault()
        .toObserverable(WxLogin.class)
        .subscribe(wxLogin -> {
          if (wxLogin.getType() == 2) {
            String code = wxLogin.getCode();
            if (!TextUtils.isEmpty(code)) {
              getPresenter().loginWechat(code);
            }
          }
        });
  }

  @OnClick({ R.id.tv_register, R.id.tv_login, R.id.tv_login_wechat })
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.tv_register:
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
        break;
      case R.id.tv_login:
        checkInput();
        break;
      case R.id.tv_login_wechat:
        // Without the WeChat app installed no auth request is sent; the user only sees a toast.
        if (!api.isWXAppInstalled()) {
          ToastUtils.showToast(this, "您未安装微信");
        } else {
          // Both flags are saved before the request goes out, so they are already set when the
          // login result comes back.
          CommonSharedPreference.saveIsWxLogin(true);
          CommonSharedPreference.saveIsShowLogin(true);
          // The spinning top image serves as a waiting indicator until stopAnimal is called.
          setAnimal();
          api.registerApp(APP_ID);
          SendAuth.Req req = new SendAuth.Req();
          // The snsapi_userinfo scope asks for access to the user's profile, not only the login
          // code.
          req.scope = "snsapi_userinfo";
          req.state = "wechat_sdk_demo_test";
          api.sendReq(req);
        }
        break;
      default:
        break;
    }
  }

  private void checkInput() {
    // Account must have at least 8 characters and password at least 1; for example "1234567" (7
    // characters) shows the too-short toast and never reaches the presenter.
    if (mEditCell.getText().toString().length() < 8) {
      ToastUtils.showToast(this, "账号位数不足");
    } else if (mEditPassword.getText().toString().length() < 1) {
      ToastUtils.showToast(this, "密码位数不足");
    } else {
      // Any exception thrown by the presenter's login is caught here and shown as a retry-later
      // toast instead of crashing the activity.
      try {
        getPresenter().login(mEditCell.getText().toString(),
            mEditPassword.getText().toString());
      } catch (Exception e) {
        e.printStackTrace();
        ToastUtils.showToast(this, "请稍后重试");
      }
    }
  }

  private ObjectAnimator animator;

  /**
   * Keyframes split each 2500 ms cycle into four 625 ms steps: X turns 0→180, then Y turns 0→180,
   * then X returns to 0, then Y returns to 0. The linear interpolator keeps the speed constant and
   * the cycle repeats until cancelled.
   */
  private void setAnimal() {
    PropertyValuesHolder pvh5 =
        PropertyValuesHolder.ofFloat("rotationX", 0f, 180.0f, 180.0f, 0f, 0f);
    PropertyValuesHolder pvh6 =
        PropertyValuesHolder.ofFloat("rotationY", 0f, 0f, 180.0f, 180.0f, 0f);
    animator = ObjectAnimator.ofPropertyValuesHolder(mIvTop, pvh6, pvh5);
    animator.setInterpolator(new LinearInterpolator());
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setDuration(2500);
    animator.start();
  }

  /**
   * Does nothing when no animation was ever started, because animator stays null until setAnimal
   * runs.
   */
  public void stopAnimal() {
    if (animator != null) {
      animator.cancel();
    }
  }

  public void afterLogin() {
  }

  /**
   * Cancelling on pause stops the infinite animation from running while the screen is not visible;
   * it is not restarted on resume.
   */
  @Override protected void onPause() {
    super.onPause();
    if (animator != null) {
      stopAnimal();
    }
  }

  @Override protected void onDestroy() {
    // Unsubscribing before super.onDestroy stops later WxLogin events from calling into the
    // presenter of a destroyed activity.
    if (!subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
    super.onDestroy();
  }
}
