/*
 * Requests, caches and displays a mediated splash ad through the TTAdSdk and reports each stage to
 * the host app. loadSplashAd (preload) and showSplashAd (display now) both go through startLoadAd,
 * which initializes the SDK when it is not ready and then calls loadAd; loadAd builds the ad slot
 * and starts the request with listeners built by initListeners. All state lives in static fields
 * shared by these calls: the show and running flags, the cached ad, the current activity and the
 * callback name. Listener events are wrapped by callback and sent to SJActivity.callBack.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfigUserInfoForSegment;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;

/**
 * Every member is static, so only one splash request or ad is tracked at a time, and each new call
 * overwrites the previous activity, callback name and listeners.
 */
public class SJSplashAd {
    /**
     * Read in onSplashRenderSuccess to choose between showing the rendered ad at once and keeping
     * it for a later showSplashAd.
     */
    private static boolean isShowAd = false;
    /**
     * Set by showSplashAd to refuse overlapping show requests; it is cleared when init, load or
     * render fails, or when the ad is shown.
     */
    private static boolean isRunningAd = false;
    /**
     * Name handed to SJActivity.callBack; while it is null, callback sends nothing.
     */
    private static String callbackName = null;
    private static TTAdNative mTTAdNative;
    /**
     * Last rendered ad: showSplashAd shows it when cached, and onSplashAdShow reads its eCPM.
     */
    private static CSJSplashAd splashAd;
    private static TTAdNative.CSJSplashAdListener mCSJSplashAdListener;
    private static CSJSplashAd.SplashAdListener mCSJSplashInteractionListener;
    /**
     * Activity used to look up splashBottomView; each load or show call replaces it.
     */
    private static Activity mContext = null;
    /**
     * True only between a render success while isShowAd is false and the showSplashAd that
     * consumes it.
     */
    private static boolean hasCachedAd = false;

    /**
     * The cast requires ctx to be an Activity. This path neither checks nor sets isRunningAd.
     */
    public static void loadSplashAd(Context ctx, ViewGroup viewGrup, JSONObject parms, String func) {
        mContext = (Activity) ctx;
        callbackName = func;
        // Preload mode: when rendering succeeds the ad is only kept and hasCachedAd is set, and a
        // later showSplashView call displays it.
        isShowAd = false;
        startLoadAd(ctx, viewGrup, parms);
    }

    public static void showSplashAd(Context ctx, ViewGroup viewGrup, JSONObject parms, String func) {
        // A show request made while one is in progress is dropped with no callback.
        if (isRunningAd) {
            return;
        }
        isRunningAd = true;
        mContext = (Activity) ctx;
        callbackName = func;
        isShowAd = true;
        // A splash rendered during an earlier loadSplashAd call with isShowAd false is shown
        // directly here instead of loading again; hasCachedAd is cleared first so the same ad is
        // never shown twice.
        if (hasCachedAd) {
            hasCachedAd = false;
            // No new load and no load or render callbacks happen here; onSplashAdShow makes the
            // bottom view visible once the SDK reports the show.
            splashAd.showSplashView(viewGrup);
        } else {
            startLoadAd(ctx, viewGrup, parms);
        }
    }

