/*
 * Handles WeChat SDK callbacks the same way as WXEntryActivity, with two differences: each
 * response is logged in full first, and a login response adds only code to the broadcast. Payment
 * results go to SJPayTool. Subscribe results and extInfo shown from WeChat go to
 * SJActivity.callBack while UzWx.miniToApp is non-null. Each response ends with a broadcast scoped
 * to this package, followed by finish().
 */
package com.eldetor.zjjuzhou.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.eldetor.zjjuzhou.apppay.SJPayTool;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.mitario.kwxshare.uzWx.UzWx;
import com.mitario.kwxshare.uzWx.utils.Util;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Built in onCreate and reused by onNewIntent, so onCreate must run before any new intent
     * arrives.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Util.getAppId(getApplicationContext()), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent in step with the callback being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("WXPayEntryActivity", "onReq1");
        if (baseReq != null) {
            try {
                // Other request types, or a media object that is not WXAppExtendObject, throw a
                // ClassCastException that the empty handler swallows.
                ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
                if (req != null) {
                    WXAppExtendObject appObject = (WXAppExtendObject) req.message.mediaObject;
                    String report = appObject.extInfo;
                    com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                    json.put("app_params", report);
                    // The extInfo is wrapped as app_params and sent only when UzWx.miniToApp is
                    // non-null.
                    if (UzWx.miniToApp != null) {
                        SJActivity.callBack(UzWx.miniToApp, json);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Logs the whole response and then each field before any branching, so every callback type
        // leaves a trace.
        Log.d("WXPayEntryActivity", "支付回调: " + resp);
        Log.d("WXPayEntryActivity ", "支付回调 errCode: " + resp.errCode);
        Log.d("WXPayEntryActivity", "支付回调 type: " + resp.getType());
        Log.d("WXPayEntryActivity", "支付回调 msg: " + resp.errStr);
        // errCode, type and msg are added for every response type, and the branches below only
        // append to them.
        Intent data = new Intent();
        data.putExtra("errCode", resp.errCode);
        data.putExtra("type", resp.getType());
        data.putExtra("msg", resp.errStr);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Payment results are handed to SJPayTool before the common broadcast is sent.
            SJPayTool.getInstance().onResp(resp.errCode, resp.errStr);
            //pay
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // Unlike WXEntryActivity, only the auth code is added; lang and country are not passed
            // on.
            String code = ((SendAuth.Resp) resp).code;
            data.putExtra("code", code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData = launchMiniResp.extMsg; // 对应JsApi navigateBackApplication中的extraData字段数据
            // extMsg carries the mini program's returned data into the broadcast.
            data.putExtra("extMsg", extraData);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            // The subscribe report goes only to SJActivity.callBack, and openId is included only
            // when it is present.
            JSONObject report = new JSONObject();
            try {
                //用于唯一标识请求关系的凭证。
                report.put("templateId", subscribeMsgResp.templateID);
                //授权操作类型，subscribe 代表用户允许了订阅消息，cancel 代表取消了订阅消息。
                report.put("action", subscribeMsgResp.action);
                //返回渠道类型。
                report.put("reserved", subscribeMsgResp.reserved);
                //跳转场景。
                report.put("scene", subscribeMsgResp.scene);
                if (subscribeMsgResp.openId != null) {
                    //小程序用户的openid
                    report.put("openId", subscribeMsgResp.openId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (UzWx.miniToApp != null) {
                SJActivity.callBack(UzWx.miniToApp, report);
            }
        }
        // The broadcast is restricted to this package, and its action is the package name followed
        // by .weixinshare.
        data.setPackage(getPackageName());
        sendBroadcast(data.setAction(getPackageName() + ".weixinshare"));
        // Only logs the outcome; the broadcast has already been sent.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG, "发送成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG, "发送被拒绝");
                break;
            default:
                Log.v(TAG, "发送返回");
                break;
        }

        // Closes the activity after each response, leaving nothing on the back stack.
        finish();

    }
}
