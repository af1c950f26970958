// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): an ad request.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    String codeId;
    int imgW, imgH, orientation, adCount = 1;
    float expressW, expressH;
    boolean express;
    MediationAdSlot mediationAdSlot;

    public static class Builder {
        private final AdSlot s = new AdSlot();

        public Builder setCodeId(String v) { s.codeId = v; return this; }

        public Builder setImageAcceptedSize(int w, int h) { s.imgW = w; s.imgH = h; return this; }

        // A template (express) size makes the feed ads of this request template ads.
        public Builder setExpressViewAcceptedSize(float w, float h) { s.expressW = w; s.expressH = h; s.express = true; return this; }

        public Builder setOrientation(int v) { s.orientation = v; return this; }

        public Builder setAdCount(int v) { s.adCount = v; return this; }

        public Builder setMediationAdSlot(MediationAdSlot v) { s.mediationAdSlot = v; return this; }

        public AdSlot build() { return s; }
    }
}
