/*
 * Holds one process-wide ActivityLifeCycleDelegateProvider in a static field.
 * createActivityLifeCycleDelegate forwards to it and returns null until
 * setActivityLifeCycleDelegateProvider has been called, so the provider must be set before
 * activities ask for delegates.
 */
package com.veldalin.mvp;

import android.app.Activity;

public class EConfig {
    private static ActivityLifeCycleDelegateProvider mActivityLIfeCycleDelegateProvider;

    public static ActivityLifeCycleDelegate createActivityLifeCycleDelegate(Activity activity){
        return mActivityLIfeCycleDelegateProvider != null ?
                mActivityLIfeCycleDelegateProvider.createActivityLifeCycleDelegate(activity) : null;
    }

    public static void setActivityLifeCycleDelegateProvider( ActivityLifeCycleDelegateProvider activityLifeCycleDelegateProvider) {
        EConfig.mActivityLIfeCycleDelegateProvider = activityLifeCycleDelegateProvider;
    }
}
