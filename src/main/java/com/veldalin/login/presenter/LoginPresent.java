/*
 * Drives the two login paths of LoginActivity, one by a code and one by username and password.
 * Each method first gathers the TelephonyManager device id, the UmengRegistrar registration id and
 * the app's version name. It passes these with the credentials to AccountModel and hands the
 * subscription to RxPresenter's add. When an Account arrives, MainActivity opens with
 * FLAG_ACTIVITY_CLEAR_TOP and the login activity finishes. On error, the code path only stops the
 * animation, while the password path logs and shows a toast.
 */
package com.veldalin.login.presenter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.veldalin.global.model.Account;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.activity.LoginActivity;
import com.veldalin.main.MainActivity;
import com.veldalin.mvp.RxPresenter;
import com.veldalin.tool.Log;
import com.veldalin.tool.ToastUtils;
import com.umeng.message.UmengRegistrar;

import rx.Subscriber;

public class LoginPresent extends RxPresenter<LoginActivity> {

    @Override
    protected void onCreate(LoginActivity view, Bundle savedState) {
        super.onCreate(view, savedState);
    }

    //登录
    public void loginWechat(String code) {
        // getView() must be attached when this runs, because the service lookup and getDeviceId
        // happen right away on the calling thread.
        final TelephonyManager tm = (TelephonyManager)getView().getSystemService(getView().TELEPHONY_SERVICE);
        String device_id = tm.getDeviceId();
        String deviceToken = UmengRegistrar.getRegistrationId(getView());
        // Stays null if the package lookup throws, and is then sent to the server as null.
        String versionName = null;
        try {
            versionName = getView().getPackageManager().getPackageInfo(getView().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        add(AccountModel.getInstance().loginWechat(code, device_id, versionName, deviceToken).subscribe(new Subscriber<Account>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Only the animation is stopped, so the user sees no message on failure.
                getView().stopAnimal();
            }

            @Override
            public void onNext(Account account) {
                getView().stopAnimal();
                Intent intent = new Intent(getView(), MainActivity.class);
                // CLEAR_TOP removes the activities above an existing MainActivity in the task
                // instead of stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getView().startActivity(intent);
                getView().finish();
            }
        }));
    }

    public void login(String username, String passward) {
        final TelephonyManager tm = (TelephonyManager)getView().getSystemService(getView().TELEPHONY_SERVICE);
        String device_id = tm.getDeviceId();
        String deviceToken = UmengRegistrar.getRegistrationId(getView());
        String versionName = null;
        try {
            versionName = getView().getPackageManager().getPackageInfo(getView().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // unsafeSubscribe skips RxJava's SafeSubscriber wrapper, so an exception thrown inside
        // these callbacks is not rerouted to onError.
        add(AccountModel.getInstance().login(username, passward, device_id, versionName, deviceToken).unsafeSubscribe(new Subscriber<Account>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(e);
                // Every error, including a network failure, gets the same wrong-password toast.
                ToastUtils.showToast(getView(),"密码错误");
            }

            @Override
            public void onNext(Account account) {
                Intent intent = new Intent(getView(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getView().startActivity(intent);
                getView().finish();
                // afterLogin runs after finish(). finish only schedules the activity's end, so the
                // view is still usable at this point.
                getView().afterLogin();

            }
        }));
    }
}
