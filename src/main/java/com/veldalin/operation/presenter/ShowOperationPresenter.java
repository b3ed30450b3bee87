/*
 * Presenter for ShowOperationActivity built on RxPresenter. Its onCreate only defers to the
 * superclass, so it adds no behaviour of its own.
 */
package com.veldalin.operation.presenter;

import android.os.Bundle;

import com.veldalin.mvp.RxPresenter;
import com.veldalin.operation.activity.ShowOperationActivity;

public class ShowOperationPresenter extends RxPresenter<ShowOperationActivity> {
    @Override
    protected void onCreate(ShowOperationActivity view, Bundle savedState) {
        super.onCreate(view, savedState);
    }
}
