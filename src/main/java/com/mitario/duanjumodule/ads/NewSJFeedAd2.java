/*
 * Loads one feed ad for a slot id through the ad SDK's draw-feed request, keeps it in mTTFeedAd,
 * and places its view into a FrameLayout supplied by the caller. Callers set the callback
 * listener, call loadAd, wait for onAdLoadSuccess, then call showFeedAd; destroyAd releases the ad
 * and empties the container. initListeners runs on every load and rebuilds the SDK listeners,
 * which all read this object's fields. Show events from both template and self-rendered ads go
 * through onShowAd, which reports the ecpm data as a JSON object.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.mitario.duanjumodule.utils.FeedAdUtils;
import com.mitario.duanjumodule.utils.UIUtils;

import java.util.List;

/**
 * 信息流广告
 *
 */
public class NewSJFeedAd2 {

    // 广告位ID
    private final String mCodeId;
    /**
     * Serves both as the context for creating the ad loader and as the source of the screen size
     * in pixels.
     */
    private final Activity mActivity;
    // 加载回调接口
    private OnAdCallbackListener mActionListener;
    // 是否正在加载广告
    private boolean isLoading = false;
    // 广告容器
    private FrameLayout mFeedContainer;
    /**
     * Set in initListeners; loadAd calls initListeners first so that the request never receives a
     * null listener.
     */
    private TTAdNative.DrawFeedAdListener mDrawFeedAdListener;
    /**
     * The ad currently held; null before the first load, after loadAd starts, after a failed load
     * and after destroyAd.
     */
    private TTFeedAd mTTFeedAd;
    /**
     * Handed to FeedAdUtils only for self-rendered ads; its show event is forwarded to onShowAd.
     */
    private TTNativeAd.AdInteractionListener mAdInteractionListener;
    /**
     * Handed to FeedAdUtils for self-rendered ads; it forwards render success to the callback.
     */
    private TTNativeAd.ExpressRenderListener mExpressRenderListener;
    /**
     * Attached to template ads when they load, before render is started.
     */
    private MediationExpressRenderListener mExpressAdInteractionListener;

    /**
     * 信息流广告
     *
     * @param mCodeId   广告位置ID
     * @param mActivity 上下文
     */
    public NewSJFeedAd2(String mCodeId, Activity mActivity) {
        this.mCodeId = mCodeId;
        this.mActivity = mActivity;
    }

    /**
     * 设置请求回调监听
     *
     * @param mActionCallback 回调接口
     */
    public void setOnAdActionListener(OnAdCallbackListener mActionCallback) {
        mActionListener = mActionCallback;
    }

    /**
     * 加载信息流广告
     */
    public void loadAd() {
        // Both outcomes of the load listener clear this again.
        isLoading = true;
        Log.i("NewSJFeedAd2", "loadAd 开始加载广告, 是否加载中: " + isLoading + ", 广告位ID: " + mCodeId);
        // 如果已有旧的广告引用，销毁它
        if (mTTFeedAd != null) {
            // The old ad is destroyed before the request, so a failed load leaves mTTFeedAd null
            // and showFeedAd then logs and returns.
            mTTFeedAd.destroy();
            mTTFeedAd = null;
        }

        // Sound is on and bid notification is enabled for the mediation layer.
        MediationAdSlot mediationAdSlot = new MediationAdSlot.Builder().setMuted(false).setBidNotify(true).build();
        // The request asks for exactly one ad, with an accepted image size equal to the full
        // screen in pixels, for example 1080 by 2340.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mCodeId) // 设置你申请的广告位id
                .setMediationAdSlot(mediationAdSlot)
                // 设置广告图片的尺寸
                .setImageAcceptedSize(UIUtils.getScreenWidthInPx(mActivity), UIUtils.getScreenHeightInPx(mActivity))
                .setAdCount(1) // 设置广告数量
                .build();

        // A new loader is created from the activity on each call.
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(mActivity);
        // The listeners are rebuilt before the request that uses them.
        initListeners();
        ttAdNative.loadDrawFeedAd(adSlot, mDrawFeedAdListener);
    }

