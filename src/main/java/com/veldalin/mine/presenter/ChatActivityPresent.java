package com.veldalin.mine.presenter;

import com.veldalin.base.BasePresenter;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.mine.activity.ChatActivity;
import com.veldalin.mine.model.MineModel;
import com.veldalin.tool.Log;

public class ChatActivityPresent extends BasePresenter<ChatActivity> {

    /**
     * The response is only logged and errors are only logged, so the view gets no feedback either
     * way.
     */
    public void sendWxMessage(String userId) {
        add(MineModel.sendWxMessage(userId).subscribe(new ServiceResponse<Object>() {

            @Override
            public void onError(Throwable e) {
                Log.e(e);
            }

            @Override
            public void onNext(Object o) {
                Log.i(o.toString());
            }
        }));
    }
}
