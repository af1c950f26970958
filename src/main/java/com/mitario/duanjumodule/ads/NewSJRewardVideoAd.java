/*
 * Wraps the Pangle (TTAdSdk) mediation SDK so that one rewarded video ad is preloaded or shown at
 * a time, and reports each stage to a web callback and to the current NewMediaFragment.
 * loadRewardVideoAd preloads without showing. showRewardVideoAd either shows a ready ad or loads
 * one and shows it once cached. Both lead into loadAd, which starts the SDK first when it is not
 * ready and then calls itself again. All state is static and shared: isRunningAd blocks
 * overlapping shows and loads, isShowAd decides whether a freshly cached ad appears at once, and
 * hasRewardAd marks a preload waiting for a show call. The interaction listener built in loadAd
 * handles show and close, including an optional second ad loaded as the first appears.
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
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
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
import com.mitario.duanjumodule.video.NewMediaFragment;

/**
 * Holds no instance state; every field is static, so the whole process shares one current ad, one
 * callback name and one set of flags.
 */
public class NewSJRewardVideoAd {

    /**
     * Latest ad delivered by the load callbacks; each new load overwrites it, and the show path,
     * the cache callback, onClose and the listener all read it.
     */
    private static TTRewardVideoAd mTTRewardVideoAd;
    /**
     * Rebuilt at the end of each loadAd call that reaches the SDK-ready branch, and attached to
     * the ad just before it is shown, so it carries that call's codeId and custom data.
     */
    private static TTRewardVideoAd.RewardAdInteractionListener mRewardVideoAdInteractionListener;
    //上下文
    private static Activity mContext;
    //回调
    private static String callbackString;
    /**
     * Set only when an ad is cached while isShowAd is false, meaning a preload is waiting; cleared
     * when that ad is shown and on every close.
     */
    private static boolean hasRewardAd;
    /**
     * Read by the no-argument cache callback: true makes it show the ad the moment it is cached,
     * false leaves the ad for a later showRewardVideoAd.
     */
    private static boolean isShowAd;
    //是否正在运行广告
    private static boolean isRunningAd;
    //Handler
    public static Handler mHandler;
    /**
     * Last codeId given to a load or show request; it is echoed in the eCPM report and reused when
     * onAdShow loads the second ad.
     */
    private static String codeIdString;
    //显示双广告
    private static boolean isShowTwoAd;
    /**
     * Set together with isSendTwoCloseEnd when the second ad is requested; the next onAdClose
     * clears this flag and the one after clears isSendTwoCloseEnd, so the pair counts down the two
     * closes of a double-ad run.
     */
    private static boolean isSendTwoClose;
    /**
     * Still true between the first and second close of a double-ad run, which keeps onAdClose from
     * resetting isShowAd while the second ad is pending.
     */
    private static boolean isSendTwoCloseEnd;

