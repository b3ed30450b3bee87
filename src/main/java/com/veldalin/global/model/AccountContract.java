/*
 * Defines the account data layer. Local covers the stored session and Remote covers the server
 * calls. The outer interface combines both so that one repository can serve callers.
 * AccountLocalData and AccountRemoteData implement the inner interfaces, and AccountRepository
 * implements the outer one by delegation.
 */
package com.veldalin.global.model;

import com.veldalin.login.model.Operation;

import rx.Observable;

public interface AccountContract {

    interface Local {
        Observable<Account> account();

        /**
         * Synchronous read of the stored account, exposed on the outer interface as
         * restoreAccount; used where a value is needed at once, such as at startup.
         */
        Account _account();

        boolean save(Account account);

        /**
         * Removes the stored account; the boolean reports whether the store accepted the change.
         */
        boolean delete();
    }

    interface Remote {
        /**
         * wechat login
         */
        Observable<HttpResult<Account>> loginWechat(String code, String device_id,
                                                    String client_ver, String um_device_token);

        Observable<HttpResult<Params>> getIsShowLogin(String version);

        Observable<Operation> getIsShowOperation();

        /***
         * 注册
         */
        Observable<HttpResult<Object>> register(String username, String password);

        //登录
        Observable<HttpResult<Account>> login(String username, String password,
                                              String device_id, String client_ver, String um_device_token);

    }


    Observable<Account> account();

    Account restoreAccount();

    boolean save(Account account);

    boolean delete();

    Observable<HttpResult<Account>> loginWechat(String code, String device_id,
                                                String client_ver, String um_device_token);

    Observable<HttpResult<Params>> getIsShowLogin(String version);

    Observable<Operation> getIsShowOperation();

    Observable<HttpResult<Object>> register(String username, String password);

    Observable<HttpResult<Account>> login(String username, String password,
                                          String device_id, String client_ver, String um_device_token);

}
