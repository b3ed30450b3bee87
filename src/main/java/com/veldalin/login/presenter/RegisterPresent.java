/*
 * Sends a phone number and password to AccountModel.register, and when the server emits any value,
 * calls afterRegister on RegisterActivity.
 */
package com.veldalin.login.presenter;

import android.os.Bundle;

import com.veldalin.global.http.ServiceResponse;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.activity.RegisterActivity;
import com.veldalin.mvp.RxPresenter;

public class RegisterPresent extends RxPresenter<RegisterActivity> {

    @Override
    protected void onCreate(RegisterActivity view, Bundle savedState) {
        super.onCreate(view, savedState);
    }


    //注册
    public void register(String phone,String passward) {
        // Only onNext is overridden, so errors get whatever handling ServiceResponse provides.
        add(AccountModel.getInstance().register(phone,passward).unsafeSubscribe(new ServiceResponse<Object>() {
            @Override
            public void onNext(Object o) {
                getView().afterRegister();
            }
        }));
    }
}
