/*
 * Parses the JSON reply of a token request into fields and a LocalRetCode outcome, with parseFrom
 * as the entry point. A reply holding access_token fills the token, expiry, refresh token and open
 * id and sets ERR_OK. Any other reply, an empty string or unparsable text sets ERR_JSON. ERR_OTHER
 * is the starting value until parsing or the task sets a code.
 */
package com.mitario.kwxshare.uzWx.tasks;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class AccessTokenResult {
    public enum LocalRetCode {
        ERR_OK, ERR_HTTP, ERR_JSON, ERR_OTHER
    }
    private LocalRetCode localRetCode = LocalRetCode.ERR_OTHER;
    private String accessToken;
    private int expiresIn;
    private String refreshToken;
    private int errcode;
    private String openId;

    public void parseFrom(String jsonStr) {
        if (jsonStr == null || jsonStr.length() <= 0) {
            this.localRetCode = LocalRetCode.ERR_JSON;
        } else {
            parseJson(jsonStr);
        }
    }

    private void parseJson(String jsonStr) {
        try {
            // A non-object reply fails on the cast, and a null from parse fails at containsKey;
            // both land in the catch as ERR_JSON.
            JSONObject json = (JSONObject) JSON.parse(jsonStr);
            if (json.containsKey("access_token")) {
                initSuccessParams(json);
            } else {
                initFailParams(json);
            }
        } catch (Exception e) {
            this.localRetCode = LocalRetCode.ERR_JSON;
        }
    }

    //异常情况
    private void initFailParams(JSONObject json) {
        // getIntValue gives 0 when errcode is absent, and AccessTokenTask later maps that 0 to -1.
        this.errcode = json.getIntValue("errcode");
        this.localRetCode = LocalRetCode.ERR_JSON;
    }

    //成功的情况
    private void initSuccessParams(JSONObject json) {
        initAccessToken(json);
        initExpiresIn(json);
        initRefreshToken(json);
        initOpenId(json);
        setLocalRetCode(LocalRetCode.ERR_OK);
    }



    private void initAccessToken(JSONObject json) {
        this.accessToken = json.getString("access_token");
    }

    private void initExpiresIn(JSONObject json) {
        this.expiresIn = json.getIntValue("expires_in");
    }

    private void initRefreshToken(JSONObject json) {
        // refresh_token and openid are optional here; when they are absent the getters return null
        // while the outcome is still ERR_OK.
        if (json.containsKey("refresh_token")) {
            this.refreshToken = json.getString("refresh_token");
        }
    }

    private void initOpenId(JSONObject json) {
        if (json.containsKey("openid")) {
            this.openId = json.getString("openid");
        }
    }

    public LocalRetCode getLocalRetCode() {
        return localRetCode;
    }

    public void setLocalRetCode(LocalRetCode localRetCode) {
        this.localRetCode = localRetCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public int getErrCode() {
        return errcode;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenId() {
        return openId;
    }
}
