/*
 * Parses the user-profile reply into fields and a LocalRetCode outcome, with parseFrom as the
 * entry point. A reply counts as successful only when it contains unionid; then the profile fields
 * are copied and ERR_OK is set. Any other object keeps errcode and errmsg and sets ERR_JSON. Empty
 * or unparsable text sets ERR_JSON with no error fields.
 */
package com.mitario.kwxshare.uzWx.tasks;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class GetUserInfoResult {
    public enum LocalRetCode {
        ERR_OK, ERR_HTTP, ERR_JSON, ERR_OTHER
    }
    /**
     * Stays ERR_OTHER only if parseFrom is never called and the task sets no code.
     */
    private LocalRetCode localRetCode = LocalRetCode.ERR_OTHER;

    private String openid;
    private String nickname;
    private int sex;
    private String province;
    private String city;
    private String country;
    private String headimgurl;
    private JSONArray privilege;
    private String unionid;
    private int errCode;
    private String errMsg;

    public void parseFrom(String jsonStr) {
        if (jsonStr == null || jsonStr.length() <= 0) {
            this.localRetCode = LocalRetCode.ERR_JSON;
        } else {
            parseJson(jsonStr);
        }
    }

    private void parseJson(String jsonStr) {
        try {
            JSONObject json = (JSONObject) JSON.parse(jsonStr);
            // A reply that carries openid and the other profile fields but no unionid is still
            // handled as a failure.
            if (json.containsKey("unionid")) {
                initSuccessParams(json);
            } else {
                initFailParams(json);
            }
        } catch (Exception e) {
            this.localRetCode = LocalRetCode.ERR_JSON;
        }
    }

    private void initSuccessParams(JSONObject json) throws JSONException{
        this.unionid = json.getString("unionid");
        this.openid = json.getString("openid");
        this.nickname = json.getString("nickname");
        // getIntValue yields 0 when sex is missing, while getString and getJSONArray yield null
        // for missing keys.
        this.sex = json.getIntValue("sex");
        this.province = json.getString("province");
        this.city = json.getString("city");
        this.country = json.getString("country");
        this.headimgurl = json.getString("headimgurl");
        this.privilege = json.getJSONArray("privilege");
        this.localRetCode = LocalRetCode.ERR_OK;
    }
    private void initFailParams(JSONObject json) throws JSONException {
        this.localRetCode = LocalRetCode.ERR_JSON;
        // A missing errcode reads as 0, which GetUserInfoTask reports as -1.
        this.errCode = json.getIntValue("errcode");
        this.errMsg = json.getString("errmsg");
    }

    public LocalRetCode getLocalRetCode() {
        return localRetCode;
    }

    public void setLocalRetCode(LocalRetCode localRetCode) {
        this.localRetCode = localRetCode;
    }

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public JSONArray getPrivilege() {
        return privilege;
    }

    public String getUnionid() {
        return unionid;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
