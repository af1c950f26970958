// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): a full-screen (interstitial) video; showing it reports show, video complete, then close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class TTFullScreenVideoAd {
    private final MediationBaseManager manager;
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    TTFullScreenVideoAd(AdSlot slot) {
        manager = new MediationBaseManager(TTAdNative.ecpm(slot, 2));
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
        listener = l;
    }

    public MediationBaseManager getMediationManager() {
        return manager;
    }

    public void showFullScreenVideoAd(Activity activity) {
        FullScreenVideoAdInteractionListener l = listener;
        // No video plays here: show, complete and close come back to back, whereas the real SDK
        // plays the ad in its own screen.
        if (l != null && activity != null) TTAdSdk.chain(l::onAdShow, l::onVideoComplete, l::onAdClose);
    }
}
