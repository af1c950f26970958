/*
 * Keeps one shared PromotionInfo, fetched from the web/promotion/info endpoint through AppServer
 * and cached in a process-wide singleton. getPromotionInfoAsync returns the cached value at once
 * if there is one and otherwise calls refreshPromotionInfo. That method clears the cache, sends
 * the caller's data string as a GET parameter, and stores a new PromotionInfo only when the
 * reply's code is 0. Every outcome (success, server error, parse error, transport error) goes to
 * the PromotionCallback when one is given. getPromotionInfoSync only reads the cache and never
 * triggers a request.
 */
package com.mitario.duanjumodule.promotion;

import android.util.Log;

import com.mitario.duanjumodule.server.AppServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PromotionManager {

    // 单例模式
    private static PromotionManager instance;

    // 初始化并缓存推广信息
    private PromotionInfo mPromotionInfo;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PromotionManager getInstance() {
        if (instance == null) {
            instance = new PromotionManager();
        }
        return instance;
    }

    /**
     * 刷新推广连接信息
     */
    public void refreshPromotionInfo(String data, PromotionCallback callback) {
        // 清空旧数据
        mPromotionInfo = null;

        // 构建参数并发起GET请求
        Map<String, String> params = new HashMap<>();
        params.put("data", data);
        // The caller's opaque data string is the only query parameter.
        AppServer.get("web/promotion/info", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i("PromotionManager", "refreshPromotionInfo 成功获取推广连接信息: " + response.toString());
                
                try {
                    // 检查响应状态
                    int code = response.getInt("code");
                    // Only code 0 counts as success; any other code goes to the error branch, even
                    // if a data object is present.
                    if (code == 0) {
                        // 成功响应，缓存数据
                        JSONObject jData = response.getJSONObject("data");
                        mPromotionInfo = new PromotionInfo();
                        // getInt throws if rechargeTemplateId is missing or not numeric, and the
                        // catch below then reports "数据解析失败: " plus the exception message.
                        int rechargeTemplateId = jData.getInt("rechargeTemplateId");
                        mPromotionInfo.setRechargeTemplateId(rechargeTemplateId);
                        if (callback != null) {
                            callback.onSuccess(mPromotionInfo);
                        }
                    } else {
                        // 响应中包含错误信息
                        if (callback != null) {
                            // Uses the server's msg when present and falls back to "请求失败"
                            // otherwise.
                            String msg = response.optString("msg", "请求失败");
                            callback.onError(msg);
                        }
                    }
                } catch (Exception e) {
                    Log.e("PromotionManager", "refreshPromotionInfo 数据解析失败", e);
                    if (callback != null) {
                        callback.onError("数据解析失败: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Transport failures are logged and the error text is passed to the caller
                // unchanged.
                Log.e("PromotionManager", "refreshPromotionInfo 获取推广连接信息失败: " + error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * 异步获取推广连接信息
     */
    public void getPromotionInfoAsync(String data, PromotionCallback callback) {
        // With null or empty data the method returns without calling the callback, so the caller
        // hears nothing back.
        if (data == null || data.isEmpty()) {
            return;
        }

        // The cache is not keyed by data, so any non-empty data gets the cached value without a
        // request.
        if (mPromotionInfo != null) {
            if (callback != null) {
                callback.onSuccess(mPromotionInfo);
            }
            return;
        }

        // 如果缓存为空，尝试刷新
        refreshPromotionInfo(data, callback);
    }

    /**
     * 同步获取推广连接信息
     */
    public PromotionInfo getPromotionInfoSync() {
        // Returns null before the first successful refresh and while a refresh is in flight.
        return mPromotionInfo;
    }

    /**
     * 获取推广连接信息回调
     */
    public interface PromotionCallback {
        void onSuccess(PromotionInfo promotionInfo);
        /**
         * Receives the server msg, a parse-failure message, or the transport error text.
         */
        void onError(String error);
    }
}
