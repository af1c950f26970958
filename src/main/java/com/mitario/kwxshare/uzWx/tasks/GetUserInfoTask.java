/*
 * Fetches a user's profile over HTTP GET on a worker thread and delivers it to SJActivity.callBack
 * on the main thread. initParams stores the callback id, access token, open id and language, and
 * it must precede execute. doInBackground formats the URL, fetches it with Util.httpGet and parses
 * it into GetUserInfoResult. onPostExecute sends the profile fields on ERR_OK, or a mapped error
 * code otherwise.
 */
package com.mitario.kwxshare.uzWx.tasks;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.kwxshare.uzWx.utils.Util;

public class GetUserInfoTask extends AsyncTask<Void, Void, GetUserInfoResult> {
    private static final String URL = "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=%s";
    private String mcallback;
    private String mAccessToken;
    private String mOpenId;
    private String mLang;

    public void initParams(String callback, String accessToken, String openId, String lang) {
        this.mcallback = callback;
        this.mAccessToken = accessToken;
        this.mOpenId = openId;
        this.mLang = lang;
    }

    @Override
    protected GetUserInfoResult doInBackground(Void... voids) {
        GetUserInfoResult getUserInfoResult = new GetUserInfoResult();
        // Arguments fill the template in order access token, open id, lang; a null argument is
        // formatted as the text null.
        String getUserInfoUrl = String.format(URL, mAccessToken, mOpenId, mLang);

        byte[] resultStream = Util.httpGet(getUserInfoUrl);
        // An empty or missing body becomes ERR_HTTP without parsing, and its errCode of 0 is
        // reported as -1.
        if (resultStream == null || resultStream.length == 0) {
            getUserInfoResult.setLocalRetCode(GetUserInfoResult.LocalRetCode.ERR_HTTP);
            return getUserInfoResult;
        }

        String resultJsonStr = new String(resultStream);
        getUserInfoResult.parseFrom(resultJsonStr);
        return getUserInfoResult;
    }

    @Override
    protected void onPostExecute(GetUserInfoResult getUserInfoResult) {
        // Every outcome other than ERR_OK, including ERR_HTTP, takes the failure path.
        if (getUserInfoResult.getLocalRetCode() == GetUserInfoResult.LocalRetCode.ERR_OK) {
            successCallBack(getUserInfoResult);
        } else {
            failCallBack(getUserInfoResult);
        }
        super.onPostExecute(getUserInfoResult);
    }

    //成功的回调
    private void successCallBack(GetUserInfoResult result) {
        JSONObject ret = new JSONObject();
        String openId = result.getOpenid();
        String nickName = result.getNickname();
        int gender = result.getSex();
        String province = result.getProvince();
        String city = result.getCity();
        String country = result.getCountry();
        String avatarUri = result.getHeadimgurl();
        JSONArray privilege = result.getPrivilege();
        String unionId = result.getUnionid();

        try {
            // Payload keys mirror the reply's own field names, unlike AccessTokenTask, which
            // renames them; status true with code 0 marks success.
            ret.put("openid",openId);
            ret.put("nickname",nickName);
            ret.put("sex",gender);
            ret.put("province",province);
            ret.put("city",city);
            ret.put("country",country);
            ret.put("headimgurl",avatarUri);
            ret.put("privilege",privilege);
            ret.put("unionid",unionId);
            ret.put("status",true);
            ret.put("code",0);
            SJActivity.callBack(mcallback,ret);
        }catch(JSONException e) {
            e.printStackTrace();
        }
    }

    //错误的回调
    private void failCallBack(GetUserInfoResult result) {
        JSONObject ret = new JSONObject();
        int errCode = result.getErrCode();
        try {
            ret.put("status", false);
            // errmsg is parsed by GetUserInfoResult but not passed on, so only status and the
            // mapped code reach the caller.
            ret.put("code", parseErrCode(errCode));
            SJActivity.callBack(mcallback, ret);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 将微信接口的错误码转换为模块的返回码
    private int parseErrCode(int errCode){
        int retCode;
        // Each listed service code maps to its own module code, for example 42001 gives 1 and
        // 40014 gives 5; unlisted codes give -1.
        switch (errCode) {
            case 40003: retCode = 2; break;
            case 41009: retCode = 3; break;
            case 42001: retCode = 1; break;
            case 41001: retCode = 4; break;
            case 40014: retCode = 5; break;
            default:
                retCode = -1;
        }
        return retCode;
    }
}