    // 取App中指定的meta_data值
    public static String getMetaDataValue(Context context, String metaKey) {
        // Reads the application-level manifest meta-data; a missing bundle, missing key or failed
        // lookup all end in an empty string rather than null, so callers can use the result
        // directly.
        Bundle metaData = null;
        String value = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != applicationInfo) {
                if (applicationInfo.metaData != null) {
                    metaData = applicationInfo.metaData;
                }
            }
            if (null != metaData) {
                // Non-string entries are converted with toString, so an integer 123 in the
                // manifest comes back as "123"; a missing key maps to "".
                value = (metaData.get(metaKey) == null ? "" : metaData.get(metaKey)).toString();
            }
        } catch (Exception ignored) {
        }
        // Reached when the metadata bundle is absent or getApplicationInfo threw, since the catch
        // swallows the exception.
        if (value == null) {
            value = new String();
        }
        return value;
    }

    /**
     * 加载广告
     *
     * @param mActivity  上下文
     * @param jsonObject json
     */
    public static void loadRewardVideoAd(Context mActivity, JSONObject jsonObject, String webFuncCallback) {
        Log.i("NewSJRewardVideoAd", "loadRewardVideoAd 加载激励视频广告: " + jsonObject.toString());
        // The caller must pass an Activity, or this cast fails; the stored activity is what
        // onAdShow later hands to loadAd for the second ad.
        mContext = (Activity) mActivity;
        callbackString = webFuncCallback;
        // Marks this call as a preload: once the ad is cached it is only flagged through
        // hasRewardAd, not shown.
        isShowAd = false;
        //广告ID
        String codeId = String.valueOf(jsonObject.getOrDefault("codeId", NewSJRewardVideoAd.getMetaDataValue(mActivity, "adCodeId")));
        //是否显示双广告
        isShowTwoAd = (boolean) jsonObject.getOrDefault("isShowTwoAd", false);
        //设置广告ID
        codeIdString = codeId;
        //穿山甲自定义数据
        JSONObject pangleRewardCustomData = (JSONObject) jsonObject.getOrDefault("pangleRewardCustomData", new JSONObject());
        //gdt自定义参数
        String gdtRewardCustomData = (String) jsonObject.getOrDefault("gdtRewardCustomData", "gdtRewardCustomData");
        //广告加载
        Log.i("NewSJRewardVideoAd", "loadRewardVideoAd 加载 codeId: " + codeId);
        // The codeId comes from the JSON, or else from the "adCodeId" manifest entry, and
        // String.valueOf turns a numeric {"codeId":123} into "123"; if a show is already running,
        // loadAd returns at once and this request only logs.
        loadAd(mActivity, codeId, pangleRewardCustomData, gdtRewardCustomData);
    }

    /**
     * 显示广告
     */
    public static void showRewardVideoAd(Context mActivity, JSONObject jsonObject, String webFuncCallback) {
        //广告ID
        String codeId = String.valueOf(jsonObject.getOrDefault("codeId", NewSJRewardVideoAd.getMetaDataValue(mActivity, "adCodeId")));
        //是否显示双广告
        isShowTwoAd = (boolean) jsonObject.getOrDefault("isShowTwoAd", false);
        //设置广告ID
        codeIdString = codeId;
        //穿山甲自定义数据
        JSONObject pangleRewardCustomData = (JSONObject) jsonObject.getOrDefault("pangleRewardCustomData", new JSONObject());
        //gdt自定义参数
        String gdtRewardCustomData = (String) jsonObject.getOrDefault("gdtRewardCustomData", "gdtRewardCustomData");
        //如果正在运行广告, 直接退出
        if (isRunningAd) {
            // A show requested while one is running is reported as showRewardRepeat and leaves the
            // current ad alone, though isShowTwoAd and codeIdString were already overwritten by
            // the parsing above.
            callbackWeb(0, "showRewardRepeat", null, "显示激励视频广告失败");
            Log.i("NewSJRewardVideoAd", "showRewardVideoAd 广告正在运行: " + codeId);
            return;
        }
        //修改是否正在运行广告
        isRunningAd = true;
        Log.i("NewSJRewardVideoAd", "showRewardVideoAd 修改正在运行状态-开");
        //设置上下文
        mContext = (Activity) mActivity;
        //回调
        callbackString = webFuncCallback;
        // From here on a cached ad is wanted on screen, so when a load is needed first, the cache
        // callback shows the ad on its own.
        isShowAd = true;
        // Two outcomes: a ready preloaded ad is shown at once, or the running flag is cleared and
        // a fresh load begins, whose cache callback will show the result.
        if (hasRewardAd) {
            if (mTTRewardVideoAd == null) {
                return;
            }
            // The mediation manager's isReady confirms the preloaded ad can still be shown; an ad
            // that is not ready is replaced by a new load rather than shown.
            MediationBaseManager mediationManager = mTTRewardVideoAd.getMediationManager();
            if (mediationManager != null) {
                if (mediationManager.isReady()) {
                    hasRewardAd = false;
                    // The listener must be attached before showing, because it is what clears
                    // isRunningAd on close or video error; the ad appears on the activity
                    // SJActivity reports as current, not on the passed context.
                    mTTRewardVideoAd.setRewardAdInteractionListener(mRewardVideoAdInteractionListener);
                    mTTRewardVideoAd.showRewardVideoAd((Activity) SJActivity.getCurrentContext());
                    return;
                }
                // Cleared because loadAd returns immediately while isRunningAd is true, so the new
                // load would never start; isShowAd stays true, so the cached ad will be shown.
                isRunningAd = false;
                Log.i("NewSJRewardVideoAd", "showRewardVideoAd-1 加载 codeId: " + codeId);
                //广告加载
                loadAd(mActivity, codeId, pangleRewardCustomData, gdtRewardCustomData);
                return;
            }
            isRunningAd = false;
            Log.i("NewSJRewardVideoAd", "showRewardVideoAd-2 加载 codeId: " + codeId);
            //广告加载
            loadAd(mActivity, codeId, pangleRewardCustomData, gdtRewardCustomData);
            return;
        }
        // No preload is waiting, so the same clear-and-load path is taken.
        isRunningAd = false;
        Log.i("NewSJRewardVideoAd", "showRewardVideoAd-3 加载 codeId: " + codeId);
        //广告加载
        loadAd(mActivity, codeId, pangleRewardCustomData, gdtRewardCustomData);
    }

    //加载广告
    public static void loadAd(Context context, String codeId, JSONObject pangleRewardCustomData, String gdtRewardCustomData) {
        Log.i("NewSJRewardVideoAd", "loadAd 加载广告: " + codeId);
        //如果正在运行广告, 直接退出
        if (isRunningAd) {
            Log.i("NewSJRewardVideoAd", "loadAd 广告正在运行: " + codeId);
            return;
        }
        // When the SDK is not ready, the else branch initializes and starts it, and its success
        // callback calls loadAd again with the same arguments, which then takes this branch.
        if (TTAdSdk.isSdkReady()) {
             Log.i("NewSJRewardVideoAd", "SDK已经初始化完成, codeId: " + codeId);
            //创建TTAdNative对象 用于加载广告
            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(SJActivity.getCurrentContext());
            //创建广告请求参数
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setOrientation(1)
                    .setMediationAdSlot(
                            new MediationAdSlot.Builder()
                                    .setBidNotify(true)
                                    .setExtraObject("pangle", pangleRewardCustomData)
                                    .setExtraObject("gdt", gdtRewardCustomData)
                                    .build()
                    )
                    .build();
            // The request carries the codeId, orientation value 1, bid notification and the two
            // custom-data objects under the "pangle" and "gdt" keys; results come back through the
            // callbacks below, while the interaction listener after this block is built in the
            // same call.
            mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

                // On failure the previous ad's mediation resources are released, the code and
                // message go to the web callback and the fragment, and the running flag is cleared
                // so a later show can retry.
                public void onError(int code, String message) {
                    Log.e("NewSJRewardVideoAd", "onError 错误码: " + code + ", 错误信息: " + message);
                    //销毁广告
                    if (mTTRewardVideoAd != null) {
                        if (mTTRewardVideoAd.getMediationManager() != null) {
                            mTTRewardVideoAd.getMediationManager().destroy();
                        }
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", code);
                    jsonObject.put("msg", message);
                    //回调给Web
                    NewSJRewardVideoAd.callbackWeb(0, "loadRewardError", jsonObject, "加载激励视频广告失败");
                    //回调给指定函数
                    if (NewMediaFragment.getCurrentInstance() != null) {
                        NewMediaFragment.getCurrentInstance().loadRewardAdError(jsonObject);
                    }
                    //修改是否正在运行广告
                    isRunningAd = false;
                    Log.i("NewSJRewardVideoAd", "loadRewardVideoAd 修改正在运行状态-关");
                    // Drops any messages still queued on the shared public handler and releases
                    // it; onAdShow and onAdClose do the same cleanup.
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                    Log.i("NewSJRewardVideoAd", "onRewardVideoAdLoad 广告加载成功: " + ttRewardVideoAd.toString());
                    // Only stores the ad and reports it; display waits for a cache callback.
                    mTTRewardVideoAd = ttRewardVideoAd;
                    //回调数据
                    NewSJRewardVideoAd.callbackWeb(0, "loadRewardAdLoad", null, "加载激励视频广告成功");
                    //回调给指定函数
                    if (NewMediaFragment.getCurrentInstance() != null) {
                        NewMediaFragment.getCurrentInstance().loadRewardAdLoad();
                    }
                }

                @Override
                public void onRewardVideoCached() {
                    Log.i("NewSJRewardVideoAd", "onRewardVideoCached 广告缓存成功1: " + mTTRewardVideoAd.toString());
                    // Chooses between showing now and holding the ad: a show request (isShowAd
                    // true) plays it immediately and clears both flags, while a preload sets
                    // hasRewardAd for the next showRewardVideoAd.
                    if (isShowAd) {
                        hasRewardAd = false;
                        isShowAd = false;
                        //设置广告互动监听
                        mTTRewardVideoAd.setRewardAdInteractionListener(mRewardVideoAdInteractionListener);
                        //展示广告
                        mTTRewardVideoAd.showRewardVideoAd((Activity) SJActivity.getCurrentContext());
                    } else {
                        hasRewardAd = true;
                    }
                    //回调数据
                    NewSJRewardVideoAd.callbackWeb(0, "loadRewardAdCached1", null, "激励视频广告缓存成功1");
                }

                @Override
                public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                    Log.i("NewSJRewardVideoAd", "onRewardVideoCached 广告缓存成功2: " + ttRewardVideoAd.toString());
                    // This variant, which passes the ad in, refreshes the stored reference but
                    // never shows it; only the no-argument variant displays.
                    mTTRewardVideoAd = ttRewardVideoAd;
                    //回调数据
                    NewSJRewardVideoAd.callbackWeb(0, "loadRewardAdCached2", null, "激励视频广告缓存成功2");
                }
            });
        } else {
            Log.i("NewSJRewardVideoAd", "SDK未初始化, codeId: " + codeId);
            // Initialization uses the current SJActivity, takes the segment channel from the
            // "my_preferences" store (default "Channel") and takes the app ID from the "adnId"
            // manifest entry.
            Activity activity = (Activity) SJActivity.getCurrentContext();
            SharedPreferences sharedPreferences = activity.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
            String channel = sharedPreferences.getString("Channel", "Channel");
            String adnId = getMetaDataValue(activity, "adnId");
            MediationConfigUserInfoForSegment userInfo = new MediationConfigUserInfoForSegment();
            userInfo.setChannel(channel);
            //初始化SDK
            TTAdSdk.init(SJActivity.getCurrentContext(), new TTAdConfig.Builder()
                    .appId(adnId)
                    .useMediation(true)
                    .allowShowNotify(true)
                    .supportMultiProcess(true)
                    .customController(getTTCustomController()).setMediationConfig(new MediationConfig.Builder().setMediationConfigUserInfoForSegment(userInfo).build()).build()
            );
            //启动SDK
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    // The retry is posted to the main looper, so loadAd and the requests it makes
                    // run on the UI thread whatever thread success is called on.
                    Log.i("NewSJRewardVideoAd", "SDK初始化成功, codeId: " + codeId);
                    //切回主线程
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("NewSJRewardVideoAd", "loadAd-1 加载 codeId: " + codeId);
                            //广告加载
                            loadAd(context, codeId, pangleRewardCustomData, gdtRewardCustomData);
                        }
                    });
                }

                @Override
                public void fail(int code, String msg) {
                    // A failed start is reported like a load error, and the running flag is
                    // cleared so another attempt can begin.
                    Log.e("NewSJRewardVideoAd", "SDK初始化失败: " + code + ", " + msg);
                    //修改是否正在运行广告
                    isRunningAd = false;
                    Log.i("NewSJRewardVideoAd", "loadAd 修改正在运行状态-关");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", code);
                    jsonObject.put("msg", msg);
                    //回调给Web
                    NewSJRewardVideoAd.callbackWeb(0, "loadRewardError", jsonObject, "SDK初始化失败");
                    //回调给指定函数
                    if (NewMediaFragment.getCurrentInstance() != null) {
                        NewMediaFragment.getCurrentInstance().loadRewardAdError(jsonObject);
                    }
                }
            });
            // The listener below is not built on this path; the call to loadAd made after a
            // successful start builds it.
            return;
        }
        //设置广告互动监听
        mRewardVideoAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
            // The ad this listener last showed, so a close releases that ad and not a newer one.
            private TTRewardVideoAd shownAd;

            // When the ad appears, this reports the winning source's eCPM details, cancels pending
            // handler work, may start loading a second ad, and then tells the fragment.
            @Override
            public void onAdShow() {
                Log.i("NewSJRewardVideoAd", "onAdShow 广告展示成功: " + mTTRewardVideoAd.toString());
                if (mTTRewardVideoAd == null) {
                    Log.e("NewSJRewardVideoAd", "onAdShow mTTRewardVideoAd为空, 广告展示失败: " + codeId);
                    return;
                }
                // Remembered so that onAdClose releases this ad even if a later load has replaced
                // mTTRewardVideoAd in the meantime.
                shownAd = mTTRewardVideoAd;
                MediationBaseManager mediationManager = mTTRewardVideoAd.getMediationManager();
                JSONObject jsonObject = new JSONObject();
                if (mediationManager != null) {
                    //获取广源实际展示的ECPM信息
                    MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                    // The eCPM report goes out only when the mediation manager, its show-eCPM info
                    // and the eCPM value are all present; otherwise nothing is reported for this
                    // show.
                    if (showEcpm != null) {
                        if (showEcpm.getEcpm() != null) {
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
                            // Taken from the shared field, so it reflects the latest request
                            // rather than the codeId this listener captured.
                            jsonObject.put("codeId", codeIdString);
                            //是否是展示触发的随机回传
                            jsonObject.put("ipu", 1);
                            //回调给Web
                            NewSJRewardVideoAd.callbackWeb(0, "getEcpm", jsonObject, "激励视频广告收益");
                            if (NewMediaFragment.getCurrentInstance() != null) {
                                NewMediaFragment.getCurrentInstance().getRewardAdEcpm(jsonObject);
                            }
                        }
                    }
                }
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                }
                // Double-ad mode clears its flag first, so showing the second ad does not request
                // another one; isShowAd true makes the second ad display as soon as it is cached,
                // and both close flags are armed to count the two closes to come.
                if (isShowTwoAd) {
                    isShowTwoAd = false;
                    isShowAd = true;
                    isSendTwoClose = true;
                    isSendTwoCloseEnd = true;
                    // 展示的是预加载的广告时正在运行标记仍为开，先关闭，否则第二个广告不会加载
                    isRunningAd = false;
                    Log.i("NewSJRewardVideoAd", "onAdShow-1 加载 codeId: " + codeId);
                    //加载广告
                    loadAd(NewSJRewardVideoAd.mContext, codeIdString, pangleRewardCustomData, gdtRewardCustomData);
                }
                if (NewMediaFragment.getCurrentInstance() != null) {
                    NewMediaFragment.getCurrentInstance().onRewardAdAdShow();
                }
            }

            // Clicks are reported to the web callback only; the fragment is not told.
            @Override
            public void onAdVideoBarClick() {
                Log.i("NewSJRewardVideoAd", "onAdVideoBarClick 广告点击: " + mTTRewardVideoAd.toString());
                //回调数据
                NewSJRewardVideoAd.callbackWeb(0, "onAdVideoBarClick", null, "激励视频广告点击");
            }

            @Override
            public void onAdClose() {
                Log.i("NewSJRewardVideoAd", "onAdClose 广告关闭: " + mTTRewardVideoAd.toString());
                // In an armed double-ad run, the first close clears isSendTwoClose and the second
                // clears isSendTwoCloseEnd; when neither is set, nothing changes.
                if (isSendTwoClose) {
                    isSendTwoClose = false;
                } else if (isSendTwoCloseEnd) {
                    isSendTwoCloseEnd = false;
                }
                // Without a stored ad only the running flag is cleared; no callbacks fire, and
                // isShowAd and hasRewardAd keep their values.
                if (mTTRewardVideoAd == null) {
                    Log.e("NewSJRewardVideoAd", "onAdClose mTTRewardVideoAd为空, 广告关闭失败: " + codeId);
                    //修改是否正在运行广告
                    isRunningAd = false;
                    Log.i("NewSJRewardVideoAd", "onAdClose 修改正在运行状态-关-1");
                    return;
                }
                // Example: the first ad of a double run closes after the second ad has loaded;
                // shownAd still points at the first ad, so that ad is destroyed and the second
                // stays usable.
                TTRewardVideoAd closedAd = shownAd != null ? shownAd : mTTRewardVideoAd;
                if (closedAd != null) {
                    if (closedAd.getMediationManager() != null) {
                        closedAd.getMediationManager().destroy();
                    }
                }
                //修改是否正在运行广告
                isRunningAd = false;
                Log.i("NewSJRewardVideoAd", "onAdClose 修改正在运行状态-关-2");
                // The show state is reset so the next request starts from a clean load, unless the
                // second ad of a double-ad run is still waiting to be shown.
                if (!isSendTwoCloseEnd) {
                    isShowAd = false;
                }
                // Any preload flag is dropped on close, so the next showRewardVideoAd starts a
                // fresh load unless a new preload is cached first.
                hasRewardAd = false;
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                }
                // The web callback and the fragment are told only after the flags are reset, so a
                // show requested from either one is not rejected as a repeat.
                NewSJRewardVideoAd.callbackWeb(0, "onAdClose", null, "激励视频广告关闭");
                if (NewMediaFragment.getCurrentInstance() != null) {
                    NewMediaFragment.getCurrentInstance().onRewardAdAdClose();
                }
            }

            @Override
            public void onVideoComplete() {
                // Completion is forwarded to the web callback and the fragment without changing
                // any state.
                Log.i("NewSJRewardVideoAd", "onVideoComplete 视频播放完成: " + mTTRewardVideoAd.toString());
                //回调数据
                NewSJRewardVideoAd.callbackWeb(0, "onVideoComplete", null, "激励视频广告视频播放完成");
                if (NewMediaFragment.getCurrentInstance() != null) {
                    NewMediaFragment.getCurrentInstance().onRewardAdVideoComplete();
                }
            }

            @Override
            public void onVideoError() {
                // A playback error ends the running state like a close does, but it does not
                // destroy the ad or reset isShowAd and hasRewardAd.
                Log.i("NewSJRewardVideoAd", "onVideoError 视频播放错误: " + mTTRewardVideoAd.toString());
                //修改是否正在运行广告
                isRunningAd = false;
                Log.i("NewSJRewardVideoAd", "onVideoError 修改正在运行状态-关");
                //回调数据
                NewSJRewardVideoAd.callbackWeb(0, "onVideoError", null, "激励视频广告视频播放错误");
                if (NewMediaFragment.getCurrentInstance() != null) {
                    NewMediaFragment.getCurrentInstance().onRewardAdVideoError();
                }
            }

            @Override
            public void onRewardVerify(boolean isVerified, int number, String s, int i1, String s1) {
                // Forwards the SDK's five verification arguments unchanged, keyed by their
                // parameter names.
                Log.i("NewSJRewardVideoAd", "onRewardVerify 奖励验证 是否验证成功: " + isVerified + ", 奖励数量: " + number + ", s: " + s + ", i1: " + i1 + ", s1: " + s1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("success", isVerified);
                jsonObject.put("number", number);
                jsonObject.put("s", s);
                jsonObject.put("i1", i1);
                jsonObject.put("s1", s1);
                NewSJRewardVideoAd.callbackWeb(0, "onRewardVerify", jsonObject, "激励视频广告奖励验证");
                if (NewMediaFragment.getCurrentInstance() != null) {
                    NewMediaFragment.getCurrentInstance().onRewardAdRewardVerify(jsonObject);
                }
            }

            @Override
            public void onRewardArrived(boolean b, int i, Bundle bundle) {
                // The bundle is sent as its toString text rather than as structured data, and only
                // the web callback receives this event.
                Log.i("NewSJRewardVideoAd", "onRewardArrived 奖励到达 是否验证成功: " + b + ", 奖励数量: " + i + ", bundle: " + bundle.toString());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("b", b);
                jsonObject.put("i", i);
                jsonObject.put("data", bundle.toString());
                NewSJRewardVideoAd.callbackWeb(0, "onRewardArrived", jsonObject, "激励视频广告奖励到达");
            }

            @Override
            public void onSkippedVideo() {
                // Skips go to the web callback only; the fragment is not notified.
                Log.i("NewSJRewardVideoAd", "onSkippedVideo 视频跳过: " + mTTRewardVideoAd.toString());
                //回调数据
                NewSJRewardVideoAd.callbackWeb(0, "onSkippedVideo", null, "激励视频广告奖励跳过");
            }
        };
    }

    //关闭广告
    public static void onClose() {
        //修改是否正在运行广告
        isRunningAd = false;
        // Releases the stored ad's mediation resources and clears the running flag; the ad
        // reference, the show and preload flags and the handler are left as they are.
        Log.i("NewSJRewardVideoAd", "onClose 修改正在运行状态-关");
        //销毁
        if (mTTRewardVideoAd != null) {
            if (mTTRewardVideoAd.getMediationManager() != null) {
                mTTRewardVideoAd.getMediationManager().destroy();
            }
        }
    }

    private static void callbackWeb(int code, String func, JSONObject data, String msg) {
        // Nothing is sent when the last load or show request gave no callback name; each call in
        // this class passes code 0, labels the event with type "NewSJRewardVideoAd" and the event
        // name in func, and data may be null.
        if (callbackString == null || callbackString.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("type", "NewSJRewardVideoAd");
        jsonObject.put("func", func);
        jsonObject.put("data", data);
        jsonObject.put("msg", msg);
        SJActivity.callBack(callbackString, jsonObject);
    }

    /**
     * Each override below returns the superclass result, so this controller behaves like the
     * default TTCustomController for Wi-Fi state, MAC address, external storage, OAID, Android ID
     * and audio permission.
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
                // The privacy config likewise returns the defaults for limiting personalized ads
                // and for programmatic recommendation.
                MediationPrivacyConfig mediationPrivacyConfig = new MediationPrivacyConfig() {
                    //是否限制个性化广告
                    @Override
                    public boolean isLimitPersonalAds() {
                        return super.isLimitPersonalAds();
                    }

                    //是否开启程序化广告推荐
                    @Override
                    public boolean isProgrammaticRecommend() {
                        return super.isProgrammaticRecommend();
                    }
                };
                return mediationPrivacyConfig;
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return super.isCanUsePermissionRecordAudio();
            }
        };
    }

}
