/*
 * Runtime exception that carries a numeric server result code and gets its message from that code
 * through a fixed table, so callers can read both getCode() and getMessage().
 */
package com.veldalin.global.http;

import com.veldalin.tool.Log;

/**
 * Custom exception for those errors!
 */

public class ApiException extends RuntimeException {

    public int code;

    public int getCode() {
        return code;
    }

    public ApiException(int resultCode) {
        // The message is built in a static helper because the super call must come first and
        // cannot use instance state.
        super(getApiExceptionMessage(resultCode));
        this.code = resultCode;
    }

    /**
     * Every construction logs the code; a code outside the listed cases, for example 50000, falls
     * to the default branch.
     */
    private static String getApiExceptionMessage(int code) {
        String message = "";
        Log.e("code==" + code, "code===" + code);
        switch (code) {
            case 40001:
                message = "签名过期";
                break;
            case 40002:
                message = "参数缺失";
                break;
            case 40003:
                message = "用户不存在";
                break;
            case 40008:
                message = "用户已存在";
                break;
            case 40004:
                message = "已在其他设备登录";
                break;
            case 40010:
                message = "频繁登录";
                break;
            case 40009:
                message = "账号或密码错误";
                break;
            case 40007:
                message = "别闹，这张照片之前你已经发过了";
                break;
            default:
                message = "未知错误";
        }
        return message;
    }

}
