/*
 * Declares the REST calls for this module as a Retrofit interface; each call returns an Observable
 * of the server's HttpResult envelope, which MineModel unwraps. Paths start with "/", so Retrofit
 * resolves them from the host root and any path in the base URL is dropped.
 */
package com.veldalin.mine.model;

import com.veldalin.global.model.HttpResult;
import com.veldalin.main.modle.RoomList;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface MineService {
    @POST("/v1.0/pictures")
    Observable<HttpResult<ReturnPicture>> sendPicture(@Body SendPicture sendPicture);

    @GET("/v1.0/upload_token")
    Observable<HttpResult<UploadToken>> getToken();

    /**
     * FormUrlEncoded is needed for the Field parameters to be sent as a form body.
     */
    @FormUrlEncoded
    @POST("/v1.0/reports")
    Observable<HttpResult<Object>> report(@Field("target_id") String target_id,
                                          @Field("host_id") String host_id,
                                          @Field("host_type") int host_type,
                                          @Field("reasons") String reasons);

    @FormUrlEncoded
    @POST("/v1.0/blackuser")
    Observable<HttpResult<Object>> blackuser(@Field("target_id") String target_id);

    /**
     * Removal uses DELETE with target_id in the query string, because this call sends no form
     * body.
     */
    @DELETE("/v1.0/blackuser")
    Observable<HttpResult<Object>> removeBlackuser(@Query("target_id") String target_id);

    @GET("/v1.0/messages")
    Observable<HttpResult<MsgList>> getMsgList(@Query("since") String since);

    @GET("/v1.0/piclive_rooms")
    Observable<HttpResult<RoomList>> getChatRoomList();

    /**
     * The methods on this endpoint each post a single field, so one request changes one option.
     */
    @FormUrlEncoded
    @POST("/v1.0/user_options")
    Observable<HttpResult<Object>> isOperMessageDisturb(@Field("night_silence") int check);

    @FormUrlEncoded
    @POST("/v1.0/user_options")
    Observable<HttpResult<Object>> isReceivedsex(@Field("wanna_sex") int wanna_sex);

    @FormUrlEncoded
    @POST("/v1.0/tocbws_msgs")
    Observable<HttpResult<Object>> sendWXMessage(@Field("target_id")String target_id);

    @GET("/v1.0/user_options")
    Observable<HttpResult<UserOptions>> getUserOptions();

    @FormUrlEncoded
    @POST("/v1.0/localinfo")
    Observable<HttpResult<Object>> upLocal(@Field("city")String city,
                                           @Field("longitude")String longitude,
                                           @Field("latitude")String latitude);

    /**
     * userid is placed into the path, and since and num set the page cursor and page size.
     */
    @GET("/v1.0/users/{userid}/album")
    Observable<HttpResult<ImageDataList>> getAlbum(@Path("userid") String userid,
                                               @Query("since")String since,
                                               @Query("num")int num);

    @DELETE("/v1.0/pictures/{picture_id}")
    Observable<HttpResult<Object>> deletePicture(@Path("picture_id")String picture_id);

}
