/*
 * Loads and shows a rewarded video ad through the ad SDK's mediation layer and forwards every SDK
 * event to a host callback by name. loadRewardVideoAd only preloads: the cached ad is kept and
 * hasRewardAd is set. showRewardVideoAd shows a ready cached ad, or requests one with isShowAd set
 * so that the cache callback shows it. isRunningAd stops overlapping shows, and a 20-second
 * Handler reports onAdClose if nothing is shown in time. With isShowTwoAd, the first ad's onAdShow
 * requests a second ad. The two close flags then keep the first close silent and make the final
 * close report onAdClose twice. All state is held in static fields that the listeners share.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfigUserInfoForSegment;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.eldetor.zjjuzhou.SJActivity;

public class SJRewardVideoAd {
    /**
     * Callback target, replaced by both public entry points.
     */
    private static String callbackName;
    private static TTRewardVideoAd mTTRewardVideoAd;
    private static TTRewardVideoAd.RewardAdInteractionListener mRewardVideoAdInteractionListener;
    /**
     * Pending 20-second timeout. It is non-null only between its creation in showRewardVideoAd and
     * its firing or cancellation.
     */
    public static Handler mHandler;
    /**
     * When true, the next cache event shows the ad instead of keeping it.
     */
    private static boolean isShowAd = false;
    /**
     * Requests one extra ad after the current one is shown. It is cleared as soon as that request
     * is made.
     */
    private static boolean isShowTwoAd = false;
    private static String codeIdString;
    private static Activity mContext;
    /**
     * isSendTwoClose swallows the first close of a pair, and isSendTwoCloseEnd adds an extra
     * onAdClose on the final close.
     */
    private static boolean isSendTwoClose = false;
    private static boolean isSendTwoCloseEnd = false;
    /**
     * Set while a show is in progress. It is cleared by the timeout, a load error, a video error,
     * a start failure, the final close, or onClose.
     */
    private static boolean isRunningAd = false;

    /**
     * Manifest meta-data lookup. Any exception is swallowed, a missing key gives an empty string,
     * and other types go through toString.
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

    /**
     * True when a cached ad is waiting for showRewardVideoAd. It is cleared whenever an ad is
     * shown.
     */
    private static boolean hasRewardAd = false;

    public static void loadRewardVideoAd(Context context, JSONObject options, String callbackString) {
        mContext = (Activity) context;
        callbackName = callbackString;
        // isShowAd is cleared so that the cache callback only marks the ad as ready.
        isShowAd = false;
        // The code id falls back to the adCodeId meta-data. String.valueOf also accepts a numeric
        // option.
        String codeId = String.valueOf(options.getOrDefault("codeId", getMetaDataValue(context, "adCodeId")));
        // The option must be a Boolean, and each custom-data option must be a JSONObject and a
        // String, or the casts throw.
        isShowTwoAd = (Boolean) options.getOrDefault("isShowTwoAd", false);
        codeIdString = codeId;
        JSONObject pangleRewardCustomData = (JSONObject) options.getOrDefault("pangleRewardCustomData", new JSONObject());
        String gdtRewardCustomData = (String) options.getOrDefault("gdtRewardCustomData", "gdtRewardCustomData");
        loadAd(context, codeId, pangleRewardCustomData, gdtRewardCustomData);
    }

    public static void showRewardVideoAd(Context context, JSONObject options, String callbackString) {
        String codeId = String.valueOf(options.getOrDefault("codeId", getMetaDataValue(context, "adCodeId")));
        isShowTwoAd = (Boolean) options.getOrDefault("isShowTwoAd", false);
        codeIdString = codeId;
        JSONObject pangleRewardCustomData = (JSONObject) options.getOrDefault("pangleRewardCustomData", new JSONObject());
        String gdtRewardCustomData = (String) options.getOrDefault("gdtRewardCustomData", "gdtRewardCustomData");

        // While a show is running, a single showRewardVideoAd event is reported. It goes to the
        // earlier callback target, because callbackName is only updated further down.
        if (isRunningAd) {
            callback(0, "RewardAdInteractionListener", "showRewardVideoAd", null);
            return;
        }

        isRunningAd = true;
        // 20秒内未展示广告则视为关闭
        if (mHandler == null) {
            mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRunningAd = false;
                    callback(0, "RewardAdInteractionListener", "onAdClose", null);
                    mHandler = null;
                }
            }, 20000);
        }

        mContext = (Activity) context;
        callbackName = callbackString;
        isShowAd = true;
        if (hasRewardAd) {
            // With the flag set but no ad stored, the call returns with isRunningAd set, so only
            // the timeout ends this show.
            if (mTTRewardVideoAd == null) {
                return;
            }
            MediationBaseManager mMediationManager = mTTRewardVideoAd.getMediationManager();
            if (mMediationManager != null) {
                // A ready ad is shown directly. In every other case, loadAd runs with isShowAd
                // already true, so the next cache event shows the new ad.
                if (mMediationManager.isReady()) {
                    hasRewardAd = false;
                    mTTRewardVideoAd.setRewardAdInteractionListener(mRewardVideoAdInteractionListener);
                    mTTRewardVideoAd.showRewardVideoAd((Activity) SJActivity.getCurrentContext());
                } else {
                    loadAd(context, codeId, pangleRewardCustomData, gdtRewardCustomData);
                }
            } else {
                loadAd(context, codeId, pangleRewardCustomData, gdtRewardCustomData);
            }

        } else {
            loadAd(context, codeId, pangleRewardCustomData, gdtRewardCustomData);
        }
    }

    public static void loadAd(Context context, String codeId, JSONObject pangleRewardCustomData, String gdtRewardCustomData) {
        if (!TTAdSdk.isSdkReady()) {
            // SDK尚未初始化，先初始化SDK
            Activity currentContext = (Activity) SJActivity.getCurrentContext();
            SharedPreferences sharedPref = currentContext.getSharedPreferences(
                    "my_preferences", currentContext.MODE_PRIVATE);
            String channel = sharedPref.getString("Channel", "Channel");
            String adnId = getMetaDataValue(currentContext, "adnId");
            MediationConfigUserInfoForSegment userInfo = new MediationConfigUserInfoForSegment();
            userInfo.setChannel(channel);
            // The SDK is initialized and started as in the load path. On success loadAd is
            // re-posted to the main looper, and on failure only isRunningAd is cleared.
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
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadAd(context, codeId, pangleRewardCustomData, gdtRewardCustomData);
                        }
                    });
                }

                @Override
                public void fail(int code, String msg) {
                    isRunningAd = false;
                }
            });
        } else {
            TTAdManager mTTAdManager = TTAdSdk.getAdManager();
            TTAdNative mTTAdNative = mTTAdManager.createAdNative(SJActivity.getCurrentContext());

            // Vertical slot with bid notify on. The two custom-data values are attached as
            // mediation extra objects.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId) //广告位id
                    .setOrientation(TTAdConstant.VERTICAL)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setBidNotify(true)
                            .setExtraObject("pangle", pangleRewardCustomData)
                            .setExtraObject("gdt", gdtRewardCustomData)
                            .build())
                    .build();

            mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    JSONObject data = new JSONObject();
                    data.put("error", message);
                    // The SDK error code becomes the callback code. The show is ended and the
                    // pending timeout is cancelled.
                    callback(code, "RewardVideoAdListener", "onError", data);

                    isRunningAd = false;
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                    // Stored before the cache event, which reads mTTRewardVideoAd to show the ad.
                    mTTRewardVideoAd = ad;
                    callback(0, "RewardVideoAdListener", "onRewardVideoAdLoad", null);
                }

                @Override
                public void onRewardVideoCached() {
                    // Shows the ad now if a show is pending; otherwise marks it ready for a later
                    // showRewardVideoAd.
                    if (isShowAd) {
                        hasRewardAd = false;
                        isShowAd = false;
                        mTTRewardVideoAd.setRewardAdInteractionListener(mRewardVideoAdInteractionListener);
                        mTTRewardVideoAd.showRewardVideoAd((Activity) SJActivity.getCurrentContext());
                    } else {
                        hasRewardAd = true;
                    }
                    callback(0, "RewardVideoAdListener", "onRewardCached", null);
                }

                @Override
                public void onRewardVideoCached(TTRewardVideoAd ad) {
                    // This variant only replaces the stored ad and reports onRewardCached1; only
                    // the variant without an ad decides whether to show.
                    mTTRewardVideoAd = ad;
                    callback(0, "RewardVideoAdListener", "onRewardCached1", null);
                }
            });

            // A new listener is built on each SDK-ready loadAd. It captures this call's
            // custom-data values, which the second ad of a pair reuses.
            mRewardVideoAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
                // The ad this listener instance showed. On close, that ad is destroyed even if
                // mTTRewardVideoAd has since been replaced by the second ad of a pair.
                private TTRewardVideoAd shownAd;

                @Override
                public void onAdShow() {
                    // Without a stored ad, no event is sent and the timeout stays pending.
                    if (mTTRewardVideoAd == null) {
                        return;
                    }
                    shownAd = mTTRewardVideoAd;
                    MediationBaseManager mMediationManager = mTTRewardVideoAd.getMediationManager();
                    JSONObject ecpmInfo = new JSONObject();
                    if (mMediationManager != null) {
                        MediationAdEcpmInfo showEcpm = mMediationManager.getShowEcpm();
                        if (showEcpm != null) {
                            ecpmInfo.put("SdkName", showEcpm.getSdkName());
                            ecpmInfo.put("CustomSdkName", showEcpm.getCustomSdkName());
                            ecpmInfo.put("SlotId", showEcpm.getSlotId());
                            ecpmInfo.put("Ecpm", showEcpm.getEcpm());
                            ecpmInfo.put("ReqBiddingType", showEcpm.getReqBiddingType());
                            ecpmInfo.put("ErrorMsg", showEcpm.getErrorMsg());
                            ecpmInfo.put("RequestId", showEcpm.getRequestId());
                            ecpmInfo.put("RitType", showEcpm.getRitType());
                            ecpmInfo.put("AbTestId", showEcpm.getAbTestId());
                            ecpmInfo.put("ScenarioId", showEcpm.getScenarioId());
                            ecpmInfo.put("SegmentId", showEcpm.getSegmentId());
                            ecpmInfo.put("Channel", showEcpm.getChannel());
                            ecpmInfo.put("SubChannel", showEcpm.getSubChannel());
                            ecpmInfo.put("CustomData", showEcpm.getCustomData());
                        }
                    }

                    // Cancels the timeout, because an ad has appeared.
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }

                    // Sends the shown ad's eCPM details under the name onRewardVideoCached. The
                    // object is empty when the SDK gives no mediation or eCPM data.
                    callback(0, "RewardVideoAdListener", "onRewardVideoCached", ecpmInfo);

                    // Sets up the second ad. isShowAd makes it show as soon as it is cached, and
                    // the close flags are set for the pair.
                    if (isShowTwoAd) {
                        isShowTwoAd = false;
                        isShowAd = true;
                        isSendTwoClose = true;
                        isSendTwoCloseEnd = true;
                        loadAd(mContext, codeIdString, pangleRewardCustomData, gdtRewardCustomData);
                    }

                    callback(0, "RewardAdInteractionListener", "onAdShow", null);
                }

                @Override
                public void onAdVideoBarClick() {
                    callback(0, "RewardAdInteractionListener", "onAdVideoBarClick", null);
                }

                @Override
                public void onAdClose() {
                    // Trace for a pair. The first close finds isSendTwoClose true, clears it and
                    // sends nothing. The second close finds isSendTwoCloseEnd true and sends
                    // onAdClose twice. A single ad sends onAdClose once.
                    boolean firstOfPair = isSendTwoClose;
                    if (isSendTwoClose) {
                        isSendTwoClose = false;
                    } else {
                        if (isSendTwoCloseEnd) {
                            isSendTwoCloseEnd = false;
                            callback(0, "RewardAdInteractionListener", "onAdClose", null);
                        }
                        callback(0, "RewardAdInteractionListener", "onAdClose", null);
                    }
                    if (mTTRewardVideoAd == null) {
                        return;
                    }
                    // Destroys the ad this listener instance showed, falling back to the stored
                    // ad.
                    TTRewardVideoAd closedAd = shownAd != null ? shownAd : mTTRewardVideoAd;
                    if (closedAd != null) {
                        if (closedAd.getMediationManager() != null) {
                            // The closed ad's mediation manager is destroyed on close. The
                            // mTTRewardVideoAd reference stays set, so hasRewardAd must be false
                            // before it is shown again.
                            closedAd.getMediationManager().destroy();
                        }
                    }
                    // After the first close of a pair, the show stays running until the second
                    // close.
                    if (!firstOfPair) {
                        isRunningAd = false;
                        isShowAd = false;
                    }
                    System.out.println("自动去缓存新广告");
                }

                @Override
                public void onVideoComplete() {
                    callback(0, "RewardAdInteractionListener", "onVideoComplete", null);
                }

                @Override
                public void onVideoError() {
                    // Reported under the name onError with no data. Only isRunningAd is cleared;
                    // the timeout is not cancelled.
                    callback(0, "RewardAdInteractionListener", "onError", null);
                    isRunningAd = false;
                }

                @Override
                public void onRewardArrived(boolean isVerify, int rewardAmount, Bundle bundle) {
                    // Keys b, i and data hold the verify flag, the amount and the Bundle's text
                    // form.
                    JSONObject data = new JSONObject();
                    data.put("b", isVerify);
                    data.put("i", rewardAmount);
                    data.put("data", bundle.toString());
                    callback(0, "RewardAdInteractionListener", "onRewardArrived", data);
                }

                @Override
                public void onSkippedVideo() {
                    callback(0, "RewardAdInteractionListener", "onSkippedVideo", null);
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                           int errorCode, String errorMsg) {

                }
            };
        }
    }

    /**
     * Host-driven reset. It clears isRunningAd and destroys the stored ad's mediation manager, and
     * leaves the timeout, hasRewardAd and mTTRewardVideoAd unchanged.
     */
    public static void onClose() {
        isRunningAd = false;
        if (mTTRewardVideoAd == null) {
            return;
        }
        if (mTTRewardVideoAd != null) {
            if (mTTRewardVideoAd.getMediationManager() != null) {
                mTTRewardVideoAd.getMediationManager().destroy();
            }
        }
    }

    /**
     * Sends the envelope {code, type, func, data} to callbackName. Nothing is sent before the
     * first entry-point call sets it.
     */
    private static void callback(int code, String type, String func, JSONObject data) {
        if (callbackName != null) {
            JSONObject res = new JSONObject();
            res.put("code", code);
            res.put("type", type);
            res.put("func", func);
            res.put("data", data);
            SJActivity.callBack(callbackName, res);
        }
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
