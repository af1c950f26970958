// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): base of a custom banner adapter; its call* reports go to the mediation log.
package com.bytedance.sdk.openadsdk.mediation.bridge.custom.banner;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomServiceConfig;

import java.util.Map;

public abstract class MediationCustomBannerLoader {
    private static final String TAG = "MediationCustomBanner";

    public abstract void load(Context context, AdSlot adSlot, MediationCustomServiceConfig config);

    public abstract View getAdView();

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void receiveBidResult(boolean win, double winnerPrice, int loseReason, Map<String, Object> extra) {
    }

    // 0: waterfall; the stand-in's mediation runs no client bidding.
    public int getBiddingType() {
        return 0;
    }

    public final void callLoadSuccess() {
        Log.i(TAG, getClass().getSimpleName() + " 加载成功");
    }

    public final void callLoadSuccess(double ecpm) {
        Log.i(TAG, getClass().getSimpleName() + " 加载成功 ecpm=" + ecpm);
    }

    public final void callLoadFail(int code, String msg) {
        Log.i(TAG, getClass().getSimpleName() + " 加载失败 " + code + " " + msg);
    }

    public final void callBannerAdClick() {
        Log.i(TAG, getClass().getSimpleName() + " 点击");
    }

    public final void callBannerAdShow() {
        Log.i(TAG, getClass().getSimpleName() + " 展示");
    }

    public final void callBannerAdClosed() {
        Log.i(TAG, getClass().getSimpleName() + " 关闭");
    }
}
