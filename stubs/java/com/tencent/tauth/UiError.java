// Stand-in for the QQ SDK's com.tencent.tauth.UiError: why a QQ operation failed.
package com.tencent.tauth;

/**
 * Why a QQ operation failed (no operation fails here, so it carries nothing).
 */
public class UiError {
}
