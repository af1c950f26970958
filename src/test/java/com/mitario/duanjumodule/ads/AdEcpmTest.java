/*
 * Runs the splash and in-player ad flows from AdsTest with MediationAdEcpmInfo.getEcpm shadowed to
 * "0". The ads must still load and show, but the splash must skip its getEcpm and onSplashAdShow
 * answers and no getEcpm report may reach the page listener. instrumentedPackages is needed so
 * Robolectric can apply the shadow to that SDK package.
 */
package com.mitario.duanjumodule.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.EldeTorTool;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import appserver.AppServerStandIn;

/** Ads whose winning bid has eCPM 0: shown, but their eCPM is not reported where the code drops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Web.class, AdEcpmTest.ZeroEcpm.class}, instrumentedPackages = "com.bytedance.sdk.openadsdk.mediation.manager")
public class AdEcpmTest {
    private AppServerStandIn server;

    @Implements(MediationAdEcpmInfo.class)
    public static class ZeroEcpm {
        /**
         * Every eCPM info object the SDK creates answers "0", whatever bid won.
         */
        @Implementation
        protected String getEcpm() {
            return "0";
        }
    }

    @Before
    public void setUp() {
        // Same port as AdsTest, since the shared helpers run against the same server setup.
        server = AppServerStandIn.start(18080);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void zeroEcpmShowsAdButIsNotReported() {
        SJActivity a = Page.launch();
        EldeTorTool tool = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
        // the splash drops its getEcpm and onSplashAdShow; banner, pause interstitial and feed ad drop getEcpm
        assertEquals(Arrays.asList("onSplashLoadSuccess", "onSplashRenderSuccess", "onSplashAdClose"), AdsTest.splashShown(a, tool));
        // Opening the player loads the banner, pause interstitial and feed ad, which would
        // otherwise report three eCPM values.
        AdsTest.openPlayer(tool);
        assertTrue(AdsTest.ecpmSlots().isEmpty());
        // Closes the player so its fragment does not stay open after the test.
        tool.closeDramaDetailVC("{}");
        Page.idle();
    }
}
