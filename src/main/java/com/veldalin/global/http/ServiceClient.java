/*
 * Lazily builds one shared Retrofit on the first call and hands back that same instance on every
 * later call. The token interceptor reads the account on each request, not once at build time. So
 * signing in or out after the build changes the header without rebuilding anything.
 */
package com.veldalin.global.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldalin.global.model.AccountModel;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Builds the one Retrofit of the API: AppService.BASE_URL, rx.Observable results, JSON through
 * Jackson (unknown keys ignored). While signed in, every request carries the user token in the
 * Authorization header.
 */
public class ServiceClient {
    private static Retrofit sRetrofit;

    /**
     * Synchronized so that two threads making the first call at once cannot both see null and
     * build two clients.
     */
    public static synchronized Retrofit configRetrofit() {
        if (sRetrofit == null) {
            ObjectMapper mapper = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        AccountModel accountModel = AccountModel.getInstance();
                        // A signed-out account or a null token leaves the request unchanged, so it
                        // goes out without the header.
                        if (accountModel.isSignedIn() && accountModel.getAccount().getUser_token() != null) {
                            // header() replaces any Authorization value already on the request
                            // instead of adding a second one.
                            request = request.newBuilder()
                                    .header("Authorization", accountModel.getAccount().getUser_token())
                                    .build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(AppService.BASE_URL)
                    .client(client)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(JacksonConverterFactory.create(mapper))
                    .build();
        }
        return sRetrofit;
    }
}
