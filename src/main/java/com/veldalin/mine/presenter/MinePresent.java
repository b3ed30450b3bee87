package com.veldalin.mine.presenter;

import android.os.Bundle;

import com.veldalin.base.BasePresenter;
import com.veldalin.global.http.ServiceResponse;
import com.veldalin.mine.fragment.MineFragment;
import com.veldalin.mine.model.MineModel;

public class MinePresent extends BasePresenter<MineFragment> {


    @Override
    protected void onCreate(MineFragment view, Bundle savedState) {
        super.onCreate(view, savedState);
    }

    public void upIsMessageDisturbNo(Boolean isDisturb) {
        // The flag is sent as an int: true becomes 1 and false becomes 0. A null Boolean would
        // throw when unboxed.
        add(MineModel.isOperMessageDisturb(isDisturb ? 1 : 0).subscribe(new ServiceResponse<Object>() {

            @Override
            public void onNext(Object o) {
                super.onNext(o);
            }
        }));
    }
}
