/*
 * Loads a full-screen video ad through the TTAdSdk mediation SDK, shows it as soon as it loads,
 * and reports each stage to a web-side callback. A caller passes options and a callback ID to
 * loadInterstitialAd. If the SDK is not ready, loadAd first initializes and starts it, then calls
 * itself again on the main thread. Once the SDK is ready, loadAd builds an ad slot, rebuilds the
 * listeners and requests the ad. The load listener stores the ad in a static field and shows it on
 * the current activity. Events and revenue data leave through callbackWeb. All state is static, so
 * only the latest request's callback ID, code ID and ad are tracked.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfigUserInfoForSegment;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.eldetor.zjjuzhou.SJActivity;

/**
 * Holds only static members, so every load shares the same callback target, ad and listeners.
 */
public class NewSJInterstitialAd {

    private static boolean showAd = false;
    /**
     * Callback ID used to route events to SJActivity.callBack; callbackWeb sends nothing while it
     * is null or empty.
     */
    private static String callbackString = null;
    /**
     * Code ID of the most recent load, resolved from options; it is echoed in the revenue payload.
     */
    private static String codeIdString = null;

    /**
     * The callback ID is stored before loading so that events raised during the load reach this
     * caller; a later call replaces it for any ad still in flight.
     */
    public static void loadInterstitialAd(JSONObject options, String callbackID) {
        callbackString = callbackID;
        showAd = true;
        loadAd(options);
    }

    /**
     * The most recently loaded or cached ad; the interaction listener reads it, so it must be set
     * before the ad is shown.
     */
    private static TTFullScreenVideoAd mTTFullScreenVideoAd = null;
    private static TTAdNative.FullScreenVideoAdListener mFullScreenVideoListener;
    private static TTFullScreenVideoAd.FullScreenVideoAdInteractionListener mFullScreenVideoAdInteractionListener;


