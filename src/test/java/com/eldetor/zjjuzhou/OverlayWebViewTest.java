/*
 * Exercises the overlay web views that the page opens over the main one through EldeTorTool. Cases
 * cover adding with a size and position, the load-finished callback, the close event sent through
 * the overlay's SJCallback bridge, running script, resizing, hiding, removing, the back key,
 * unknown ids and the load timeout. Each test launches a fresh activity and takes the main bridge.
 * Results are read through Page from the scripts the app ran, after idling the main looper so
 * posted work has run.
 */
package com.eldetor.zjjuzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.SJWebViewManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Overlay web views: SJWebViewManager through EldeTorTool and the sub-view bridge SJCallback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class OverlayWebViewTest {
    /**
     * Set by start() at the top of every test; the helpers below rely on both fields.
     */
    private SJActivity a;
    private EldeTorTool tool;

    /**
     * addWebView answers at once with a JSON status and the new id. The params w, h, x and y are
     * in dp, as the density checks in the lifecycle test show.
     */
    private int add(boolean canBack) {
        JSONObject r = JSON.parseObject(tool.addWebView("{\"url\":\"http://127.0.0.1:18080/h5/sub\",\"canBack\":" + canBack
                + ",\"params\":{\"w\":200,\"h\":100,\"x\":10,\"y\":20}}"));
        assertEquals(true, r.get("status"));
        Page.idle();
        return r.getIntValue("webViewId");
    }

    private WebView sub(int id) {
        // Overlays are found on the activity's content view by a tag equal to their id. Null means
        // the view is gone.
        return SJActivity.getContentView().findViewWithTag(id);
    }

    private static JSONObject last(String name) {
        Page.idle();
        // Idles first so posted callbacks are recorded, then returns the newest one. It throws if
        // none has arrived.
        return Page.callbacks(name).get(Page.callbacks(name).size() - 1);
    }

    private void start() {
        a = Page.launch();
        tool = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
        // Calling jsCallback with empty JSON makes the app answer with data "jsCallback". The
        // lifecycle test checks this as proof the bridge round trip works.
        tool.jsCallback("{}");
        Page.idle();
    }

    @Test
    public void overlayWebViewLifecycle() {
        start();
        assertEquals("jsCallback", Page.awaitCallback("jsCallback").getJSONObject("msg").getString("data"));
        int id = add(false);
        WebView web = sub(id);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
        float d = a.getResources().getDisplayMetrics().density;
        // Example: at density 2, w 200 becomes 400 px and y 20 becomes a top margin of 40 px.
        assertEquals(Math.round(200 * d), lp.width);
        assertEquals(Math.round(20 * d), lp.topMargin);
        assertEquals("http://127.0.0.1:18080/h5/sub", shadowOf(web).getLastLoadedUrl());

        // Calls the overlay client's onPageFinished directly to simulate the page finishing its
        // load.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:18080/h5/sub");
        JSONObject finished = last("jsCallback");
        assertEquals("onPageFinished", finished.getJSONObject("msg").getString("data"));
        assertEquals(id, finished.getIntValue("webViewId"));
        // 加载完成后不再超时移除
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(web, sub(id));

        ((SJWebViewManager.JsBradge) shadowOf(web).getJavascriptInterface("SJCallback")).onCallback("{\"event\":\"close\"}");
        assertEquals("close", last("jsCallback").getJSONObject("msg").getString("event"));

        // These three calls take effect after idle. sendWebMsg shows up as a javascript: URL
        // loaded into the overlay.
        tool.sendWebMsg("{\"webViewId\":" + id + ",\"jsString\":\"show(1)\"}");
        tool.changeWebParams("{\"webViewId\":" + id + ",\"params\":{\"w\":50,\"h\":60,\"x\":5,\"y\":0}}");
        tool.webVisible("{\"webViewId\":" + id + ",\"visible\":false}");
        Page.idle();
        assertEquals("javascript:show(1)", shadowOf(web).getLastLoadedUrl());
        assertEquals(Math.round(50 * d), web.getLayoutParams().width);
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Each of the three operations reports "success" under its own callback name.
        for (String name : new String[]{"sendWebMsg", "changeWebParams", "webVisible"}) {
            assertEquals(name, "success", Page.awaitCallback(name).getJSONObject("msg").getString("data"));
        }

        tool.rmWebView("{\"webViewId\":" + id + "}");
        Page.idle();
        assertNull(sub(id));
        // Removal destroys the WebView as well as detaching it.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals("success", Page.awaitCallback("rmWebView").getJSONObject("msg").getString("data"));
    }

    @Test
    public void backKeyClosesCanBackView() {
        start();
        int id = add(true);
        // a canBack view the page removed itself is no longer what the back key closes
        int removed = add(true);
        tool.rmWebView("{\"webViewId\":" + removed + "}");
        // Back closes the remaining canBack overlay instead of finishing the activity, and
        // rmWebView reports which id was removed.
        a.onBackPressed();
        Page.idle();
        assertNull(sub(id));
        assertFalse(a.isFinishing());
        assertEquals(id, last("rmWebView").getJSONObject("msg").getIntValue("webViewId"));
    }

    @Test
    public void idThatIsNotThereAnswersNotFound() {
        start();
        // Id 1 has no overlay because none was added. One JSON object carries every field the four
        // calls read.
        String ref = "{\"webViewId\":1,\"visible\":true,\"jsString\":\"x()\",\"params\":{\"w\":1}}";
        tool.sendWebMsg(ref);
        tool.changeWebParams(ref);
        tool.webVisible(ref);
        tool.rmWebView(ref);
        for (String name : new String[]{"sendWebMsg", "changeWebParams", "webVisible", "rmWebView"}) {
            // Each call answers under its own name with the same not-found message.
            assertEquals(name, "未找到 webView", last(name).getJSONObject("msg").getString("data"));
        }
    }

    @Test
    public void pageThatDoesNotLoadIn5sIsRemoved() {
        start();
        int id = add(false);
        // With no onPageFinished within 5 seconds of adding, the overlay is removed. The page then
        // gets onReceivedError with error "outTime" and the id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject out = last("jsCallback").getJSONObject("msg");
        assertEquals("onReceivedError", out.getString("data"));
        assertEquals("outTime", out.getString("error"));
        assertEquals(id, out.getIntValue("webViewId"));
        assertNull(sub(id));
    }
}
