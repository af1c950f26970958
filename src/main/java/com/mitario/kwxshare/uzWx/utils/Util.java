package com.mitario.kwxshare.uzWx.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mitario.kwxshare.share.AppKeysData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {
    private static final String TAG = "Util";

    /**
     * GET 请求，返回响应体；非 200 或出错时返回 null
     */
    public static byte[] httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting is capped at 10 s and each read wait at 15 s, so a dead host holds the
            // caller for at most about that long before null is returned.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // Any status other than 200, such as 204 or 404, yields null rather than an empty
            // array.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "httpGet fail, code: " + conn.getResponseCode() + " url: " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads in 8 KB chunks until end of stream, and the whole body is held in memory.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "httpGet exception: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 微信 appId：页面下发的 appKey 优先，否则取清单 meta-data "appid"
     */
    public static String getAppId(Context context) {
        String appId = AppKeysData.getAppId();
        if (!TextUtils.isEmpty(appId)) {
            return appId;
        }
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // meta.get returns whatever type the manifest value was parsed to, and toString turns
            // a numeric value into text.
            Object value = meta == null ? null : meta.get("appid");
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * fs:// 指应用外部文件目录，file:// 去掉前缀
     */
    public static String localPath(Context context, String path) {
        if (path.startsWith("fs://")) {
            return new java.io.File(context.getExternalFilesDir(null), path.substring(5)).getPath();
        }
        return path.startsWith("file://") ? path.substring(7) : path;
    }
}
