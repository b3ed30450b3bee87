package com.veldalin.changeim.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldalin.login.model.WxLogin;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.RxBus;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat answers the app's requests by starting this activity. A granted sign-in goes on as a
 * WxLogin event with the auth code: type 2 when it was asked from the login screen
 * (CommonSharedPreference.getIsShowLogin() set there), else type 1 for the splash. Share answers
 * need nothing more. The activity shows nothing and closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == 0) { // 0: ERR_OK, the user agreed
            int type = CommonSharedPreference.getIsShowLogin() ? 2 : 1;
            RxBus.getDefault().post(new WxLogin(type, ((SendAuth.Resp) resp).code));
        }
        finish();
    }
}
