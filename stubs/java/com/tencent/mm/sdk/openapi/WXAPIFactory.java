// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory, with a stand-in for the WeChat app itself.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

/**
 * Makes the app's IWXAPI. WeChat counts as installed and answers at once: a sign-in request
 * (SendAuth.Req) is granted by starting the app's &lt;package&gt;.wxapi.WXEntryActivity with a
 * fresh code and the request's state in the extras below, which handleIntent turns into a
 * SendAuth.Resp; a share (SendMessageToWX.Req) is accepted and kept in {@link #SHARED}.
 */
public class WXAPIFactory {
    /** Extra holding the answer kind; EXTRA_TYPE_AUTH for a sign-in answer. */
    public static final String EXTRA_TYPE = "wx_resp_type";
    public static final String EXTRA_TYPE_AUTH = "auth";
    public static final String EXTRA_ERR_CODE = "wx_resp_err_code";
    public static final String EXTRA_CODE = "wx_resp_code";
    public static final String EXTRA_STATE = "wx_resp_state";
    public static final String EXTRA_TRANSACTION = "wx_resp_transaction";
    /** The shares WeChat has received, oldest first. */
    public static final java.util.List<SendMessageToWX.Req> SHARED = new java.util.ArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context);
    }

    private static class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req instanceof SendAuth.Req) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXEntryActivity"));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.putExtra(EXTRA_TYPE, EXTRA_TYPE_AUTH);
                intent.putExtra(EXTRA_ERR_CODE, 0);
                intent.putExtra(EXTRA_CODE, UUID.randomUUID().toString());
                intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                intent.putExtra(EXTRA_TRANSACTION, req.transaction);
                context.startActivity(intent);
                return true;
            }
            if (req instanceof SendMessageToWX.Req) {
                SHARED.add((SendMessageToWX.Req) req);
                return true;
            }
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !EXTRA_TYPE_AUTH.equals(intent.getStringExtra(EXTRA_TYPE))) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
