package com.veldalin.mvp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Per-activity hook created through {@link EConfig}; BaseActivity forwards its lifecycle here.
 * Every hook does nothing unless overridden.
 */
public abstract class ActivityLifeCycleDelegate {
    private final Activity mActivity;

    public ActivityLifeCycleDelegate(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
