// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): the init settings.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

public final class TTAdConfig {
    String appId;
    boolean useMediation, allowShowNotify, supportMultiProcess;
    TTCustomController customController;
    MediationConfig mediationConfig;

    public static class Builder {
        private final TTAdConfig c = new TTAdConfig();

        public Builder appId(String v) { c.appId = v; return this; }

        public Builder useMediation(boolean v) { c.useMediation = v; return this; }

        public Builder allowShowNotify(boolean v) { c.allowShowNotify = v; return this; }

        public Builder supportMultiProcess(boolean v) { c.supportMultiProcess = v; return this; }

        public Builder customController(TTCustomController v) { c.customController = v; return this; }

        public Builder setMediationConfig(MediationConfig v) { c.mediationConfig = v; return this; }

        public TTAdConfig build() { return c; }
    }
}
