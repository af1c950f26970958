/*
 * Keeps a process-wide static list of WeChat key pairs, each stored as a two-element array of id
 * and secret. One of the init methods must run first; each replaces the whole list. The getters
 * then read it, with the first entry as the default. Every method is synchronized on the class, so
 * an init never interleaves with reads.
 */
package com.mitario.kwxshare.share;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面下发的微信 appKey。每项为 {apiKey|appId, apiSecret|appSecret} 或直接是 appId 字符串，第一项为默认。
 */
public class AppKeysData {
    private static final List<String[]> sAppKeys = new ArrayList<>();

    // 初始化多个appKey
    public static synchronized void initAppKeysForJsonArray(JSONArray arr) {
        // Clearing first means a null array leaves the store empty, and getAppId then returns
        // null.
        sAppKeys.clear();
        if (arr != null) {
            for (Object item : arr) {
                sAppKeys.add(toKey(item));
            }
        }
    }

    // 初始化appId：只取第一项
    public static synchronized void initAppKeysForJson(JSONArray arr) {
        sAppKeys.clear();
        if (arr != null && !arr.isEmpty()) {
            sAppKeys.add(toKey(arr.get(0)));
        }
    }

    private static String[] toKey(Object item) {
        if (item instanceof JSONObject) {
            JSONObject obj = (JSONObject) item;
            // containsKey, not a null check, chooses the field, so an object with apiKey present
            // but null yields a null id even when appId is set.
            String id = obj.containsKey("apiKey") ? obj.getString("apiKey") : obj.getString("appId");
            String secret = obj.containsKey("apiSecret") ? obj.getString("apiSecret") : obj.getString("appSecret");
            return new String[]{id, secret};
        }
        // A plain item becomes an id with a null secret; a null item is kept as a {null, null}
        // entry, which getAppSecret skips when matching.
        return new String[]{item == null ? null : item.toString(), null};
    }

    public static synchronized String getAppId() {
        return sAppKeys.isEmpty() ? null : sAppKeys.get(0)[0];
    }

    /**
     * appId 对应的 secret；appId 不在列表中时取默认项的
     */
    public static synchronized String getAppSecret(String appId) {
        for (String[] key : sAppKeys) {
            if (key[0] != null && key[0].equals(appId)) {
                return key[1];
            }
        }
        // An unknown or null appId falls back to the first entry's secret: with entries A and B,
        // getAppSecret("C") returns A's secret.
        return sAppKeys.isEmpty() ? null : sAppKeys.get(0)[1];
    }
}
