/*
 * Loads and shows one full-screen video ad for a single slot ID through the ByteDance open ad SDK
 * (TTAdSdk). It forwards load, show, close and revenue events to an optional OnAdCallbackListener.
 * Callers run loadAd, wait for onInterstitialAdLoadSuccess, then call showInterstitialAd. The load
 * callback stores the ad in mTTAd, which showInterstitialAd and onShowAd both read. When the ad
 * appears, onShowAd reads the mediation eCPM record and hands it to the listener as a JSON object.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.mitario.duanjumodule.utils.UIUtils;

public class NewSJInterstitialAd2 {

    private final Activity mActivity;
    private final String mCodeId;
    /**
     * Optional; every callback checks it for null, so events that arrive before
     * setOnAdCallbackListener are only logged.
     */
    private OnAdCallbackListener mActionListener;

    /**
     * Null until a load or cache callback delivers an ad; each later callback replaces it.
     */
    private TTFullScreenVideoAd mTTAd;

    /**
     * Set true when a request starts and cleared by onError, the load callback and both cache
     * callbacks; no method shown here reads it.
     */
    private boolean isLoading = false;

    public NewSJInterstitialAd2(String codeId, Activity activity) {
        this.mCodeId = codeId;
        this.mActivity = activity;
    }

    /**
     * Starts an asynchronous request for one full-screen video sized to the screen, with sound on
     * and bid notification enabled; the result arrives through mFullScreenVideoListener, not a
     * return value.
     */
    public void loadAd() {
        isLoading = true;
        Log.i("NewSJInterstitialAd2", "loadAd 开始加载广告, 广告位ID: " + mCodeId + ", 是否加载中: " + isLoading);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mCodeId)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(false)
                        .setBidNotify(true)
                        .build())
                .setImageAcceptedSize(UIUtils.getScreenWidthInPx(mActivity), UIUtils.getScreenHeightInPx(mActivity))
                .setAdCount(1)
                .build();
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(mActivity);
        // Must run before the request so the listener passed below is not null; each call builds
        // fresh listener objects.
        initListeners();
        ttAdNative.loadFullScreenVideoAd(adSlot, mFullScreenVideoListener);
    }

    /**
     * Shows the stored ad on mActivity; without a successful load it only logs and returns, and no
     * listener callback fires.
     */
    public void showInterstitialAd() {
        if (mTTAd == null) {
            Log.e("NewSJInterstitialAd2", "showInterstitialAd 广告未加载成功, 广告位ID: " + mCodeId);
            return;
        }
        // The interaction listener is attached here rather than at load time; a non-null mTTAd
        // means loadAd, and so initListeners, has already run.
        mTTAd.setFullScreenVideoAdInteractionListener(mFullScreenVideoAdInteractionListener);
        mTTAd.showFullScreenVideoAd(mActivity);
    }


    private TTAdNative.FullScreenVideoAdListener mFullScreenVideoListener;
    private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener mFullScreenVideoAdInteractionListener;
    /**
     * Builds two listeners: one stores the ad and reports load success or error, the other drives
     * onShowAd and the close callback.
     */
    private void initListeners() {
        mFullScreenVideoListener = new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("NewSJInterstitialAd2", "loadAd 广告加载失败, 广告位ID: " + mCodeId + ", code: " + code + ", message: " + message);

                isLoading = false;
                if (mActionListener != null) {
                    mActionListener.onInterstitialAdError(code, message);
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.i("NewSJInterstitialAd2", "loadAd 广告加载成功, 广告位ID: " + mCodeId);
                mTTAd = ttFullScreenVideoAd;
                isLoading = false;
                if (mActionListener != null) {
                    mActionListener.onInterstitialAdLoadSuccess();
                }
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.i("NewSJInterstitialAd2", "loadAd 广告视频缓存成功-1, 广告位ID: " + mCodeId);
                isLoading = false;
            }

            // The cache callback that carries an ad overwrites mTTAd, so a show after caching uses
            // the cached instance.
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.i("NewSJInterstitialAd2", "loadAd 广告视频缓存成功-2, 广告位ID: " + mCodeId);
                mTTAd = ttFullScreenVideoAd;
                isLoading = false;
            }
        };

        mFullScreenVideoAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.i("NewSJInterstitialAd2", "loadAd 广告展示成功, 广告位ID: " + mCodeId);
                onShowAd();
            }

            @Override
            public void onAdVideoBarClick() {
                Log.i("NewSJInterstitialAd2", "loadAd 广告视频条点击, 广告位ID: " + mCodeId);
            }

            @Override
            public void onAdClose() {
                Log.i("NewSJInterstitialAd2", "loadAd 广告关闭, 广告位ID: " + mCodeId);
                if (mActionListener != null) {
                    mActionListener.onInterstitialAdClose();
                }
            }

            @Override
            public void onVideoComplete() {
                Log.i("NewSJInterstitialAd2", "loadAd 广告视频播放完成, 广告位ID: " + mCodeId);
            }

            @Override
            public void onSkippedVideo() {
                Log.i("NewSJInterstitialAd2", "loadAd 广告视频跳过, 广告位ID: " + mCodeId);
            }
        };
    }

    /**
     * Reports the show first, then reports eCPM only when the mediation manager and its eCPM
     * string are present. A value that parses to zero or less, such as "0", returns before the
     * JSON is built. An unparseable value, such as "abc", is logged and still reported.
     */
    private void onShowAd() {
        if (mTTAd == null) {
            Log.e("NewSJInterstitialAd2", "showFeedAd: 广告未加载");
            return;
        }

        if (mActionListener != null) {
            mActionListener.onInterstitialAdShown();
        }

        MediationBaseManager mediationBaseManager = mTTAd.getMediationManager();
        // Copies every field of the show eCPM record, plus this slot's codeId, under fixed keys.
        JSONObject object = new JSONObject();
        if (mediationBaseManager != null) {
            MediationAdEcpmInfo ecpmInfo = mediationBaseManager.getShowEcpm();
            if (ecpmInfo != null && ecpmInfo.getEcpm() != null) {
                try {
                    float ecpm = Float.parseFloat(ecpmInfo.getEcpm());
                    if (ecpm <= 0) {
                        Log.e("NewSJInterstitialAd2", "onShowAd: 返回的 ecpm 小于等于0, 广告位ID: " + mCodeId);
                        return;
                    }
                } catch (NumberFormatException e) {
                    Log.e("NewSJInterstitialAd2", "onShowAd: 返回的 ecpm 格式错误, 广告位ID: " + mCodeId, e);
                }
                object.put("SdkName", ecpmInfo.getSdkName());
                object.put("CustomSdkName", ecpmInfo.getCustomSdkName());
                object.put("SlotId", ecpmInfo.getSlotId());
                object.put("Ecpm", ecpmInfo.getEcpm());
                object.put("ReqBiddingType", ecpmInfo.getReqBiddingType());
                object.put("ErrorMsg", ecpmInfo.getErrorMsg());
                object.put("RequestId", ecpmInfo.getRequestId());
                object.put("RitType", ecpmInfo.getRitType());
                object.put("AbTestId", ecpmInfo.getAbTestId());
                object.put("ScenarioId", ecpmInfo.getScenarioId());
                object.put("SegmentId", ecpmInfo.getSegmentId());
                object.put("Channel", ecpmInfo.getChannel());
                object.put("SubChannel", ecpmInfo.getSubChannel());
                object.put("CustomData", ecpmInfo.getCustomData());
                object.put("codeId", mCodeId);


                Log.i("NewSJInterstitialAd2", "广告展示成功, 返回的 ecpm: " + ecpmInfo.getEcpm() + ", 返回的 json: " + object.toString());

                if (mActionListener != null) {
                    mActionListener.onInterstitialGetEcpmSuccess(object);
                }
            }
        }
    }

    public void setOnAdCallbackListener(OnAdCallbackListener listener) {
        this.mActionListener = listener;
    }


    /**
     * For one show, onInterstitialAdShown always comes before onInterstitialGetEcpmSuccess, and
     * the latter may not come at all.
     */
    public interface OnAdCallbackListener {
        void onInterstitialAdLoadSuccess();
        void onInterstitialAdError(int code, String msg);
        void onInterstitialAdClose();
        void onInterstitialGetEcpmSuccess(JSONObject json);

        void onInterstitialAdShown();
    }
}
