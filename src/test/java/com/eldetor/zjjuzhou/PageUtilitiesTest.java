/*
 * Exercises the page utility bridges and checks their effects through Robolectric's shadows or
 * through the callbacks the page receives. Each test launches SJActivity, fetches a bridge by its
 * JavaScript interface name and calls it with a JSON string. Calls that post work to the main
 * thread are followed by Page.idle before anything is checked; calls that answer from background
 * work are waited on with Page.awaitCallback or Page.await.
 */
package com.eldetor.zjjuzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.common.WebViewActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** In-app browser and page utilities through EldeTorTool, SJDeviceInfo and SJWXShareJsBradge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class PageUtilitiesTest {
    /**
     * Assigned by each test before bridge is called, since bridge reads the WebView from it.
     */
    private SJActivity a;

    private Object bridge(String name) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface(name);
    }

    @Test
    public void openWebViewShowsPageAndOpenUrlNeedsWeChat() {
        a = Page.launch();
        ((EldeTorTool) bridge("EldeTorTool")).openWebView("{\"title\":\"用户协议\",\"url\":\"http://127.0.0.1:18080/h5/agreement\"}");
        Page.idle();
        // openWebView starts another activity instead of loading into this page; the started
        // intent is replayed into WebViewActivity to check its title and URL.
        Intent started = shadowOf(a).getNextStartedActivity();
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals("用户协议", ((TextView) w.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://127.0.0.1:18080/h5/agreement", shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());

        ((SJWXShareJsBradge) bridge("SJWXShareJsBradge")).openUrl("{\"url\":\"http://127.0.0.1:18080/h5\"}");
        // No WeChat is installed in this test, and openUrl answers code 3.
        assertEquals(3, Page.awaitCallback("openUrl").getIntValue("code"));
    }

    @Test
    public void backKeyReloadAndToasts() {
        a = Page.launch();
        SJDeviceInfo info = (SJDeviceInfo) bridge("SJDeviceInfo");
        // The page's canBack flag decides what back does: false keeps the activity open, true lets
        // it finish.
        info.canBack("{\"canBack\":false}");
        a.onBackPressed();
        assertFalse(a.isFinishing());
        info.canBack("{\"canBack\":true}");
        a.onBackPressed();
        assertTrue(a.isFinishing());

        WebView web = a.findViewById(R.id.webview);
        // A url loads that url; an empty object reloads the current page instead, counted once by
        // the shadow.
        info.reloadWeb("{\"url\":\"http://127.0.0.1:18080/h5/other\"}");
        info.reloadWeb("{}");
        Page.idle();
        assertEquals("http://127.0.0.1:18080/h5/other", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        EldeTorTool tool = (EldeTorTool) bridge("EldeTorTool");
        tool.showToast("{\"message\":\"已收藏\"}");
        Page.idle();
        Toast toast = ShadowToast.getLatestToast();
        // The toast has a custom view, so its text is read from toast_text.
        assertEquals("已收藏", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        tool.showToastCenter("{\"message\":\"居中\"}");
        Page.idle();
        // showToastCenter is told apart only by its centered gravity.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void deviceInfoSafeInsetAndSchemeInfo() {
        // Extras on the launch intent come back from getSchemeInfo; fromPush is false for a plain
        // launch.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("videoId", "12").putExtra("path", "/pages/play");
        a = Robolectric.buildActivity(SJActivity.class, launch).setup().get();
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SJDeviceInfo info = (SJDeviceInfo) bridge("SJDeviceInfo");
        JSONObject scheme = JSON.parseObject(info.getSchemeInfo("{}"));
        assertEquals("12", scheme.getString("videoId"));
        assertEquals("/pages/play", scheme.getString("path"));
        assertEquals(false, scheme.get("fromPush"));

        // Before isReadAndAgree is stored, deviceId is empty even though ANDROID_ID is set;
        // afterwards it returns ANDROID_ID.
        assertEquals("", JSON.parseObject(info.getSystemInfoSync("{}")).getString("deviceId"));
        // commit writes synchronously, so the next getSystemInfoSync already sees the flag.
        a.getSharedPreferences("read_agree", Context.MODE_PRIVATE).edit().putBoolean("isReadAndAgree", true).commit();
        JSONObject sys = JSON.parseObject(info.getSystemInfoSync("{}"));
        assertEquals("a1b2c3", sys.getString("deviceId"));
        assertEquals("android", sys.getString("platform"));
        assertTrue(sys.containsKey("safeAreaInsets"));

        ((EldeTorTool) bridge("EldeTorTool")).getSafeInset("{}");
        // getSafeInset answers through the page callback, not through its return value.
        JSONObject inset = Page.awaitCallback("getSafeInset");
        assertTrue(inset.containsKey("SafeInsetTop") && inset.containsKey("SafeInsetBottom"));
    }

    @Test
    public void appCacheSizeAndClearWithWebCache() throws Exception {
        // External storage must report mounted for getExternalCacheDir to return a directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a = Page.launch();
        File external = a.getExternalCacheDir();
        File web = new File(a.getCacheDir(), "web_cache");
        web.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(external, "cover.jpg"))) {
            o.write(new byte[1234]);
        }
        new File(web, "page").createNewFile();
        SJDeviceInfo info = (SJDeviceInfo) bridge("SJDeviceInfo");
        info.getAppCache("{}");
        // The web_cache file is empty, so the total equals the cover's 1234 bytes whether or not
        // web_cache is counted.
        assertEquals(1234, Page.awaitCallback("getAppCache").getLongValue("size"));
        info.clearAppCache("{}");
        assertEquals(true, Page.awaitCallback("clearAppCache").get("clearAppCache"));
        assertFalse(new File(external, "cover.jpg").exists());
        // web.list() returns null for a missing directory, so this also shows web_cache itself is
        // kept while its contents are removed.
        assertEquals(0, web.list().length);
    }

    @Test
    public void downloadAppSavesPackageAndOpensInstaller() throws Exception {
        // Port 0 takes a free port; the handler declares and sends a 20000-byte body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, 20000);
            ex.getResponseBody().write(new byte[20000]);
            ex.close();
        });
        server.start();
        try {
            a = Page.launch();
            ((SJDeviceInfo) bridge("SJDeviceInfo")).downloadApp("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk\"}");
            Intent[] install = new Intent[1];
            // The installer is started from the application context, so the application's shadow
            // is polled until the download finishes.
            Page.await(() -> (install[0] = shadowOf(a.getApplication()).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The file is saved under the URL's last path segment in the external downloads
            // directory, with every byte the server sent.
            assertEquals(20000, new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").length());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }
}
