/*
 * Stores the current Account as one JSON string under a fixed key in a named preference file,
 * through the access helper from BasePreferences. A single Jackson ObjectMapper, set up once in a
 * static block, writes and reads that JSON. setAccount and getAccount are the only paths in and
 * out.
 */
package com.veldalin.global.model;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldalin.global.Injection;
import com.veldalin.tool.Log;

public class AccountPreferences extends BasePreferences {

    // shared preference key - account info
    private static final String ACCOUNT_NAME = "account";
    // shared preference entity key
    private static final String ACCOUNT_INFO = "account_info";

    /**
     * Singleton pattern implemented by holder - lazy initialized instance.
     * {@link #AccountPreferences} threadsafety
     */
    static class AccountPreferencesHolder {
        /**
         * Built on the first getInstance call, because the holder class is initialized only then;
         * Injection must be able to supply a context by that time.
         */
        static AccountPreferences sPreferences = new AccountPreferences(
                Injection.provideContext(), ACCOUNT_NAME);
    }

    public static AccountPreferences getInstance() {
        return AccountPreferencesHolder.sPreferences;
    }

    private AccountPreferences(Context context, String preferenceName) {
        super(context, preferenceName);
    }

    // JsonMapper
    private static ObjectMapper sMapper = new ObjectMapper();

    static {
        // Only fields are serialized, at any visibility, so getters and setters play no part and
        // the stored JSON follows the Account fields.
        sMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        sMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // Writes type information for non-final types so that they are read back as the same
        // concrete class.
        sMapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
    }

    /**
     * Save account info.
     *
     * @param accounts Account info pojo {@link Account}
     * @return State
     */
    public boolean setAccount(@Nullable Account accounts) {
        boolean success = true;
        if (accounts == null) {
            // Passing null clears the saved value and reports success.
            getAccessHelper().putString(ACCOUNT_INFO, null);
        } else {
            try {
                getAccessHelper().putString(ACCOUNT_INFO, sMapper.writeValueAsString(accounts));
            } catch (Exception e) {
                Log.e(e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Get account info.
     *
     * @return Account info
     */
    public Account getAccount() {
        Account account = null;
        String content = getAccessHelper().getString(ACCOUNT_INFO, null);
        // Missing or empty content and JSON that fails to parse both give null, which AccountModel
        // then treats as signed out.
        if (!TextUtils.isEmpty(content)) {
            try {
                account = sMapper.readValue(content, Account.class);
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return account;
    }
}
