/*
 * Fetches one user's profile by id through UserService on the IO scheduler. HttpResultFunc unwraps
 * the reply, and the result is delivered on the Android main thread.
 */
package com.veldalin.message;

import com.veldalin.database.UserDB;
import com.veldalin.global.Injection;
import com.veldalin.global.http.HttpResultFunc;
import com.veldalin.global.http.UserService;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 用户信息网络请求
 */
public class UserModel {
    private static UserService getService() {
        return Injection.provideUserApi();
    }

    public static Observable<UserDB> getUserInfo(String user_id) {
        return getService().getUserInfo(user_id).subscribeOn(Schedulers.io()).map(new HttpResultFunc<UserDB>()).observeOn(AndroidSchedulers.mainThread());
    }

}