    /**
     * 展示广告
     *
     * @param feedContainer 广告容器
     */
    public void showFeedAd(FrameLayout feedContainer, boolean handleRefresh) {

        Log.i("NewSJFeedAd2", "showFeedAd 展示广告");
        // The container is stored even when no ad is ready, so destroyAd can still clear it.
        mFeedContainer = feedContainer;
        if (mTTFeedAd == null) {
            Log.e("NewSJFeedAd2", "showFeedAd: 广告未加载");
            return;
        }

        // feed流（模板、自渲染）都走这个方法
        MediationNativeManager manager = mTTFeedAd.getMediationManager();
        // A null mediation manager leaves the container unchanged.
        if (manager != null) {
            // 判断是否是模板feed流广告
            if (manager.isExpress()) {
                // 渲染模板feed流广告
                View feedView = mTTFeedAd.getAdView();
                // A View may have only one parent, so a template view still attached from an
                // earlier show must be detached, or addView would throw IllegalStateException.
                if (feedView.getParent() != null) {
                    // 先将其从原来的父容器中移除
                    Log.i("NewSJFeedAd2", "showFeedAd 展示广告 先将其从原来的父容器中移除");
                    ((ViewGroup) feedView.getParent()).removeView(feedView);
                }
                // Clearing the container first means only this ad's view is shown.
                mFeedContainer.removeAllViews();
                mFeedContainer.addView(feedView);
                Log.i("NewSJFeedAd2", "showFeedAd 展示广告 模板feed流广告");
            } else {
                Log.i("NewSJFeedAd2", "showFeedAd 展示广告 开发者自己渲染广告");
                // FeedAdUtils builds the self-rendered view from the ad data and wires up the
                // interaction and render listeners; handleRefresh is passed through as is.
                View feedView = FeedAdUtils.getFeedAdFromFeedInfo(mFeedContainer, mTTFeedAd, mActivity, mAdInteractionListener, mExpressRenderListener, handleRefresh);
                if (feedView != null) {
                    // 先将其从原来的父容器中移除
                    UIUtils.removeFromParent(feedView);
                    // 布局广告
                    mFeedContainer.removeAllViews();
                    mFeedContainer.addView(feedView);
            } else {
                // Nothing is added, and the container keeps whatever it already showed.
                Log.e("NewSJFeedAd2", "showFeedAd feedView 是空的");
            }
            }
        } else {
            Log.e("NewSJFeedAd2", "showFeedAd manager 是空的");
        }
    }

    /**
     * Each call creates new anonymous listeners. They read mActionListener and mTTFeedAd when they
     * fire, so a callback set after loading still receives the events.
     */
    private void initListeners() {
        Log.i("NewSJFeedAd2", "initListeners 初始化监听器");

        // 创建信息流广告加载监听器
        mDrawFeedAdListener = new TTAdNative.DrawFeedAdListener() {
            // 广告请求失败的方法
            @Override
            public void onError(int code, String message) {
                Log.e("NewSJFeedAd2", "加载信息流广告错误, 广告码: " + mCodeId + ", errCode: " + code + ", errMsg: " + message);
                // mTTFeedAd stays null here, because loadAd already destroyed the earlier ad.
                isLoading = false;
                if (mActionListener != null) {
                    mActionListener.onAdError(code, message);
                }
            }

            /**
             * 广告请求成功的方法
             * @param list 返回的广告列表
             */
            @Override
            public void onDrawFeedAdLoad(List<TTDrawFeedAd> list) {
                Log.i("NewSJFeedAd2", "onDrawFeedAdLoad");
                //获取广告数据
                isLoading = false;
                // Only the first entry is kept, which matches the requested count of one. A null
                // or empty list keeps the earlier value, which is null after loadAd.
                if (list != null && !list.isEmpty()) {
                    mTTFeedAd = list.get(0);
                }
                // Without an ad or a manager, no render starts, but load success is still reported
                // below.
                MediationNativeManager manager = mTTFeedAd != null ? mTTFeedAd.getMediationManager() : null;
                if (manager != null) {
                    // 判断是否是模板feed流广告
                    if (manager.isExpress()) {
                        // 模板feed流广告
                        mTTFeedAd.setExpressRenderListener(mExpressAdInteractionListener);
                        // Template ads start rendering as soon as they load; the result arrives at
                        // mExpressAdInteractionListener's onRenderFail or onRenderSuccess.
                        mTTFeedAd.render();
                        Log.i("NewSJFeedAd2", "initListeners onDrawFeedAdLoad 模板feed流广告");
                    } else {
                        Log.i("NewSJFeedAd2", "initListeners onDrawFeedAdLoad 自渲染feed流广告");
                    }
                }

                // This is reported on every successful response, even when the list was empty and
                // no ad is held.
                if (mActionListener != null) {
                    mActionListener.onAdLoadSuccess();
                }
            }
        };

        mExpressAdInteractionListener = new MediationExpressRenderListener() {
            @Override
            public void onRenderFail(View view, String msg, int code) {
                // Render failures use onAdError too, so the callback gets the same method for load
                // and render failures.
                Log.e("NewSJFeedAd2", "onRenderFail 渲染失败" + ", errCode: " + code + ", errMsg: " + msg);
                if (mActionListener != null) {
                    mActionListener.onAdError(code, msg);
                }

            }

            @Override
            public void onAdClick() {
                Log.i("NewSJFeedAd2", "onAdClick 广告被点击");
            }

            @Override
            public void onAdShow() {
                Log.i("NewSJFeedAd2", "onAdShow 广告被显示");
                // Show events of template ads lead into the ecpm report.
                onShowAd();
            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                Log.i("NewSJFeedAd2", "onRenderSuccess 广告渲染成功" + ", width: " + width + ", height: " + height + ", isExpress: " + isExpress);
                if (mActionListener != null) {
                    mActionListener.onAdRenderSuccess(view, width, height, isExpress);
                }
            }
        };

        mAdInteractionListener = new TTNativeAd.AdInteractionListener() {

            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                Log.i("NewSJFeedAd2", "onAdClicked 广告被点击");
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                Log.i("NewSJFeedAd2", "onAdCreativeClick 广告被点击2");
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                Log.i("NewSJFeedAd2", "onAdShow 广告被显示2");
                // Show events of self-rendered ads take the same path as those of template ads.
                onShowAd();
            }

        };

