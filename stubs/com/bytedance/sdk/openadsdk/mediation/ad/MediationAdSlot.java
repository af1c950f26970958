// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): mediation options of a request.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public class MediationAdSlot {
    private final Map<String, Object> extra = new HashMap<>();
    private MediationSplashRequestInfo splashRequestInfo;
    private boolean bidNotify, muted;
    private float volume = 1f;

    public static class Builder {
        private final MediationAdSlot s = new MediationAdSlot();

        public Builder setMediationSplashRequestInfo(MediationSplashRequestInfo v) { s.splashRequestInfo = v; return this; }

        public Builder setBidNotify(boolean v) { s.bidNotify = v; return this; }

        public Builder setExtraObject(String key, Object v) { s.extra.put(key, v); return this; }

        public Builder setMuted(boolean v) { s.muted = v; return this; }

        public Builder setVolume(float v) { s.volume = v; return this; }

        public MediationAdSlot build() { return s; }
    }
}
