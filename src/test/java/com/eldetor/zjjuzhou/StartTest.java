/*
 * Checks app start and the return from background. The first test checks that the debug H5 URL
 * loads, that the three bridges are registered, and that SJActivity.callBack turns a name and JSON
 * into a script evaluated on the main looper. The second test uses returnAfter to keep an activity
 * in the background for a set time and see whether a splash starts; it sets the static codeId and
 * puts null back at the end so later tests see no code id.
 */
package com.eldetor.zjjuzhou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.ads.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherLoadsPageRegistersBridgesAndCallsBack() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MYApplication);
        SJActivity activity = Robolectric.buildActivity(SJActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(activity.getString(R.string.domain_h5_debug), shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("EldeTorTool") instanceof EldeTorTool);
        assertTrue(shadowOf(web).getJavascriptInterface("SJDeviceInfo") instanceof SJDeviceInfo);
        assertTrue(shadowOf(web).getJavascriptInterface("SJWXShareJsBradge") instanceof SJWXShareJsBradge);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        SJActivity.callBack("initSDK", data);
        // callBack posts its work to the main looper, so the script shows only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.SJCallBack && window.SJCallBack(\"initSDK\",{\"code\":0})",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    /** Leaves the app in the background for the given seconds and returns what the return starts. */
    private Intent returnAfter(long seconds) {
        ActivityController<SJActivity> c = Robolectric.buildActivity(SJActivity.class).setup();
        c.pause().stop();
        // Advances the clock that the activity reads on restart by the given seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        c.restart();
        Intent started = shadowOf((Activity) c.get()).getNextStartedActivity();
        // Destroyed so each call starts with a fresh activity.
        c.stop().destroy();
        return started;
    }

    @Test
    public void splashOnlyAfterThresholdWithCodeId() {
        SJActivity.codeId = null;
        // Without a codeId no splash starts, even past the threshold.
        assertNull(returnAfter(SJActivity.BACKGROUND_THRESHOLD + 5));
        SJActivity.codeId = "887000001";
        // Below the threshold no splash starts; past it, the splash carries the codeId.
        assertNull(returnAfter(SJActivity.BACKGROUND_THRESHOLD - 5));
        Intent splash = returnAfter(SJActivity.BACKGROUND_THRESHOLD + 5);
        assertNotNull(splash);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("887000001", splash.getStringExtra("codeId"));
        SJActivity.codeId = null;
    }
}
