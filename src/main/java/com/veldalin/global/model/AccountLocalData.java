/*
 * Local account source backed by the AccountPreferences singleton; each method delegates to it,
 * and delete stores null.
 */
package com.veldalin.global.model;

import rx.Observable;

public class AccountLocalData implements AccountContract.Local {

    private AccountPreferences mAccountPreferences;

    public AccountLocalData() {
        mAccountPreferences = AccountPreferences.getInstance();

    }

    @Override
    public Observable<Account> account() {
        // The account is read when account() is called, not on subscribe, so the Observable may
        // emit null or a stale value.
        return Observable.just(mAccountPreferences.getAccount());
    }

    @Override
    public Account _account() {
        return mAccountPreferences.getAccount();
    }

    @Override
    public boolean save(Account account) {
        return mAccountPreferences.setAccount(account);
    }

    @Override
    public boolean delete() {
        return mAccountPreferences.setAccount(null);
    }
}
