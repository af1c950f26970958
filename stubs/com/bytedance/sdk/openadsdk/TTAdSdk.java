// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): init keeps the config, start succeeds once an app id is set; every answer is posted to the main looper.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.IMediationManager;
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfigUserInfoForSegment;

public final class TTAdSdk {
    private static TTAdConfig sConfig;
    private static boolean sReady;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
    }

    public static void start(Callback callback) {
        TTAdConfig config = sConfig;
        post(() -> {
            // Here success depends only on a non-empty app id; the real start also contacts the ad
            // service and can fail for other reasons.
            if (config == null || TextUtils.isEmpty(config.appId)) {
                callback.fail(4000, "appId为空，请先调用init传入appId");
                return;
            }
            sReady = true;
            callback.success();
        });
    }

    public static boolean isSdkReady() {
        return sReady;
    }

    public static void updateAdConfig(TTAdConfig config) {
        sConfig = config;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }

    // Ads are made on request here, so preloading only records which code ids were asked for.
    public static IMediationManager getMediationManager() {
        return (activity, infos, parallelNum, requestIntervalS) -> {
            for (IMediationPreloadRequestInfo info : infos) {
                Log.i("TTAdSdk", "预加载 类型" + info.getAdType() + ": " + info.getPrimeRitList());
            }
        };
    }

    // Channel of the current config's segment info ("" when none was given).
    static String channel(boolean sub) {
        MediationConfigUserInfoForSegment u = sConfig == null || sConfig.mediationConfig == null ? null
                : sConfig.mediationConfig.getMediationConfigUserInfoForSegment();
        String v = u == null ? null : sub ? u.getSubChannel() : u.getChannel();
        return v == null ? "" : v;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Runs the steps one after another, each posted once the previous one has run.
    static void chain(Runnable... steps) {
        chain(steps, 0);
    }

    private static void chain(Runnable[] steps, int i) {
        if (i < steps.length) {
            post(() -> {
                steps[i].run();
                chain(steps, i + 1);
            });
        }
    }
}
