/*
 * Backs PreviewActivity with three server calls through AccountModel: a login with a code, a check
 * of whether to show login for a given version, and a fetch of Operation data. login collects the
 * device id, push registration id and version name in the same way as LoginPresent. It also shows
 * a progress dialog and uses a random UUID when the device id is empty. Results reach the activity
 * through afterGetIsShowLogin, normal and showHasOperation, and each subscription is handed to
 * add.
 */
package com.veldalin.login.presenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.veldalin.global.http.ServiceResponse;
import com.veldalin.global.model.Account;
import com.veldalin.global.model.AccountModel;
import com.veldalin.global.model.Params;
import com.veldalin.login.activity.PreviewActivity;
import com.veldalin.login.model.Operation;
import com.veldalin.main.MainActivity;
import com.veldalin.mvp.RxPresenter;
import com.veldalin.tool.Log;
import com.veldalin.tool.ToastUtils;
import com.umeng.message.UmengRegistrar;

import java.util.UUID;

import rx.Subscriber;

public class PreviewPresenter extends RxPresenter<PreviewActivity> {

    @Override
    protected void onCreate(PreviewActivity view, Bundle savedState) {
        super.onCreate(view, savedState);
    }


    //登录
    public void login(String code) {
        final TelephonyManager tm = (TelephonyManager) getView().getSystemService(Activity.TELEPHONY_SERVICE);
        String device_id = tm.getDeviceId();
        String deviceToken = UmengRegistrar.getRegistrationId(getView());
        // Stays null if the package lookup throws.
        String versionName = null;
        try {
            PackageInfo pInfo = getView().getPackageManager().getPackageInfo(getView().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Shown before the request starts; both onError and onNext dismiss it.
        final ProgressDialog dialog = new ProgressDialog(getView(), ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("正在登录中...");
        dialog.show();
        // TextUtils.isEmpty covers both null and "". A new random UUID is made on each such call
        // and kept only in this local variable.
        if (TextUtils.isEmpty(device_id)) {
            device_id = UUID.randomUUID().toString();
        }
        add(AccountModel.getInstance().loginWechat(code, device_id, versionName, deviceToken).subscribe(new Subscriber<Account>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                dialog.dismiss();
                // Unlike LoginPresent's code path, a failure here tells the user with a toast.
                ToastUtils.showToast(getView(), "登录失败，请稍后再试...");
            }

            @Override
            public void onNext(Account account) {
                dialog.dismiss();
                // No CLEAR_TOP flag is set here, unlike the same step in LoginPresent.
                getView().startActivity(new Intent(getView(), MainActivity.class));
                getView().finish();
            }
        }));
    }

    /**
     * 判断是否显示登录
     */
    public void getIsShowLogin(String version) {
        add(AccountModel.getInstance().getIsShowLogin(version).subscribe(new ServiceResponse<Params>() {
            @Override
            public void onError(Throwable e) {
                Log.e(e);
                // On failure the view falls back to normal().
                getView().normal();
            }

            @Override
            public void onNext(Params params) {
                // A null Params is dropped, so the view gets no callback for it.
                if (params != null) {
                    getView().afterGetIsShowLogin(params);
                }
            }
        }));
    }

    /**
     * 判断是否显示运营图片
     */
    public void getIsShowOperation() {
        add(AccountModel.getInstance().getIsShowOperation().subscribe(new ServiceResponse<Operation>() {
            @Override
            public void onError(Throwable e) {
                // Failure is only logged, and showHasOperation is not called.
                Log.e(e);
            }

            @Override
            public void onNext(Operation operation) {
                // The Operation is passed on without a null check.
                getView().showHasOperation(operation);
            }
        }));
    }
}
