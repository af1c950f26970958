package com.eldetor.zjjuzhou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.push.PushManager;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.SJWebViewManager;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.sjon.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * 启动页：加载H5页面，注册JS桥 EldeTorTool / SJDeviceInfo / SJWXShareJsBradge。
 * 页面回调统一为 window.SJCallBack(name, data)，在主线程的主WebView中执行。
 */
public class SJActivity extends AppCompatActivity {
    private static final String TAG = "SJActivity";
    public static boolean isDebug;
    // 后台停留超过该秒数再回到前台时显示开屏广告
    public static int BACKGROUND_THRESHOLD = 30;
    // 回到前台时开屏广告的代码位，未设置时不显示
    public static String codeId;

    private static SJActivity instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static String userAgent = "";
    private static String oaId = "";
    private static final JSONObject schemeInfo = new JSONObject();

    private WebView webView;
    private RelativeLayout contentView;
    private FrameLayout splashRootView;
    private View bgImageView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        contentView = findViewById(R.id.webRootView);
        splashRootView = findViewById(R.id.splashRootView);
        bgImageView = findViewById(R.id.bg_image_view);
        webView = findViewById(R.id.webview);
        isDebug = getResources().getBoolean(R.bool.version_debug);
        readSchemeInfo(getIntent());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        userAgent = settings.getUserAgentString();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
                return response != null ? response : super.shouldInterceptRequest(view, request);
            }
        });
        webView.addJavascriptInterface(new EldeTorTool(), "EldeTorTool");
        webView.addJavascriptInterface(new SJDeviceInfo(), "SJDeviceInfo");
        webView.addJavascriptInterface(new SJWXShareJsBradge(), "SJWXShareJsBradge");
        webView.loadUrl(getString(isDebug ? R.string.domain_h5_debug : R.string.domain_h5));

        AppServer.setOAID(getOaId());
        PushManager.getInstance().pushInit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readSchemeInfo(intent);
    }

    // 启动或推送带来的参数，页面通过 getSchemeInfo 读取
    private static void readSchemeInfo(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        schemeInfo.clear();
        schemeInfo.put("fromPush", extras.getBoolean("fromPush", false));
        for (String key : new String[]{"pushType", "pushTitle", "pushContent", "videoId", "pushId", "path"}) {
            schemeInfo.put(key, extras.getString(key, ""));
        }
        schemeInfo.put("pushTime", extras.getLong("pushTime", 0));
    }

    public static Object GetSchemeInfo() {
        return schemeInfo;
    }

    public static Context getCurrentContext() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return instance;
    }

    public static FrameLayout getSplashRootView() {
        return instance.splashRootView;
    }

    public static RelativeLayout getContentView() {
        return instance.contentView;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static String getOaIdReal() {
        return oaId;
    }

    // 没有OAID时用ANDROID_ID代替
    public static String getOaId() {
        return oaId.isEmpty() ? getAndroidId() : oaId;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        String id = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // 移除启动背景图，可重复调用
    public static void rmBGImgView() {
        mainHandler.post(() -> {
            if (instance != null && instance.bgImageView != null && instance.bgImageView.getParent() != null) {
                ((ViewGroup) instance.bgImageView.getParent()).removeView(instance.bgImageView);
            }
        });
    }

    // url 为空时重新加载当前页面
    public static void reloadWeb(String url) {
        mainHandler.post(() -> {
            if (url == null || url.isEmpty()) {
                instance.webView.reload();
            } else {
                instance.webView.loadUrl(url);
            }
        });
    }

    // 在主WebView中执行js，cb 收到js的返回值
    public static void evaluateJs(String js, ValueCallback<String> cb) {
        mainHandler.post(() -> {
            if (instance == null || instance.webView == null) {
                Log.e(TAG, "evaluateJs: 页面未加载 " + js);
                return;
            }
            instance.webView.evaluateJavascript(js, cb);
        });
    }

    public static void callBack(String name, JSONObject data) {
        Log.i(TAG, "callBack: " + name + " " + data);
        evaluateJs("window.SJCallBack && window.SJCallBack(" + JSON.toJSONString(name) + ","
                + JSON.toJSONString(data) + ")", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.getInstance().handlePermissionResult(requestCode, permissions, grantResults);
        // SJDeviceInfo.notifyMsg 申请通知权限（请求码1），授权后发布待发的通知
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && "android.permission.POST_NOTIFICATIONS".equals(permissions[0])) {
            SJDeviceInfo.notifyMsg();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionManager.getInstance().handleAlbumResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // 先关闭可返回的子WebView
        if (SJWebViewManager.canBack()) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (SJDeviceInfo.canBackApp) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        SJWebViewManager.rmWebView();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
