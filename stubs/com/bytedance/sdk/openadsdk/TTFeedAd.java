// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): a feed ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTFeedAd extends TTNativeAd {
    public interface CustomizeVideo {
        String getVideoUrl();

        void reportVideoStart();

        void reportVideoPause(long position);

        void reportVideoContinue(long position);

        void reportVideoFinish();

        void reportVideoBreak(long position);

        void reportVideoAutoStart();

        void reportVideoStartError(int errorCode, int extra);

        void reportVideoError(long position, int errorCode, int extra);
    }

    TTFeedAd(Context context, AdSlot slot, int ritType, int imageMode) {
        super(context, slot, ritType, imageMode);
    }
}
