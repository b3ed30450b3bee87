/*
 * Remote account source that forwards each call to the Retrofit UserService given in its
 * constructor. For the two login calls it also adds the fixed device_os value. It does no
 * threading or unwrapping; AccountModel handles those.
 */
package com.veldalin.global.model;

import com.veldalin.global.http.UserService;
import com.veldalin.login.model.Operation;

import rx.Observable;

public class AccountRemoteData implements AccountContract.Remote {

    private UserService mService;

    public AccountRemoteData(UserService service) {
        this.mService = service;
    }

    // device_os is always sent as 2
    @Override
    public Observable<HttpResult<Account>> loginWechat(String code, String device_id,
                                                       String client_ver, String um_device_token) {
        // client_ver goes into the um_device_token slot of UserService and um_device_token into
        // client_ver; AccountModel already supplies them crossed, so the values end up in their
        // matching fields.
        return mService.loginWechat(code, device_id,
                2, client_ver, um_device_token);
    }

    @Override
    public Observable<HttpResult<Params>> getIsShowLogin(String version) {
        return mService.isShowLogin(version);
    }

    @Override
    public Observable<Operation> getIsShowOperation() {
        return mService.isShowOperation();
    }

    @Override
    public Observable<HttpResult<Object>> register(String username, String password) {
        return mService.register(username, password);
    }

    @Override
    public Observable<HttpResult<Account>> login(String username, String password, String device_id,
                                                 String client_ver, String um_device_token) {
        return mService.login(username, password, device_id,
                2, client_ver, um_device_token);
    }
}