    public static void startLoadAd(Context ctx, ViewGroup viewGrup, JSONObject parms) {
        // Once the SDK is ready, later calls skip configuration and load at once.
        if (TTAdSdk.isSdkReady()) {
            loadAd(ctx, viewGrup, parms);
            return;
        }
        //渠道与聚合Id
        SharedPreferences settings = SJActivity.getCurrentContext().getSharedPreferences("my_preferences", 0);
        String Channel = settings.getString("Channel", "Channel");
        // Returns an empty string when the manifest has no such meta-data.
        String adnId = SJSplashAd.getMetaDataValue(SJActivity.getCurrentContext(),"adnId");

        MediationConfigUserInfoForSegment userInfo = new MediationConfigUserInfoForSegment();
        userInfo.setChannel(Channel);
        userInfo.setSubChannel(Channel);

        TTAdConfig ttAdConfig = new TTAdConfig.Builder()
                .appId(adnId)
                .useMediation(true) //在config中配置改字段为true，SDK才会去加载相应聚合sdk的adapter
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .supportMultiProcess(true) //是否支持多进程
                .customController(getTTCustomController()) //用户信息
                .setMediationConfig(new MediationConfig.Builder()
                        .setMediationConfigUserInfoForSegment(userInfo) //聚合功能传入用户信息
                        .build())
                .build();
        // init
        TTAdSdk.init(SJActivity.getCurrentContext(), ttAdConfig);
        // start
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                ((Activity) SJActivity.getCurrentContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        loadAd(ctx, viewGrup, parms);
                    }
                });
            }

            // On init failure the running flag is cleared and the caller receives a load failure.
            @Override
            public void fail(int code, String msg) {
                Log.i("SJSplashAd", "广告初始化失败 fail:  code = " + code + " msg = " + msg);
                ((Activity) SJActivity.getCurrentContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        isRunningAd = false;
                        JSONObject json = new JSONObject();
                        json.put("code", code);
                        json.put("error", msg);
                        callback(-1, "SplashAd", "onSplashLoadFail", json);
                        SJActivity.rmBGImgView();
                    }
                });
            }
        });
    }

    /**
     * Each override except getMediationPrivacyConfig returns the superclass default; the privacy
     * config leaves personalized ads allowed and programmatic recommendation on.
     */
    private static TTCustomController getTTCustomController() {
        TTCustomController ttCustomController = new TTCustomController() {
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
                        return false; //是否禁止个性化广告
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }
                };
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return super.isCanUsePermissionRecordAudio();
            }
        };
        return ttCustomController;
    }

    /**
     * Example: with parms {"codeId":"123"} the slot uses "123"; without that key it uses the
     * manifest's splashAdCodeId, or an empty string if that is missing too.
     */
    public static void loadAd(Context ctx, ViewGroup viewGrup, JSONObject parms) {
        String codeId = getMetaDataValue(ctx,"splashAdCodeId");      //广告id
        codeId = (String) parms.getOrDefault("codeId",codeId);
        // 回到前台时的开屏广告(MYApplication)使用同一代码位
        SJActivity.codeId = codeId;

        //adn信息
        String adn = "pangle";
        String adnSplashAdCodeId = getMetaDataValue(ctx,"adnSplashAdCodeId");
        String adnId = getMetaDataValue(ctx,"adnId");
        String adnAppKey = getMetaDataValue(ctx,"adnAppKey");
        Log.i("SJSplashAd", "加载广告 loadAd:" +
                " codeId = " + codeId +
                " adnCodeId = " + adnSplashAdCodeId +
                " adnId = " + adnId +
                " adnAppKey = " + adnAppKey);

        // Request info for the pangle network, built from manifest values, and attached to the
        // mediation slot below.
        MediationSplashRequestInfo adnInfo = new MediationSplashRequestInfo(adn, adnSplashAdCodeId, adnId, adnAppKey) {
        };

        // The accepted image size is the display size minus 110 pixels in height; a 1080x2340
        // display requests 1080x2230.
        WindowManager wm = ((Activity)ctx).getWindowManager();
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        int mWidth = outSize.x;
        int mHeight = outSize.y;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)//广告位id
                .setImageAcceptedSize(mWidth,mHeight-110)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMediationSplashRequestInfo(adnInfo)
                        .build())
                .build();


        // A fresh native loader is created on every load, bound to the given context.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(ctx);

        // Listeners are rebuilt before the request so they capture this call's viewGrup; the load
        // listener field must be set before it is passed below.
        initListeners(viewGrup);
        // The third argument is the load timeout in milliseconds.
        mTTAdNative.loadSplashAd(adSlot, mCSJSplashAdListener, 3500);
    }

    // 初始化Listener
    private static void initListeners(ViewGroup viewGrup) {
        mCSJSplashAdListener = new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                Log.i("SJSplashAd", "加载成功 onSplashLoadSuccess");
                callback(0, "SplashAd", "onSplashLoadSuccess", null);
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                // Clearing the flag lets a later showSplashAd start a new request, and removing
                // the background image uncovers the app's own screen.
                isRunningAd = false;
                Log.i("SJSplashAd", "加载失败 onSplashLoadFail: " + csjAdError.getMsg());
                JSONObject json = new JSONObject();
                json.put("code", csjAdError.getCode());
                json.put("error", csjAdError.getMsg());
                callback(-1, "SplashAd", "onSplashLoadFail", json);
                SJActivity.rmBGImgView();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                Log.i("SJSplashAd", "渲染成功 onSplashRenderSuccess");
                callback(0, "SplashAd", "onSplashRenderSuccess", null);
                // The ad is stored and the interaction listener attached before any show, so show,
                // click and close events reach it.
                splashAd = csjSplashAd;
                csjSplashAd.setSplashAdListener(mCSJSplashInteractionListener);
                if (isShowAd) {
                    hasCachedAd = false;
                    splashAd.showSplashView(viewGrup);
                    // Only on the immediate-show path does render success reveal the bottom view.
                    RelativeLayout bottomView = ((RelativeLayout) mContext.findViewById(R.id.splashBottomView));
                    bottomView.setVisibility(View.VISIBLE);
                } else {
                    // Cached ad waits for showSplashAd, which clears this flag before showing it.
                    hasCachedAd = true;
                }
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                // Same cleanup as load failure, but the event is reported under type
                // "SplashAdListener".
                isRunningAd = false;
                Log.i("SJSplashAd", "渲染失败 onSplashRenderFail: " + csjAdError.getMsg());
                JSONObject json = new JSONObject();
                json.put("code", csjAdError.getCode());
                json.put("error", csjAdError.getMsg());
                callback(-1, "SplashAdListener", "onSplashRenderFail", json);
                SJActivity.rmBGImgView();
            }
        };

        // Receives events for an ad that is already displayed; it reads the static splashAd and
        // mContext when it runs.
        mCSJSplashInteractionListener = new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {

                //显示 bottomView
                RelativeLayout bottomView = ((RelativeLayout) mContext.findViewById(R.id.splashBottomView));
                bottomView.setVisibility(View.VISIBLE);

                // Cleared on show, so a new showSplashAd is accepted while this splash is still on
                // screen.
                isRunningAd = false;

                MediationBaseManager mediationManager = splashAd.getMediationManager();
                JSONObject ecpmJson = new JSONObject();
                if (mediationManager != null) {
                    MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                    // The block is skipped when there is no mediation manager or eCPM, and
                    // onSplashAdShow is then sent with an empty JSON object.
                    if (showEcpm != null && showEcpm.getEcpm() != null) {
                        try {
                            float ecpm = Float.parseFloat(showEcpm.getEcpm());
                            // Example: an eCPM of "0" or "-1" returns here, so neither getEcpm nor
                            // onSplashAdShow is sent for this show.
                            if (ecpm <= 0f) {
                                Log.e("SJSplashAd", "onSplashAdShow: 返回的 ecpm 小于等于 ");
                                return;
                            }
                        } catch (NumberFormatException e) {
                            // A non-numeric eCPM is only logged; the fields are still collected
                            // and reported.
                            Log.e("SJSplashAd", "onSplashAdShow: 返回的 ecpm 格式错误", e);
                        }
                        ecpmJson.put("SdkName",showEcpm.getSdkName()); //广告SDK名称
                        ecpmJson.put("CustomSdkName",showEcpm.getCustomSdkName()); //自定义渠道类名称
                        ecpmJson.put("SlotId",showEcpm.getSlotId()); //代码位id值
                        ecpmJson.put("Ecpm",showEcpm.getEcpm()); //最高ecpm，单位（分）
                        ecpmJson.put("ReqBiddingType",showEcpm.getReqBiddingType()); //优先级标记: 1.RIT响应竞胜  2.ECPM比较竞胜
                        ecpmJson.put("ErrorMsg",showEcpm.getErrorMsg()); //0优先级平铺返回的eCPM为空  1.RIT响应没胜出，ECPM没胜出  2.多个渠道竞胜时，同价情况下的唯一上报策略
                        ecpmJson.put("RequestId",showEcpm.getRequestId()); //请求id
                        ecpmJson.put("RitType",showEcpm.getRitType()); //代码位类型
                        ecpmJson.put("AbTestId",showEcpm.getAbTestId()); //abtest id
                        ecpmJson.put("ScenarioId",showEcpm.getScenarioId()); //流量分组scenarioId
                        ecpmJson.put("SegmentId",showEcpm.getSegmentId()); //流量分组segmentId
                        ecpmJson.put("Channel",showEcpm.getChannel()); //渠道
                        ecpmJson.put("SubChannel",showEcpm.getSubChannel()); //子渠道
                        ecpmJson.put("CustomData",showEcpm.getCustomData()); //自定义聚合后台的ecpm信息，json格式 key可通过后台配置获取

                        Log.i("SJSplashAd ", "广告展示成功, 返回的 ecpm: " +
                                showEcpm.getEcpm() +
                                ", 返回的 json: " + ecpmJson.toString());
                        if (showEcpm.getEcpm() != null) {
                            callback(0, "SplashAdListener", "getEcpm", ecpmJson);
                        }
                    }
                }
                // Carries the same eCPM fields as getEcpm, or an empty object when none were read.
                callback(0, "SplashAdListener", "onSplashAdShow", ecpmJson);
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                callback(0, "SplashAdListener", "onSplashAdClick", null);
            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                Log.i("SJSplashAd", "广告关闭 onSplashAdClose: " + i);
                viewGrup.removeAllViews();
                callback(0, "SplashAdListener", "onSplashAdClose", null);
                SJActivity.rmBGImgView();

                //隐藏 bottomView
                RelativeLayout bottomView = ((RelativeLayout) mContext.findViewById(R.id.splashBottomView));
                bottomView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Wraps every event as {code, type, func, data}: code is 0 for success and -1 for failure, and
     * data may be null.
     */
    private static void callback(int code, String type, String func, JSONObject json) {
        if (callbackName != null) {
            JSONObject out = new JSONObject();
            out.put("code", code);
            out.put("type", type);
            out.put("func", func);
            out.put("data", json);
            SJActivity.callBack(callbackName, out);
        }
    }


    /**
     * Reads a value from the application's manifest meta-data. Any lookup exception is swallowed
     * and a missing key yields an empty string, so callers never get null; a non-string value,
     * such as a numeric id, is returned through toString.
     */
    public static String getMetaDataValue(Context context, String name) {
        Object value = null;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    value = applicationInfo.metaData.get(name);
                }
            }

        } catch (Exception e) {
        }
        if (value == null) {
            value = new String();
        }
        return value.toString();
    }
}
