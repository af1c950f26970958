/*
 * Reads share and login parameters from the JSON options a page passes in and fills gaps with
 * defaults. An empty apiKey falls back to Util.getAppId, an empty apiSecret to the secret
 * AppKeysData holds for the resolved key, and an empty lang to "zh_CN". getBitmap turns an image
 * reference into a Bitmap: http(s) addresses are downloaded through Util.httpGet, and anything
 * else is decoded as a local path via Util.localPath.
 */
package com.mitario.kwxshare.uzWx.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.kwxshare.share.AppKeysData;

/**
 * 读取页面传来的参数，apiKey/apiSecret 缺省时用 AppKeysData / 清单中的值
 */
public class JsParamsUtil {
    /**
     * Created lazily by the synchronized getInstance. The class holds no other state, so every
     * caller shares one stateless reader.
     */
    private static JsParamsUtil sInstance;

    public static synchronized JsParamsUtil getInstance() {
        if (sInstance == null) {
            sInstance = new JsParamsUtil();
        }
        return sInstance;
    }

    public String apiKey(JSONObject options) {
        String apiKey = options.getString("apiKey");
        return TextUtils.isEmpty(apiKey) ? Util.getAppId(SJActivity.getCurrentContext()) : apiKey;
    }

    public String apiSecret(JSONObject options) {
        String apiSecret = options.getString("apiSecret");
        // Resolves apiKey(options) first, so when both keys are missing the secret is looked up
        // for the fallback appId rather than for an empty key.
        return TextUtils.isEmpty(apiSecret) ? AppKeysData.getAppSecret(apiKey(options)) : apiSecret;
    }

    public String code(JSONObject options) {
        return options.getString("code");
    }

    // getToken 回调里 refresh_token 叫 dynamicToken
    public String refreshToken(JSONObject options) {
        // Only a null dynamicToken falls back to refreshToken. An empty string is returned as is,
        // unlike the isEmpty checks used for the keys.
        String token = options.getString("dynamicToken");
        return token == null ? options.getString("refreshToken") : token;
    }

    public String accessToken(JSONObject options) {
        return options.getString("accessToken");
    }

    public String openId(JSONObject options) {
        return options.getString("openId");
    }

    public String lang(JSONObject options) {
        String lang = options.getString("lang");
        return TextUtils.isEmpty(lang) ? "zh_CN" : lang;
    }

    /**
     * 网络地址先下载，其余按本地路径解码；失败返回 null
     */
    public Bitmap getBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // The "http" prefix covers both http and https, and the download runs on the calling
        // thread.
        if (path.startsWith("http")) {
            byte[] bytes = Util.httpGet(path);
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return BitmapFactory.decodeFile(Util.localPath(SJActivity.getCurrentContext(), path));
    }
}
