package com.veldalin.mine.presenter;

import com.veldalin.base.BasePresenter;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.mine.activity.ReportActivity;
import com.veldalin.mine.model.MineModel;

public class ReportPresenter extends BasePresenter<ReportActivity> {
    /**
     * Only success reaches the view. Failures go to ServiceResponse's own onError, so
     * reportSuccess is not called.
     */
    public void report(String type_id, String target_user_id, int type, String content) {
        add(MineModel.report(type_id, target_user_id, type, content).subscribe(new
                ServiceResponse<Object>() {
                    @Override
                    public void onNext(Object object) {
                        getView().reportSuccess();
                    }
                }));
    }
}
