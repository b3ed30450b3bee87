/*
 * Wraps each MineService call in the same RxJava pipeline. The request is subscribed on the io
 * scheduler, and HttpResultFunc turns HttpResult<T> into T. Some methods then pull a list out of
 * the wrapper, and results are delivered on the Android main thread. Both map steps come before
 * observeOn, so the unwrapping runs on the io thread and subscribers only touch the UI thread.
 * Calls are cold: nothing is sent until a caller subscribes.
 */
package com.veldalin.mine.model;

import com.veldalin.global.Injection;
import com.veldalin.global.http.HttpResultFunc;
import com.veldalin.main.modle.Room;
import com.veldalin.main.modle.RoomList;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MineModel {
    /**
     * Asks Injection for the service on every call instead of keeping a reference here.
     */
    private static MineService getService() {
        return Injection.providePictureApi();
    }

    public static Observable<ReturnPicture> sendPicture(SendPicture sendPicture) {
        return getService().sendPicture(sendPicture).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<ReturnPicture>())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<UploadToken> getUploadToken() {
        return getService().getToken().subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<UploadToken>())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * These Object-returning calls use the raw HttpResultFunc, so the payload type is left
     * unchecked and callers usually care only about success or error.
     */
    public static Observable<Object> report(String target_id, String host_id, int host_type, String reasons) {
        return getService().report(target_id, host_id,host_type, reasons).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Object> blackuser(String target_id) {
        return getService().blackuser(target_id).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Object> removeBlackuser(String target_id){
        return getService().removeBlackuser(target_id).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc())
                .observeOn(AndroidSchedulers.mainThread());

    }

    /**
     * Unwraps MsgList to its msg_list, so subscribers get the list directly; msgId is sent as the
     * since query value.
     */
    public static Observable<List<ExpMsg>> getMsgList(String msgId){
        return getService().getMsgList(msgId).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<MsgList>())
                .map(msgList -> msgList.getMsg_list())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * This call and chooseReceive post to the same user_options endpoint, each setting a different
     * form field.
     */
    public static Observable<Object> isOperMessageDisturb(int isOperMessageDisturb){
        return getService().isOperMessageDisturb(isOperMessageDisturb).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Object> sendWxMessage(String user_id){
        return getService().sendWXMessage(user_id).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Object> chooseReceive(int num){
        return getService().isReceivedsex(num).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<UserOptions> getUserOptions(){
        return getService().getUserOptions().subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<UserOptions>())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<List<Room>> getChatRoom(){
        return getService().getChatRoomList().subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<RoomList>())
                .map(roomList->roomList.getRoom_list())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Object> upLocal(String city,String longitude,String latitude){
        return getService().upLocal(city,longitude,latitude).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Loads the first album page by sending the fixed since value "0"; the result keeps
     * picture_total along with the groups.
     */
    public static Observable<ImageDataList> getAlbum(String userid,int num){
        return getService().getAlbum(userid,"0",num).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<ImageDataList>())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Loads the next album page from the caller's since cursor and passes on only the group list,
     * dropping picture_total.
     */
    public static Observable<List<ImageData>> getAlbumLoadMore(String userid,String since,int num){
        return getService().getAlbum(userid,since,num).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc<ImageDataList>())
                .map(imageDataList->imageDataList.getPicture_list())
                .observeOn(AndroidSchedulers.mainThread());
    }
    public static Observable<Object> deletePicture(String picture_id){
        return getService().deletePicture(picture_id).subscribeOn(Schedulers.io())
                .map(new HttpResultFunc())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
