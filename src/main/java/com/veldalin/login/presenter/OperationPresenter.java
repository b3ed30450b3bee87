/*
 * Binds OperationActivity to RxPresenter and only forwards onCreate, adding no requests or state
 * of its own.
 */
package com.veldalin.login.presenter;

import android.os.Bundle;

import com.veldalin.login.activity.OperationActivity;
import com.veldalin.mvp.RxPresenter;

public class OperationPresenter extends RxPresenter<OperationActivity>{

    @Override
    protected void onCreate(OperationActivity view, Bundle savedState) {
        super.onCreate(view, savedState);
    }
}
