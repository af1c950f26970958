/*
 * Starts the AppLog tracking SDK for an app id and a channel. It builds an InitConfig, turns on
 * encrypted and compressed transfer, registers an ALink listener and an id/config data observer,
 * then enables auto start and deferred ALink and turns auto track off. Every config setter runs
 * before AppLog.init, the call that consumes the config. The registered callbacks only write what
 * they receive to the log and feed nothing back into the app.
 */
package com.mitario.duanjumodule.adSpark;

import android.content.Context;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.IDataObserver;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.alink.IALinkListener;
import com.eldetor.zjjuzhou.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no state of its own, but each call to init builds a new InitConfig and registers another
 * ALink listener and data observer with AppLog.
 */
public class AdSparkTool {
    private static final String TAG = "AdSparkTool";
    /**
     * adnId becomes the first InitConfig argument and channel the second, the reverse of this
     * method's parameter order; both are logged before anything is configured.
     */
    public static void init(Context context, String channel , String adnId) {
        Log.i(TAG, "初始化AdSpark，渠道: " + channel + ", adnId: " + adnId);
        // 必填参数创建初始化配置
        InitConfig config = new InitConfig(adnId, channel);
        config.setUriConfig(0);
        // 一些可选参数的设置
        // 进行加密传输（可选）
        AppLog.setEncryptAndCompress(true);
        // 打开log，可以看到按预期的数据信息输出
        config.setLogEnable(context.getResources().getBoolean(R.bool.version_debug));
        // 添加deeplink监听
        AppLog.setALinkListener(new IALinkListener() {
            // Only logs the failure; a null exception is reported as "Unknown error" instead of
            // calling getMessage on null.
            @Override
            public void onAttributionFailedCallback(Exception e) {
                final String message;
                if (e != null) {
                    message = e.getMessage();
                } else {
                    message = "Unknown error";
                }
                Log.e(TAG, "addALinkListener - onAttributionFailedCallback Attribution failed: " + message);
            }

            // Either argument may be null, and each is replaced by placeholder text so the log
            // line is always built.
            @Override
            public void onALinkData(Map<String, String> data, Exception e) {
                final String dataStr;
                if (data != null) {
                    dataStr = data.toString();
                } else {
                    dataStr = "No data";
                }
                final String exMsg;
                if (e != null) {
                    exMsg = e.getMessage();
                } else {
                    exMsg = "No exception";
                }
                Log.i(TAG, "addALinkListener - onALinkData ALink data: " + dataStr + ", Exception: " + exMsg);
            }

            // Uses the same null handling as onALinkData, applied to the attribution map and its
            // exception.
            @Override
            public void onAttributionData(Map<String, String> attribution, Exception e) {
                final String attributionStr;
                if (attribution != null) {
                    attributionStr = attribution.toString();
                } else {
                    attributionStr = "No data";
                }
                final String exMsg;
                if (e != null) {
                    exMsg = e.getMessage();
                } else {
                    exMsg = "No exception";
                }
                Log.i(TAG, "addALinkListener - onAttributionData Attribution data: " + attributionStr + ", Exception: " + exMsg);
            }
        });
        // 注册 id 与配置变化的监听
        AppLog.addDataObserver(new IDataObserver() {
            // Logs the device, install and ssid ids loaded from local storage.
            @Override
            public void onIdLoaded(String vDeviceId, String installId, String ssid) {
                Log.i(TAG, "addDataObserver - onIdLoaded " +
                        "本地的id" +
                        "数据加载结果通知 deviceId: " + vDeviceId + ", installId: " + installId + ", ssid: " + ssid);
            }

            // Logs whether the registration result differs from the local cache, with each old id
            // beside the new one returned by the server.
            @Override
            public void onRemoteIdGet(boolean changed, String oldDid, String deviceId, String oldIid, String installId, String oldSsid, String ssid) {
                Log.i(TAG, "addDataObserver - onRemoteIdGet " +
                        "通知注册结果，以及id变化情况 是否和本地缓存有所不同: " + changed + ", 原deviceId: " + oldDid + ", server返回新deviceId: " + deviceId + ", 原installId: " + oldIid + ", server返回新installId: " + installId + ", 原ssid: " + oldSsid + ", server返回新ssid: " + ssid);
            }

            // Logs the changed flag and the server config rendered as JSON text.
            @Override
            public void onRemoteConfigGet(boolean changed, JSONObject config) {
                Log.i(TAG, "addDataObserver - onRemoteConfigGet " +
                        "Config拉取数据，和本地数据对比有变化的通知: 是否和本地缓存有所不同: " + changed + ", server返回新config内容: " + config.toString());
            }

            // Logs the changed flag and the A/B config returned by the server as JSON text.
            @Override
            public void onRemoteAbConfigGet(boolean changed, JSONObject abConfig) {
                Log.i(TAG, "addDataObserver - onRemoteAbConfigGet " +
                        "server拉取AbConfig数据，和本地数据对比有变化的通知: 是否和本地缓存有所不同: " + changed + ", server返回新abConfig内容: " + abConfig.toString());
            }

            // Logs both vid strings whenever the SDK reports a change.
            @Override
            public void onAbVidsChange(String vids, String extVids) {
                Log.i(TAG, "addDataObserver - onAbVidsChange " +
                        "Vid变化通知: s: " + vids + ", s1: " + extVids);
            }
        });
        // 设置自动开启 Trcker
        config.setAutoStart(true);
        // 关闭AutoTrack
        config.setAutoTrackEnabled(false);
        // 开启 Deferred ALink
        config.enableDeferredALink();
        // 初始化 Tracker，也就是 App Log SDK
        AppLog.init(context, config);
    }
}
