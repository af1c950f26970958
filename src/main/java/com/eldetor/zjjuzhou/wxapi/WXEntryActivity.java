/*
 * Receives WeChat SDK callbacks for this app. An IWXAPI built in onCreate dispatches each incoming
 * intent to onReq or onResp. onReq forwards the extInfo of a message shown from WeChat to
 * SJActivity.callBack. onResp hands payment results to SJPayTool and subscribe results to
 * SJActivity.callBack. For every response type, onResp broadcasts errCode, type and msg, plus any
 * auth or mini-program fields, to receivers in this package, then finishes the activity.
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

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, which relies on onCreate having already run.
     */
    private IWXAPI api;
    private final static String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Util.getAppId(getApplicationContext()), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls on the newest WeChat callback.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("jsmethod_auth", "onReq1");
        if (baseReq != null) {
            try {
                // A request that is not ShowMessageFromWX.Req, or whose media object is not
                // WXAppExtendObject, throws here and is swallowed without a log.
                ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
                if (req != null) {
                    WXAppExtendObject appObject = (WXAppExtendObject) req.message.mediaObject;
                    String report = appObject.extInfo;
                    com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                    json.put("app_params", report);
                    // The extInfo is forwarded only while UzWx.miniToApp is non-null; otherwise
                    // nothing is sent.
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
        Log.e("jsmethod_auth", "onReq12");
        // These three extras go into the broadcast for every response type, and the branches below
        // may add more.
        Intent data = new Intent();
        data.putExtra("errCode", resp.errCode);
        data.putExtra("type", resp.getType());
        data.putExtra("msg", resp.errStr);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Payment results go to SJPayTool as errCode and errStr, and the broadcast still fires
            // afterwards.
            SJPayTool.getInstance().onResp(resp.errCode, resp.errStr);
            //pay
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // Login results add code, lang and country to the broadcast.
            String code = ((SendAuth.Resp) resp).code;
            data.putExtra("code", code);
            data.putExtra("lang", ((SendAuth.Resp) resp).lang);
            data.putExtra("country", ((SendAuth.Resp) resp).country);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData = launchMiniResp.extMsg; // 对应JsApi navigateBackApplication中的extraData字段数据
            data.putExtra("extMsg", extraData);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            // Subscribe results reach only SJActivity.callBack as JSON, and openId is added only
            // when it is non-null. The broadcast carries just the three common extras.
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
        // setPackage limits delivery to receivers in this app, and the action is the package name
        // followed by .weixinshare.
        data.setPackage(getPackageName());
        sendBroadcast(data.setAction(getPackageName() + ".weixinshare"));
        // The switch only logs; it does not change what was already sent.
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

        // The activity finishes after every response, so it does not stay on the back stack.
        finish();

    }
}
