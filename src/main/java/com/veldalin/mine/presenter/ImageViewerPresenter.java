package com.veldalin.mine.presenter;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.veldalin.base.BasePresenter;
import com.veldalin.global.AppApplication;
import com.veldalin.mine.activity.ImageViewerActivity;
import com.veldalin.mine.model.MineModel;
import com.veldalin.tool.Log;
import com.veldalin.tool.ToastUtils;

import rx.Subscriber;

/**
 * Description: 查看图片接口
 */
public class ImageViewerPresenter extends BasePresenter<ImageViewerActivity> {
    @Override
    protected void onCreate(@NonNull ImageViewerActivity view, Bundle savedState) {
        super.onCreate(view, savedState);
    }

    @Override
    protected void onCreateView(@NonNull ImageViewerActivity view) {
        super.onCreateView(view);
    }

    public void delete(String imageid) {
        // Unlike the other calls, this subscription is not passed to add(). Only onNext and
        // onError do any work.
        MineModel.deletePicture(imageid).unsafeSubscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(e);
                // Toasts use the application context, so they do not depend on the activity still
                // being shown.
                ToastUtils.showToast(AppApplication.getInstance(), "删除失败,请稍后重试");
            }

            @Override
            public void onNext(Object o) {
                // The view removes the image first, then the success toast is shown.
                getView().deleteSuc();
                ToastUtils.showToast(AppApplication.getInstance(), "删除成功");
            }
        });
    }
}
