/*
 * Static providers: the context is the application instance (null before its onCreate), and each
 * API call creates a new Retrofit service proxy from ServiceClient's configuration.
 */
package com.veldalin.global;

import android.content.Context;

import com.veldalin.global.http.ServiceClient;
import com.veldalin.global.http.UserService;
import com.veldalin.mine.model.MineService;

/**
 * global use
 */
public class Injection {

    public static Context provideContext() {
        return AppApplication.getInstance();
    }

    public static UserService provideUserApi(){
        return ServiceClient.configRetrofit().create(UserService.class);
    }

    public static MineService providePictureApi(){
        return ServiceClient.configRetrofit().create(MineService.class);
    }

}
