/*
 * Singleton account repository that builds one local and one remote source and forwards each
 * AccountContract call to the matching one, with no caching or merging of its own. Storage calls
 * go to AccountLocalData and network calls go to AccountRemoteData, and restoreAccount maps to the
 * local _account. AccountModel uses it and keeps the in-memory session.
 */
package com.veldalin.global.model;

import com.veldalin.global.Injection;
import com.veldalin.login.model.Operation;

import rx.Observable;

public class AccountRepository implements AccountContract {

    AccountContract.Local mLocalDataSource;
    AccountContract.Remote mRemoteDataSource;

    private AccountRepository() {
        mLocalDataSource = new AccountLocalData();
        // The remote source gets its UserService from Injection, so the API client must be
        // available before the first getInstance call.
        mRemoteDataSource = new AccountRemoteData(Injection.provideUserApi());
    }

    private static AccountRepository sInstance;

    public static AccountRepository getInstance() {
        if (sInstance == null) {
            synchronized (AccountRepository.class) {
                if (sInstance == null) {
                    sInstance = new AccountRepository();
                }
            }
        }
        return sInstance;
    }

    @Override
    public Observable<Account> account() {
        return mLocalDataSource.account();
    }

    @Override
    public Account restoreAccount() {
        // Unlike account(), this read is synchronous; AccountModel calls it while constructing to
        // fill its cache.
        return mLocalDataSource._account();
    }

    @Override
    public boolean save(Account account) {
        return mLocalDataSource.save(account);
    }

    @Override
    public boolean delete() {
        return mLocalDataSource.delete();
    }

    @Override
    public Observable<HttpResult<Account>> loginWechat(String code, String device_id,
                                                       String client_ver, String um_device_token) {
        // Arguments pass through in the same order; the crossing of client_ver and um_device_token
        // happens in AccountModel and AccountRemoteData.
        return mRemoteDataSource.loginWechat(code, device_id, client_ver, um_device_token);
    }

    @Override
    public Observable<HttpResult<Params>> getIsShowLogin(String version) {
        return mRemoteDataSource.getIsShowLogin(version);
    }

    @Override
    public Observable<Operation> getIsShowOperation() {
        return mRemoteDataSource.getIsShowOperation();
    }

    @Override
    public Observable<HttpResult<Object>> register(String username, String password) {
        return mRemoteDataSource.register(username, password);
    }

    @Override
    public Observable<HttpResult<Account>> login(String username, String password, String device_id,
                                                 String client_ver, String um_device_token) {
        return mRemoteDataSource.login(username, password, device_id, client_ver, um_device_token);
    }

}