        mExpressRenderListener = new TTNativeAd.ExpressRenderListener() {

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                // 设置渲染成功回调
                Log.i("NewSJFeedAd2", "onRenderSuccess 广告自渲染成功" + ", width: " + width + ", height: " + height + ", isExpress: " + isExpress);
                // The result goes to the same callback method as template render success, with
                // isExpress telling the two apart.
                if (mActionListener != null) {
                    mActionListener.onAdRenderSuccess(view, width, height, isExpress);
                }
            }

        };

    }

    /**
     * 广告展示
     */
    private void onShowAd() {
        Log.i("NewSJFeedAd2", "onShowAd 广告展示");
        // The ad must still be held, so a show event arriving after destroyAd reports nothing.
        if (mTTFeedAd != null) {

            if (mActionListener != null) {
                // onAdShown fires before the ecpm checks, so it is reported even when no ecpm data
                // follows.
                mActionListener.onAdShown();
            }
            MediationBaseManager mediationManager = mTTFeedAd.getMediationManager();
            JSONObject jsonObject = new JSONObject();
            if (mediationManager != null) {
                // 获取广告的 ecpm
                MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                // If the ecpm info or its value is missing, the method ends without
                // onGetEcpmSuccess.
                if (showEcpm == null || showEcpm.getEcpm() == null) {
                    return;
                }
                // 如果 ecpm 小于等于0，返回
                try {
                    // The ecpm comes as a string: "0" or "-1.5" parse to a value of zero or less
                    // and stop the report, while "12.5" passes.
                    float ECPM = Float.parseFloat(showEcpm.getEcpm());
                    if (ECPM <= 0) {
                        Log.e("NewSJFeedAd", "onAdShow: 返回的 ecpm 小于等于0, 广告位ID: " + mCodeId);
                        return;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric ecpm is only logged; execution continues and the raw string is
                    // still reported.
                    Log.e("NewSJFeedAd", "onAdShow: 返回的 ecpm 格式错误, 广告位ID: " + mCodeId, e);
                }
                // The SDK's ecpm fields are copied under fixed keys, and the slot id is added as
                // codeId.
                jsonObject.put("SdkName", showEcpm.getSdkName());
                jsonObject.put("CustomSdkName", showEcpm.getCustomSdkName());
                jsonObject.put("SlotId", showEcpm.getSlotId());
                jsonObject.put("Ecpm", showEcpm.getEcpm());
                jsonObject.put("ReqBiddingType", showEcpm.getReqBiddingType());
                jsonObject.put("ErrorMsg", showEcpm.getErrorMsg());
                jsonObject.put("RequestId", showEcpm.getRequestId());
                jsonObject.put("RitType", showEcpm.getRitType());
                jsonObject.put("AbTestId", showEcpm.getAbTestId());
                jsonObject.put("ScenarioId", showEcpm.getScenarioId());
                jsonObject.put("SegmentId", showEcpm.getSegmentId());
                jsonObject.put("Channel", showEcpm.getChannel());
                jsonObject.put("SubChannel", showEcpm.getSubChannel());
                jsonObject.put("CustomData", showEcpm.getCustomData());
                jsonObject.put("codeId", mCodeId);
                Log.i("NewSJFeedAd2", "广告展示成功, 返回的 ecpm: " + showEcpm.getEcpm() + ", 返回的 json: " + jsonObject.toString());
                if (mActionListener != null) {
                    // This is reached only for a held ad with a manager and ecpm info whose value
                    // is positive or not numeric.
                    mActionListener.onGetEcpmSuccess(jsonObject);
                }
            }
        }
    }

    /**
     * 广告释放
     */
    public void destroyAd() {
        Log.e("NewSJFeedAd2", "destroyAd 广告销毁");
        // Each step checks for null, so calling destroyAd before any load or a second time does
        // nothing more.
        if (mTTFeedAd != null) {
            mTTFeedAd.destroy();
            mTTFeedAd = null;
        }
        if (mFeedContainer != null) {
            // The container set by the last showFeedAd call is emptied, even if no ad was ever
            // added to it.
            mFeedContainer.removeAllViews();
        }
    }

    /**
     * 广告回调接口
     */
    public interface OnAdCallbackListener {

        /**
         * 广告加载失败
         *
         * @param errCode 错误码
         * @param errMsg  错误信息
         */
        void onAdError(int errCode, String errMsg);

        /**
         * 广告展示
         */
        void onAdShown();

        /**
         * 广告加载成功
         */
        void onAdLoadSuccess();

        /**
         * 渲染结果
         */
        void onAdRenderSuccess(View view, float width, float height, boolean isExpress);

        /**
         * 返回广告的 ecpm 等数据
         */
        void onGetEcpmSuccess(JSONObject jsonObject);

    }
}
