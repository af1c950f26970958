/*
 * Forwards WeChat share, auth, clipboard and image calls from page JavaScript to static UzWx
 * methods. Each method parses its string argument with fastjson and passes the object on, together
 * with a string equal to its own method name. A parse failure is rethrown as a RuntimeException,
 * so it propagates out of the bridge method. Every method returns void except isInstallAPP, so
 * results cannot come back through these methods' return values.
 */
package com.eldetor.zjjuzhou;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.mitario.kwxshare.uzWx.UzWx;

/**
 * Holds no state; each method is an independent parse-and-forward call.
 */
public class SJWXShareJsBradge {
    // 初始化多个appKey
    @JavascriptInterface
    public void initAppKeys(String params) {
        // Only JSONException from parsing or from UzWx is caught and wrapped; any other exception
        // propagates unchanged.
        try {
            // 初始化多个appKey
            UzWx.initAppKeys(JSON.parseObject(params), "initAppKeys");
        } catch (JSONException jsonException) {
            // Wrapped with the parse error kept as the cause, so the original message stays
            // visible in the stack trace.
            throw new RuntimeException(jsonException);
        }
    }
    // 初始化appId
    @JavascriptInterface
    public void initAppKey(String params) {
        try {
            // 初始化appId
            UzWx.initAppKey(JSON.parseObject(params), "initAppKey");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    // 打开一个网址
    @JavascriptInterface
    public void openUrl(String params) {
        try {
            UzWx.openUrl(JSON.parseObject(params), "openUrl");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    // 系统分享
    @JavascriptInterface
    public void systemShare(String params) {
        try {
            // Same parse-and-forward pattern as the other methods, tagged systemShare.
            UzWx.systemShare(JSON.parseObject(params), "systemShare");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    // 分享图片
    @JavascriptInterface
    public void systemShareImg(String params) {
        try {
            UzWx.systemShareImg(JSON.parseObject(params), "systemShareImg");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    // 删除分享图片
    @JavascriptInterface
    public void deleteShareImg(String params) {
        try {
            // Forwarded with the deleteShareImg tag; any files it touches are handled by UzWx.
            UzWx.deleteShareImg(JSON.parseObject(params), "deleteShareImg");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void isInstalled(String params) {
        try {
            // Unlike isInstallAPP below, this variant returns nothing to JS.
            UzWx.isInstalled(JSON.parseObject(params), "isInstalled");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    /**
     * The only method here that returns a value to JS directly, and the only one without a try
     * block, so a parse failure propagates unwrapped.
     */
    @JavascriptInterface
    public String isInstallAPP(String params) {
        return UzWx.isInstallAPP(JSON.parseObject(params), "isInstallAPP");
    }
    @JavascriptInterface
    public void shareText(String params) {
        try {
            UzWx.shareText(JSON.parseObject(params), "shareText");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void shareMutableImg(String params) {
        try {
            UzWx.shareMutableImg(JSON.parseObject(params), "shareMutableImg");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void shareImage(String params) {
        try {
            UzWx.shareImage(JSON.parseObject(params), "shareImage");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    // 通过base64编码进行图片分享
    @JavascriptInterface
    public void shareBase64Image(String params) {
        try {
            // The image arrives as base64 text inside the JSON; the bridge passes the parsed
            // object on without decoding it.
            UzWx.shareBase64Image(JSON.parseObject(params), "shareBase64Image");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void shareMusic(String params) {
        try {
            UzWx.shareMusic(JSON.parseObject(params), "shareMusic");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void shareVideo(String params) {
        try {
            UzWx.shareVideo(JSON.parseObject(params), "shareVideo");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void shareWebpage(String params) {
        try {
            UzWx.shareWebpage(JSON.parseObject(params), "shareWebpage");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void shareProgram(String params) {
        try {
            UzWx.shareProgram(JSON.parseObject(params), "shareProgram");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void launchMiniProgram(String params) {
        try {
            UzWx.launchMiniProgram(JSON.parseObject(params), "launchMiniProgram");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void subscribeMsg(String params) {
        try {
            UzWx.subscribeMsg(JSON.parseObject(params), "subscribeMsg");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void subscribeMiniProgramMessage(String params) {
        try {
            UzWx.subscribeMiniProgramMessage(JSON.parseObject(params), "subscribeMiniProgramMessage");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void auth(String params) {
        try {
            // Forwarded with the auth tag; the bridge itself receives no result.
            UzWx.auth(JSON.parseObject(params), "auth");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void getToken(String params) {
        try {
            UzWx.getToken(JSON.parseObject(params), "getToken");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void clipData(String params) {
        try {
            UzWx.clipData(JSON.parseObject(params), "clipData");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void getClipData(String params) {
        try {
            // Forwarded with the getClipData tag; since the method is void, any clipboard content
            // must come back through UzWx rather than a return value.
            UzWx.getClipData(JSON.parseObject(params), "getClipData");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
    @JavascriptInterface
    public void saveBase64Img(String params) {
        try {
            UzWx.saveBase64Img(JSON.parseObject(params), "saveBase64Img");
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }
    }
}
