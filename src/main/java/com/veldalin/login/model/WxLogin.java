package com.veldalin.login.model;

/**
 * RxBus event carrying the WeChat auth code back into the app. type 1 goes to the splash
 * (PreviewActivity), type 2 to the login screen (LoginActivity).
 */
public class WxLogin {
    private int type;
    private String code;

    public WxLogin(int type, String code) {
        this.type = type;
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
