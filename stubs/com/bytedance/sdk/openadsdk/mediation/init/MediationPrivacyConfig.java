// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): privacy defaults (personalised ads allowed).
package com.bytedance.sdk.openadsdk.mediation.init;

public abstract class MediationPrivacyConfig {
    public boolean isLimitPersonalAds() { return false; }

    public boolean isProgrammaticRecommend() { return true; }
}
