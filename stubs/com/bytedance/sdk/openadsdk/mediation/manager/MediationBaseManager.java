// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry).
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationBaseManager {
    private final MediationAdEcpmInfo ecpm;
    private boolean destroyed;

    public MediationBaseManager(MediationAdEcpmInfo ecpm) {
        this.ecpm = ecpm;
    }

    public MediationAdEcpmInfo getShowEcpm() { return ecpm; }

    public boolean isReady() { return !destroyed; }

    public void destroy() { destroyed = true; }
}
