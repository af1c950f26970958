/*
 * Drives the bridge's ad calls as the page makes them and checks the order of func names the page
 * receives under each callback name. Before each test an AppServerStandIn is started on port 18080
 * and the activity is launched; after each test the drama player is closed, the static
 * SJActivity.codeId is cleared and the server is stopped. splashShown and openPlayer are static
 * helpers that take the activity and bridge as arguments, and ecpmSlots reads the getEcpm codeIds
 * from Page.listener. The tests cover splash, reward video, interstitial, load errors and the ads
 * shown inside the player.
 */
package com.mitario.duanjumodule.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import appserver.AppServerStandIn;

/** The ad jobs from the page's calls, through the ad SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public class AdsTest {
    private AppServerStandIn server;
    private SJActivity a;
    private EldeTorTool tool;

    @Before
    public void setUp() {
        server = AppServerStandIn.start(18080);
        a = Page.launch();
        tool = (EldeTorTool) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("EldeTorTool");
    }

    @After
    public void tearDown() {
        // Closing the detail view and idling removes a player that adsInPlayer opened before the
        // next test starts.
        tool.closeDramaDetailVC("{}");
        Page.idle();
        // loadSplashAd stores the codeId in this static field; it is reset so the value does not
        // carry over into later tests that share the class loader.
        SJActivity.codeId = null;
        server.stop();
    }

    static List<String> funcs(String name) {
        List<String> out = new ArrayList<>();
        // func names are kept in arrival order, so tests can compare whole sequences, slices, or
        // positions found by indexOf.
        for (JSONObject o : Page.callbacks(name)) out.add(o.getString("func"));
        return out;
    }

    /** showSplashAd from the page: SplashActivity shows the ad and closes; returns what the page heard from it. */
    static List<String> splashShown(SJActivity a, EldeTorTool tool) {
        // before marks where this call's events start, so the returned sublist leaves out earlier
        // load events.
        int before = funcs("showSplashAd").size();
        tool.showSplashAd("{}");
        Page.idle();
        // showSplashAd starts SplashActivity through an intent that Robolectric records without
        // launching, so the test builds that activity from the recorded intent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("102523036", i.getStringExtra("codeId")); // the manifest's splashAdCodeId
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, i).setup();
        SplashActivity s = c.get();
        Page.await(() -> funcs("showSplashAd").contains("onSplashAdClose"));
        assertTrue(s.isFinishing());
        assertEquals(0, ((ViewGroup) s.findViewById(R.id.splashRootView)).getChildCount());
        assertNull(a.findViewById(R.id.bg_image_view));
        // The rest of the lifecycle is run by hand, so the splash activity is destroyed before the
        // caller goes on.
        c.pause().stop().destroy();
        List<String> f = funcs("showSplashAd");
        return f.subList(before, f.size());
    }

    @Test
    public void splash() {
        tool.loadSplashAd("{\"codeId\":\"887001\"}");
        Page.await(() -> funcs("showSplashAd").contains("onSplashRenderSuccess"));
        // Loading alone sends only the load and render events; getEcpm, onSplashAdShow and
        // onSplashAdClose follow only when splashShown shows the ad.
        assertEquals(Arrays.asList("onSplashLoadSuccess", "onSplashRenderSuccess"), funcs("showSplashAd"));
        // the return from the background shows this code id again (MYApplication)
        assertEquals("887001", SJActivity.codeId);
        assertEquals(Arrays.asList("onSplashLoadSuccess", "onSplashRenderSuccess", "getEcpm", "onSplashAdShow", "onSplashAdClose"),
                splashShown(a, tool));
        // A codeId passed to showSplashAd overrides the stored one, so the intent now carries
        // 887002.
        tool.showSplashAd("{\"codeId\":\"887002\"}");
        Page.idle();
        assertEquals("887002", shadowOf(a).getNextStartedActivity().getStringExtra("codeId"));
    }

    @Test
    public void rewardVideoPreloadedThenTwoAds() {
        tool.loadRewardVideoAd("{\"codeId\":\"900001\"}");
        // The test waits for loadRewardAdCached2 so the show below starts from a cached ad.
        Page.await(() -> funcs("loadRewardVideoAd").contains("loadRewardAdCached2"));
        tool.showRewardVideoAd("{\"codeId\":\"900001\",\"isShowTwoAd\":true}");
        // One onAdClose per ad, so two of them mark the end of both plays.
        Page.await(() -> funcs("showRewardVideoAd").stream().filter("onAdClose"::equals).count() == 2);
        List<String> f = funcs("showRewardVideoAd");
        // the preloaded ad plays at once; the second ad of isShowTwoAd loads while it plays and follows
        assertEquals("getEcpm", f.get(0));
        // Only one loadRewardAdLoad appears among the show events, the load of the second ad; the
        // first was loaded before showRewardVideoAd.
        assertEquals(1, f.stream().filter("loadRewardAdLoad"::equals).count());
        assertEquals(2, f.stream().filter("onRewardVerify"::equals).count());
        // indexOf finds the first onRewardVerify, and the same index selects its answer because
        // funcs keeps the callback order.
        JSONObject verify = Page.callbacks("showRewardVideoAd").get(f.indexOf("onRewardVerify"));
        assertTrue(verify.getJSONObject("data").getBooleanValue("success"));
    }

    @Test
    public void interstitials() {
        tool.interstitialAd("{\"codeId\":\"900002\"}");
        Page.await(() -> funcs("interstitialAd").contains("onAdClose"));
        // Only the first six events are compared, since more may follow; onFullScreenVideoCached
        // is expected twice in a row.
        assertEquals(Arrays.asList("onFullScreenVideoAdLoad", "onFullScreenVideoCached", "onFullScreenVideoCached",
                "onAdShow", "onVideoComplete", "onAdClose"), funcs("interstitialAd").subList(0, 6));
        tool.test("{\"codeId\":\"900002\"}");
        // The test call reports under its own callback name, test, not under interstitialAd.
        Page.await(() -> funcs("test").contains("onAdClose"));
        tool.openAdShop("{\"codeId\":\"900003\"}");
        Page.await(() -> funcs("interstitialAd").contains("getEcpm"));
        // openAdShop reports under interstitialAd, and the first getEcpm there carries 900003, the
        // codeId openAdShop was given.
        JSONObject ecpm = Page.callbacks("interstitialAd").get(funcs("interstitialAd").indexOf("getEcpm"));
        assertEquals("900003", ecpm.getJSONObject("data").getString("codeId"));
    }

    @Test
    public void loadErrorsReachPage() {
        // An empty codeId makes all three loads fail, and each one's first answer, under its own
        // name, is the error.
        tool.showRewardVideoAd("{\"codeId\":\"\"}");
        tool.interstitialAd("{\"codeId\":\"\"}");
        tool.loadSplashAd("{\"codeId\":\"\"}");
        Page.await(() -> funcs("showSplashAd").contains("onSplashLoadFail"));
        JSONObject reward = Page.callbacks("showRewardVideoAd").get(0);
        assertEquals("loadRewardError", reward.getString("func"));
        // The reward error puts the SDK code, 40006, inside data, while the interstitial and
        // splash errors put -1 in the top-level code.
        assertEquals(40006, reward.getJSONObject("data").getIntValue("code"));
        JSONObject inter = Page.callbacks("interstitialAd").get(0);
        assertEquals("onError", inter.getString("func"));
        assertEquals(-1, inter.getIntValue("code"));
        assertEquals(-1, Page.callbacks("showSplashAd").get(0).getIntValue("code"));
        assertNull(a.findViewById(R.id.bg_image_view));
    }

    static NewMediaFragment openPlayer(EldeTorTool tool) {
        // Answers the page gives for getPlayIndexByVideoId and getUserInfo; they must be in place
        // before the player opens.
        Page.answers.put("getPlayIndexByVideoId", "1");
        Page.answers.put("getUserInfo", "{\"id\":\"u1\",\"data\":\"d1\",\"is_guest\":1}");
        // All three in-player slots are on, each at index 1: pause ad 700002, banner 700003 and
        // feed ad 700004, with player codeId 700001.
        tool.openDramaDetailVC("{\"drama_id\":1,\"codeId\":\"700001\",\"pause_ad\":{\"open_pause_ad\":1,\"codeId\":\"700002\"},"
                + "\"banner\":{\"open_banner\":1,\"codeId\":\"700003\",\"banner_ad_indexs\":1},"
                + "\"feed_ad\":{\"open_feed_ad\":1,\"codeId\":\"700004\",\"feed_ad_indexs\":1,\"feed_ad_start\":1}}");
        // The checks below need both the instance and its adapter, so the wait covers both.
        Page.await(() -> NewMediaFragment.getCurrentInstance() != null && NewMediaFragment.getCurrentInstance().newVideoAdapter != null);
        NewMediaFragment f = NewMediaFragment.getCurrentInstance();
        Page.idle();
        // the banner shows from episode 1; the pause interstitial is loaded; swiping to the feed ad page shows it
        assertEquals(1, ((ViewGroup) f.getView().findViewById(R.id.banner_ad_container)).getChildCount());
        f.showDialogAd();
        f.mViewPager2.setCurrentItem(1, false);
        // Jumping to position 1 without animation and then running the main looper for one second
        // lets the feed ad page load and attach its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(f.newVideoAdapter.getVideoInfoAt(1).isAd());
        assertEquals(1, ((ViewGroup) f.getView().findViewById(R.id.ad_container)).getChildCount());
        return f;
    }

    static List<String> ecpmSlots() {
        List<String> out = new ArrayList<>();
        // Unlike funcs, this reads Page.listener events and collects each event's data.codeId in
        // arrival order.
        for (JSONObject o : Page.listener("getEcpm")) out.add(o.getJSONObject("data").getString("codeId"));
        return out;
    }

    @Test
    public void adsInPlayer() {
        openPlayer(tool);
        // The slots report in this order: banner, pause interstitial, then feed ad.
        assertEquals(Arrays.asList("700003", "700002", "700004"), ecpmSlots());
        // a reward ad from the page while the player is open reports to the player too
        tool.showRewardVideoAd("{\"codeId\":\"700005\"}");
        Page.await(() -> funcs("showRewardVideoAd").contains("onAdClose"));
        // Index 3 is the fourth getEcpm, the one right after the three player slots.
        assertEquals("700005", ecpmSlots().get(3));
    }
}
