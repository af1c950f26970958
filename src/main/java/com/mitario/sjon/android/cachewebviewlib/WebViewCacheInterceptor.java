/*
 * Caches static WebView resources on disk. interceptRequest handles only http(s) URLs whose path
 * ends in a listed extension. On a miss it fetches the URL with OkHttp, writes the body to a
 * temporary file and renames it into web_cache under the URL's MD5. On a hit it serves that file
 * directly. Returning null lets the WebView load normally. Instances come only from the
 * package-private Builder constructor, which WebViewCacheInterceptorInst calls.
 */
package com.mitario.sjon.android.cachewebviewlib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.mitario.sjon.android.cachewebviewlib.utils.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * WebView 静态资源缓存：首次请求联网并写入磁盘(文件名为 url 的 MD5)，之后直接从磁盘返回。
 */
public class WebViewCacheInterceptor {
    private static final String TAG = "WebViewCache";
    /**
     * Compared against the lower-cased text after the last dot in the URL path. Query strings play
     * no part because getPath excludes them.
     */
    private static final List<String> EXTENSIONS = Arrays.asList(
            "js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "woff", "woff2", "ttf", "ico");

    private final File mCacheDir;
    private final boolean mDebug;
    /**
     * One client serves all requests so connections are pooled. Its calls block whichever thread
     * runs interceptRequest.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    WebViewCacheInterceptor(Builder builder) {
        mCacheDir = new File(builder.mContext.getCacheDir(), "web_cache");
        mDebug = builder.mDebug;
    }

    WebResourceResponse interceptRequest(String url) {
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        // Example: "/static/App.JS" gives "js". A path with no dot gives the whole path
        // lower-cased, which matches no extension.
        String ext = path == null ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (!EXTENSIONS.contains(ext)) {
            return null;
        }
        // The key is the full URL including its query, so one file requested with different query
        // strings is cached separately.
        File file = new File(mCacheDir, MD5Utils.getMD5(url, false));
        try {
            if (!file.exists()) {
                try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        return null;
                    }
                    byte[] bytes = response.body().bytes();
                    mCacheDir.mkdirs();
                    // Writing to .tmp and then renaming means a partly written download never sits
                    // under the final name that the exists check relies on.
                    File tmp = new File(mCacheDir, file.getName() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        out.write(bytes);
                    }
                    tmp.renameTo(file);
                }
                if (mDebug) Log.d(TAG, "缓存资源: " + url);
            } else if (mDebug) {
                Log.d(TAG, "命中缓存: " + url);
            }
            // The open FileInputStream becomes the response body, and the charset is left null.
            return new WebResourceResponse(mimeType(ext), null, new FileInputStream(file));
        } catch (Exception e) {
            if (mDebug) Log.e(TAG, "缓存失败: " + url, e);
            // Any network or disk error falls back to a normal WebView load instead of a failed
            // one.
            return null;
        }
    }

    void clearCache() {
        // listFiles returns null when the directory does not exist yet. Only files directly in
        // web_cache are removed, including leftover .tmp files.
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static String mimeType(String ext) {
        switch (ext) {
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "svg": return "image/svg+xml";
            case "ico": return "image/x-icon";
            case "jpg": return "image/jpeg";
            case "woff": case "woff2": case "ttf": return "font/" + ext;
            // The remaining listed extensions map to image/<ext>, e.g. png to image/png and jpeg
            // to image/jpeg.
            default: return "image/" + ext;
        }
    }

    public static class Builder {
        private final Context mContext;
        private boolean mDebug;

        public Builder(Context context) {
            // Keeps the application context so the builder never holds an activity.
            mContext = context.getApplicationContext();
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }
    }
}
