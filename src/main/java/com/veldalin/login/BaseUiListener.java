/*
 * Turns each of the three outcomes of a Tencent SDK UI request into a fixed toast shown through
 * the application instance; the result object and the error details are ignored.
 */
package com.veldalin.login;

import com.veldalin.global.AppApplication;
import com.veldalin.tool.ToastUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class BaseUiListener implements IUiListener {
  @Override public void onComplete(Object o) {
    ToastUtils.showToast(AppApplication.getInstance(), "分享成功");
  }

  @Override public void onError(UiError uiError) {
    ToastUtils.showToast(AppApplication.getInstance(), "错误");
  }

  @Override public void onCancel() {
    ToastUtils.showToast(AppApplication.getInstance(), "取消分享");
  }
}
