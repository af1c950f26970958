/*
 * Static HTTP helper that sends GET, JSON POST and form POST requests to a base URL chosen from
 * debug or release resources and attaches a shared set of headers to each. `init` must run before
 * any request, because it fills `BASE_URL`, `APP_ID` and `BRAND` and stores the `Context` that
 * `buildHeaders` later uses for the `ANDROID_ID` fallback and `UserManager`. Each public method
 * builds a `Request`, then hands it to `executeRequest`, which logs it and enqueues it on the
 * shared `OkHttpClient`. Results are parsed as a JSON object and delivered on the main thread
 * through `RequestCallback`. All fields are static, so every caller in the process shares them,
 * and a value given to `setOAID` applies from the next request on.
 */
package com.mitario.duanjumodule.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.sjon.android.cachewebviewlib.utils.MD5Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
    private static final String TAG = "AppServer";
    /**
     * Media type for `postJson` bodies.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Defaults that hold only until `init` and `setOAID` replace them. `BASE_URL` is joined to the
     * path by plain string concatenation, so exactly one side should supply the separating slash.
     */
    private static String BASE_URL = "https://api.example/";
    private static String APP_ID = "";
    private static String OAID = "";
    private static String BRAND = "other";

    /**
     * Stored as passed to `init` and read by `buildHeaders` on every request.
     */
    private static Context context;
    /**
     * One client serves every request, with 10-second connect, read and write timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * OkHttp runs `enqueue` callbacks on a background thread, so results are posted through this
     * main-looper handler so that `RequestCallback` methods run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * For each request at most one of these methods is called, and only when the callback passed
     * in is non-null. `onSuccess` gets the parsed top-level JSON object, and `onError` gets either
     * the network exception message or a fixed status or parse message.
     */
    public interface RequestCallback {
        void onSuccess(JSONObject data);
        void onError(String message);
    }

    /**
     * `APP_ID` becomes the MD5 of the package name and `BRAND` the manufacturer in lower case. The
     * `R.bool.version_debug` resource then picks the debug or release domain string.
     */
    public static void init(Context ctx) {
        context = ctx;
        String appPackage = context.getPackageName();
        APP_ID = MD5Utils.getMD5(appPackage,false);
        BRAND = UIUtils.getManuFacturerInVersion().toLowerCase();

        Log.d(TAG, "应用包名: " + appPackage);
        Log.d(TAG, "MD5后的包名: " + APP_ID);
        Log.d(TAG, "手机品牌: " + BRAND);
        if (context.getResources().getBoolean(R.bool.version_debug)){
            BASE_URL = ctx.getString(R.string.domain_debug);
        }else {
            BASE_URL = ctx.getString(R.string.domain_release);
        }
    }

    /**
     * A null or empty value here makes the next `buildHeaders` call fall back to the device
     * `ANDROID_ID` and store that in `OAID`.
     */
    public static void setOAID(String oaidValue) {
        Log.d(TAG, "设置OAID: " + oaidValue);
        OAID = oaidValue;
    }

    /**
     * Query parameters are appended by `buildUrlWithParams`. For example, path `"list"` with
     * `{page=1}` requests `BASE_URL + "list?page=1"`.
     */
    public static void get(String path, Map<String, String> extraHeaders,
                           Map<String, String> params, RequestCallback callback) {
        String url = buildUrlWithParams(BASE_URL + path, params);
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.headers(buildHeaders(extraHeaders));
        executeRequest(requestBuilder.build(), callback);
    }

    public static void postJson(String path, Map<String, String> extraHeaders,
                                JSONObject jsonBody, RequestCallback callback) {
        String url = BASE_URL + path;
        // `jsonBody` must be non-null, because its `toString()` output becomes the body.
        RequestBody body = RequestBody.create(jsonBody.toString(), JSON);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);
        requestBuilder.headers(buildHeaders(extraHeaders));
        executeRequest(requestBuilder.build(), callback);
    }
    
    public static void postForm(String path, Map<String, String> extraHeaders,
                              Map<String, String> formData, RequestCallback callback) {
        String url = BASE_URL + path;
        
        // 创建表单请求体
        FormBody.Builder formBuilder = new FormBody.Builder();
        // A null `formData` still produces a POST, with an empty form body.
        if (formData != null) {
            for (Map.Entry<String, String> entry : formData.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        RequestBody formBody = formBuilder.build();
        
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(formBody);
        
        // 使用buildHeaders方法构建请求头，然后添加表单特定的Content-Type
        Map<String, String> headersWithForm = new HashMap<>(extraHeaders != null ? extraHeaders : new HashMap<>());
        headersWithForm.put("Content-Type", "application/x-www-form-urlencoded");
        requestBuilder.headers(buildHeaders(headersWithForm));
        
        executeRequest(requestBuilder.build(), callback);
    }
    
    /**
     * Headers are added in this order: `Appid`, `model`, `Authorization`, the optional `uuid`,
     * `Content-Type`, then the extras. Because `add` appends rather than replaces, an extra whose
     * name is already present is sent as a second value.
     */
    private static Headers buildHeaders(Map<String, String> extraHeaders) {
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("Appid", APP_ID);
        headersBuilder.add("model", BRAND);
        // The fallback writes `ANDROID_ID` into `OAID` itself, so later requests reuse it without
        // another lookup. It needs the `context` stored by `init`.
        if (OAID == null || OAID.isEmpty()) {
            OAID = Settings.Secure.getString(AppServer.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        headersBuilder.add("Authorization", "Bearer " + OAID);
        String uid = UserManager.getInstance(context).getUserInfo().getUuid();
        // The `uuid` header is sent only when the stored user has a non-empty uuid.
        if (uid != null && !uid.isEmpty()){
            headersBuilder.add("uuid", uid);
        }
        headersBuilder.add("Content-Type", "application/json");
        
        if (extraHeaders != null) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                headersBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        return headersBuilder.build();
    }

    /**
     * Logs the URL, headers and body, then enqueues the call asynchronously, so this method
     * returns before any callback runs.
     */
    private static void executeRequest(Request request, RequestCallback callback) {
        // 打印完整的请求信息，便于调试
        Log.d(TAG, "执行请求 URL: " + request.url().toString());

        // 打印请求头
        Headers headers = request.headers();
        StringBuilder headerInfo = new StringBuilder("请求Headers:\n");
        for (int i = 0; i < headers.size(); i++) {
            headerInfo.append(headers.name(i)).append(": ").append(headers.value(i)).append("\n");
        }
        Log.d(TAG, "执行请求 Headers: " + headerInfo.toString());

        // 打印请求参数（body）
        try {
            RequestBody body = request.body();
            if (body != null) {
                // 识别请求类型
                String contentType = "未知";
                // A body without a content type is logged with a placeholder label and then falls
                // through to the `FormBody` check.
                if (body.contentType() != null) {
                    contentType = body.contentType().toString();
                }
                Log.d(TAG, "请求类型: " + contentType);
                
                // A JSON body is written into an okio `Buffer` so it can be read back as UTF-8.
                // Form bodies are listed pair by pair instead, and any exception during logging is
                // caught so it cannot stop the request from being sent.
                if (body.contentType() != null && contentType.contains("application/json")) {
                    // JSON请求体
                    Buffer buffer = new Buffer();
                    body.writeTo(buffer);
                    Log.d(TAG, "请求参数: " + buffer.readUtf8());
                } else if (body instanceof FormBody) {
                    // Form表单请求体
                    FormBody formBody = (FormBody) body;
                    StringBuilder formParams = new StringBuilder("请求参数:\n");
                    for (int i = 0; i < formBody.size(); i++) {
                        formParams.append(formBody.name(i)).append(": ").append(formBody.value(i)).append("\n");
                    }
                    Log.d(TAG, formParams.toString());
                } else {
                    Log.d(TAG, "请求体类型无法解析参数");
                }
            } else {
                Log.d(TAG, "请求无参数");
            }
        } catch (Exception e) {
            Log.e(TAG, "打印请求参数失败: " + e.getMessage());
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "请求失败: " + e.getMessage());
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read in full before the status check, so error responses are
                    // logged too.
                    String responseData = response.body().string();
                    Log.d(TAG, "响应数据: " + responseData);

                    if (response.isSuccessful()) {
                        if (callback != null) {
                            try {
                                // The JSON is parsed on the background thread. A body that is not
                                // a JSON object, such as a top-level array, goes to `onError` with
                                // the parse message instead.
                                JSONObject json = new JSONObject(responseData);
                                mainHandler.post(() -> callback.onSuccess(json));
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON解析错误: " + e.getMessage());
                                mainHandler.post(() -> callback.onError("JSON解析错误"));
                            }
                        }
                    } else {
                        Log.e(TAG, "请求失败，状态码: " + response.code());
                        if (callback != null) {
                            mainHandler.post(() -> callback.onError("请求失败，状态码: " + response.code()));
                        }
                    }
                } finally {
                    // Closing the response in `finally` releases the connection even when parsing
                    // fails or a callback is skipped.
                    response.close();
                }
            }
        });
    }

    /**
     * Returns the base URL unchanged when there are no parameters. Otherwise it appends `?`, or
     * `&` when a query already exists, then `key=value` pairs joined by `&` in the map's iteration
     * order. For example, `"a"` with `{y=2}` gives `"a?y=2"`, and `"a?x=1"` with `{y=2}` gives
     * `"a?x=1&y=2"`.
     */
    private static String buildUrlWithParams(String baseUrl, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return baseUrl;
        }

        StringBuilder urlBuilder = new StringBuilder(baseUrl);
        if (!baseUrl.contains("?")) {
            urlBuilder.append("?");
        } else if (!baseUrl.endsWith("&")) {
            urlBuilder.append("&");
        }

        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                urlBuilder.append("&");
            }
            urlBuilder.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }

        return urlBuilder.toString();
    }
}
