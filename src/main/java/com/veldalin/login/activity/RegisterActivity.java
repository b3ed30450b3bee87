/*
 * Registration form: ButterKnife binds the fields, a tap on the register text checks the input
 * lengths and passes account and password to the presenter, and afterRegister confirms with a
 * toast and closes the screen.
 */
package com.veldalin.login.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.login.presenter.RegisterPresent;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.ToastUtils;

/**
 * RegisterPresent is bound as this screen's presenter through the annotation.
 */
@RequiresPresenter(RegisterPresent.class)
public class RegisterActivity extends BaseActivity<RegisterPresent> {

    @BindView(R.id.phone)
    ImageView mPhone;
    @BindView(R.id.edit_cell)
    EditText mEditCell;
    @BindView(R.id.edit_layout_cell)
    TextInputLayout mEditLayoutCell;
    @BindView(R.id.rl_phone)
    RelativeLayout mRlPhone;
    @BindView(R.id.iv_passward)
    ImageView mIvPassward;
    @BindView(R.id.edit_password)
    EditText mEditPassword;
    @BindView(R.id.edit_layout_password)
    TextInputLayout mEditLayoutPassword;
    @BindView(R.id.rl_passward)
    RelativeLayout mRlPassward;
    @BindView(R.id.tv_register)
    TextView mTvRegister;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Binding must follow setContentView, since the bound views come from that layout.
        ButterKnife.bind(this);
        initView();
    }

    /**
     * Sets the toolbar as action bar with an up button and a fixed title.
     */
    public void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true); //设置返回键可用
        getSupportActionBar().setTitle("注册账号");

    }

    @OnClick(R.id.tv_register)
    public void onClick() {
        checkInput();
    }


    private void checkInput() {
        // Accounts shorter than 8 characters and passwords shorter than 6 show a toast and are never
        // sent.
        if (mEditCell.getText().toString().length() < 8) {
            ToastUtils.showToast(this, "账号位数不足");
        } else if (mEditPassword.getText().toString().length() < 6) {
            ToastUtils.showToast(this, "密码位数不足");
        } else {
            // An exception thrown by register is logged and shown as a try-again toast instead of
            // closing the screen.
            try {
                getPresenter().register(mEditCell.getText().toString(), mEditPassword.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(this, "请稍后重试");
            }

        }
    }

    /**
     * The application context lets the toast outlive this activity, which finishes right after.
     */
    public void afterRegister(){
        ToastUtils.showToast(getApplicationContext(), "注册成功");
        finish();
    }

}
