/*
 * Performs the token exchange or refresh over HTTP GET on a worker thread and turns the result
 * into a callback payload on the main thread. A caller first picks an initParams overload, which
 * fixes the request type and its arguments, then calls execute. doInBackground builds the URL from
 * those fields, fetches it with Util.httpGet and parses it into AccessTokenResult. onPostExecute
 * then sends either the token fields or a mapped error code to SJActivity.callBack.
 */
package com.mitario.kwxshare.uzWx.tasks;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.kwxshare.uzWx.utils.Util;

public class AccessTokenTask extends AsyncTask<Void, Void, AccessTokenResult> {

    public enum AccessTokenType {
        GET_TOKEN, REFRESH_TOKEN
    }

    private String mcallback;
    private AccessTokenType mAccessTokenType;
    /**
     * String.format fills these placeholders in order: app id, secret, then code.
     */
    private static final String GET_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
            "appid=%s&secret=%s" +
            "&code=%s&grant_type=authorization_code";
    private static final String REFRESH_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/refresh_token?" +
            "appid=%s" +
            "&grant_type=refresh_token&refresh_token=%s";
    private String mAppId;
    private String mSecret;
    private String mCode;
    private String mRefreshToken;

    public void initParams(String mcallback, AccessTokenType type, String appId, String secret, String code) {
        this.mcallback = mcallback;
        this.mAccessTokenType = type;
        this.mAppId = appId;
        this.mSecret = secret;
        this.mCode = code;
    }

    public void initParams(String mcallback, AccessTokenType type, String appId, String refreshToken) {
        this.mcallback = mcallback;
        this.mAccessTokenType = type;
        this.mAppId = appId;
        this.mRefreshToken = refreshToken;
    }

    @Override
    protected AccessTokenResult doInBackground(Void... voids) {
        AccessTokenResult accessTokenResult = new AccessTokenResult();
        // The type chooses the template; with REFRESH_TOKEN only mAppId and mRefreshToken are
        // read.
        String getTokenUrl = mAccessTokenType == AccessTokenType.GET_TOKEN ?
                String.format(GET_TOKEN_URL, mAppId, mSecret, mCode)
                : String.format(REFRESH_TOKEN_URL, mAppId, mRefreshToken);

        byte[] resultStream = Util.httpGet(getTokenUrl);
        // An empty or missing body is ERR_HTTP and skips parsing; errcode stays 0, which
        // onPostExecute maps to -1.
        if (resultStream == null || resultStream.length == 0) {
            accessTokenResult.setLocalRetCode(AccessTokenResult.LocalRetCode.ERR_HTTP);
            return accessTokenResult;
        }

        // The bytes are decoded with the platform default charset.
        String resultJsonStr = new String(resultStream);
        accessTokenResult.parseFrom(resultJsonStr);
        return accessTokenResult;
    }

    @Override
    protected void onPostExecute(AccessTokenResult accessTokenResult) {
        if (accessTokenResult.getLocalRetCode() == AccessTokenResult.LocalRetCode.ERR_OK) {
            successCallBack(accessTokenResult);
        } else {
            // Every non-OK outcome, including ERR_HTTP and parse failures, goes through the same
            // errcode mapping.
            int errCode = accessTokenResult.getErrCode();
            System.out.println("getTokenErrcode:" + errCode);
            failCallBack(parseErrCode(errCode));
        }

        super.onPostExecute(accessTokenResult);
    }

    private void successCallBack(AccessTokenResult result) {
        JSONObject ret = new JSONObject();
        String accessToken = result.getAccessToken();
        String dynamicToken = result.getRefreshToken();
        int expires = result.getExpiresIn();
        String openId = result.getOpenId();
        try {
            ret.put("accessToken", accessToken);
            // The refresh token reaches the caller under the key dynamicToken.
            ret.put("dynamicToken",dynamicToken);
            ret.put("openId",openId);
            ret.put("expires",expires);
            ret.put("status",true);
            ret.put("code",0);
            SJActivity.callBack(mcallback,ret);
        }catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void failCallBack(int retcode){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",false);
            ret.put("code",retcode);
            SJActivity.callBack(mcallback,ret);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 将微信接口的错误码转换为模块的返回码
    private int parseErrCode(int errCode){
        int retCode;
        switch (errCode) {
            // Several service codes share one module code: for example, 41008 and 42003 both
            // become 3, and any unlisted code, including 0, becomes -1.
            case -1: case 40013: retCode = 1;break;
            case 40125: case 41003: retCode = 2;break;
            case 40029: case 41008: case 42003: case 40030: retCode = 3;break;
            case 42002: retCode = 4; break;
            default: retCode = -1;
        }
        return retCode;
    }

}