    public static void loadAd(JSONObject options) {
        Log.i("NewSJInterstitialAd", "loadAd 加载插全屏广告: " + options.toString());
        // The current context is cast to Activity, so loadAd must only run while SJActivity
        // reports an Activity as current.
        Activity mActivity = (Activity) SJActivity.getCurrentContext();
        // Falls back to a fixed default code ID when options has no codeId key; a non-string value
        // makes the cast throw.
        codeIdString = (String) options.getOrDefault("codeId", "102621548");
        // A load is requested only when the SDK is ready; otherwise the request is deferred until
        // start succeeds.
        if (!TTAdSdk.isSdkReady()) {
            Log.i("NewSJInterstitialAd", "loadAd 加载插全屏广告，没有初始化，重新初始化");

            SharedPreferences preferences = mActivity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
            // The stored channel, or the literal "Channel" when none is saved, is sent so
            // mediation can segment users by channel.
            String channel = preferences.getString("Channel", "Channel");
            // APP ID
            String adnIdString = getMetaDataValue(mActivity, "adnId");
            MediationConfigUserInfoForSegment userInfo = new MediationConfigUserInfoForSegment();
            userInfo.setChannel(channel);

            // The app ID comes from manifest meta-data "adnId"; if it is missing, getMetaDataValue
            // returns an empty string.
            TTAdSdk.init(
                    SJActivity.getCurrentContext(),
                    new TTAdConfig.Builder()
                            .appId(adnIdString)
                            .useMediation(true)
                            .allowShowNotify(true)
                            .supportMultiProcess(true)
                            .customController(getTTCustomController())
                            .setMediationConfig(new MediationConfig.Builder()
                                    .setMediationConfigUserInfoForSegment(userInfo)
                                    .build())
                            .build());
            // Start runs asynchronously. On success, the request is posted to the main looper and
            // loadAd runs again, now taking the ready branch with the same options.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Log.i("NewSJInterstitialAd", "SDK初始化成功: " + options.toString());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("NewSJInterstitialAd", "loadAd-1 加载插全屏广告: " + options.toString());

                            loadAd(options);
                        }
                    });
                }
                @Override
                public void fail(int code, String msg) {
                    Log.i("NewSJInterstitialAd", "SDK初始化失败: " + code + ", " + msg);
                    JSONObject data = new JSONObject();
                    data.put("code", code);
                    data.put("msg", msg);
                    // An initialization failure reaches the web side as loadError, carrying the
                    // SDK's code and message.
                    callbackWeb(0, "loadError", data, "SDK初始化失败");
                }
            });
        } else {
            // Builds a vertical slot (orientation 1) with sound muted at volume 0 and bid
            // notification enabled.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeIdString)
                    .setOrientation(1)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setMuted(true)
                            .setVolume(0.0f)
                            .setBidNotify(true)
                            .build())
                    .build();

            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mActivity);
            // Listeners are rebuilt before the request because loadFullScreenVideoAd receives the
            // field's current value.
            initListeners(mActivity, options);
            mTTAdNative.loadFullScreenVideoAd(adSlot, mFullScreenVideoListener);
        }
    }



    private static void initListeners(Activity mActivity, JSONObject options) {
        codeIdString = (String) options.getOrDefault("codeId", "102621548");
        // This listener is handed to loadFullScreenVideoAd; a successful load stores the ad and
        // shows it straight away.
        mFullScreenVideoListener = new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("NewSJInterstitialAd", "onError 错误码: " + code + ", 错误信息: " + message);
                // On error, the stored ad may still be one from an earlier load; its mediation
                // manager is destroyed if present.
                if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
                    mTTFullScreenVideoAd.getMediationManager().destroy();
                }
                JSONObject data = new JSONObject();
                data.put("code", code);
                data.put("msg", message);
                callbackWeb(0, "loadError", data, "加载插全屏广告失败");
            }
            
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.i("NewSJInterstitialAd", "onFullScreenVideoAdLoad 广告加载成功: " + ad.toString());
                // The ad is stored first, because the interaction listener's callbacks read the
                // static field rather than the parameter.
                mTTFullScreenVideoAd = ad;
                callbackWeb(0, "loadAdLoad", null, "加载插全屏广告成功");
                // The interaction listener must be attached before showing, or onAdShow and the
                // close callbacks would be missed.
                mTTFullScreenVideoAd.setFullScreenVideoAdInteractionListener(mFullScreenVideoAdInteractionListener);
                // 加载完成后立即展示
                mTTFullScreenVideoAd.showFullScreenVideoAd((Activity) SJActivity.getCurrentContext());
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.i("NewSJInterstitialAd", "onFullScreenVideoCached 插全屏广告缓存成功1: ");
                callbackWeb(0, "loadAdCached1", null, "插全屏广告缓存成功1");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                Log.i("NewSJInterstitialAd", "onFullScreenVideoCached 广告缓存成功2: " + ad.toString());
                // A cache callback replaces the stored ad with the instance the SDK passes in.
                mTTFullScreenVideoAd = ad;
                callbackWeb(0, "loadAdCached2", null, "插全屏广告缓存成功2");
            }
        };

        // Each callback reads the shared mTTFullScreenVideoAd field, so these events describe
        // whichever ad was stored last.
        mFullScreenVideoAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.i("NewSJInterstitialAd", "onAdShow 插全屏广告展示成功");
                // Without a stored ad there is no mediation manager to query, so no revenue is
                // reported.
                if (mTTFullScreenVideoAd == null) {
                    Log.e("NewSJInterstitialAd", "onAdShow mTTRewardVideoAd为空, 插全屏广告展示失败: " + codeIdString);
                    return;
                }
                MediationBaseManager mediationManager = mTTFullScreenVideoAd.getMediationManager();
                JSONObject data = new JSONObject();
                if (mediationManager != null) {
                    MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                    // Revenue is reported only when the shown ad's eCPM is non-null. If either the
                    // manager or its eCPM info is missing, no getEcpm event is sent at all.
                    if (showEcpm != null && showEcpm.getEcpm() != null) {
                        data.put("SdkName", showEcpm.getSdkName());
                        data.put("CustomSdkName", showEcpm.getCustomSdkName());
                        data.put("SlotId", showEcpm.getSlotId());
                        data.put("Ecpm", showEcpm.getEcpm());
                        data.put("ReqBiddingType", showEcpm.getReqBiddingType());
                        data.put("ErrorMsg", showEcpm.getErrorMsg());
                        data.put("RequestId", showEcpm.getRequestId());
                        data.put("RitType", showEcpm.getRitType());
                        data.put("AbTestId", showEcpm.getAbTestId());
                        data.put("ScenarioId", showEcpm.getScenarioId());
                        data.put("SegmentId", showEcpm.getSegmentId());
                        data.put("Channel", showEcpm.getChannel());
                        data.put("SubChannel", showEcpm.getSubChannel());
                        data.put("CustomData", showEcpm.getCustomData());
                        // The resolved code ID is added alongside the SDK's fields so the web side
                        // can match revenue to the slot it requested.
                        data.put("codeId", codeIdString);
                        callbackWeb(0, "getEcpm", data, "插全屏广告收益");
                    }
                }
            }

            @Override
            public void onAdVideoBarClick() {
                Log.i("NewSJInterstitialAd", "onAdVideoBarClick 广告关闭: " + mTTFullScreenVideoAd.toString());
                callbackWeb(0, "onAdVideoBarClick", null, "插全屏广告点击");
            }

            @Override
            public void onAdClose() {
                Log.i("NewSJInterstitialAd", "onAdClose 广告关闭: " + mTTFullScreenVideoAd.toString());
                // After close, the mediation manager is destroyed to release the ad; the stored
                // reference itself is kept.
                if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
                    mTTFullScreenVideoAd.getMediationManager().destroy();
                }
            }

            @Override
            public void onVideoComplete() {
                Log.i("NewSJInterstitialAd", "onVideoComplete 视频播放完成: " + mTTFullScreenVideoAd.toString());
                // Completion is reported with the class name as the func value rather than an
                // event name.
                callbackWeb(0, "NewSJInterstitialAd", null, "插全屏广告视频播放完成");
            }

            @Override
            public void onSkippedVideo() {
                Log.i("NewSJInterstitialAd", "onSkippedVideo 视频跳过: " + mTTFullScreenVideoAd.toString());
                callbackWeb(0, "NewSJInterstitialAd", null, "插全屏广告视频播放完成");
            }
        };
    }
    



    private static void callback(int code, String type, String func, JSONObject data) {
        if (callbackString != null) {
            JSONObject callbackData = new JSONObject();
            callbackData.put("code", code);
            callbackData.put("type", type);
            callbackData.put("func", func);
            callbackData.put("data", data);
            SJActivity.callBack(callbackString, callbackData);
        }
    }

    /**
     * Reads one application meta-data entry from the manifest. Any lookup exception is swallowed,
     * and a missing entry yields an empty string. Non-string values pass through toString, so
     * integer meta-data 42 is returned as "42".
     */
    private static String getMetaDataValue(Context mActivity, String dataId){
        PackageManager pm = mActivity.getPackageManager();
        Object mData = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            if(ai != null && ai.metaData != null){
                mData = ai.metaData.get(dataId);
            }
        } catch (Exception e) {
        }
        if(mData == null){
            mData = new String();
        }
        return mData.toString();
    }

    /**
     * Every override delegates to its superclass, so the SDK's default privacy and device-data
     * rules apply unchanged.
     */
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
                // The privacy config also keeps the SDK defaults for personalized and programmatic
                // ads.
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

    /**
     * Wraps an event in a fixed envelope of code, type, func, data and msg; data may be null, as
     * in the load and click events.
     */
    private static void callbackWeb(int code, String func, JSONObject data, String msg) {
        if (callbackString == null || callbackString.isEmpty()) {
            return;
        }
        JSONObject callbackData = new JSONObject();
        callbackData.put("code", code);
        // The type is always the class name, which lets the web side tell these events apart from
        // other ad modules that share the same callback channel.
        callbackData.put("type", "NewSJInterstitialAd");
        callbackData.put("func", func);
        callbackData.put("data", data);
        callbackData.put("msg", msg);
        SJActivity.callBack(callbackString, callbackData);
    }
}
