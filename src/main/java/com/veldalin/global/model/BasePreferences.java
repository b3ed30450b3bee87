package com.veldalin.global.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of a store kept in one named SharedPreferences file.
 */
public abstract class BasePreferences {
    private final AccessHelper mAccessHelper;

    protected BasePreferences(Context context, String preferenceName) {
        mAccessHelper = new AccessHelper(context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE));
    }

    protected AccessHelper getAccessHelper() {
        return mAccessHelper;
    }

    /**
     * Reads and writes entries of the file. Each write is committed at once.
     */
    public static class AccessHelper {
        private final SharedPreferences mPreferences;

        AccessHelper(SharedPreferences preferences) {
            mPreferences = preferences;
        }

        /**
         * A null value removes the entry.
         */
        public void putString(String key, String value) {
            if (value == null) {
                mPreferences.edit().remove(key).commit();
            } else {
                mPreferences.edit().putString(key, value).commit();
            }
        }

        public String getString(String key, String defValue) {
            return mPreferences.getString(key, defValue);
        }
    }
}
