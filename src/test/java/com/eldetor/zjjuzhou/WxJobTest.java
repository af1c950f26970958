/*
 * Robolectric tests drive the page's JavaScript bridge objects directly and read back what the
 * page was told through Page.callbacks, with WeChat simulated rather than installed. installWeChat
 * registers a fake WeChat package in the shadow package manager. toWeChat takes the next activity
 * start aimed at WeChat. answer turns an SDK response into the intent WXEntryActivity receives, so
 * the app's own mapping of that answer reaches the page. The token test runs a local HttpServer
 * and routes the WeChat API host to it through WeChatApiOnLoopback; its port is set before the
 * bridge calls and cleared in a finally block.
 */
package com.eldetor.zjjuzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.wxapi.WXEntryActivity;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.share.ShareDialog;
import com.mitario.kwxshare.uzWx.UzWx;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** WeChat login and share from the page. WeChat is absent: the tests play its answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class WxJobTest {
    /**
     * Base64 image used as a fixture: saveBase64Img writes its decoded bytes to a file, and the
     * test re-encodes that file to compare; the share test decodes it into a thumbnail file and
     * also sends it as a data URI.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @After
    public void tearDown() {
        // Removes the receiver registered through UzWx during the test, before the next test
        // launches a new page and registers again.
        UzWx.unregisterReceiver();
    }

    static SJWXShareJsBradge bridge(Activity a) {
        // The shadow WebView records every object added with addJavascriptInterface under its
        // JavaScript name, so the test gets the same instance the page would call; the cast fails
        // if another type was registered under that name.
        return (SJWXShareJsBradge) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("SJWXShareJsBradge");
    }

    static void call(Object bridge, String method, String json) throws Exception {
        // Reflection lets one loop drive many bridge methods with the same JSON argument;
        // Page.idle then runs posted work, so the callback is recorded before the caller reads it.
        bridge.getClass().getMethod(method, String.class).invoke(bridge, json);
        Page.idle();
    }

    static void assertJson(String expected, JSONObject actual) {
        // Both sides are compared as parsed JSONObjects, so key order in the expected text does
        // not matter.
        assertEquals(JSON.parseObject(expected), actual);
    }

    static JSONObject last(String name) {
        List<JSONObject> cbs = Page.callbacks(name);
        // Null when the page got nothing under that name yet, which lets Page.await poll on
        // last(...) != null until the first answer arrives.
        return cbs.isEmpty() ? null : cbs.get(cbs.size() - 1);
    }

    /** Installs WeChat as the SDK checks it: signature, SDK level and pay entry meta-data, launcher activity. */
    static void installWeChat() throws Exception {
        // Reads the SDK's private signature constant so the fake package carries exactly the
        // signature the SDK compares against.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        p.signatures = new Signature[]{new Signature((String) sig.get(null))};
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.metaData = new Bundle();
        // The tests call this after the page launches and before the WeChat bridge calls that
        // depend on it.
        p.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        p.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(p);
        // A MAIN/LAUNCHER activity lets a launch intent for WeChat's package resolve to a
        // component instead of finding nothing.
        ComponentName launcher = new ComponentName(p.packageName, "com.tencent.mm.ui.LauncherUI");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
    }

    /** What the app asked WeChat to open (the SDK's request or WeChat's launcher). */
    static Intent toWeChat() {
        // The one-element array lets the lambda store the intent it polled; each call consumes one
        // recorded start, so tests call this once per request to keep the queue aligned with their
        // requests.
        Intent[] out = new Intent[1];
        Page.await(() -> (out[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", out[0].getComponent().getPackageName());
        return out[0];
    }

    /** WeChat's answer as WeChat delivers it to the app's entry activity. */
    static void answer(Class<? extends Activity> entry, BaseResp resp) {
        Bundle b = new Bundle();
        // toBundle writes the response fields; the extras added next supply the sender package,
        // token key and checksum that go with a delivery from WeChat.
        resp.toBundle(b);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", "b83fcc6cf10d09beb7dbc58f579ad7e9".getBytes());
        // setup runs create, start and resume, so the entry activity handles the intent as it
        // would on a real delivery; Page.idle then flushes the callback it posts to the page.
        Robolectric.buildActivity(entry, i).setup();
        Page.idle();
    }

    @Test
    public void pageCallsWithoutWeChat() throws Exception {
        // WeChat is never installed in this test, so every SDK-backed job must answer code 3 with
        // status false whatever its arguments; one {"text":"t"} payload serves all twelve methods.
        SJActivity a = Page.launch();
        SJWXShareJsBradge b = bridge(a);
        b.isInstalled("{}");
        Page.idle();
        assertJson("{\"installed\":false,\"code\":0}", last("isInstalled"));
        for (String m : new String[]{"auth", "shareText", "shareImage", "shareBase64Image", "shareMusic", "shareVideo",
                "shareWebpage", "shareProgram", "launchMiniProgram", "subscribeMsg", "subscribeMiniProgramMessage",
                "shareMutableImg"}) {
            call(b, m, "{\"text\":\"t\"}");
            assertJson("{\"code\":3,\"status\":false}", last(m));
        }
        // isInstallAPP answers through its return value rather than a callback; the app's own
        // package is always installed, so the second check must be true.
        assertEquals("{\"isInstallAPP\":false}", b.isInstallAPP("{\"packageName\":\"com.tencent.mm\"}"));
        assertEquals("{\"isInstallAPP\":true}", b.isInstallAPP("{\"packageName\":\"" + a.getPackageName() + "\"}"));

        // Clipboard round trip: clipData reports only a status, getClipData sends the text back
        // under its own callback name.
        b.clipData("{\"text\":\"复制的文字\"}");
        assertEquals("复制的文字", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        b.getClipData("{}");
        Page.idle();
        assertEquals(true, last("clipData").get("status"));
        assertEquals("复制的文字", last("getClipData").getString("text"));

        // The saved file must sit in shareData under the external cache dir, and its bytes must
        // re-encode to exactly the fixture string.
        b.saveBase64Img("{\"contentUrl\":\"" + PNG + "\"}");
        Page.idle();
        File saved = new File(last("saveBase64Img").getString("url"));
        assertTrue(last("saveBase64Img").getBooleanValue("status"));
        assertEquals(new File(a.getExternalCacheDir(), "shareData"), saved.getParentFile());
        assertEquals(PNG, Base64.getEncoder().encodeToString(Files.readAllBytes(saved.toPath())));

        // the saved image goes to a WeChat chat as a system share (no SDK, so no install check)
        b.systemShareImg("{\"imgUrl\":\"" + saved + "\",\"scene\":\"session\"}");
        // The system share starts WeChat's ShareImgUI directly, and the path the page gets back is
        // the saved file's path.
        Intent img = toWeChat();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", img.getComponent().getClassName());
        Page.await(() -> last("systemShareImg") != null);
        assertEquals(saved.getPath(), last("systemShareImg").getString("url"));
        // deleteShareImg clears shareData; the count is 1 because only the one saved image was
        // there.
        b.deleteShareImg("{}");
        Page.idle();
        assertEquals(1, last("deleteShareImg").getIntValue("count"));
        assertFalse(saved.exists());

        // Without a name the text is wrapped in a chooser intent; with a package name it goes
        // straight to that package as EXTRA_TEXT.
        b.systemShare("{\"shareTitle\":\"好剧\"}");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("好剧", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        b.systemShare("{\"shareTitle\":\"好剧\",\"name\":\"com.tencent.mm\"}");
        Intent direct = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mm", direct.getPackage());
        assertEquals("好剧", direct.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openShareDialogReportsTheClickAndShares() {
        SJActivity a = Page.launch();
        EldeTorTool tool = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
        // openShare shows a ShareDialog; tapping the friend button must close it, report
        // shareClick under openShare with the video fields copied from the input, and, with WeChat
        // absent, also report code 3 under shareSessionCallback.
        tool.openShare("{\"videoId\":7,\"currentIndex\":2,\"episodeId\":33,\"title\":\"剧名\",\"description\":\"简介\","
                + "\"contentUrl\":\"https://example.com/s/7\",\"useTail\":1}");
        Page.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        dialog.findViewById(R.id.btn_share_friend).performClick();
        Page.idle();
        assertFalse(dialog.isShowing());
        assertJson("{\"code\":0,\"type\":\"openShare\",\"func\":\"shareClick\",\"msg\":\"分享成功\","
                + "\"data\":{\"shareType\":\"friend\",\"videoId\":7,\"currentIndex\":2,\"episodeId\":33}}", last("openShare"));
        assertJson("{\"code\":3,\"status\":false}", last("shareSessionCallback"));
    }

    @Test
    public void authAnswerReachesPageAsWxReceiverMapsIt() throws Exception {
        SJActivity a = Page.launch();
        installWeChat();
        SJWXShareJsBradge b = bridge(a);
        // The fake WeChat is installed after launch, so isInstalled now answers true, and auth
        // must start an SDK request whose command type extra is 1.
        b.isInstalled("{}");
        b.auth("{\"apiKey\":\"wx_app\",\"scope\":\"snsapi_userinfo\"}");
        Page.idle();
        assertEquals(true, last("isInstalled").get("installed"));
        assertEquals(1, toWeChat().getIntExtra("_wxapi_command_type", 0));

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.code = "CODE-1";
        ok.lang = "zh_CN";
        ok.country = "CN";
        answer(WXEntryActivity.class, ok);
        assertJson("{\"country\":\"CN\",\"code\":\"CODE-1\",\"lang\":\"zh_CN\",\"status\":true}", last("auth"));
        // Auth maps SDK error codes to page codes: user cancel gives 1, auth denied 2, a general
        // error -1, each with status false; share answers below map differently (cancel gives 2,
        // denied gives 4).
        int[][] codes = {{BaseResp.ErrCode.ERR_USER_CANCEL, 1}, {BaseResp.ErrCode.ERR_AUTH_DENIED, 2}, {BaseResp.ErrCode.ERR_COMM, -1}};
        for (int[] c : codes) {
            SendAuth.Resp r = new SendAuth.Resp();
            r.errCode = c[0];
            answer(WXEntryActivity.class, r);
            assertJson("{\"code\":" + c[1] + ",\"status\":false}", last("auth"));
        }
    }

    @Test
    public void sharesReachWeChatAndItsAnswersMap() throws Exception {
        SJActivity a = Page.launch();
        installWeChat();
        SJWXShareJsBradge b = bridge(a);
        // openUrl first: it swaps ActivityThread's Instrumentation, which under Robolectric also holds receivers
        b.openUrl("{\"apiKey\":\"wx_app\",\"url\":\"https://example.com/\"}");
        // toWeChat consumes the OpenWebview request; a default response (errCode 0) must reach the
        // page as code 0 with status true.
        toWeChat();
        OpenWebview.Resp opened = new OpenWebview.Resp();
        answer(WXEntryActivity.class, opened);
        assertJson("{\"code\":0,\"status\":true}", last("openUrl"));

        // The thumbnail is a real file written from the fixture bytes, and every share request
        // below shares the apiKey, title, description and thumb fields in common.
        File png = new File(a.getCacheDir(), "t.png");
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        String common = "\"apiKey\":\"wx_app\",\"title\":\"剧名\",\"description\":\"简介\",\"thumb\":\"" + png + "\",";
        String[][] shares = {
            {"shareImage", "\"contentUrl\":\"" + png + "\""},
            {"shareBase64Image", "\"contentUrl\":\"data:image/png;base64," + PNG + "\""},
            {"shareMusic", "\"musicUrl\":\"https://example.com/m\""},
            {"shareVideo", "\"contentUrl\":\"https://example.com/v\""},
            {"shareWebpage", "\"contentUrl\":\"https://example.com/p\",\"scene\":\"session\""},
            {"shareProgram", "\"webpageUrl\":\"https://example.com/p\",\"userName\":\"gh_1\",\"path\":\"pages/a\""},
            {"subscribeMsg", "\"templateId\":\"T-1\",\"scene\":1000"},
            {"subscribeMiniProgramMessage", "\"miniProgramAppId\":\"wx_mini\""},
            {"shareText", "\"text\":\"快来看\",\"scene\":\"timeline\""},
        };
        // Each share must start exactly one WeChat activity; consuming it here keeps later
        // toWeChat calls aligned with their own requests.
        for (String[] s : shares) {
            call(b, s[0], "{" + common + s[1] + "}");
            toWeChat();
        }
        // Share errors map as follows: OK gives 0, user cancel 2, general error -1, send failed 3,
        // unsupported 5, auth denied 4; status is true only when the mapped code is 0. Answers
        // land under shareText because it was the last share sent.
        int[][] codes = {{BaseResp.ErrCode.ERR_OK, 0}, {BaseResp.ErrCode.ERR_USER_CANCEL, 2}, {BaseResp.ErrCode.ERR_COMM, -1},
                {BaseResp.ErrCode.ERR_SENT_FAILED, 3}, {BaseResp.ErrCode.ERR_UNSUPPORT, 5}, {BaseResp.ErrCode.ERR_AUTH_DENIED, 4}};
        for (int[] c : codes) {
            SendMessageToWX.Resp r = new SendMessageToWX.Resp();
            r.errCode = c[0];
            answer(WXEntryActivity.class, r);
            assertJson("{\"code\":" + c[1] + ",\"status\":" + (c[1] == 0) + "}", last("shareText"));
        }

        // Returning from a mini program reports eventType back, and extMsg reaches the page as a
        // string rather than a nested object.
        b.launchMiniProgram("{\"apiKey\":\"wx_app\",\"userName\":\"gh_1\",\"path\":\"pages/a\"}");
        toWeChat();
        WXLaunchMiniProgram.Resp back = new WXLaunchMiniProgram.Resp();
        back.extMsg = "{\"from\":\"mini\"}";
        answer(WXEntryActivity.class, back);
        assertJson("{\"eventType\":\"back\",\"extMsg\":\"{\\\"from\\\":\\\"mini\\\"}\"}", last("launchMiniProgram"));

        // a mini-program card without its thumbnail is refused by the SDK
        b.shareProgram("{\"apiKey\":\"wx_app\",\"webpageUrl\":\"https://example.com/p\",\"userName\":\"gh_1\"}");
        // The refusal is awaited because it can arrive after the call returns; it must come
        // exactly once, as code -1 with the "sendReq fail" message.
        Page.await(() -> Page.callbacks("shareProgram").size() == 1);
        assertJson("{\"msg\":\"sendReq fail\",\"code\":-1,\"status\":false}", last("shareProgram"));
    }

    @Test
    public void getTokenAsksWeChatTokenApi() throws Exception {
        List<String> asked = new ArrayList<>();
        // Port 0 takes a free port. The handler pulls the code out of the query: the code "bad"
        // gets an errcode body, and any other code gets tokens built from it; for example, C2
        // yields AT-C2, RT-C2 and OID-C2.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/sns/oauth2/access_token", ex -> {
            String q = ex.getRequestURI().getQuery();
            asked.add(q);
            String code = q.replaceAll(".*code=([^&]*).*", "$1");
            byte[] body = ("bad".equals(code) ? "{\"errcode\":40029,\"errmsg\":\"invalid code\"}"
                    : "{\"access_token\":\"AT-" + code + "\",\"expires_in\":7200,\"refresh_token\":\"RT-" + code
                    + "\",\"openid\":\"OID-" + code + "\",\"scope\":\"snsapi_userinfo\"}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        api.start();
        // The port must be set before any request, since openConnection reads it on every
        // connection; install itself only acts once per JVM.
        WeChatApiOnLoopback.port = api.getAddress().getPort();
        WeChatApiOnLoopback.install();
        try {
            SJActivity a = Page.launch();
            SJWXShareJsBradge b = bridge(a);
            // initAppKeys stores the secret for wx_app, which getToken must then send along with
            // the code, as the second recorded query shows.
            b.initAppKeys("{\"appkeys\":[{\"apiKey\":\"wx_app\",\"apiSecret\":\"secret_1\"}]}");
            b.getToken("{\"code\":\"bad\"}");
            Page.await(() -> last("getToken") != null);
            // An errcode reply from the API must reach the page as code 3 with status false.
            assertJson("{\"code\":3,\"status\":false}", last("getToken"));
            b.getToken("{\"code\":\"C2\"}");
            Page.await(() -> Page.callbacks("getToken").size() == 2);
            assertJson("{\"accessToken\":\"AT-C2\",\"code\":0,\"dynamicToken\":\"RT-C2\",\"expires\":7200,\"openId\":\"OID-C2\",\"status\":true}",
                    last("getToken"));
            assertEquals("appid=wx_app&secret=secret_1&code=C2&grant_type=authorization_code", asked.get(1));
        } finally {
            // Clearing the port sends later requests for the WeChat host back through the JDK
            // handler, even though the factory stays installed.
            WeChatApiOnLoopback.port = 0;
            api.stop(0);
        }
    }

    /**
     * The token API is a fixed https host: while port is set, connections to api.weixin.qq.com go to plain
     * http on loopback; every other https URL keeps the JDK's own handler.
     */
    static class WeChatApiOnLoopback {
        /**
         * Volatile because openConnection reads it on whichever thread makes the request, not on
         * the test thread that sets it.
         */
        static volatile int port;
        /**
         * URL.setURLStreamHandlerFactory may be set only once per JVM and throws on a second call,
         * so this flag keeps repeated installs harmless.
         */
        private static boolean installed;

        static synchronized void install() throws IOException {
            if (installed) return;
            // Built before the factory exists, so this URL keeps the JDK's https handler; new
            // URL(jdkHttps, spec) reuses that handler for https specs, which keeps other hosts off
            // this factory.
            URL jdkHttps = new URL("https://localhost/");
            // Returning null for every protocol but https leaves the JDK's default handlers in
            // place for them.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // getFile keeps both the path and the query, so the local server sees the same
                    // request line the real host would.
                    return port != 0 && "api.weixin.qq.com".equals(u.getHost())
                            ? new URL("http", "127.0.0.1", port, u.getFile()).openConnection()
                            : new URL(jdkHttps, u.toExternalForm()).openConnection();
                }
            });
            installed = true;
        }
    }
}
