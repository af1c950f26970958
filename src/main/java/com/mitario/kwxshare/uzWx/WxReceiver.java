/*
 * Receives the result broadcasts that registReciver subscribes to and turns the int extras "type"
 * and "errCode" into a JSON reply for the callback id last set through setModuleContext. Type 1 is
 * handled as an auth result, 19 as a return from a mini program, and every other type as a share
 * result. Auth and share results map BaseResp.ErrCode values from the OpenSDK to status and code
 * fields.
 */
package com.mitario.kwxshare.uzWx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 需要考虑，多个微信分享的广播的回调处理
 */
public class WxReceiver extends BroadcastReceiver {
    private static final String TAG = "WxReceiver";

    /**
     * Null until setModuleContext is first called; each call overwrites it.
     */
    public String jsCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras default to -100, which matches no case. A share result with that value
        // sends no callback, while an auth result with it sends code -1.
        int type = intent.getIntExtra("type", -100);
        int errCode = intent.getIntExtra("errCode", -100);
        if (type == 1) { // 授权
            onAuth(errCode, intent);
        }else if(type == 19){ // 小程序返回
            onMiniProgram(intent);
        } else {
            onShare(errCode);
        }
        // Logged at error level for every broadcast, successful ones included.
        showLog(errCode);
    }
    /**
     * Replies with the "extMsg" extra and eventType "back"; any exception is swallowed without a
     * reply.
     */
    private void onMiniProgram(Intent intent) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("extMsg",intent.getStringExtra("extMsg"));
            ret.put("eventType","back");
            SJActivity.callBack(jsCallback, ret);
        } catch (Exception e) {
        }
    }

    /**
     * Auth codes differ from share codes: cancel is 1 here but 2 in onShare, and denied is 2 here
     * but 4 there. Any other error gives -1.
     */
    private void onAuth(int errCode, Intent intent) {
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                try {
                    authSuccessCallBack(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                callBack(false, 1);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                callBack(false, 2);
                break;
            default:
                callBack(false, -1);
                break;
        }
    }

    /**
     * The code, lang and country extras are passed through; a missing extra is stored as null.
     */
    private void authSuccessCallBack(Intent intent) throws JSONException {
        JSONObject ret = new JSONObject();
        String code = intent.getStringExtra("code");
        String lang = intent.getStringExtra("lang");
        String country = intent.getStringExtra("country");
        ret.put("status",true);
        ret.put("code", code);
        ret.put("lang", lang);
        ret.put("country", country);
        SJActivity.callBack(jsCallback, ret);
    }
    /**
     * 分享有不同的 错误类型
     * 分享的状态回调
     */
    private void onShare(int errCode) {
        // An errCode not listed below produces no callback at all.
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                callBack(true, 0);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                callBack(false, 2);
                break;
            case BaseResp.ErrCode.ERR_COMM:
                callBack(false, -1);
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                callBack(false, 3);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                callBack(false, 5);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                callBack(false, 4);
                break;
        }
    }

    /**
     * 展示Log
     */
    private void showLog(int errCode) {
        Log.e(TAG, "errCode:" + errCode);
    }

    /**
     * 设置回调
     */
    public void setModuleContext(JSONObject moduleContext, String jsCallback) {
        // moduleContext is ignored and only the callback id is kept, so the latest caller receives
        // every later broadcast result.
        this.jsCallback = jsCallback;
    }

    /**
     * js回调
     * @param isSuccess   是否成功
     * @param code        状态码
     */
    private void callBack(boolean isSuccess, int code) {
        // Every reply built here has the same shape, {"status": boolean, "code": int}.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", isSuccess);
            ret.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SJActivity.callBack(jsCallback, ret);
    }
}
