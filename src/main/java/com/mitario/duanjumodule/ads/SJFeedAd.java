/*
 * Loads one draw-feed ad through the ad SDK, keeps it in static fields and places its view in a
 * FrameLayout on request. loadFeedAd or loadAd builds an AdSlot sized to the screen, recreates the
 * listeners and starts a load. The load listener keeps the first ad and either starts template
 * rendering or marks a self-rendered ad as ready. showFeedAd then puts the ad's view into the
 * container. Load, render, click and show events are sent as JSON through SJActivity.callBack
 * whenever a callback name is set. All state is static, so one ad is tracked at a time; destroyAd
 * tears it down and reloads with the last code id.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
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
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.utils.FeedAdUtils;
import com.mitario.duanjumodule.utils.UIUtils;

import java.util.List;

public class SJFeedAd {

    /**
     * Load status: loadFeedAd resets it to 0 and a load error sets it to 2; no other value is set
     * here.
     */
    public static int hasloadAd = 0;
    /**
     * Pending callbacks are removed and the reference is nulled by destroy, destroyAd and a
     * self-rendered ad click.
     */
    public static Handler mmHandler;
    /**
     * Container that receives the ad view; loadFeedAd and showAd each overwrite it.
     */
    private static FrameLayout mFeedContainer = null;
    /**
     * Name passed to SJActivity.callBack; when it is null, callback sends nothing.
     */
    private static String callbackString =   "openDramaDetailVC";
    /**
     * Last requested code id, reused by destroyAd's reload and added to the show report.
     */
    private static String codeIdString = "";
    private static boolean isCSJSDK = false;
    /**
     * The single current ad, taken from the first item of a successful draw-feed load.
     */
    private static TTFeedAd mTTFeedAd;
    private static MediationExpressRenderListener mExpressAdInteractionListener;
    private static TTNativeAd.AdInteractionListener mAdInteractionListener;
    private static TTNativeAd.ExpressRenderListener mExpressRenderListener;
    private static TTAdNative.DrawFeedAdListener mDrawFeedAdListener;
    private static Boolean isShowIng = false;
    public static int mIndex = 0;
    /**
     * True once a template ad renders or a self-rendered ad loads; while it is true, loadAd makes
     * no new request.
     */
    public static boolean isHasNativeAd = false;
    
    // 加载重试计数器
    private static int currentRetryCount = 0;
    /**
     * Used only to turn the remaining count into an attempt number in retryLoadAd's log.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final long INITIAL_RETRY_DELAY = 1000; // 初始延迟1000ms

    /**
     * Unlike loadAd, this path requests an ad whatever isHasNativeAd is, and the code id comes
     * from params rather than an argument.
     */
    public static void loadFeedAd(Context context, JSONObject params, String _callback, FrameLayout feedContainer, boolean isCSJSDK) {
        Log.e("SJFeedAd", "loadFeedAd 广告加载");
        SJFeedAd.isCSJSDK = isCSJSDK;
        callbackString = _callback;
        Log.i("SJFeedAd", "loadFeedAd 加载广告：" + params);
        loadDrawAd(params);
        mFeedContainer = feedContainer;
        hasloadAd = 0;
    }

    /**
     * Needs a loaded ad; with none, showAd resets the ready and showing flags and returns.
     */
    public static void showFeedAd(FrameLayout feedAdContainer) {
        Log.d("SJFeedAd", "showFeedAd 展示广告");
        showAd(feedAdContainer);
    }


    /**
     * Clearing isHasNativeAd lets the next loadAd issue a fresh request.
     */
    private static void showAdError() {
        Log.e("SJFeedAd", "showAdError 显示广告错误");
        isHasNativeAd = false;
        isShowIng = false;
    }

    /**
     * Tears down the handler, ad and container views but keeps the container reference and code
     * id.
     */
    public static void destroy() {
        Log.e("SJFeedAd", "destroy 广告销毁");
        if (mmHandler != null) {
            mmHandler.removeCallbacksAndMessages(null);
            mmHandler = null;
        }
        if (mTTFeedAd != null) {
            mTTFeedAd.destroy();
            mTTFeedAd = null;
        }
        isHasNativeAd = false;
        isShowIng = false;
        if (mFeedContainer != null) {
            mFeedContainer.removeAllViews();
        }
    }


    /**
     * Same teardown as destroy, then a reload with the stored code id and SDK flag.
     */
    public static void destroyAd() {
        Log.e("SJFeedAd", "destroyAd 广告销毁");
        if (mmHandler != null) {
            mmHandler.removeCallbacksAndMessages(null);
            mmHandler = null;
        }
        if (mTTFeedAd != null) {
            mTTFeedAd.destroy();
            mTTFeedAd = null;
        }
        isHasNativeAd = false;
        isShowIng = false;
        if (mFeedContainer != null) {
            mFeedContainer.removeAllViews();
        }
        // isHasNativeAd was just cleared, so this call always sends a new request.
        loadAd(codeIdString, isCSJSDK);
    }

    /**
     * Returns the ready flag as it stands on exit: true means an ad was already ready and no
     * request was made; when a request is started the flag was false on entry, so the result
     * reports false unless a listener has already set it.
     */
    public static Boolean loadAd(String codeId, boolean _isCSJSDK) {
        Log.d("SJFeedAd", "loadAd 加载广告 广告位ID：" + codeId + " 是否是穿山甲广告：" + _isCSJSDK);
        isCSJSDK = _isCSJSDK;

        codeIdString = codeId;
        if (!isHasNativeAd) {
            // The old ad is destroyed before a new load so only one ad object is held.
            if (mTTFeedAd != null) {
                mTTFeedAd.destroy();
                mTTFeedAd = null;
            }
            //feed广告位类型
            final AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId) //广告位id
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setMuted(false) //以下为可选设置项
                            .setBidNotify(true)
                            .build())
                    .setImageAcceptedSize(getScreenWidthInPx(SJActivity.getCurrentContext()), getScreenHeightInPx(SJActivity.getCurrentContext()))
                    .setAdCount(1)
                    .build();

            // The same current context also supplies the screen size used as the accepted image
            // size.
            TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(SJActivity.getCurrentContext());
            // Listeners are rebuilt before each load so the load listener passed next is never
            // null.
            initListeners();
            ttAdNative.loadDrawFeedAd(adSlot, mDrawFeedAdListener);
        }
        return isHasNativeAd;
    }

    /**
     * 重试加载广告（目前只记录重试日志）
     * @param codeId 广告代码ID
     * @param _isCSJSDK 是否是穿山甲广告
     * @param retryCount 剩余重试次数
     * @param delayMillis 当前延迟时间(毫秒)
     */
    private static void retryLoadAd(final String codeId, final boolean _isCSJSDK, final int retryCount, final long delayMillis) {
        Log.e("SJFeedAd", "loadFeedAd 重试加载广告");
        // With zero or fewer retries left, the error state is reset and nothing is scheduled.
        if (retryCount <= 0) {
            Log.d("SJFeedAd", "广告加载失败且无重试次数");
            showAdError();
            return;
        }

        // Attempt number = MAX_RETRY_COUNT - retryCount + 1, e.g. retryCount 3 gives attempt 1 and
        // retryCount 1 gives attempt 3.
        Log.d("SJFeedAd", "广告加载失败，将在" + delayMillis + "ms后第" + (MAX_RETRY_COUNT - retryCount + 1) + "次重试");

        // The no-argument Handler binds to the calling thread's Looper; the posted task only logs
        // the remaining count.
        new android.os.Handler().postDelayed(
                () -> Log.d("SJFeedAd", "开始重试加载广告，剩余重试次数：" + (retryCount - 1)),
                delayMillis);
    }

    /**
     * 加载穿山甲广告
     */
    private static void loadDrawAd(JSONObject params) {
        Log.d("SJFeedAd", "loadDrawAd 加载广告：" + params);
        // Falls back to the placeholder id when params has no "codeId" key; a non-String value
        // fails the cast.
        String codeId = (String) params.getOrDefault("codeId", "YOUR_AD_CODE_ID");
        // Stored so destroyAd and the show report use the same id.
        codeIdString = codeId;


        //feed广告位类型
        final AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId) //广告位id
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(false) //以下为可选设置项
                        .setBidNotify(true)
                        .build())
                .setImageAcceptedSize(getScreenWidthInPx(SJActivity.getCurrentContext()), getScreenHeightInPx(SJActivity.getCurrentContext()))
                .setAdCount(1)
                .build();

        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(SJActivity.getCurrentContext());
        initListeners();
        ttAdNative.loadDrawFeedAd(adSlot, mDrawFeedAdListener);
    }

    /**
     * Width in pixels from the application context's display metrics; the height method below
     * mirrors it.
     */
    public static int getScreenWidthInPx(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightInPx(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Only the draw-feed listener is handed to the SDK here; the template render listener is
     * attached in onDrawFeedAdLoad, and the interaction and render listeners go to FeedAdUtils in
     * showAd.
     */
    private static void initListeners() {
        //设置广告加载回调
        mDrawFeedAdListener = new TTAdNative.DrawFeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                // A load failure is reported with code -1 and the SDK's code and message in data.
                Log.e("SJFeedAd", "加载信息流广告错误" + ", errCode: " + code + ", errMsg: " + msg);
                JSONObject data = new JSONObject();
                data.put("code", code);
                data.put("msg", msg);
                callback(-1, "feedAd", "onError", data);
                hasloadAd = 2;
                showAdError();

                isHasNativeAd = false;
                isShowIng = false;

            }

            @Override
            public void onDrawFeedAdLoad(List<TTDrawFeedAd> list) {
                Log.i("SJFeedAd", "onDrawFeedAdLoad");
                // Sent before the list is checked, so it fires even when no ad arrived.
                callback(0, "feedAd", "onDrawFeedAdLoad", null);
                // Only the first ad is kept; with a null or empty list mTTFeedAd keeps its
                // previous value.
                if (list != null && list.size() > 0) {
                    mTTFeedAd = list.get(0);
                }
                if (mTTFeedAd == null) {
                    return;
                }

                //获取广告的聚合管理器
                MediationNativeManager manager = mTTFeedAd.getMediationManager();
                // Without a mediation manager the ad is neither rendered nor marked ready.
                if (manager != null) {
                    // Template ads become ready only in onRenderSuccess, while self-rendered ads
                    // are ready as soon as they load.
                    if (manager.isExpress()) {
                        /** 模板广告：设置渲染监听 */
                        mTTFeedAd.setExpressRenderListener(mExpressAdInteractionListener);
                        /** 调用render开始渲染广告 */
                        mTTFeedAd.render();
                        Log.d("SJFeedAd", "initListeners onDrawFeedAdLoad 模板feed流广告");
                    } else {
                        /**开发者拿到了广告的标题、描述信息、素材等，自己渲染广告*/
                        isHasNativeAd = true;
                        Log.d("SJFeedAd", "initListeners onDrawFeedAdLoad 自渲染feed流广告");
                    }
                }
            }
        };

        // Render and interaction events for template ads.
        mExpressAdInteractionListener = new MediationExpressRenderListener() {
            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("SJFeedAd", "onRenderFail 渲染失败, errCode: " + code + ", errMsg: " + msg);
                JSONObject data = new JSONObject();
                data.put("code", code);
                data.put("msg", msg);
                // Render failure is reported with code 0, unlike the load error's -1.
                callback(0, "feedAd", "onRenderFail", data);

                showAdError();
                isHasNativeAd = false;
                isShowIng = false;

            }

            @Override
            public void onAdClick() {
                Log.i("SJFeedAd", "onAdClick 广告被点击");
                callback(0, "feedAd", "onAdClick", null);

            }

            @Override
            public void onAdShow() {
                Log.i("SJFeedAd", "onAdShow 广告被显示");
                // Shared with the self-rendered listener, so both ad kinds send the same show
                // report.
                onShowAd();
            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                Log.i("SJFeedAd", "onRenderSuccess 广告渲染成功, v: " + width + ", v1: " + height + ", b: " + isExpress);
                // Marks the ad ready so a later loadAd call skips a new request.
                isHasNativeAd = true;
                callback(0, "feedAd", "onRenderSuccess", null);

            }
        };
        //开发者需要设置交互回调监听


        mAdInteractionListener = new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                Log.i("SJFeedAd", "onAdClicked 广告被点击");
                callback(0, "feedAd", "onAdClick", null);
                // A click on a self-rendered ad also cancels anything pending on mmHandler.
                if (mmHandler != null) {
                    mmHandler.removeCallbacksAndMessages(null);
                    mmHandler = null;
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                Log.i("SJFeedAd", "onAdCreativeClick 广告被点击2");
                callback(0, "feedAd", "onAdCreativeClick", null);
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                Log.i("SJFeedAd", "onAdShow 广告被显示2");
                onShowAd();
            }
        };

        // Render success for self-rendered ads, which sets the same ready flag as the template
        // path.
        mExpressRenderListener = new TTNativeAd.ExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                Log.i("SJFeedAd", "onRenderSuccess 广告渲染成功, v: " + width + ", v1: " + height + ", b: " + isExpress);
                isHasNativeAd = true;
                callback(0, "feedAd", "onRenderSuccess", null);

            }
        };
    }

    /**
     * Sets isShowIng before the null check, then builds the eCPM report; getEcpm is sent only when
     * a price exists, and onAdShow is always sent when an ad is present.
     */
    private static void onShowAd() {
        Log.d("SJFeedAd", "onShowAd 广告展示");
        isShowIng = true;
        if (mTTFeedAd == null) {
            return;
        }
        MediationBaseManager manager = mTTFeedAd.getMediationManager();
        JSONObject data = new JSONObject();
        if (manager != null) {
            MediationAdEcpmInfo ecpmInfo = manager.getShowEcpm();
            if (ecpmInfo != null) {
                data.put("SdkName", ecpmInfo.getSdkName());
                data.put("CustomSdkName", ecpmInfo.getCustomSdkName());
                data.put("SlotId", ecpmInfo.getSlotId());

                data.put("Ecpm", ecpmInfo.getEcpm());
                data.put("ReqBiddingType", ecpmInfo.getReqBiddingType());
                data.put("ErrorMsg", ecpmInfo.getErrorMsg());
                data.put("RequestId", ecpmInfo.getRequestId());
                data.put("RitType", ecpmInfo.getRitType());
                data.put("AbTestId", ecpmInfo.getAbTestId());
                data.put("ScenarioId", ecpmInfo.getScenarioId());
                data.put("SegmentId", ecpmInfo.getSegmentId());
                data.put("Channel", ecpmInfo.getChannel());
                data.put("SubChannel", ecpmInfo.getSubChannel());
                data.put("CustomData", ecpmInfo.getCustomData());
                data.put("codeId", codeIdString);


                Log.d("SJFeedAd", "onShowAd 广告展示 返回的 cpm价格：" + ecpmInfo.getEcpm());
                // A null price skips getEcpm, but the filled data still goes out with onAdShow.
                if (ecpmInfo.getEcpm() != null) {
                    callback(0, "feedAd", "getEcpm", data);
                }

            }
        }

        // data stays an empty object when the manager or its eCPM info is null.
        callback(0, "feedAd", "onAdShow", data);
    }

    /**
     * The container is stored before the ad check, so even a failed show replaces mFeedContainer.
     */
    private static void showAd(FrameLayout adContainer) {
        mFeedContainer = adContainer;
        if (mTTFeedAd == null) {
            showAdError();
            Log.i("SJFeedAd", "请先加载广告或等待广告加载完毕后再调用show方法");
            return;
        }
        MediationNativeManager manager = mTTFeedAd.getMediationManager();
        if (manager != null) {
            if (manager.isExpress()) {
                View feedView = mTTFeedAd.getAdView();
                // A view can have only one parent; adding it without detaching it first throws
                // IllegalStateException.
                if (feedView.getParent() != null) {
                    Log.d("SJFeedAd", "showFeedAd 展示广告 先将其从原来的父容器中移除");
                    ((ViewGroup) feedView.getParent()).removeView(feedView);
                }
                // Clears the container so it holds just this ad view.
                mFeedContainer.removeAllViews();
                mFeedContainer.addView(feedView);
                Log.d("SJFeedAd", "showFeedAd 展示广告 模板feed流广告");

            } else {
                Log.d("SJFeedAd", "showFeedAd 展示广告 开发者自己渲染广告");
                // FeedAdUtils builds the view from the ad and the two self-render listeners; the
                // cast fails if the current context is not an Activity.
                View feedView = FeedAdUtils.getFeedAdFromFeedInfo(mFeedContainer, mTTFeedAd, (Activity) SJActivity.getCurrentContext(), mAdInteractionListener, mExpressRenderListener, false);
                // A null view leaves the container as it was.
                if (feedView != null) {
                    UIUtils.removeFromParent(feedView);
                    mFeedContainer.removeAllViews();
                    mFeedContainer.addView(feedView);

                } else {
                    Log.e("SJFeedAd", "showFeedAd feedView 是空的");
                }

            }
        } else {
            Log.e("SJFeedAd", "showFeedAd manager 是空的");
        }
    }


    /**
     * Sends {code, type, func, data} to SJActivity.callBack; data may be null, and when
     * callbackString is null nothing is sent.
     */
    private static void callback(int code, String type, String func, JSONObject data) {
        if (callbackString != null) {
            JSONObject callbackArg = new JSONObject();
            callbackArg.put("code", code);
            callbackArg.put("type", type);
            callbackArg.put("func", func);
            callbackArg.put("data", data);
            SJActivity.callBack(callbackString, callbackArg);
        }
    }
}
