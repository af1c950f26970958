// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): a load builds the ad from the AdSlot and answers the listener on the main looper (an empty code id is an error).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TTAdNative {
    private static final int ERROR_CODE_ID = 40006;
    private static final String ERROR_CODE_ID_MSG = "广告位ID为空";
    private static int sRequests;
    private final Context context;

    public interface CommonListener {
        void onError(int code, String message);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener extends CommonListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface DrawFeedAdListener extends CommonListener {
        void onDrawFeedAdLoad(List<TTDrawFeedAd> ads);
    }

    public interface FeedAdListener extends CommonListener {
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface NativeExpressAdListener extends CommonListener {
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    TTAdNative(Context context) {
        this.context = context;
    }

    /**
     * The timeout is ignored here, whereas the real SDK gives up on the splash load once that many
     * milliseconds pass without an ad.
     */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener l, int timeout) {
        if (TextUtils.isEmpty(slot.codeId)) {
            TTAdSdk.post(() -> l.onSplashLoadFail(new CSJAdError(ERROR_CODE_ID, ERROR_CODE_ID_MSG)));
            return;
        }
        CSJSplashAd ad = new CSJSplashAd(slot);
        TTAdSdk.chain(() -> l.onSplashLoadSuccess(ad), () -> l.onSplashRenderSuccess(ad));
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
        if (failed(slot, l)) return;
        TTRewardVideoAd ad = new TTRewardVideoAd(slot);
        TTAdSdk.chain(() -> l.onRewardVideoAdLoad(ad), l::onRewardVideoCached, () -> l.onRewardVideoCached(ad));
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener l) {
        if (failed(slot, l)) return;
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot);
        TTAdSdk.chain(() -> l.onFullScreenVideoAdLoad(ad), l::onFullScreenVideoCached, () -> l.onFullScreenVideoCached(ad));
    }

    public void loadDrawFeedAd(AdSlot slot, DrawFeedAdListener l) {
        if (failed(slot, l)) return;
        List<TTDrawFeedAd> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, slot.adCount); i++) ads.add(new TTDrawFeedAd(context, slot));
        TTAdSdk.post(() -> l.onDrawFeedAdLoad(ads));
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener l) {
        if (failed(slot, l)) return;
        List<TTFeedAd> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, slot.adCount); i++) ads.add(new TTFeedAd(context, slot, 5, TTAdConstant.IMAGE_MODE_LARGE_IMG));
        TTAdSdk.post(() -> l.onFeedAdLoad(ads));
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener l) {
        if (failed(slot, l)) return;
        List<TTNativeExpressAd> ads = new ArrayList<>();
        ads.add(new TTNativeExpressAd(context, slot));
        TTAdSdk.post(() -> l.onNativeExpressAdLoad(ads));
    }

    private static boolean failed(AdSlot slot, CommonListener l) {
        if (!TextUtils.isEmpty(slot.codeId)) return false;
        TTAdSdk.post(() -> l.onError(ERROR_CODE_ID, ERROR_CODE_ID_MSG));
        return true;
    }

    // The winning bid of one load: eCPM (in fen) and request id follow from the code id; ritType is the ad kind
    // (1 banner, 2 interstitial, 3 splash, 5 feed, 7 reward, 9 draw).
    static MediationAdEcpmInfo ecpm(AdSlot slot, int ritType) {
        String id = slot.codeId;
        // Here the eCPM is fixed by the code id rather than won in a live auction: floorMod gives
        // 0 to 4899, so every load of one code id reports the same value between 100 and 4999.
        return new MediationAdEcpmInfo(id, String.valueOf(100 + Math.floorMod(id.hashCode(), 4900)), String.valueOf(ritType),
                UUID.nameUUIDFromBytes((id + "#" + ++sRequests).getBytes()).toString(), TTAdSdk.channel(false), TTAdSdk.channel(true));
    }

    // The creative of the stand-in: a plain dark box reading "广告", with a "×" that runs close when given.
    static FrameLayout adView(Context c, Runnable close) {
        FrameLayout f = new FrameLayout(c);
        f.setBackgroundColor(0xFF333333);
        TextView t = new TextView(c);
        t.setText("广告");
        t.setTextColor(Color.WHITE);
        t.setPadding(24, 24, 24, 24);
        f.addView(t, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        if (close != null) {
            TextView x = new TextView(c);
            x.setText("×");
            x.setTextColor(Color.WHITE);
            x.setPadding(16, 8, 16, 8);
            x.setOnClickListener(v -> close.run());
            f.addView(x, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        }
        return f;
    }

    // Runs shown (posted) once the view is in a window, as an impression is counted when the ad is on screen.
    static void onShown(View v, Runnable shown) {
        if (v.isAttachedToWindow()) {
            TTAdSdk.post(shown);
            return;
        }
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                TTAdSdk.post(shown);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    // Dislike: the first reason is picked.
    static void dislike(TTAdDislike.DislikeInteractionCallback cb) {
        // The reason is chosen at once with no dialog shown, whereas the real SDK lets the user
        // pick a reason in a dialog.
        if (cb != null) {
            cb.onShow();
            cb.onSelected(0, "不感兴趣", false);
        }
    }
}
