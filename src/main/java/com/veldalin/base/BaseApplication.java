package com.veldalin.base;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context in a static field, set in onCreate.
 */
public class BaseApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
