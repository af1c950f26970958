/*
 * Shows that the WebViewClient set on the launcher's WebView serves a script from disk after the
 * first download, and downloads it again once SJDeviceInfo.clearAppCache runs. A local HttpServer
 * numbers each hit, so a body tells which download it came from.
 */
package com.mitario.sjon.android.cachewebviewlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.eldetor.zjjuzhou.SJDeviceInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher's WebView answers the page's static resources from the disk cache after the first load. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class WebCacheTest {
    private static WebResourceRequest get(String url) {
        // A minimal GET for a sub-resource with no headers, which is all shouldInterceptRequest is
        // handed here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void secondRequestComesFromDiskUntilTheCacheIsCleared() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 takes any free port, so this test cannot clash with AppServerStandIn on 18080.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each download returns v plus the hit count: v1 for the first, v2 for the second.
            byte[] b = ("v" + hits.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            SJActivity a = Page.launch();
            WebView web = a.findViewById(R.id.webview);
            String js = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.js";
            WebResourceResponse first = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(js));
            assertEquals("application/javascript", first.getMimeType());
            assertEquals("v1", body(first));
            // Still v1 with one hit, so the second answer came from disk and not from the server.
            assertEquals("v1", body(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(js))));
            assertEquals(1, hits.get());
            // pages themselves are not cached
            assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(js.replace("app.js", "index.html"))));

            new SJDeviceInfo().clearAppCache("{}");
            // After clearing, the same URL reaches the server again and gets v2.
            assertEquals("v2", body(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(js))));
        } finally {
            // stop(0) closes at once, so the port and its threads do not outlive the test.
            server.stop(0);
        }
    }
}
