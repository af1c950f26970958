// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): a draw (full-screen vertical video) feed ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTDrawFeedAd extends TTFeedAd {
    TTDrawFeedAd(Context context, AdSlot slot) {
        super(context, slot, 9, TTAdConstant.IMAGE_MODE_VIDEO_VERTICAL);
    }
}
