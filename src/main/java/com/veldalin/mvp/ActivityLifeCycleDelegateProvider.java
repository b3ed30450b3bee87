/*
 * Factory hook that EConfig calls to build an ActivityLifeCycleDelegate for a given Activity.
 */
package com.veldalin.mvp;

import android.app.Activity;

public interface ActivityLifeCycleDelegateProvider {
    ActivityLifeCycleDelegate createActivityLifeCycleDelegate(Activity activity);
}
