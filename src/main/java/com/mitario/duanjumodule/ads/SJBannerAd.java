/*
 * Loads banner express ads through the ByteDance open ad SDK and places the result in a
 * FrameLayout supplied by the caller. All state sits in static fields, so only one banner is
 * handled at a time. loadBannerAd and showBannerAd read slot ID, size and closeability from a JSON
 * parameter object. Both call loadAd, which tears down the previous banner, rebuilds the listeners
 * and starts a new request; only the show path inserts the loaded view. Errors, dislike closes and
 * eCPM revenue data go to the current NewMediaFragment instance when one exists.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.util.List;

public class SJBannerAd {

    /**
     * The most recently loaded ad; destroy releases and nulls it before each new request.
     */
    private static TTNativeExpressAd mBannerAd;
    /**
     * Container last passed to loadBannerAd or showBannerAd; every later callback adds to, clears
     * or hides this one, even if an earlier call used a different layout.
     */
    private static FrameLayout mBannerContainer;
    private static TTAdNative.NativeExpressAdListener mBannerListener;
    private static TTNativeExpressAd.ExpressAdInteractionListener mBannerInteractionListener;
    private static TTAdDislike.DislikeInteractionCallback mDislikeCallback;
    /**
     * Read by the dislike callback: only when true does choosing a dislike reason remove the
     * banner.
     */
    private static boolean canClose = false;
    /**
     * Decides whether onNativeExpressAdLoad inserts the ad view; the load callback resets it to
     * false after a show, so one request inserts a view at most once.
     */
    private static boolean isShowAd = false;
    private static boolean isRunningAd = false;
    private static String callbackString;
    /**
     * Slot ID of the latest request, used in logs and in the eCPM JSON.
     */
    private static String codeIdString;
    private static boolean hasCachedAd = false;

    /**
     * Readable from other code: set true once a banner view has been added, false after a load
     * error, a render failure or a permitted dislike close.
     */
    public static boolean isHasBannerAd = false;

    /**
     * Only empties the given layout; mBannerAd and the static container reference stay until
     * destroy or the next load.
     */
    public static void closeBannerAd(final Context context, final JSONObject PARAMS, final String callback, FrameLayout bannerLayout){
        if (bannerLayout != null) {
            bannerLayout.removeAllViews();
        }
    }

    /**
     * Preload path: isShowAd is false, so the loaded ad is kept in mBannerAd without being added
     * to the container. Defaults are the display width and a height of 200. Size values are read
     * as Number, so a JSON width of 720.5 becomes 720 via intValue.
     */
    public static void loadBannerAd(final Context context, final JSONObject PARAMS, final String callback, FrameLayout bannerLayout){

    mBannerContainer = bannerLayout;
        callbackString = callback;
        isShowAd = false;
        // A missing codeId falls back to a fixed slot ID; String.valueOf also turns a numeric
        // codeId into its decimal text.
        final String codeId = String.valueOf(PARAMS.getOrDefault("codeId", "102573276"));
        codeIdString = codeId;
        // This cast throws ClassCastException if the JSON holds another type, for example a
        // string "true".
        canClose = (boolean) PARAMS.getOrDefault("can_close", false);
        Point screenSize = new Point();
        // The context must be an Activity, or this cast throws ClassCastException.
        WindowManager windowManager = ((Activity) context).getWindowManager();
        windowManager.getDefaultDisplay().getSize(screenSize);
        int width = ((Number) PARAMS.getOrDefault("width", screenSize.x)).intValue();
        int height = ((Number) PARAMS.getOrDefault("height", 200)).intValue();

        // loadAd calls destroy first, so a banner already on screen is removed even by this
        // preload request.
        loadAd(context, codeId, width, height);
    }


    /**
     * Handles parameters like loadBannerAd but sets isShowAd, so the load callback adds the ad
     * view to bannerLayout. The default height is 185, and the default width comes from the
     * application's display metrics.
     */
    public static void showBannerAd(final Context context, final JSONObject PARAMS, final String callback, FrameLayout bannerLayout){

        Log.i("SJBannerAd", "showBannerAd 显示banner广告: " + PARAMS.toString());
        mBannerContainer = bannerLayout;
        callbackString = callback;
        isShowAd = true;
        final String codeId = String.valueOf(PARAMS.getOrDefault("codeId", "102573276"));
        codeIdString = codeId;
        canClose = (boolean) PARAMS.getOrDefault("can_close", false);
        Point screenSize = new Point();
        WindowManager windowManager = ((Activity) context).getWindowManager();
        windowManager.getDefaultDisplay().getSize(screenSize);
        int width = ((Number) PARAMS.getOrDefault("width", getScreenWidthInPx(((Activity) context)))).intValue();
        int height = ((Number) PARAMS.getOrDefault("height", 185)).intValue();

        Log.d("SJBannerAd", "showBannerAd: 宽度: " + width + "，高度: " + height);


        loadAd(context, codeId, width, height);
    }

    public static int getScreenWidthInPx(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightInPx(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Makes the container visible again, since a dislike close sets it GONE, then releases the
     * previous ad and clears the container before the request. mBannerContainer must already be
     * set by one of the two entry points, or the first line throws NullPointerException.
     */
    public static void loadAd(Context context, String codeId, int width, int height){
        mBannerContainer.setVisibility(View.VISIBLE);
        destroy();
        //创建TTAdNative对象,用于调用广告请求接口
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(SJActivity.getCurrentContext());


        // The same width and height serve as both accepted image size and express view size;
        // mediation plays muted at zero volume with bid notification on.
        AdSlot  adSlot = new AdSlot.Builder()
                //广告位ID
                .setCodeId(codeId)
                .setImageAcceptedSize(width,
                        height)
                .setExpressViewAcceptedSize(width,
                        height) //期望模板广告view的size
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(true)//静音播放
                        .setVolume(0f)
                        .setBidNotify(true)

                        .build())
                .build();

        // Must run before the request so mBannerListener is non-null; it also creates the
        // interaction and dislike listeners, which the load callback attaches on the show path.
        initListeners();
        //加载广告
        mTTAdNative.loadBannerExpressAd(
                adSlot,
                mBannerListener
        );
    }

    private static void initListeners() {
        mBannerListener = new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                Log.e("SJBannerAd", "onError: " + errCode + ", errMsg: " + errMsg);
                // A load error notifies the current fragment if there is one and clears
                // isHasBannerAd; the container stays as destroy left it, empty but visible.
                if (NewMediaFragment.getCurrentInstance() != null) {
                    NewMediaFragment.getCurrentInstance().bannerAdLoadError();
                }
                isHasBannerAd = false;
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.d("SJBannerAd", "onNativeExpressAdLoad: " + ads);
                // Only the first ad in the list is used; a null or empty list leaves mBannerAd
                // unchanged and sends no notification.
                if (ads != null && ads.size() > 0) {
                    mBannerAd = ads.get(0);
                    if (isShowAd) {
                        isShowAd = false;
                        mBannerAd.setExpressInteractionListener(mBannerInteractionListener);
                        // The dislike dialog is bound to the current SJActivity context, which
                        // must be an Activity for this cast.
                        mBannerAd.setDislikeCallback(((Activity) SJActivity.getCurrentContext()), mDislikeCallback);
                        View adView = mBannerAd.getExpressAdView();
                        if (adView != null && mBannerContainer != null) {
                            //把Banner View 添加到容器中
                            mBannerContainer.removeAllViews();
                            // The container is stretched to fill its parent while the banner
                            // inside keeps its own height, pinned to the top.
                            FrameLayout.LayoutParams layoutParamsContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            mBannerContainer.setLayoutParams(layoutParamsContainer);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.TOP;
                            mBannerContainer.addView(adView, layoutParams);

                            isHasBannerAd = true;
                        }
                    } else {
                        hasCachedAd = true;
                    }
                }
            }
        };
        // 广告交互监听
        mBannerInteractionListener = new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            //广告点击
            public void onAdClicked(View view, int type) {
                Log.d("SJBannerAd", "onAdClicked: " + type);
            }
            //广告展示
            @Override
            public void onAdShow(View view, int type) {
                Log.d("SJBannerAd", "onAdShow: " + type);

                // Sends revenue data on each show. A value parsing to zero or less, such as "0.0",
                // returns before anything is sent and also skips the background reset below. An
                // unparseable value is logged and still sent.
                if (mBannerAd != null) {
                    // 获取广告收益数据
                    MediationBaseManager mediationBaseManager = mBannerAd.getMediationManager();
                    JSONObject object = new JSONObject();
                    if (mediationBaseManager != null) {
                        MediationAdEcpmInfo ecpmInfo = mediationBaseManager.getShowEcpm();
                        if (ecpmInfo != null && ecpmInfo.getEcpm() != null) {
                            try {
                                float ecpm = Float.parseFloat(ecpmInfo.getEcpm());
                                if (ecpm <= 0) {
                                    Log.e("SJBannerAd", "onAdShow: 返回的 ecpm 小于等于0, 广告位ID: " + codeIdString);
                                    return;
                                }
                            } catch (NumberFormatException e) {
                                Log.e("SJBannerAd", "onAdShow: 返回的 ecpm 格式错误, 广告位ID: " + codeIdString, e);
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
                            object.put("codeId", codeIdString);
                            Log.i("SJBannerAd", "广告展示成功, 返回的 ecpm: " + ecpmInfo.getEcpm() + ", 返回的 json: " + object.toString());

                            // The JSON goes to the fragment's web callback with the arguments
                            // myVideo and getEcpm.
                            if (NewMediaFragment.getCurrentInstance() != null) {
                                NewMediaFragment.getCurrentInstance().callbackWeb(0, "myVideo", "getEcpm", object, "获取Banner广告收益");
                            }
                        }
                    }

                    // Clears the background of the container's first child, the ad view added on
                    // show; getChildAt returns null when the container is empty.
                    FrameLayout container = mBannerContainer;
                    if (container.getChildAt(0) != null) {
                        container.getChildAt(0).setBackgroundColor(0);
                    }
                }

            }
            //渲染失败时
            @Override
            public void onRenderFail(View view, String msg, int code) {
                // Only logs and clears isHasBannerAd; the ad view stays in the container.
                Log.e("SJBannerAd", "onRenderFail 渲染失败: errCode: " + msg + ", errMsg: " + code);
                JSONObject object = new JSONObject();
                object.put("code", code);
                object.put("msg", msg);
                isHasBannerAd = false;
            }
            //渲染成功时
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.d("SJBannerAd", "onRenderSuccess: v: " + width + ", v1: " + height);
            }
        };

        mDislikeCallback = new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                Log.d("SJBannerAd", "onShow: dislike");
            }

            // Runs when the user picks a dislike reason; with canClose false the banner stays and
            // nothing is sent to the fragment.
            @Override
            public void onSelected(int code, String msg, boolean is) {
                Log.d("SJBannerAd", "onSelected: errCode: " + code + ", errMsg: " + msg + ", enforce: " + is);
                JSONObject object = new JSONObject();
                object.put("code", code);
                object.put("msg", msg);
                Log.d("SJBannerAd", "onSelected: canClose: " + canClose);
                if (canClose) {
                    isHasBannerAd = false;
                    if (mBannerContainer != null) {
                        mBannerContainer.removeAllViews();
                        mBannerContainer.setVisibility(View.GONE);
                    }
                    // Releases the SDK ad after the views are removed; the container stays GONE
                    // until the next loadAd makes it visible.
                    destroy();
                    if (NewMediaFragment.getCurrentInstance() != null) {
                        NewMediaFragment.getCurrentInstance().bannerAdClosed();
                    }
                }
            }

            @Override
            public void onCancel() {
                Log.e("SJBannerAd", "onCancel");
            }
        };
    }



    /**
     * Both steps are null-checked, so calling it with nothing loaded only clears the container, or
     * does nothing when no container is set.
     */
    public static void destroy() {
        if (mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }

        if (mBannerContainer != null) {
            mBannerContainer.removeAllViews();
        }
    }
}
