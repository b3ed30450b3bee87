// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener: the outcome of a QQ operation.
package com.tencent.tauth;

/**
 * Told how a QQ operation (such as a share) ended.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
