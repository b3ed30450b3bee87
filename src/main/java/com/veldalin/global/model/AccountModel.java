/*
 * Session holder for the app that keeps the signed-in Account in memory, backed by
 * AccountRepository for storage and network calls. The cache is loaded from storage once, when the
 * singleton is built. Later changes go through setAccount, createSession or signOut so that memory
 * and storage stay in step. Each network call subscribes on the io scheduler and delivers on the
 * main thread. The two login calls also store the session and post a SignInEvent.
 */
package com.veldalin.global.model;

import com.veldalin.global.event.SignInEvent;
import com.veldalin.global.http.HttpResultFunc;
import com.veldalin.login.model.Operation;
import com.veldalin.tool.RxBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccountModel {

    // current account memory cache
    private Account mAccount;
    private AccountRepository mAccountRepository;

    private AccountModel() {
        mAccountRepository = AccountRepository.getInstance();
        restoreSession();
    }

    private void restoreSession() {
        mAccount = mAccountRepository.restoreAccount();
    }

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile AccountModel sInstance;

    public static AccountModel getInstance() {
        if (sInstance == null) {
            synchronized (AccountModel.class) {
                if (sInstance == null) {
                    sInstance = new AccountModel();
                }
            }
        }
        return sInstance;
    }

    public void setAccount(Account account) {
        this.mAccount = account;
        mAccountRepository.save(account);
    }

    public boolean isSignedIn(){
        return mAccount != null;
    }

    /**
     * Never returns null. When signed out it returns a fresh placeholder with empty strings and
     * sex 0. When signed in it returns the cached object itself, so edits to it change the session
     * in memory without saving it.
     */
    public Account getAccount() {
        User user = new User();
        user.setAvatar("");
        user.setCity("");
        user.setNickname("");
        user.setSex(0);
        user.setUser_id("");
        Account account = new Account();
        account.setQn_token("");
        account.setRong_token("");
        account.setUser_token("");
        account.setUser(user);
        if (mAccount != null) {
            account = mAccount;
        }
        return account;
    }

    /**
     * The boolean from save is ignored, so the in-memory session and the SignInEvent proceed even
     * if storing fails.
     */
    private void createSession(Account account) {
        this.mAccount = account;
        mAccountRepository.save(account);
        RxBus.getDefault().post(new SignInEvent());
    }

    public Observable<Account> loginWechat(String code, String device_id,
                                           String client_ver, String um_device_token) {
        // Passes um_device_token in the client_ver position and client_ver in the um_device_token
        // position; AccountRemoteData swaps them back, so each value reaches its own form field.
        // doOnNext runs before observeOn, so createSession runs on an io thread.
        return mAccountRepository.loginWechat(code, device_id, um_device_token, client_ver)
                .subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<Account>())
                .doOnNext(account -> createSession(account))
                .observeOn(AndroidSchedulers.mainThread());
    }


    public Observable<Params> getIsShowLogin(String version) {
        return mAccountRepository.getIsShowLogin(version)
                .subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<Params>())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Operation> getIsShowOperation() {
        return mAccountRepository.getIsShowOperation()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /***
     * 注册
     */
    public Observable<Object> register(String username, String password) {
        return mAccountRepository.register(username, password)
                .subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<>())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Account> login(String username, String password,
                                     String device_id, String client_ver, String um_device_token) {
        // Uses the same argument crossing as loginWechat, which AccountRemoteData undoes.
        return mAccountRepository.login(username, password, device_id, um_device_token, client_ver)
                .subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<Account>())
                .doOnNext(account -> createSession(account))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Clears storage before the cache and posts no event; the storage result is ignored.
     */
    public void signOut() {
        mAccountRepository.delete();
        this.mAccount = null;
    }

}
