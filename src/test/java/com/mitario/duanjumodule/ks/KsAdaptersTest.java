/*
 * Builds the custom ad adapters by class name through reflection and checks what they report by
 * reading the ShadowLog entries under their log tags. The banner adapter is loaded with a
 * hand-made MediationCustomServiceConfig whose slot id and ad style vary per call. The native feed
 * adapter is constructed around a native ad first fetched through KsAdSDK's load manager, then
 * bound to a container with one clickable view.
 */
package com.mitario.duanjumodule.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationViewBinder;
import com.bytedance.sdk.openadsdk.mediation.bridge.custom.banner.MediationCustomBannerLoader;
import com.bytedance.sdk.openadsdk.mediation.bridge.custom.native_ad.MediationCustomNativeAd;
import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomServiceConfig;
import com.eldetor.zjjuzhou.Page;
import com.eldetor.zjjuzhou.R;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Kuaishou custom adapters as the ad mediation drives them: made by class name, then loaded or bound. */
@RunWith(RobolectricTestRunner.class)
public class KsAdaptersTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own set-up activity as its
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** What the adapter reported to the mediation (its call* methods). */
    private static List<String> reports(String tag) {
        List<String> out = new ArrayList<>();
        // Only the message text of each entry is kept; log level and throwable are dropped.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) out.add(i.msg);
        return out;
    }

    private MediationCustomBannerLoader loadBanner(String slotId, int style) throws Exception {
        // The adapter is built through its no-argument constructor and used only through the
        // MediationCustomBannerLoader interface.
        MediationCustomBannerLoader b = (MediationCustomBannerLoader) Class.forName("com.mitario.duanjumodule.ks.SJKsCustomerBanner")
                .getDeclaredConstructor().newInstance();
        b.load(activity, new AdSlot.Builder().setCodeId("800001").build(), new MediationCustomServiceConfig() {
            public String getADNNetworkSlotId() { return slotId; }

            public int getSubAdtype() { return 4; }

            // Sub ad type is fixed at 4; style is 1 for the banner kept as express and 2 for the
            // one kept as nativeAd.
            public int getAdStyleType() { return style; }
        });
        return b;
    }

    @Test
    public void customBannerLoadsTemplateAndSelfRenderedAds() throws Exception {
        // A good load reports twice, load success then show, so the count goes 2, then 4; the slot
        // "no-slot" adds only one failure report, making 5.
        MediationCustomBannerLoader express = loadBanner("9001", 1);
        Page.await(() -> reports("MediationCustomBanner").size() == 2);
        MediationCustomBannerLoader nativeAd = loadBanner("9002", 2);
        Page.await(() -> reports("MediationCustomBanner").size() == 4);
        loadBanner("no-slot", 1);
        Page.await(() -> reports("MediationCustomBanner").size() == 5);
        assertEquals(Arrays.asList("SJKsCustomerBanner 加载成功", "SJKsCustomerBanner 展示", "SJKsCustomerBanner 加载成功",
                "SJKsCustomerBanner 展示", "SJKsCustomerBanner 加载失败 -1 msg"), reports("MediationCustomBanner"));
        assertNotNull(express.getAdView());
        // the self-rendered ad is bound into the large picture layout
        TextView desc = nativeAd.getAdView().findViewById(R.id.tv_listitem_ad_desc);
        assertEquals("快手广告 9002", desc.getText().toString());
    }

    @Test
    public void feedNativeAdReportsShowAndClick() throws Exception {
        List<KsNativeAd> loaded = new ArrayList<>();
        // The native ad is loaded for scene 9003 first; onError does nothing, so a failed load
        // leaves the list empty and the wait below never passes.
        KsAdSDK.getLoadManager().loadNativeAd(new KsScene.Builder(9003).build(), new KsLoadManager.NativeAdListener() {
            public void onError(int code, String msg) {
            }

            public void onNativeAdLoad(List<KsNativeAd> ads) {
                loaded.addAll(ads);
            }
        });
        Page.await(() -> !loaded.isEmpty());
        MediationCustomNativeAd ad = (MediationCustomNativeAd) Class.forName("com.mitario.duanjumodule.ks.SJKsFeedNativeAd")
                .getConstructor(Context.class, KsNativeAd.class).newInstance(activity, loaded.get(0));
        FrameLayout container = new FrameLayout(activity);
        View title = new TextView(activity);
        container.addView(title);
        // Only title is in the clickable list; the second view list is empty, the fifth argument
        // is null, and the binder names the large-picture layout and its logo view.
        ad.registerView(activity, container, new ArrayList<>(Arrays.asList(title)), new ArrayList<>(), null,
                new MediationViewBinder.Builder(R.layout.listitem_ad_large_pic).logoLayoutId(R.id.tt_ad_logo).build());
        // The show report comes from registering the view, before any click.
        Page.await(() -> !reports("MediationCustomNative").isEmpty());
        title.performClick();
        // only what happened is reported
        assertEquals(Arrays.asList("SJKsFeedNativeAd 展示 (快手联盟)", "SJKsFeedNativeAd 点击 (快手联盟)"), reports("MediationCustomNative"));
    }
}
