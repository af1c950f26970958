/*
 * Loads one draw-feed ad through the ad SDK's mediation layer, keeps it in static state and places
 * its view into a container the caller supplies. loadAd builds the slot request and installs fresh
 * listeners. The load listener keeps the first ad and then either starts template rendering or
 * marks a self-rendered ad as ready, and isHasNativeAd becomes true only at that point. showFeedAd
 * attaches the view, and both show listeners go through onShowAd, which reports eCPM data through
 * NewMediaFragment and SJActivity. destroyAd clears the handler, the ad and the container, and
 * because every field is static, one ad is shared process-wide.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.util.List;

public class NewSJFeedAd {

    /**
     * The only ad held; loadAd destroys and nulls it before each new request, and destroyAd does
     * the same.
     */
    private static TTFeedAd mTTFeedAd;
    /**
     * Only cleared here: destroyAd and a click on a self-rendered ad remove all its pending
     * messages and drop it.
     */
    public static Handler mmHandler;
    public static int hasloadAd;
    public static int mIndex;
    private static FrameLayout mFeedContainer;
    private static Boolean isShowIng = false;
    private static boolean isCSJSDK;
    /**
     * Slot id of the latest loadAd call, written into error logs and into the eCPM JSON as codeId.
     */
    private static String codeIdString = "";
    /**
     * Name handed to SJActivity.callBack; it starts non-null, so callback always forwards.
     */
    private static String callbackString = "openDramaDetailVC";
    /**
     * Readiness flag: set after a self-rendered ad loads or a template ad finishes rendering, and
     * cleared by errors and destroyAd; while true, loadAd skips requesting.
     */
    public static boolean isHasNativeAd;
    private static boolean isLoading = false;
    // 广告展示结果回调接口
    public interface AdShowCallback {
        void onAdShown();
    }
    private static AdShowCallback mAdShowCallback;
    /**
     * Holds a single callback, so a later registration replaces the earlier one.
     */
    public static void registerAdShowCallback(AdShowCallback callback) {
        mAdShowCallback = callback;
    }

    /**
     * A template ad that has loaded but not yet rendered still returns false here, because the
     * flag is only set on render success.
     */
    public static boolean isAdLoaded() {
        return mTTFeedAd != null && isHasNativeAd;
    }
    public static void showFeedAd(FrameLayout feedContainer, boolean isSelfRender) {
        Log.i("NewSJFeedAd", "showFeedAd 展示广告");
        // 将广告容器传递给广告
        mFeedContainer = feedContainer;
        // The container is stored before this check, so destroyAd can clear it even when no ad was
        // ever shown.
        if (mTTFeedAd == null) {
            Log.e("NewSJFeedAd", "showFeedAd: 广告未加载");
            return;
        }
        // 判断广告是否为模板渲染广告
        MediationNativeManager manager = mTTFeedAd.getMediationManager();
        if (manager != null) {
            // 检查是否为模板渲染广告
            if (manager.isExpress()) {
                // 模板渲染广告直接展示
                View feedView = mTTFeedAd.getAdView();
                // 检查 feedView 是否已经被添加到其他视图树中
                if (feedView.getParent() != null) {
                    Log.i("NewSJFeedAd", "showFeedAd 展示广告 先将其从原来的父容器中移除");
                    // Android refuses to add a view that already has a parent, so reusing the same
                    // ad view in a new container needs this detach first.
                    ViewGroup parent = (ViewGroup) feedView.getParent();
                    parent.removeView(feedView);
                }
                // 清空 mFeedContainer 中的所有子视图
                mFeedContainer.removeAllViews();
                // Clearing first keeps at most one ad view in the container.
                mFeedContainer.addView(feedView);
                Log.i("NewSJFeedAd", "showFeedAd 展示广告 模板feed流广告");
            } else {
                Log.i("NewSJFeedAd", "showFeedAd 展示广告 开发者自己渲染广告");
                // 开发者自己渲染广告的 View
                View feedView = FeedAdUtils.getFeedAdFromFeedInfo(mFeedContainer, mTTFeedAd, (Activity) SJActivity.getCurrentContext(), mAdInteractionListener, mExpressRenderListener, isSelfRender);
                // FeedAdUtils receives the interaction and render listeners from initListeners, so
                // clicks and shows on this view reach onShowAd; it also casts SJActivity's current
                // context to Activity.
                if (feedView != null) {
                    // Remove feedView from its parent if it has one
                    UIUtils.removeFromParent(feedView);
                    mFeedContainer.removeAllViews();
                    // Add feedView to the container
                    mFeedContainer.addView(feedView);
                } else {
                    Log.e("NewSJFeedAd", "showFeedAd feedView 是空的");
                }
            }
        } else {
            Log.e("NewSJFeedAd", "showFeedAd manager 是空的");
        }
    }

    /**
     * Resets only the two readiness flags; hasloadAd and isLoading are left to the caller.
     */
    private static void showAdError() {
        Log.e("NewSJFeedAd", "showAdError 显示广告错误");
        isHasNativeAd = false;
        isShowIng = false;
    }

    /**
     * Pending handler messages are removed before the ad is destroyed, and the container is
     * emptied last so no destroyed ad view stays on screen.
     */
    public static void destroyAd() {
        Log.e("NewSJFeedAd", "destroyAd 广告销毁");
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
        if (mFeedContainer != null) mFeedContainer.removeAllViews();
    }

    /**
     * Loading is asynchronous, so the return value is the readiness before this call. For example,
     * the first call returns false and starts a request; once the load listener sets the flag, the
     * next call returns true and sends no request. isLoading is set even when the request is
     * skipped.
     */
    public static Boolean loadAd(String codeId, boolean isCSJAds) {
        Log.i("NewSJFeedAd", "loadAd 加载广告 广告位ID：" + codeId +" 是否是穿山甲广告：" + isCSJAds);
        isCSJSDK = isCSJAds;
        codeIdString = codeId;
        isLoading = true;

            // Any ad left over from an earlier load that never became ready is destroyed so it is
            // not kept alongside the new one.
            if (!isHasNativeAd) {
                if (mTTFeedAd != null) {
                    mTTFeedAd.destroy();
                    mTTFeedAd = null;
                }

                MediationAdSlot mediationAdSlot = new MediationAdSlot.Builder()
                        .setMuted(false)
                        .setBidNotify(true)
                        .build();
                // Requests one ad sized to the full screen in pixels; the load listener uses only
                // the first element anyway.
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(codeId)
                        .setMediationAdSlot(mediationAdSlot)
                        .setImageAcceptedSize(getScreenWidthInPx(SJActivity.getCurrentContext()), getScreenHeightInPx(SJActivity.getCurrentContext()))
                        .setAdCount(1)
                        .build();
                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(SJActivity.getCurrentContext());
                // Listeners are rebuilt before the request so the listener field passed on the
                // next line is non-null.
                initListeners();
                mTTAdNative.loadDrawFeedAd(adSlot, mDrawFeedAdListener);
            }
            return isHasNativeAd;
    }

    // 获取屏幕宽度（像素）
    public static int getScreenWidthInPx(Context context) {
        // Application-context metrics report the current display size, so width and height swap
        // with orientation.
        Context appContext = context.getApplicationContext();
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    // 获取屏幕高度（像素）
    public static int getScreenHeightInPx(Context context) {
        Context appContext = context.getApplicationContext();
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * Creates all four listener objects anew on each call, replacing the static references; each
     * load therefore uses the latest instances.
     */
    private static void initListeners() {
        Log.i("NewSJFeedAd", "initListeners 初始化监听器");

        mDrawFeedAdListener = new TTAdNative.DrawFeedAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("NewSJFeedAd","加载信息流广告错误, errCode: " + code + ", errMsg: " + message);
                isLoading = false;
                JSONObject json = new JSONObject();
                json.put("code", code);
                json.put("msg", message);
                // Only this load-failure path sets hasloadAd, here to 2.
                hasloadAd = 2;
                showAdError();
                isHasNativeAd = false;
                isShowIng = false;
            }

            @Override
            public void onDrawFeedAdLoad(List<TTDrawFeedAd> ads) {
                Log.i("NewSJFeedAd","onDrawFeedAdLoad");
                isLoading = false;
                if (ads != null && ads.size() > 0) {
                    mTTFeedAd = ads.get(0);
                }
                if (mTTFeedAd == null) {
                    return;
                }
                // 获取 MediationNativeManager 实例
                MediationNativeManager manager = mTTFeedAd.getMediationManager();
                // 判断是否为 Express 广告
                if (manager != null) {
                    if (manager.isExpress()) {
                        // 这是模版渲染广告，需要调用 render 方法进行渲染
                        mTTFeedAd.setExpressRenderListener(mExpressAdInteractionListener);
                        mTTFeedAd.render();
                        Log.i("NewSJFeedAd","initListeners onDrawFeedAdLoad 模板feed流广告");
                    } else {
                        // 这是自渲染广告，可以直接展示
                        isHasNativeAd = true;
                        Log.i("NewSJFeedAd","initListeners onDrawFeedAdLoad 自渲染feed流广告");
                    }
                }
            }
        };

        // Render and show events for template ads whose rendering was started in onDrawFeedAdLoad.
        mExpressAdInteractionListener = new MediationExpressRenderListener() {
            @Override
            public void onAdClick() {
                Log.i("NewSJFeedAd","onAdClick 广告被点击");
            }

            @Override
            public void onAdShow() {
                Log.i("NewSJFeedAd","onAdShow 广告被显示");
                onShowAd();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("NewSJFeedAd", "onRenderFail 渲染失败, errCode: " + code + ", errMsg: " + msg);
                JSONObject json = new JSONObject();
                json.put("code", code);
                json.put("msg", msg);
                showAdError();
                isHasNativeAd = false;
                isShowIng = false;
            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                Log.i("NewSJFeedAd","onRenderSuccess 广告渲染成功, width: " + width + ", height: " + height + ", isExpress: " + isExpress);
                isHasNativeAd = true;
            }
        };

        // Used only for self-rendered ads through FeedAdUtils; a click stops the shared handler in
        // the same way destroyAd does.
        mAdInteractionListener = new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                Log.i("NewSJFeedAd","onAdClicked 广告被点击");
                if (mmHandler != null) {
                    mmHandler.removeCallbacksAndMessages(null);
                    mmHandler = null;
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                Log.i("NewSJFeedAd","onAdCreativeClick 广告被点击2");
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                Log.i("NewSJFeedAd","onAdShow 广告被显示2");
                onShowAd();
            }
        };

        // Also passed to FeedAdUtils for self-rendered views; a render success there marks the ad
        // ready just as the template path does.
        mExpressRenderListener = new TTNativeAd.ExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                Log.i("NewSJFeedAd","onRenderSuccess 广告渲染成功, width: " + width + ", height: " + height + ", isExpress: " + isExpress);
                isHasNativeAd = true;
            }
        };
    }
    /**
     * Shared by the template and self-rendered show events. The registered callback is posted on a
     * new Handler bound to the calling thread's looper, so it runs after this method returns. An
     * eCPM of "0" or "-1" ends the method early, so neither the getEcpm report nor the onAdShow
     * callback is sent. A value such as "12.5" fills the JSON and both are sent.
     */
    private static void onShowAd() {
        Log.i("NewSJFeedAd", "onShowAd 广告展示");
        isShowIng = true;
        // 检查 mTTFeedAd 是否为空
        if (mTTFeedAd == null) return;
        if (mAdShowCallback != null) { // 发送广告展示结果的回调
            new Handler().post(() -> mAdShowCallback.onAdShown());
        }
        MediationBaseManager mediationManager = mTTFeedAd.getMediationManager();
        JSONObject json = new JSONObject();
        if (mediationManager != null) {
            MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
            if (showEcpm != null) {
                if (showEcpm.getEcpm() != null) {
                    try {
                        // An unparseable eCPM is only logged and still reported as it is, because
                        // the code after the catch does not depend on the parsed value.
                        if (Float.parseFloat(showEcpm.getEcpm()) <= 0) {
                            Log.e("NewSJFeedAd", "onAdShow: 返回的 ecpm 小于等于0, 广告位ID: " + codeIdString);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        // 处理 ecpm 不能转换为 float 的情况
                        Log.e("NewSJFeedAd", "onAdShow: 返回的 ecpm 格式错误, 广告位ID: " + codeIdString, e);
                    }
                    // 将 MediationAdEcpmInfo 中的属性添加到返回的 json 中
                    json.put("SdkName", showEcpm.getSdkName());
                    json.put("CustomSdkName", showEcpm.getCustomSdkName());
                    json.put("SlotId", showEcpm.getSlotId());
                    json.put("Ecpm", showEcpm.getEcpm());
                    json.put("ReqBiddingType", showEcpm.getReqBiddingType());
                    json.put("ErrorMsg", showEcpm.getErrorMsg());
                    json.put("RequestId", showEcpm.getRequestId());
                    json.put("RitType", showEcpm.getRitType());
                    json.put("AbTestId", showEcpm.getAbTestId());
                    json.put("ScenarioId", showEcpm.getScenarioId());
                    json.put("SegmentId", showEcpm.getSegmentId());
                    json.put("Channel", showEcpm.getChannel());
                    json.put("SubChannel", showEcpm.getSubChannel());
                    json.put("CustomData", showEcpm.getCustomData());
                    json.put("codeId", codeIdString);
                    Log.i("NewSJFeedAd", "广告展示成功, 返回的 ecpm: " + showEcpm.getEcpm() + ", 返回的 json: " + json.toString());
                    // The web-side revenue report is sent only while a NewMediaFragment instance
                    // exists; the onAdShow callback below is sent regardless.
                    if (NewMediaFragment.getCurrentInstance() != null) {
                        NewMediaFragment.getCurrentInstance().callbackWeb(0, "myVideo", "getEcpm", json, "获取信息流广告收益");
                    }
                }
            }
        }
        // When the manager, eCPM info or eCPM string is null, the JSON stays empty and is still
        // sent as data.
        callback(0, "feedAd", "onAdShow", json);
    }

    public static boolean isLoading(){
        return isLoading;
    }

    /**
     * Wraps the result as {code, type, func, data} and passes it to SJActivity under
     * callbackString.
     */
    private static void callback(int code, String type, String func, JSONObject data) {
        if (callbackString != null) {
            JSONObject value = new JSONObject();
            value.put("code", code);
            value.put("type", type);
            value.put("func", func);
            value.put("data", data);
            SJActivity.callBack(callbackString, value);
        }
    }

    /**
     * These four fields are assigned only by initListeners and stay null until the first loadAd.
     */
    private static TTAdNative.DrawFeedAdListener mDrawFeedAdListener;
    private static TTNativeAd.AdInteractionListener mAdInteractionListener;
    private static TTNativeAd.ExpressRenderListener mExpressRenderListener;
    private static MediationExpressRenderListener mExpressAdInteractionListener;
}
