/*
 * Presenter for MainActivity that sends requests through MineModel and reports each outcome back
 * to the view. Every subscription is handed to add from RxPresenter. User options are requested as
 * soon as the presenter is created. Picture sends carry the caller's msg_id and picture key into
 * every callback, so the view can tell which pending message a result belongs to.
 */
package com.veldalin.main.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.veldalin.global.http.ApiException;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.main.MainActivity;
import com.veldalin.main.modle.Room;
import com.veldalin.mine.model.MineModel;
import com.veldalin.mine.model.ReturnPicture;
import com.veldalin.mine.model.SendPicture;
import com.veldalin.mine.model.UserOptions;
import com.veldalin.mvp.RxPresenter;

public class MainPresenter extends RxPresenter<MainActivity> {


    public Room mRoom;


    @Override
    protected void onCreateView(MainActivity mainActivity) {
        super.onCreateView(mainActivity);

    }

    @Override
    protected void onCreate(MainActivity mainActivity, Bundle savedInstanceState) {
        super.onCreate(mainActivity, savedInstanceState);
        // Runs on creation, so initgetUserOptions can reach the view before any user action.
        getUserOptions();
    }

//<editor-fold defaultstate="collapsed" desc="发送图片">

    //发送图片
    public void sendPicture(final SendPicture mSendPicture, final String msg_id) {
        add(MineModel.sendPicture(mSendPicture).subscribe(new ServiceResponse<ReturnPicture>() {
            @Override
            public void onError(Throwable e) {
                // The ServiceResponse default handling runs first, then the view is told the send
                // failed.
                super.onError(e);
                // Only an ApiException with code 40007 gives status 0, the same status as a reply
                // that lacks cur_msg_id. Any other ApiException, or any other throwable such as a
                // network error, gives status 2.
                if (e instanceof ApiException) {
                    if (((ApiException) e).getCode() == 40007) {
                        getView().afterSendPIctureError(msg_id, mSendPicture.getPicture_key(), 0);
                    } else {
                        //上传失败
                        getView().afterSendPIctureError(msg_id, mSendPicture.getPicture_key(), 2);
                    }
                } else {
                    getView().afterSendPIctureError(msg_id, mSendPicture.getPicture_key(), 2);
                }
            }

            @Override
            public void onNext(ReturnPicture returnPicture) {
                // A null reply calls no view method, so the pending message gets neither a success
                // nor a failure.
                if (returnPicture != null) {
                    // A null or empty cur_msg_id counts as a failure with status 0. Otherwise the
                    // view receives the local msg_id together with the server's id.
                    if (!TextUtils.isEmpty(returnPicture.getCur_msg_id())) {
                        getView().afterSendSuccess(msg_id, mSendPicture.getPicture_key(), returnPicture.getCur_msg_id());
                    } else {
                        //上传失败
                        getView().afterSendPIctureError(msg_id, mSendPicture.getPicture_key(), 0);
                    }
                    // This check is separate from the id check above. When exp_msg has both a
                    // picture and a user, it is forwarded even if status 0 was just reported.
                    if (returnPicture.getExp_msg() != null) {
                        if (returnPicture.getExp_msg().getPicture() != null && returnPicture.getExp_msg().getUser() != null) {
                            getView().afterSendPicture(returnPicture);
                        }
                    }
                }

            }
        }));
    }
//</editor-fold>

    //选择异性或同性
    public void chooseReceiveSex(final int number) {
        add(MineModel.chooseReceive(number).subscribe(new ServiceResponse<Object>() {
            @Override
            public void onNext(Object result) {
                // The requested number is echoed to the view, and the reply body is ignored.
                // Errors get only the ServiceResponse default handling.
                getView().afterChoose(number);
            }
        }));
    }


//<editor-fold defaultstate="collapsed" desc="获取用户配置信息">

    //获取用户配置信息
    public void getUserOptions() {
        add(MineModel.getUserOptions().subscribe(new ServiceResponse<UserOptions>() {
            @Override
            public void onNext(UserOptions result) {
                if (result != null) {
                    getView().initgetUserOptions(result);
                }
            }

        }));
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="上传位置信息">

    //上传所在城市及经纬度
    public void upLocal(String local, String longitude, String latitude) {
        add(MineModel.upLocal(local, longitude, latitude).subscribe(new ServiceResponse<Object>() {
            @Override
            public void onNext(Object result) {
                // Nothing reaches the view. Only the ServiceResponse handling runs.
                super.onNext(result);
            }
        }));
    }
//</editor-fold>

}
