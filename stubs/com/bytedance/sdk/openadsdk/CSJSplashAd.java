// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): a splash ad; showing it puts a plain view in the container and reports show, then close.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class CSJSplashAd {
    private static final int CLOSE_COUNT_DOWN_OVER = 2;
    private final MediationBaseManager manager;
    private SplashAdListener listener;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    CSJSplashAd(AdSlot slot) {
        manager = new MediationBaseManager(TTAdNative.ecpm(slot, 3));
    }

    public void setSplashAdListener(SplashAdListener l) {
        listener = l;
    }

    public MediationBaseManager getMediationManager() {
        return manager;
    }

    public void showSplashView(ViewGroup container) {
        SplashAdListener l = listener;
        ViewGroup v = TTAdNative.adView(container.getContext(), null);
        if (l != null) v.setOnClickListener(x -> l.onSplashAdClick(this));
        container.addView(v, -1, -1);
        // Close follows show at once here with no countdown, whereas the real splash stays up
        // until its countdown ends or it is skipped.
        if (l != null) TTAdSdk.chain(() -> l.onSplashAdShow(this), () -> l.onSplashAdClose(this, CLOSE_COUNT_DOWN_OVER));
    }
}
