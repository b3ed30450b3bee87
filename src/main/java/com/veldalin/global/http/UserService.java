/*
 * Retrofit endpoint declarations for login, registration, startup checks and user info; each
 * returns an Observable that performs the request when subscribed. Most responses come wrapped in
 * HttpResult. isShowOperation returns Operation directly, so callers do not unwrap it. Each path
 * starts with a slash, so Retrofit resolves it from the host root of the base URL.
 */
package com.veldalin.global.http;

import com.veldalin.database.UserDB;
import com.veldalin.global.model.Account;
import com.veldalin.global.model.HttpResult;
import com.veldalin.global.model.Params;
import com.veldalin.login.model.Operation;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface UserService {

    @GET("/v1.0/ios/params")
    Observable<HttpResult<Params>> isShowLogin(@Query("ver") String ver);


    @GET("/exp_adv/startup")
    Observable<Operation> isShowOperation();

    //设置为第一次打开App
    @FormUrlEncoded
    @POST("/user_device_info")
    Observable<HttpResult<Object>> first(@Field("device_id") String device_id);

    @FormUrlEncoded
    @POST("/v1.0/ios/users")
    Observable<HttpResult<Object>> register(@Field("usr") String usr, @Field("pwd") String pwd);

    /**
     * Takes um_device_token before client_ver, the reverse of the order in AccountContract, so
     * callers must match arguments by name rather than by position.
     */
    @FormUrlEncoded
    @POST("/v1.0/ios/login")
    Observable<HttpResult<Account>> login(@Field("usr") String usr,
                                          @Field("pwd") String pwd,
                                          @Field("device_id") String device_id,
                                          @Field("device_os") int device_os,
                                          @Field("um_device_token") String um_device_token,
                                          @Field("client_ver") String client_ver);

    @FormUrlEncoded
    @POST("/v1.0/wx_login")
    Observable<HttpResult<Account>> loginWechat(@Field("code") String code,
                                                @Field("device_id") String device_id,
                                                @Field("device_os") int device_os,
                                                @Field("um_device_token") String um_device_token,
                                                @Field("client_ver") String client_ver);


    /**
     * The userId value fills the {user_id} path segment and is URL-encoded into the path by
     * Retrofit.
     */
    @GET("/v1.0/users/{user_id}/baseinfo")
    Observable<HttpResult<UserDB>> getUserInfo(@Path("user_id") String userId);

}
