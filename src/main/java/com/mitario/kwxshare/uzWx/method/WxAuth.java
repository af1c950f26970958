/*
 * Drives WeChat login from caller-supplied options. auth registers the app id with the OpenSDK and
 * sends a SendAuth request. getAccessToken and getUserInfo read credentials from the current
 * options and start background tasks that report through the stored callback id. The options and
 * callback id are shared mutable state that setModuleContext replaces, so each flow reads whatever
 * was set last. auth must run before any use of mWXAPI, because only registApi creates it.
 */
package com.mitario.kwxshare.uzWx.method;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.mitario.kwxshare.uzWx.tasks.AccessTokenTask;
import com.mitario.kwxshare.uzWx.tasks.AccessTokenTask.AccessTokenType;
import com.mitario.kwxshare.uzWx.tasks.GetUserInfoTask;
import com.mitario.kwxshare.uzWx.utils.JsParamsUtil;

/*
 * 授权
 */
public class WxAuth{

    /**
     * Holds one authorization flow: login request, token exchange or refresh, and user info
     * lookup. All of them read their parameters from the latest options object (setModuleContext).
     */
    private Context mContext;
    /**
     * Assigned only in registApi, and sendReq in sendAuth depends on it, so sendAuth is reached
     * only through auth.
     */
    private IWXAPI mWXAPI;
    private JsParamsUtil mJsParamsUtil;
    private String mCallback;

    private JSONObject moptions;

    public WxAuth(Context context,JSONObject options) {
        this.mContext = context;
        mJsParamsUtil = JsParamsUtil.getInstance();
        this.moptions = options;
    }

    /**
     * Replaces both the options and the callback id. Tasks started afterwards use the new values,
     * while tasks already started keep the values passed to their initParams.
     */
    public void setModuleContext(JSONObject options, String callback) {
        this.moptions = options;
        this.mCallback = callback;
    }

     public void auth() {
        Log.i("WxAuth","auth");
        // Registration has to come first because sendAuth calls sendReq on the API object that
        // registApi creates.
        registApi();
        sendAuth();
    }

    //获取原始token、刷新token等
    public void getAccessToken(AccessTokenType type) {
        // A fresh task is created per call, since an AsyncTask instance can be executed only once.
        AccessTokenTask task = new AccessTokenTask();

        try {
            if (type == AccessTokenType.GET_TOKEN) {
                getToken(type, task);
            } else {
                refreshToken(type, task);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request runs on the task's worker thread and the callback on the main thread, so
        // this method returns before any result exists.
        task.execute();
    }

    //获取原始token
    private void getToken(AccessTokenType type, AccessTokenTask task) throws JSONException {
        String appKey = mJsParamsUtil.apiKey(moptions);
        String apiSecret = mJsParamsUtil.apiSecret(moptions);
        String code = mJsParamsUtil.code(moptions);
        // The five-argument overload selects the authorization-code exchange; the secret and code
        // are needed only on this path.
        task.initParams(mCallback, type, appKey, apiSecret, code);
    }

    //刷新token
    private void refreshToken(AccessTokenType type, AccessTokenTask task) throws JSONException {
        String appKey = mJsParamsUtil.apiKey(moptions);
        String refreshToken = mJsParamsUtil.refreshToken(moptions);
        // A refresh needs no secret, so the four-argument overload is used and the task's secret
        // and code stay unset.
        task.initParams(mCallback, type, appKey, refreshToken);
    }

    //获取用户信息
    public void getUserInfo() throws JSONException {
        GetUserInfoTask task = new GetUserInfoTask();
        String accessToken = mJsParamsUtil.accessToken(moptions);
        String openId = mJsParamsUtil.openId(moptions);
        String lang = mJsParamsUtil.lang(moptions);
        task.initParams(mCallback, accessToken, openId, lang);
        task.execute();
    }

    //发起请求
    private void sendAuth() {
        Log.e("jsmethod_auth","sendAuth");
        SendAuth.Req req = new SendAuth.Req();
        String scope = null;
        try {
            scope = moptions.getString("scope");
        }catch(JSONException e){
            e.printStackTrace();
        }
        // A missing scope leaves null and falls back to snsapi_userinfo; state is always the fixed
        // string none.
        req.scope = scope == null ? "snsapi_userinfo" : scope;
        req.state = "none";
        // sendReq reports only whether the request was handed over; that flag is logged and no
        // callback is sent from here.
        Log.e("jsmethod_auth_status",String.valueOf(mWXAPI.sendReq(req)));
    }

    //注册api
    private void registApi() {
        JSONObject ret = new JSONObject();
        try{
            Log.i("WxAuth","registApi 注册api");
            //获取apiKey
            String apiKey = mJsParamsUtil.apiKey(moptions);
            Log.i("WxAuth","registApi jsmethod_auth" + apiKey);
            if (apiKey == null) {
                ret.put("status", false);
                ret.put("msg","registApi apiKey null");
                // Reports the missing key through the callback with status false and a msg text.
                SJActivity.callBack(mCallback,ret);
            }

            //注册appId
            mWXAPI = WXAPIFactory.createWXAPI(mContext, apiKey);
            mWXAPI.registerApp(apiKey);
        }catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
