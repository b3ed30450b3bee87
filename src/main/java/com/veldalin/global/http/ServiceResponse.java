/*
 * Base RxJava subscriber that ignores completion and values by default and routes each failure:
 * ApiException goes to onServiceError, anything else to onSystemError. Subclasses override onNext
 * for success and may override either error hook. A service error shows its message as a toast and
 * can post a SignOutEvent on the RxBus. A system error is logged, and a network toast appears only
 * for timeouts or unknown hosts.
 */
package com.veldalin.global.http;

import android.text.TextUtils;

import com.veldalin.global.AppApplication;
import com.veldalin.global.Injection;
import com.veldalin.global.event.SignOutEvent;
import com.veldalin.tool.Log;
import com.veldalin.tool.RxBus;
import com.veldalin.tool.ToastUtils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import rx.Subscriber;

/**
 * 通用的订阅者用在只关心成功的情况下
 * 失败的情况通过global统一处理，无需关心
 */
public class ServiceResponse<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof ApiException) {
            onServiceError((ApiException) e);
        } else {
            onSystemError(e);
        }
    }

    @Override
    public void onNext(T t) {

    }

    protected void onServiceError(ApiException e) {
        if(!TextUtils.isEmpty(e.getMessage())){
            ToastUtils.showToast(AppApplication.getInstance(), e.getMessage());
        }
        //签名过期(40001)、在其他设备登录(40004)，发送登出事件
        if (e.getCode() == 40001 || e.getCode() == 40004) {
            RxBus.getDefault().post(new SignOutEvent());
        }
    }

    protected void onSystemError(Throwable e) {
        Log.e(e);
        if(e instanceof SocketTimeoutException || e instanceof  UnknownHostException){
            ToastUtils.showToast(Injection.provideContext(), "网络错误，请检查网络设置...");
        }
    }

}
