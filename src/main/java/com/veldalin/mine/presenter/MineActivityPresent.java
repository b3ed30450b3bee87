package com.veldalin.mine.presenter;

import android.os.Bundle;

import com.veldalin.base.BasePresenter;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.mine.activity.MineProfileActivity;
import com.veldalin.mine.model.MineModel;

public class MineActivityPresent extends BasePresenter<MineProfileActivity> {

    @Override
    protected void onCreate(MineProfileActivity view, Bundle savedState) {
        super.onCreate(view, savedState);
    }

    /**
     * Only success reaches the view. Failures fall to ServiceResponse's own onError, so
     * blackSuccess is not called.
     */
    public void black(String target_id) {
        add(MineModel.blackuser(target_id).subscribe(new ServiceResponse<Object>() {

            @Override
            public void onNext(Object object) {
                getView().blackSuccess();
            }
        }));
    }

    /**
     * This is the same pattern as black(): only a successful removal calls removeBlackSuccess.
     */
    public void removeBlack(String target_id) {
        add(MineModel.removeBlackuser(target_id).subscribe(new ServiceResponse<Object>() {
            @Override
            public void onNext(Object object) {
                getView().removeBlackSuccess();
            }
        }));

    }
}
