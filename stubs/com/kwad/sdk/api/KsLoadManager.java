// Stand-in for the Kuaishou (快手联盟) ad SDK (not served by any registry): a load answers on the main looper with adNum ads, or an error for a position id that is not positive.
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class KsLoadManager {
    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<KsFeedAd> ads);
    }

    public interface NativeAdListener {
        void onError(int code, String msg);

        void onNativeAdLoad(List<KsNativeAd> ads);
    }

    KsLoadManager() {
    }

    public void loadConfigFeedAd(KsScene scene, FeedAdListener l) {
        List<KsFeedAd> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, scene.adNum); i++) ads.add(new KsFeedAd(scene.posId));
        post(() -> {
            if (scene.posId <= 0) l.onError(40003, "posId无效");
            else l.onFeedAdLoad(ads);
        });
    }

    public void loadNativeAd(KsScene scene, NativeAdListener l) {
        List<KsNativeAd> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, scene.adNum); i++) ads.add(new KsNativeAd(scene.posId));
        post(() -> {
            if (scene.posId <= 0) l.onError(40003, "posId无效");
            else l.onNativeAdLoad(ads);
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // eCPM in fen, fixed by the position id.
    static int ecpm(long posId) {
        return 100 + (int) Math.floorMod(posId, 4900L);
    }
}
