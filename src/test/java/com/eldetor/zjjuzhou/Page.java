/*
 * Test support that plays the web page's role. The Web shadow records every script the app
 * evaluates in any WebView. For guarded calls of the form window.f && window.g(...), it answers
 * the app's callback with the value registered in answers, or "null". launch clears recorded state
 * and static singletons by reflection before building a new SJActivity. callbacks and listener
 * parse the recorded scripts back into JSON. await polls the main looper so results produced on
 * other threads can be seen.
 */
package com.eldetor.zjjuzhou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side in tests: every script the app runs in a WebView is recorded, and a page function
 * that the app calls for a value (UIUtils.callbackH5ListenerWithResult) answers from {@link #answers}.
 * Use with {@code @Config(shadows = Page.Web.class)}.
 */
public class Page {
    /**
     * Shared by all WebViews and all tests. launch clears it, and readers copy it before
     * iterating.
     */
    public static final List<String> scripts = new ArrayList<>();
    /** page function name -> the JSON value it returns */
    public static final Map<String, String> answers = new HashMap<>();
    /**
     * Matches scripts ending in window.SJCallBack(name,json). Group 1 is the quoted name or null,
     * and group 2 is the JSON argument. DOTALL lets the payload span lines.
     */
    private static final Pattern CALLBACK = Pattern.compile("window\\.SJCallBack\\((\"[^\"]*\"|null),(.*)\\)$", Pattern.DOTALL);
    /**
     * Matches window.f && window.g(args). Group 1 is the guarded name f and group 2 is the
     * argument text. The second name is not checked against the first.
     */
    private static final Pattern LISTENER = Pattern.compile("^window\\.(\\w+) && window\\.\\w+\\((.*)\\)$", Pattern.DOTALL);

    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calls the ShadowWebView version first so its own bookkeeping still happens before
            // recording.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            Matcher m = LISTENER.matcher(script);
            // Only scripts that pass a callback get an answer. An unregistered function answers
            // the JSON literal null.
            if (callback != null && m.find()) {
                callback.onReceiveValue(answers.getOrDefault(m.group(1), "null"));
            }
        }
    }

    /** Singletons that keep the first activity or an open player: each test starts as a new process would. */
    private static final String[][] SINGLETONS = {
            {"com.eldetor.zjjuzhou.PermissionManager", "instance"}, {"com.eldetor.zjjuzhou.push.PushManager", "instance"},
            {"com.eldetor.zjjuzhou.apppay.SJPayTool", "mSJPayTool"}, {"com.mitario.duanjumodule.login.LoginManager", "instance"},
            {"com.mitario.duanjumodule.aliLogin.AliOneKeyLoginUtil", "instance"}, {"com.mitario.duanjumodule.pay.PayManager", "instance"},
            {"com.mitario.duanjumodule.share.ShareManager", "instance"}, {"com.mitario.duanjumodule.user.UserManager", "instance"},
            {"com.mitario.duanjumodule.video.NewMediaFragment", "instanceRef"}, {"com.mitario.duanjumodule.EldeTorTool", "mNewMediaFragment"},
            {"com.mitario.duanjumodule.EldeTorTool", "mDramaRecommendFragment"}};

    /** Starts the launcher as Android does and forgets what earlier tests recorded. */
    public static SJActivity launch() {
        scripts.clear();
        answers.clear();
        try {
            for (String[] s : SINGLETONS) {
                // Each listed static field is set to null so the next access creates a fresh
                // object. A missing class or field fails the test at once rather than letting
                // state leak between tests.
                java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() runs the activity lifecycle through resume, and the idle after it flushes work
        // posted during startup.
        SJActivity activity = Robolectric.buildActivity(SJActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void await(BooleanSupplier done) {
        // Polls every 20 ms for up to 10 s, idling the main looper each time so work posted back
        // from background threads runs.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What the page received through window.SJCallBack under this name, in order. */
    public static List<JSONObject> callbacks(String name) {
        List<JSONObject> out = new ArrayList<>();
        // Scans a copy so scripts recorded during the scan cannot disturb the loop.
        for (String s : new ArrayList<>(scripts)) {
            Matcher m = CALLBACK.matcher(s);
            // JSON.parse unquotes the name, and String.valueOf turns both a null name and a null
            // argument into "null". That way callbacks(null) matches window.SJCallBack(null,...).
            if (m.find() && String.valueOf(JSON.parse(m.group(1))).equals(String.valueOf(name))) {
                out.add(JSON.parseObject(m.group(2)));
            }
        }
        return out;
    }

    /** Waits for the first callback under this name. */
    public static JSONObject awaitCallback(String name) {
        await(() -> !callbacks(name).isEmpty());
        // Returns the earliest match, unlike OverlayWebViewTest.last, which takes the newest.
        return callbacks(name).get(0);
    }

    /** What the app sent to the page function func ({data, msg}), in order. */
    public static List<JSONObject> listener(String func) {
        List<JSONObject> out = new ArrayList<>();
        for (String s : new ArrayList<>(scripts)) {
            Matcher m = LISTENER.matcher(s);
            // Matches on the guarded name in group 1 only.
            if (m.find() && m.group(1).equals(func)) {
                out.add(JSON.parseObject(m.group(2)));
            }
        }
        return out;
    }
}
