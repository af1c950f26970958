/*
 * Requests a full-screen video ad through the ad SDK's mediation layer, shows it once it is
 * cached, and forwards every SDK event to a host callback. loadInterstitialAd records the callback
 * name and sets showAd, then calls loadAd. If the SDK is not ready, loadAd initializes and starts
 * it and calls itself again on the main thread after a successful start; otherwise it builds the
 * ad slot, rebuilds both listeners and requests the ad. The load listener shows a cached ad only
 * while showAd is set, and the interaction listener requests the next ad when the shown one
 * closes. All state is held in static fields, so the process has one stored ad and one callback
 * target at a time.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfigUserInfoForSegment;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.video.NewMediaFragment;

public class SJInterstitialAd {
    /**
     * Most recent ad from the load listener; it is set both on load and on the cache event that
     * carries an ad, and is replaced by each later request.
     */
    private static TTFullScreenVideoAd mTTFullScreenVideoAd;
    /**
     * The two listener fields are rebuilt by initListeners on every SDK-ready pass of loadAd, so
     * they capture that call's Activity and options.
     */
    private static TTAdNative.FullScreenVideoAdListener mFullScreenVideoListener;
    private static TTFullScreenVideoAd.FullScreenVideoAdInteractionListener mFullScreenVideoAdInteractionListener;
    /**
     * Name handed to SJActivity.callBack; while it is null, callback drops every event.
     */
    private static String callbackString;

    /**
     * showAd is raised before loading so that the cache callback shows the ad at once. A later
     * call replaces callbackString, so events from a request still in flight go to the newest
     * target.
     */
    public static void loadInterstitialAd(JSONObject options, String callbackString) {
        SJInterstitialAd.callbackString = callbackString;
        showAd = true;
        // 如果已经有广告了，直接返回
        if (hasAd) {
            return;
        }
        loadAd(options);
    }

    private static boolean hasAd = false;
    /**
     * showAd is cleared by the first cache event that shows an ad, so one loadInterstitialAd call
     * shows at most one ad.
     */
    private static boolean showAd = false;

    public static void loadAd(JSONObject options) {
        // The current context is cast to Activity, so loadAd must run while SJActivity's current
        // context is an Activity, or the cast throws ClassCastException.
        Activity context = (Activity) SJActivity.getCurrentContext();
        // 检查SDK是否已初始化
        if (!TTAdSdk.isSdkReady()) {
            // SDK尚未初始化，先初始化SDK
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "my_preferences", context.MODE_PRIVATE);
            // The channel falls back to the literal "Channel" when the preference was never
            // written, and is sent to the SDK as the segment channel.
            String channel = sharedPref.getString("Channel", "Channel");
            // The app id comes from manifest meta-data, or is an empty string if the key is
            // missing.
            String adnId = getMetaDataValue(context, "adnId");
            MediationConfigUserInfoForSegment userInfo = new MediationConfigUserInfoForSegment();
            userInfo.setChannel(channel);
            TTAdSdk.init(SJActivity.getCurrentContext(), new TTAdConfig.Builder()
                    .appId(adnId)
                    .useMediation(true)
                    .allowShowNotify(true)//是否允许sdk展示通知栏提示
                    .supportMultiProcess(true)//是否支持多进程
                    .customController(getTTCustomController())
                    .setMediationConfig(
                            new MediationConfig.Builder().setMediationConfigUserInfoForSegment(userInfo).build()
                    )
                    .build());
            // Loading happens only in the else branch. On success, loadAd is posted to the main
            // looper and runs again, this time on the SDK-ready path. On failure nothing is
            // reported, so the host receives no event.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SJInterstitialAd.loadAd(options);
                        }
                    });
                }

                @Override
                public void fail(int code, String msg) {

                }
            });
        } else {
            // SDK已初始化，直接加载广告
            String codeId = (String) options.getOrDefault("codeId", "YOUR_CODE_ID");
            // Vertical slot with playback muted and volume 0; setBidNotify(true) is passed to the
            // mediation slot.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId) // 广告位ID
                    .setOrientation(TTAdConstant.VERTICAL) // TTAdConstant.VERTICAL： 竖屏广告， TTAdConstant.HORIZONTAL：横屏广告
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setMuted(true) // 设置广告播放时是否静音
                            .setVolume(0) // 设置音量，0.0-1.0之间
                            .setBidNotify(true)
                            .build())
                    .build();
            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
            // The listeners must be assigned before loadFullScreenVideoAd reads
            // mFullScreenVideoListener on the next line.
            initListeners(context, options);
            mTTAdNative.loadFullScreenVideoAd(adSlot, mFullScreenVideoListener);
        }

    }

    /**
     * Builds the load listener and the show listener. Both forward events through callback; a
     * cached ad is shown when loadInterstitialAd asked for a show.
     */
    private static void initListeners(Activity context, JSONObject options) {
        mFullScreenVideoListener = new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                JSONObject data = new JSONObject();
                data.put("code", code);
                data.put("msg", message);
                // Code -1 marks a failed load, and the data holds the SDK's code and message.
                // showAd stays set after the error.
                callback(-1, "interstitialAd", "onError", data);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                callback(0, "interstitialAd", "onFullScreenVideoAdLoad", null);
                mTTFullScreenVideoAd = ad;
            }

            @Override
            public void onFullScreenVideoCached() {
                // The variant without an ad only reports the event; the stored ad stays as set at
                // load.
                callback(0, "interstitialAd", "onFullScreenVideoCached", null);
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                callback(0, "interstitialAd", "onFullScreenVideoCached", null);
                mTTFullScreenVideoAd = ad;
                // The ad is shown only when a show is pending. Otherwise it stays in
                // mTTFullScreenVideoAd.
                if (showAd) {
                    showAd = false;
                    // The interaction listener is attached before showing so that show, click,
                    // skip and close events reach callback.
                    ad.setFullScreenVideoAdInteractionListener(mFullScreenVideoAdInteractionListener);
                    ad.showFullScreenVideoAd(context);
                }
            }
        };

        mFullScreenVideoAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                callback(0, "interstitialAd", "onAdShow", null);
            }

            @Override
            public void onAdVideoBarClick() {
                callback(0, "interstitialAd", "onAdVideoBarClick", null);
            }

            @Override
            public void onAdClose() {
                // Clears NewMediaFragment's interstitial flag before the close is reported.
                NewMediaFragment.isShowInterstitialAd = false;
                callback(0, "interstitialAd", "onAdClose", null);
                // Requests the next ad with the same options. showAd is already false here, so
                // that ad is stored when cached but not shown.
                loadAd(options);
            }

            @Override
            public void onVideoComplete() {
                callback(0, "interstitialAd", "onVideoComplete", null);
            }

            @Override
            public void onSkippedVideo() {
                callback(0, "interstitialAd", "onSkippedVideo", null);
            }
        };
    }

    /**
     * Sends the envelope {code, type, func, data}; data is null for most events. Nothing is sent
     * when no callback name has been set.
     */
    private static void callback(int code, String type, String func, JSONObject data) {
        if (callbackString != null) {
            JSONObject res = new JSONObject();
            res.put("code", code);
            res.put("type", type);
            res.put("func", func);
            res.put("data", data);
            SJActivity.callBack(callbackString, res);
        }
    }

    /**
     * Reads one manifest meta-data entry. Any exception is swallowed, a missing entry yields an
     * empty string, and non-string values go through toString; for example, an integer entry 123
     * becomes "123".
     */
    public static String getMetaDataValue(Context context, String key) {
        PackageManager pm = context.getPackageManager();
        Object value = null;
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                value = info.metaData.get(key);
            }
        } catch (Exception e) {
        }
        if (value == null) {
            value = new String();
        }
        return value.toString();
    }

    // 隐私相关开关全部沿用SDK默认实现
    private static TTCustomController getTTCustomController() {
        return new TTCustomController() {

            @Override
            public boolean isCanUseWifiState() {
                return super.isCanUseWifiState();
            }

            @Override
            public String getMacAddress() {
                return super.getMacAddress();
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return super.isCanUseWriteExternal();
            }

            @Override
            public String getDevOaid() {
                return super.getDevOaid();
            }

            @Override
            public boolean isCanUseAndroidId() {
                return super.isCanUseAndroidId();
            }

            @Override
            public String getAndroidId() {
                return super.getAndroidId();
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        return super.isLimitPersonalAds();
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return super.isProgrammaticRecommend();
                    }
                };
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return super.isCanUsePermissionRecordAudio();
            }

        };
    }
}
