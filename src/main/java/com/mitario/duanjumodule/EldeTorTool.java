/*
 * Bridges a web page to native features. Each @JavascriptInterface method takes a JSON string,
 * parses it with fastjson, and then either calls an SDK or helper (ads, short dramas, analytics,
 * login, pay, share, web views) or adds a fragment to the current SJActivity. Results go back
 * asynchronously through SJActivity.callBack, keyed by a method name; of the bridge methods only
 * addWebView returns a value. initSDK has to run first: it saves the channel, starts the ad SDK
 * and then the drama SDK in that order, preloads ads, and starts analytics. Open pages are held in
 * static fields, so open and close calls share them and duplicates are refused.
 */
package com.mitario.duanjumodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.dp.DPDrama;
import com.bytedance.sdk.dp.DPSdk;
import com.bytedance.sdk.dp.DPSdkConfig;
import com.bytedance.sdk.dp.IDPWidgetFactory;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfigUserInfoForSegment;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.eldetor.zjjuzhou.MYApplication;
import com.eldetor.zjjuzhou.SJActivity;
import com.eldetor.zjjuzhou.push.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.mitario.duanjumodule.adOceanengine.OceanEngineTool;
import com.mitario.duanjumodule.adSpark.AdSparkTool;
import com.mitario.duanjumodule.ads.NewSJInterstitialAd;
import com.mitario.duanjumodule.ads.NewSJRewardVideoAd;
import com.mitario.duanjumodule.ads.SJInterstitialAd;
import com.mitario.duanjumodule.ads.SJSplashAd;
import com.mitario.duanjumodule.ads.SplashActivity;
import com.mitario.duanjumodule.common.WebViewActivity;
import com.mitario.duanjumodule.login.LoginManager;
import com.mitario.duanjumodule.pay.PayDialog;
import com.mitario.duanjumodule.pay.PayManager;
import com.mitario.duanjumodule.recommend.DramaRecommendFragment;
import com.mitario.duanjumodule.share.ShareManager;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewMediaFragment;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Beyond the permission list, all state lives in static fields. Every instance exposed to the page
 * therefore sees the same open-page references.
 */
public class EldeTorTool {


    /**
     * Holds the last comma-separated permission list given to requestPermission, already split
     * into entries. Each call overwrites it.
     */
    private String[] PERMISSIONS_STORAGE;
    /**
     * Request code passed to ActivityCompat.requestPermissions. The activity gets it back in its
     * permission-result callback, which is how it tells which request finished.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;



    /**
     * 存储渠道信息
     * */
    private void saveChannel(String Channel) {
        // Writes to the current activity's private "my_preferences" file. apply() updates the
        // in-memory copy at once and writes to disk in the background, so a reader in this process
        // sees the new channel immediately.
        SharedPreferences sharedPreferences = ((Activity) SJActivity.getCurrentContext()).getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Channel", Channel);
        editor.apply();
    }
    /**
     * Accepts 1 to 100 characters of the given class, and matches() requires the whole string to
     * fit. For example "huawei01" passes, while "a b" fails on the space, and a null, empty or
     * 101-character string fails.
     */
    public static boolean checkValid(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return false;
        }
        final String regx = "[A-Za-z0-9-_]{1,100}";
        return channel.matches(regx);
    }

    //初始化
    @JavascriptInterface
    public void initSDK(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);

        // When the key is absent, the literal "Channel" is used; it passes checkValid and is saved
        // like any other value. The review flag "shenghe" defaults to false and later becomes the
        // answer of two TTCustomController switches.
        String channel = (String)params.getOrDefault("Channel","Channel");
        boolean shenghe = (boolean) params.getOrDefault("shenghe",false);

        Log.i("EldeTorTool", "initSDK" + " 渠道:" + channel);
        // An invalid channel is not saved and the page gets an "initSDK" callback holding only a
        // message. Initialisation still goes on with that channel value, so a second "initSDK"
        // callback can follow.
        if(checkValid(channel)){
            saveChannel(channel);
        }else{
            JSONObject result = new JSONObject();
            result.put("message","channer字段存在不合法输入");
            SJActivity.callBack("initSDK", result);
        }

        // The app id comes from the manifest meta-data "adnId" and is empty when missing. It is
        // used both as the ad app id and inside the drama SDK settings file name
        // "SDK_Setting_<id>.json".
        Activity context = (Activity)SJActivity.getCurrentContext();
        String AppID = getMetaDataValue(context, "adnId");
        //影视广告SDK
        if (DPSdk.isStartSuccess()) {
            // On a repeat call, ads are preloaded again and the ad config is replaced so that it
            // carries the new channel. Nothing needs to start, so "code" true is reported straight
            // away.
            mediationPreloadAds(context);

                    MediationConfigUserInfoForSegment userInfo = new MediationConfigUserInfoForSegment();
                    userInfo.setChannel(channel);
            TTAdSdk.updateAdConfig(new TTAdConfig.Builder()
                    .appId(AppID)
                    .useMediation(true)
                    .allowShowNotify(true)
                    .supportMultiProcess(true)//是否支持多进程
                    .customController(getTTCustomController(shenghe))
                    .setMediationConfig(new MediationConfig.Builder()
                            .setMediationConfigUserInfoForSegment(userInfo)
                            .build())
                    .build());



                    // On this path the callback goes out synchronously, before initOtherSDK runs
                    // at the end of the method.
                    JSONObject result = new JSONObject();
                    result.put("code",true);
                    result.put("message","SDK已经启动");
                    SJActivity.callBack("initSDK", result);
        } else {
            //需要在调用TTAdSdk.init前设置渠道信息
            MediationConfigUserInfoForSegment userInfo = new MediationConfigUserInfoForSegment();
            userInfo.setChannel(channel);
            userInfo.setSubChannel(channel);
            if (TTAdSdk.isSdkReady()) {
                // 如果SDK 已经初始化，则可以进行预加载
                TTAdSdk.updateAdConfig(new TTAdConfig.Builder()
                        .appId(AppID)
                        .useMediation(true)
                        .allowShowNotify(true)
                        .supportMultiProcess(true)//是否支持多进程
                        .customController(getTTCustomController(shenghe))
                        .setMediationConfig(new MediationConfig.Builder()
                                .setMediationConfigUserInfoForSegment(userInfo)
                                .build())
                        .build());



                // The drama SDK starts with debug off. The page hears the outcome only from
                // onStartComplete, so "code" here is the SDK's isSuccess boolean.
                DPSdkConfig config = new DPSdkConfig.Builder().debug(false).build();
                DPSdk.init(SJActivity.getCurrentContext(), "SDK_Setting_" + AppID + ".json", config);
                DPSdk.start(new DPSdk.StartListener() {
                    @Override
                    public void onStartComplete(boolean isSuccess, String errMsg) {
                        // Ads are preloaded on completion whether isSuccess is true or false.
                        mediationPreloadAds(context);

                        JSONObject result = new JSONObject();
                        result.put("code",isSuccess);
                        result.put("message",errMsg);
                        SJActivity.callBack("initSDK", result);
                    }
                });
                // This path returns early, so initOtherSDK runs once here instead of at the end of
                // the method.
                initOtherSDK(context,channel,AppID);
                return;
            }else{
                // First start: the ad SDK is initialised and then started, and everything that
                // depends on it (preloading and the drama SDK) waits inside success().
                TTAdSdk.init(SJActivity.getCurrentContext(), new TTAdConfig.Builder()
                        .appId(AppID)
                        .useMediation(true)
                        .allowShowNotify(true)
                        .supportMultiProcess(true)//是否支持多进程
                        .customController(getTTCustomController(shenghe))
                        .setMediationConfig(new MediationConfig.Builder()
                                .setMediationConfigUserInfoForSegment(userInfo)
                                .build())
                        .build());

                TTAdSdk.start(new TTAdSdk.Callback() {
                    @Override
                    public void success() {

                        // The preload starts before the drama SDK, so ads are requested even if
                        // the drama SDK later fails to start.
                        mediationPreloadAds(context);

                        DPSdkConfig config = new DPSdkConfig.Builder().debug(false).build();
                        DPSdk.init(SJActivity.getCurrentContext(), "SDK_Setting_" + AppID + ".json", config);
                        DPSdk.start(new DPSdk.StartListener() {
                            @Override
                            public void onStartComplete(boolean isSuccess, String errMsg) {
                                JSONObject result = new JSONObject();
                                result.put("code",isSuccess);
                                result.put("message",errMsg);
                                SJActivity.callBack("initSDK", result);
                            }
                        });
                    }

                    @Override
                    public void fail(int code, String msg) {
                        // On failure the drama SDK is never started, and "code" carries the ad
                        // SDK's integer error code, while the success paths put a boolean in
                        // "code".
                        Log.e("EldeTorTool", "初始化穿山甲广告失败:  code = " + code +
                                " msg = " + msg);
                        JSONObject result = new JSONObject();
                        result.put("code",code);
                        result.put("message",msg);
                        SJActivity.callBack("initSDK", result);
                    }
                });
            }
        }
        // On the first and third paths, analytics and the other SDKs start right away, without
        // waiting for the asynchronous starts above to finish.
        initOtherSDK(context,channel,AppID);
    }

    /**
     * Starts analytics first, then AdSparkTool, both with the channel received by initSDK and the
     * manifest app id.
     */
    private void initOtherSDK(Activity context,String channel,String AppID) {
        //友盟SDK
        initUmengSDK(channel);

        AdSparkTool.init(context,channel,AppID);
    }



    @JavascriptInterface
    public void initOceanengineSDK(String jsonParams) {
        // jsonParams is not read. The tool is started with the current context and code 0 is
        // reported right away, without any outcome from the start itself.
        OceanEngineTool.init(SJActivity.getCurrentContext());
        JSONObject result = new JSONObject();
        result.put("code",0);
        result.put("msg","success");
        SJActivity.callBack("initOceanengineSDK", result);
    }

    /**
     * Builds one preload request per placement from manifest code ids and submits all five in a
     * single call. Each request pairs a type number with an empty AdSlot and its list of code ids.
     * A key missing from the manifest adds "" to the list rather than skipping the request.
     */
    private void mediationPreloadAds(Context context) {
        // 配置banner广告预加载参数
        AdSlot adSlot1024 = new AdSlot.Builder().build();
        List<String> list1024= new ArrayList<>();
        list1024.add(getMetaDataValue(context,"adBannerCodeId"));
        MediationPreloadRequestInfo request1024 = new MediationPreloadRequestInfo(1, adSlot1024, list1024);

        // 配置splash广告预加载参数
        AdSlot adSlot3024 = new AdSlot.Builder().build();
        List<String> list3024 = new ArrayList<>();
        list3024.add(getMetaDataValue(context, "splashAdCodeId"));
        MediationPreloadRequestInfo request3024 = new MediationPreloadRequestInfo(3, adSlot3024, list3024);

        // 配置adCodeId对应广告的预加载参数
        AdSlot adSlot7024 = new AdSlot.Builder().build();
        List<String> list7024 = new ArrayList<>();
        list7024.add(getMetaDataValue(context, "adCodeId"));
        MediationPreloadRequestInfo request7024 = new MediationPreloadRequestInfo(7, adSlot7024, list7024);

        // 配置feed广告预加载参数
        AdSlot adSlot9024 = new AdSlot.Builder().build();
        List<String> list9024 = new ArrayList<>();
        list9024.add(getMetaDataValue(context, "adFeedCodeId"));
        MediationPreloadRequestInfo request9024 = new MediationPreloadRequestInfo(9, adSlot9024, list9024);

        // 配置插屏广告预加载参数
        AdSlot adSlot2024 = new AdSlot.Builder().build();
        List<String> list2024 = new ArrayList<>();
        list2024.add(getMetaDataValue(context, "adInsertVerticalCodeId"));
        list2024.add(getMetaDataValue(context, "adInsertHorizontalCodeId"));
        // This request carries two code ids, so one preload entry covers both orientations of the
        // same placement type.
        MediationPreloadRequestInfo request2024 = new MediationPreloadRequestInfo(2, adSlot2024, list2024);

        // Requests are submitted in this order: splash, adCodeId, interstitial, feed, banner.
        List<IMediationPreloadRequestInfo> infos = new ArrayList<>();
        infos.add(request3024);
        infos.add(request7024);
        infos.add(request2024);
        infos.add(request9024);
        infos.add(request1024);



        // The preload is tied to SJActivity's current context; the context parameter serves only
        // the meta-data lookups above.
        TTAdSdk.getMediationManager().preload((Activity)SJActivity.getCurrentContext(), infos, 2, 2);
    }

    /**
     * Returns a manifest meta-data value as a string, or "" when the package lookup, the meta-data
     * bundle or the key is missing. Non-string values go through toString, so an integer 123
     * becomes "123". Any exception from the lookup is swallowed and also yields "".
     */
    public static String getMetaDataValue(Context context, String metaKey) {
        Bundle metaData = null;
        Object value = null;
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo applicationInfo = null;
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA );
            if (applicationInfo != null) {
                metaData = applicationInfo.metaData;
            }
            if (metaData != null) {
                value = metaData.get(metaKey);
            }
        } catch (Exception e) {
        }

        // Null here covers both an absent key and a failed lookup, so callers never receive null.
        if (value == null) {
            value = "";
        }

        return value.toString();
    }

    /**
     * Builds the privacy controller given to every TTAdConfig in initSDK. Only alist and
     * isCanUsePhoneState follow the review flag. The other switches keep the SDK defaults through
     * super, except the mediation privacy config, which is fixed.
     */
    private TTCustomController getTTCustomController(boolean shenghe){
        TTCustomController ttCustomController = new TTCustomController() {

            /**
             * 是否允许sdk主动使用ACCESS_NETWORK_STATE权限
             *
             * @return true可以获取，false禁止获取。默认为true
             */
            @Override
            public boolean isCanUseWifiState() {
                return super.isCanUseWifiState();
            }

            /**
             * 由审核模式开关决定
             */
            @Override
            public boolean alist() {
                // With review mode on (shenghe true) both of these switches answer true; with it
                // off, both answer false.
                return shenghe;
            }

            /**
             * 由审核模式开关决定
             */
            @Override
            public boolean isCanUsePhoneState() {
                return shenghe;
            }

            @Override
            public String getMacAddress() {
                return super.getMacAddress();
            }

            /**
             * 是否允许读写外部存储
             *
             * @return true允许|false禁止，默认true允许
             */
            @Override
            public boolean isCanUseWriteExternal() {
                return super.isCanUseWriteExternal();
            }

            @Override
            public String getDevOaid() {
                return super.getDevOaid();
            }

            /**
             * 是否允许使用androidId
             *
             * @return false禁止|true允许，默认为true允许
             */
            @Override
            public boolean isCanUseAndroidId() {
                return super.isCanUseAndroidId();
            }

            /**
             * 当isCanUseAndroidId=false时，可传入androidId信息，sdk会使用您传入的androidId信息
             *
             * @return androidId信息
             */
            @Override
            public String getAndroidId() {
                return super.getAndroidId();
            }

            /**
             * 用户个性化广告推荐开关，作用：允不允许SDK请求的广告是个性化广告
             */
            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                // Whatever the review flag says, personalised ads are never limited and
                // programmatic recommendation is always on.
                return new MediationPrivacyConfig() {

                    @Override
                    public boolean isLimitPersonalAds(){
                        return false;
                    }

                    @Override
                    public boolean isProgrammaticRecommend(){
                        return true;
                    }
                };
            }

            /**
             * 是否允许sdk通过麦克风采集音频
             *
             */
            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return super.isCanUsePermissionRecordAudio();
            }
        };
        // A new controller is built on each call, so each config update captures the review flag
        // of its own initSDK call.
        return ttCustomController;
    }

    @JavascriptInterface
    public void loadSplashAd(String jsonParams){

        // The params object is captured by the runnable. The container lookup and the ad load run
        // on the UI thread because bridge calls arrive on a WebView background thread. Results
        // come back under the "showSplashAd" key, not "loadSplashAd".
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout container = SJActivity.getSplashRootView();
                SJSplashAd.loadSplashAd(SJActivity.getCurrentContext(),container, params, "showSplashAd");
            }
        });
    }

    @JavascriptInterface
    public void showSplashAd(String jsonParams){

        // Shows the splash ad by starting SplashActivity, which receives only a code id in its
        // intent.
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FrameLayout container = SJActivity.getSplashRootView();

                    // 创建 Intent
                    Intent intent = new Intent();
                    intent.setClass(activity, SplashActivity.class);
                    // 传递参数
                    // A "codeId" in params overrides the manifest's splashAdCodeId.
                    intent.putExtra("codeId",(String) params.getOrDefault("codeId",getMetaDataValue(activity,"splashAdCodeId")));

                    // 启动 Activity
                    activity.startActivity(intent);
                    // 取消切换动画，防止闪烁
                    activity.overridePendingTransition(0, 0);

                } catch (Exception e) {
                    // Launch errors are only logged, so the page gets no callback from this
                    // method.
                    Log.e("EldeTorTool", "showSplashAd: 启动开屏失败",e);

                }

            }
        });
    }
    @JavascriptInterface
    public void jsCallback(String jsonParams){
        // The argument is ignored; only the fixed name "jsCallback" is forwarded.
        SJWebViewManager.jsCallback("jsCallback");
    }
    @JavascriptInterface
    public void sendWebMsg(String jsonParams){
        // The script text defaults to "" and the target web view id to 0. The script runs on the
        // UI thread, because a WebView may only be touched from that thread.
        JSONObject params = JSON.parseObject(jsonParams);
        String jsString = (String)params.getOrDefault("jsString", "");
        int webViewId = (int)params.getOrDefault("webViewId", 0);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SJWebViewManager.runjavascript(jsString, webViewId,"sendWebMsg");
            }
        });
    }
    @JavascriptInterface
    public void changeWebParams (String jsonParams){
        // A missing url or "params" object reaches SJWebViewManager as null. The id defaults to 0,
        // as in the other web view calls.
        JSONObject params = JSON.parseObject(jsonParams);
        int webViewId = (int)params.getOrDefault("webViewId", 0);
        String url = (String)params.getOrDefault("url", null);
        JSONObject paramsMap = (JSONObject)params.getOrDefault("params", null);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SJWebViewManager.changeWebParams((Activity) SJActivity.getCurrentContext(),paramsMap, url, webViewId,"changeWebParams");
            }
        });

    }
    @JavascriptInterface
    public void webVisible (String jsonParams){
        JSONObject params = JSON.parseObject(jsonParams);
        // "visible" defaults to false, so a call without it hides the web view.
        boolean visible = (boolean)params.getOrDefault("visible", false);
        int webViewId = (int)params.getOrDefault("webViewId", 0);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SJWebViewManager.webVisible(visible, webViewId,"webVisible");
            }
        });
    }
    @JavascriptInterface
    public void rmWebView (String jsonParams){
        JSONObject params = JSON.parseObject(jsonParams);
        // When "webViewId" is absent, the web view with id 0 is removed.
        int webViewId = (int)params.getOrDefault("webViewId", 0);

        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SJWebViewManager.rmWebView(webViewId,"rmWebView");
            }
        });
    }
    @JavascriptInterface
    public String addWebView (String jsonParams){
        // Unlike the other bridge methods, this one returns its result synchronously as a JSON
        // string, and it is not posted to the UI thread.
        Log.i("EldeTorTool", "addWebView 打开网页:" + jsonParams);

        JSONObject params = JSON.parseObject(jsonParams);
        // When a player fragment is showing, the web view is added through that fragment;
        // otherwise it goes into SJActivity's content view.
        if(NewMediaFragment.getCurrentInstance() != null){

            JSONObject result = NewMediaFragment.getCurrentInstance().addWebView((Activity)SJActivity.getCurrentContext(),params,"addWebView");
            return JSON.toJSONString(result);
        }else{

            RelativeLayout contentView = SJActivity.getContentView();
            JSONObject result = SJWebViewManager.addWebView(false,(Activity)SJActivity.getCurrentContext(),contentView,params,"addWebView");
            return JSON.toJSONString(result);
        }
    }
    @JavascriptInterface
    public void requestDramaCategoryList(String jsonParams){
        // The params are parsed but not used. On success the list arrives under "data" with code
        // 0; on error the SDK's code and message are passed through.
        JSONObject params = JSON.parseObject(jsonParams);

        DPSdk.factory().requestDramaCategoryList(new IDPWidgetFactory.DramaCategoryCallback() {


            @Override
            public void onError(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("code",code);
                result.put("msg",msg);
                SJActivity.callBack("requestDramaCategoryList", result);

            }

            @Override
            public void onSuccess(List<String> categoryList) {
                JSONObject result = new JSONObject();
                result.put("code",0);
                result.put("data",categoryList);
                result.put("msg","");
                SJActivity.callBack("requestDramaCategoryList", result);
            }
        });

    }
    @JavascriptInterface
    public void searchDrama(String jsonParams){
        JSONObject params = JSON.parseObject(jsonParams);
        // Defaults are query "霸总", fuzzy on, page 1, and a page size of 10 read from "count", not
        // "limit". For example, {"query":"x"} calls searchDrama("x", true, 1, 10).
        String query = (String)params.getOrDefault("query", "霸总");
        boolean isFuzzy = (boolean)params.getOrDefault("isFuzzy", true);
        int page = (int)params.getOrDefault("page", 1);
        int limit = (int)params.getOrDefault("count", 10);

        DPSdk.factory().searchDrama(query, isFuzzy, page, limit, new IDPWidgetFactory.DramaCallback() {

            @Override
            public void onSuccess(List<? extends DPDrama> dramaList, Map<String, Object> info) {
                // Each DPDrama is copied field by field into a JSONObject with the same twelve
                // keys used by the other three drama queries. The page can therefore parse all
                // four responses the same way; "info" from the SDK is passed through untouched.
                List<JSONObject> resultList = new ArrayList<>();
                for (int i = 0; i < dramaList.size(); i++) {
                    DPDrama result = dramaList.get(i);
                    JSONObject item = new JSONObject();
                    item.put("id",result.id);
                    item.put("title",result.title);
                    item.put("coverImage",result.coverImage);
                    item.put("status",result.status);
                    item.put("total",result.total);
                    item.put("index",result.index);
                    item.put("type",result.type);
                    item.put("scriptName",result.scriptName);
                    item.put("scriptAuthor",result.scriptAuthor);
                    item.put("createTime",result.createTime);
                    item.put("actionTime",result.actionTime);
                    item.put("desc",result.desc);
                    // 将JSONObject添加到List
                    resultList.add(item);
                }


                JSONObject result = new JSONObject();
                result.put("code",0);
                result.put("data",resultList);
                result.put("info",info);
                result.put("msg","");
                SJActivity.callBack("searchDrama", result);

            }

            @Override
            public void onError(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("code",code);
                result.put("msg",msg);
                SJActivity.callBack("searchDrama", result);

            }
        });

    }
    @JavascriptInterface
    public void requestDramaByCategory(String jsonParams){
        JSONObject params = JSON.parseObject(jsonParams);
        // Defaults are category "热血", page 1, and a page size of 10 read from "count".
        String categoryName = (String)params.getOrDefault("category", "热血");
        int page = (int)params.getOrDefault("page", 1);
        int limit = (int)params.getOrDefault("count", 10);

        DPSdk.factory().requestDramaByCategory(categoryName, page, limit, new IDPWidgetFactory.DramaCallback() {

            @Override
            public void onSuccess(List<? extends DPDrama> dramaList, Map<String, Object> info) {
                // Uses the same twelve-key conversion as searchDrama, so the result shape matches.
                List<JSONObject> resultList = new ArrayList<>();
                for (int i = 0; i < dramaList.size(); i++) {
                    DPDrama result = dramaList.get(i);
                    JSONObject item = new JSONObject();
                    item.put("id",result.id);
                    item.put("title",result.title);
                    item.put("coverImage",result.coverImage);
                    item.put("status",result.status);
                    item.put("total",result.total);
                    item.put("index",result.index);
                    item.put("type",result.type);
                    item.put("scriptName",result.scriptName);
                    item.put("scriptAuthor",result.scriptAuthor);
                    item.put("createTime",result.createTime);
                    item.put("actionTime",result.actionTime);
                    item.put("desc",result.desc);
                    // 将JSONObject添加到List
                    resultList.add(item);
                }


                JSONObject result = new JSONObject();
                result.put("code",0);
                result.put("data",resultList);
                result.put("info",info);
                result.put("msg","");
                SJActivity.callBack("requestDramaByCategory", result);

            }

            @Override
            public void onError(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("code",code);
                result.put("msg",msg);
                SJActivity.callBack("requestDramaByCategory", result);

            }
        });

    }
    @JavascriptInterface
    public void requestDrama(String jsonParams){
        JSONObject params = JSON.parseObject(jsonParams);
        // A missing "dramaIds" array is passed to the SDK as a null list. Otherwise each element
        // is converted to Long before the request.
        JSONArray drama_idsArr = params.getJSONArray("dramaIds");
        List<Long> drama_idsL = drama_idsArr == null ? null : drama_idsArr.toJavaList(Long.class);


        DPSdk.factory().requestDrama(drama_idsL, new IDPWidgetFactory.DramaCallback() {

            @Override
            public void onSuccess(List<? extends DPDrama> dramaList, Map<String, Object> info) {
                // Uses the same twelve-key conversion as the other drama queries.
                List<JSONObject> resultList = new ArrayList<>();
                for (int i = 0; i < dramaList.size(); i++) {
                    DPDrama result = dramaList.get(i);
                    JSONObject item = new JSONObject();
                    item.put("id",result.id);
                    item.put("title",result.title);
                    item.put("coverImage",result.coverImage);
                    item.put("status",result.status);
                    item.put("total",result.total);
                    item.put("index",result.index);
                    item.put("type",result.type);
                    item.put("scriptName",result.scriptName);
                    item.put("scriptAuthor",result.scriptAuthor);
                    item.put("createTime",result.createTime);
                    item.put("actionTime",result.actionTime);
                    item.put("desc",result.desc);
                    // 将JSONObject添加到List
                    resultList.add(item);
                }


                JSONObject result = new JSONObject();
                result.put("code",0);
                result.put("data",resultList);
                result.put("info",info);
                result.put("msg","");
                SJActivity.callBack("requestDrama", result);

            }

            @Override
            public void onError(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("code",code);
                result.put("msg",msg);
                SJActivity.callBack("requestDrama", result);

            }
        });

    }
    @JavascriptInterface
    public void requestAllDrama(String jsonParams){
        JSONObject params = JSON.parseObject(jsonParams);
        // Page 1, size 10 and order true are used when the keys are absent; "order" goes straight
        // to the SDK.
        int page = (int)params.getOrDefault("page", 1);
        int limit = (int)params.getOrDefault("count", 10);
        boolean order = (boolean)params.getOrDefault("order", true);
        DPSdk.factory().requestAllDrama(page, limit, order, new IDPWidgetFactory.DramaCallback() {

            @Override
            public void onSuccess(List<? extends DPDrama> dramaList, Map<String, Object> info) {
                // Uses the same twelve-key conversion; the response arrives under
                // "requestAllDrama".
                List<JSONObject> resultList = new ArrayList<>();
                for (int i = 0; i < dramaList.size(); i++) {
                    DPDrama result = dramaList.get(i);
                    JSONObject item = new JSONObject();
                    item.put("id",result.id);
                    item.put("title",result.title);
                    item.put("coverImage",result.coverImage);
                    item.put("status",result.status);
                    item.put("total",result.total);
                    item.put("index",result.index);
                    item.put("type",result.type);
                    item.put("scriptName",result.scriptName);
                    item.put("scriptAuthor",result.scriptAuthor);
                    item.put("createTime",result.createTime);
                    item.put("actionTime",result.actionTime);
                    item.put("desc",result.desc);
                    // 将JSONObject添加到List
                    resultList.add(item);
                }


                JSONObject result = new JSONObject();
                result.put("code",0);
                result.put("data",resultList);
                result.put("info",info);
                result.put("msg","");
                SJActivity.callBack("requestAllDrama", result);

            }

            @Override
            public void onError(int code, String msg) {
                JSONObject result = new JSONObject();
                result.put("code",code);
                result.put("msg",msg);
                SJActivity.callBack("requestAllDrama", result);

            }
        });

    }



    @JavascriptInterface
    public void openDramaDetailVC(String jsonParams) {
        // The application's tracked current activity is preferred, even if it is an activity shown
        // above SJActivity. SJActivity's context is the fallback when none is tracked.
        JSONObject params = JSON.parseObject(jsonParams);

        // 获取当前Activity
        Activity currentActivity = MYApplication.getCurrentActivity();
        if (currentActivity == null) {
            Log.e("EldeTorTool", "无法获取当前Activity，使用SJActivity作为兜底");
            currentActivity = (Activity) SJActivity.getCurrentContext();
        }

        // 使用在UI线程中执行的代码
        Activity finalCurrentActivity = currentActivity;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mNewMediaFragment is the only record of an open player. When it is null, toPlay
                // creates one. Otherwise the existing player switches to "drama_id" instead of
                // opening a second player.
                if (mNewMediaFragment == null) {
                    // 直接调用toPlay方法，它会处理Fragment的添加逻辑
                    toPlay(params, finalCurrentActivity);
                } else {
                    // 如果当前已经打开了播放页面，则在当前播放页面切换剧集
                    Log.e("EldeTorTool", "openDramaDetailVC: 已经存在播放页面");
                    try {
                        // getIntValue returns 0 when "drama_id" is absent, so the player is then
                        // asked to show drama 0.
                        int did = params.getIntValue("drama_id");
                        mNewMediaFragment.showOtherVideo(did);
                    } catch (Exception e) {
                        Log.e("EldeTorTool", "openDramaDetailVC: 关闭当前播放页面失败", e);
                    }
                }
            }
        });
    }

    /**
     * 播放视频
     * @param params 参数
     * @param currentActivity 当前Activity
     * */
    void toPlay(JSONObject params, Activity currentActivity) {
        // The fragment is added with no container id, under the tag "NewMediaFragment", and
        // recorded in mNewMediaFragment. The cast to SJActivity comes before the assignment, so
        // for any other activity type the ClassCastException is logged and mNewMediaFragment keeps
        // its previous value.
        try {
            // 获取FragmentManager，仅适用于SJActivity的实例
            FragmentManager fragmentManager = ((SJActivity)currentActivity).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // 使用newInstance方式创建Fragment
            mNewMediaFragment = NewMediaFragment.newInstance(params, "openDramaDetailVC");
            transaction.add(mNewMediaFragment, "NewMediaFragment");
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state. The trade-off is that the add is lost if that saved state is later
            // restored.
            transaction.commitAllowingStateLoss();
        } catch (ClassCastException e) {
            // 如果当前Activity不是SJActivity的实例，则记录错误
            Log.e("EldeTorTool", "当前Activity无法添加Fragment，请确保传入的Activity是FragmentActivity的子类", e);
        }
    }

    @JavascriptInterface
    public void turnOffNative(String jsonParams) {
        Log.i("EldeTorTool", "turnOffNative 关闭播放页");
        Activity activity = (Activity) SJActivity.getCurrentContext();
        // 使用在UI线程中执行的代码
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both static references are cleared after closing, so the next open call creates
                // fresh pages. The success callback is sent even when neither page was open.
                if (mNewMediaFragment != null) {
                    // 关闭 NewMediaFragment
                    mNewMediaFragment.dismiss();
                    mNewMediaFragment = null;
                }
                if (mDramaRecommendFragment!= null) {
                    // 关闭 DramaRecommendFragment
                    mDramaRecommendFragment.FinishActivity(true);
                    mDramaRecommendFragment = null;
                }
                // 通知调用者已经关闭了播放页面
                JSONObject response = new JSONObject();
                response.put("code", 0);
                response.put("message", "closeNewMediaFragment success!");
                Log.i("EldeTorTool", "turnOffNative 关闭播放页成功");
                SJActivity.callBack("turnOffNative", response);
            }
        });
    }

    @JavascriptInterface
    public void closeDramaDetailVC(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity) SJActivity.getCurrentContext();
        // 使用在UI线程中执行的代码
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes through NewMediaFragment's own current instance and leaves
                // mNewMediaFragment as it is; in this class only turnOffNative clears that field.
                if (NewMediaFragment.getCurrentInstance() != null) {
                    NewMediaFragment.getCurrentInstance().closeVC();
                }
            }
        });
    }

    /**
     * Public and static so other classes can reach the open player. openDramaDetailVC and
     * turnOffNative treat null as "no player open".
     */
    public static NewMediaFragment mNewMediaFragment;
    /**
     * Same role for the recommendation page: while it is non-null, a second openDramaRecommend is
     * refused.
     */
    public static DramaRecommendFragment mDramaRecommendFragment;
    @JavascriptInterface
    public void openDramaRecommend(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity finalCurrentActivity = (Activity) SJActivity.getCurrentContext();
        finalCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second call while the page is open does not replace it; the page gets an
                // "openDramaRecommendFail" event with the reason "重复创建" instead.
                if (mDramaRecommendFragment == null) {
                    FragmentManager fragmentManager = ((SJActivity) finalCurrentActivity).getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Like toPlay, this casts the context to SJActivity and adds the fragment
                    // without a container id.
                    mDramaRecommendFragment = DramaRecommendFragment.newInstance(params);
                    transaction.add(mDramaRecommendFragment, "DramaRecommendFragment");
                    transaction.commitAllowingStateLoss();
                } else {
                    // 如果当前已经打开了推荐页面，则不需要再次打开
                    Log.e("EldeTorTool", "openDramaRecommend: 已经存在推荐页面，无法重复创建");
                    UIUtils.callbackH5Listener("openDramaRecommendFail", null, "重复创建");
                }
            }
        });
    }

    @JavascriptInterface
    public void loadRewardVideoAd(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        // Loading runs directly on the bridge thread, while showing and closing are posted to the
        // UI thread.
        NewSJRewardVideoAd.loadRewardVideoAd(SJActivity.getCurrentContext(), params, "loadRewardVideoAd");
    }

    @JavascriptInterface
    public void showRewardVideoAd(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Results come back under "showRewardVideoAd"; the load uses "loadRewardVideoAd",
                // so the page can tell the two steps apart.
                NewSJRewardVideoAd.showRewardVideoAd(SJActivity.getCurrentContext(),params, "showRewardVideoAd");
            }
        });
    }

    @JavascriptInterface
    public void closeRewardVideoAd(String jsonParams) {
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // jsonParams is ignored; the currently shown reward ad is closed through a static
                // call.
                NewSJRewardVideoAd.onClose();
            }
        });
    }

    @JavascriptInterface
    public void getSafeInset(String jsonParams){
        int statusHeight = 0;
        int bottomHeight = 0;
        // Below Android P, no callback is sent at all. With a cutout, both insets come from it.
        // Without one, the top falls back to the status bar dimen and the bottom stays 0. For
        // example, no cutout and a 72 px status bar give SafeInsetTop 72, SafeInsetBottom 0,
        // displayCutout "null".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // Must run after the window is attached, since getRootWindowInsets returns null before
            // that.
            DisplayCutout displayCutout = ((Activity)SJActivity.getCurrentContext()).getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            JSONObject result = new JSONObject();
            if (displayCutout != null) {
                statusHeight = displayCutout.getSafeInsetTop();
                bottomHeight = displayCutout.getSafeInsetBottom();

                result.put("displayCutout","displayCutout");
            }else{
                // 无刘海信息时使用状态栏高度
                int statusBarHeightResourceId = SJActivity.getCurrentContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (statusBarHeightResourceId > 0) {
                    statusHeight = SJActivity.getCurrentContext().getResources().getDimensionPixelSize(statusBarHeightResourceId);
                }

                result.put("displayCutout","null");
            }

            result.put("SafeInsetBottom",bottomHeight);
            result.put("SafeInsetTop",statusHeight);

            SJActivity.callBack("getSafeInset", result);
        }

    }
    /**
     * Static, so the open/closed state of the EldeTorFragment page is shared across calls.
     * Non-null means open and blocks a duplicate.
     */
    private static EldeTorFragment eldetorFragment;
    @JavascriptInterface
    public void duanjuchang(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A call while the page is open does nothing and sends no callback.
                if( eldetorFragment == null){
                    FragmentManager fragmentManager = ((FragmentActivity) SJActivity.getCurrentContext()).getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    eldetorFragment = EldeTorFragment.newInstance(params, "duanjuchang");
                    transaction.add(eldetorFragment, "EldeTorFragment");
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    @JavascriptInterface
    public void closeduanjuchang(String jsonParams) {
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the reference after close() lets the next duanjuchang call create a new
                // page.
                if (eldetorFragment != null) {
                    eldetorFragment.close();
                    eldetorFragment = null;
                }
            }
        });
        // 通知调用者已经关闭了短剧场页面
        JSONObject response = new JSONObject();
        // The response is sent right after posting the close. It therefore reaches the page before
        // the posted close has run, and it reports success even when nothing was open.
        response.put("code", 0);
        response.put("message", "closeduanjuchang success!");
        SJActivity.callBack("closeduanjuchang", response);
    }
    /**
     * Plays the same role for DrawVideoFragment; that fragment is also added under the tag
     * "EldeTorFragment".
     */
    private static DrawVideoFragment drawVideoFragment;
    @JavascriptInterface
    public void showvideo(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A repeated call while the video page is open is ignored without any callback.
                if( drawVideoFragment == null){
                    FragmentManager fragmentManager = ((FragmentActivity) SJActivity.getCurrentContext()).getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    drawVideoFragment = DrawVideoFragment.newInstance(params, "showvideo");
                    transaction.add(drawVideoFragment, "EldeTorFragment");
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    @JavascriptInterface
    public void closevideo(String jsonParams) {
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawVideoFragment != null) {
                    drawVideoFragment.close();
                    drawVideoFragment = null;
                }
            }
        });
        // 通知调用者已经关闭了视频页面
        JSONObject response = new JSONObject();
        // As in closeduanjuchang, success is reported before the posted close runs and whether or
        // not a page was open.
        response.put("code", 0);
        response.put("message", "closevideo success!");
        SJActivity.callBack("closevideo", response);
    }

    @JavascriptInterface
    public void requestPermissionIfNecessary(String jsonParams) {
        // Asks the ad SDK to request its own permissions and reports success at once, without
        // waiting for the user. It then requests any permissions listed in the same params.
        TTAdSdk.getAdManager().requestPermissionIfNecessary(SJActivity.getCurrentContext());
        JSONObject response = new JSONObject();
        response.put("code", 0);
        response.put("message", "requestPermissionIfNecessary success!");
        SJActivity.callBack("requestPermissionIfNecessary", response);
        this.requestPermission(jsonParams);
    }

    @JavascriptInterface
    public void requestPermission( String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        // Expects "permission" as a comma-separated list, e.g.
        // "android.permission.CAMERA,android.permission.RECORD_AUDIO". Without the key, nothing is
        // requested.
        String permission = (String)params.getOrDefault("permission",null);
        if(permission != null){
            PERMISSIONS_STORAGE = permission.split(",");
            Activity activity = (Activity)SJActivity.getCurrentContext();
            try {
                //收集尚未授予的权限
                String[] requestPermissions = new String[]{};
                // Each entry is checked against the granted state. The collected array only
                // decides whether to show the dialog; the request itself passes the full
                // PERMISSIONS_STORAGE list, granted entries included.
                for (int i=0; i<PERMISSIONS_STORAGE.length; i++) {
                    String singlePermission = PERMISSIONS_STORAGE[i];

                    int permitCode = ActivityCompat.checkSelfPermission(activity, singlePermission);

                    if (permitCode != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions = insert(requestPermissions, singlePermission);
                    }
                }
                if(requestPermissions.length > 0){
                    // 存在未授予的权限时申请，会弹出对话框
                    ActivityCompat.requestPermissions(activity,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so the page gets no result from this
                // method.
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns a new array one element longer with str appended, and leaves the input unchanged.
     * For example, ["a"] and "b" give ["a","b"].
     */
    private static String[] insert(String[] arr, String str) {
        int size = arr.length;

        String[] tmp = new String[size + 1];

        System.arraycopy(arr, 0, tmp, 0, size);

        tmp[size] = str;

        return tmp;
    }

    @JavascriptInterface
    public void interstitialAd(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Results come back under "interstitialAd".
                SJInterstitialAd.loadInterstitialAd(params, "interstitialAd");
            }
        });
    }

    @JavascriptInterface
    public void initPush(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Push registration is posted to the UI thread; its result is delivered by
                // PushManager, not here.
                PushManager.getInstance().pushGetRegId(params);
            }
        });
    }

    @JavascriptInterface
    public void openAdShop(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses NewSJInterstitialAd but reports under the same "interstitialAd" key as
                // interstitialAd, so the key alone does not tell the two apart.
                NewSJInterstitialAd.loadInterstitialAd(params, "interstitialAd");
            }
        });
    }
    /**
     * 打开登录弹窗
     */
    @JavascriptInterface
    public void openLogin(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        // Defaults are one-key login on (1) and review mode off. The activity is read on the
        // bridge thread, and the dialog is opened on the main thread through a Handler post.
        int openOnekeyLogin = (int)params.getOrDefault("openOnekeyLogin",1);
        boolean shenghe = (boolean) params.getOrDefault("shenghe",false);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        Log.d("EldeTorTool", "openLogin 显示登录弹窗，是否开启审核模式: " + shenghe + "，是否开启一键登录: " + openOnekeyLogin);
        // 使用Handler在主线程中执行
        new Handler(Looper.getMainLooper()).post(() -> {
            // 使用LoginManager单例类打开登录弹窗
            LoginManager.getInstance(activity).openLogin(openOnekeyLogin, shenghe);
        });
    }

    /**
     * 打开分享弹窗
     */
    @JavascriptInterface
    public void openShare(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        // No parameters are read here; the whole params object is handed to ShareManager on the
        // main thread.
        Activity activity = (Activity) SJActivity.getCurrentContext();
        Log.d("EldeTorTool", "openShare 显示分享弹窗");
        // 使用Handler在主线程中执行
        new Handler(Looper.getMainLooper()).post(() -> {
            // 使用ShareManager单例类打开分享弹窗
            ShareManager.getInstance().openShare(params);
        });
    }

    /**
     * 打开支付弹窗
     */
    @JavascriptInterface
    public void openCharge(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity) SJActivity.getCurrentContext();
        Log.d("EldeTorTool", "openCharge 显示支付弹窗");
        
        // 使用Handler在主线程中执行
        new Handler(Looper.getMainLooper()).post(() -> {
            // 创建支付弹窗
            JSONArray rechargeProducts = params.getJSONArray("rechargeProducts");
            // All values are read inside the posted lambda. videoId, episodeIdx and unlockNeedCoin
            // must be present numbers. shenghe is compared with 1, so 0 or a missing key means
            // normal mode.
            int drama_id = params.getInteger("videoId");
            int num = params.getInteger("episodeIdx");
            int price = params.getInteger("unlockNeedCoin");
            int shenghe = params.getIntValue("shenghe");
            Log.d("EldeTorTool", "openCharge 显示支付弹窗 支付面板: " + rechargeProducts.toJSONString());
            Log.d("EldeTorTool", "openCharge 显示支付弹窗 剧集ID: " + drama_id + " 剧集集数: " + num);

            // The episode info carries only the episode number and the unlock price; the dialog
            // gets the drama id separately.
            NewVideoInfo episodeInfo = new NewVideoInfo();
            episodeInfo.setEpisodeNumber(num);
            episodeInfo.setUnlockNeedKCoin(price);
            PayDialog payDialog = new PayDialog(activity,rechargeProducts, drama_id, episodeInfo, shenghe == 1, null);
            payDialog.show();
        });


    }

    /**
     * openWxPay 显示微信支付弹窗
     * @param jsonParams 支付参数
     */
    @JavascriptInterface
    public void openWxPay(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity) SJActivity.getCurrentContext();
        Log.i("EldeTorTool", "openWxPay 显示微信支付弹窗: " + jsonParams);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing "orderInfo" reaches PayManager as null.
                JSONObject orderInfo = (JSONObject)params.getOrDefault("orderInfo", null);
                // 使用PayManager调用微信支付
                PayManager.getInstance().openWxPay(orderInfo);
            }
        });
    }
    

    
    /**
     * openAliPay 显示阿里支付弹窗
     * @param jsonParams 支付参数
     */
    @JavascriptInterface
    public void openAliPay(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity) SJActivity.getCurrentContext();
        Log.i("EldeTorTool", "openAliPay 显示阿里支付弹窗: " + jsonParams);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As with WeChat, a missing "orderInfo" reaches PayManager as null.
                JSONObject orderInfo = (JSONObject)params.getOrDefault("orderInfo", null);
                // 使用PayManager调用支付宝支付
                PayManager.getInstance().openAliPay(orderInfo);
            }
        });
    }
    
    /**
     * setUserInfo 设置用户信息
     * @param jsonParams 包含用户信息的JSON字符串
     */
    @JavascriptInterface
    public void setUserInfo(String jsonParams) {
        // Runs on the bridge thread without posting; UserManager is given the current activity as
        // its context.
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity) SJActivity.getCurrentContext();
        Log.d("EldeTorTool", "设置用户信息: " + jsonParams);
        
        // 使用UserManager保存用户信息
        UserManager.getInstance(activity).updateUserFromJson(params);
    }

    /**
     * setUserFavorite 设置用户追剧信息
     * @param jsonParams 包含追剧列表的JSON数组字符串
     */
    @JavascriptInterface
    public void setUserFavorite(String jsonParams) {
        // The top-level JSON here must be an array, not an object.
        JSONArray dramaModelList = JSON.parseArray(jsonParams);
        Activity activity = (Activity) SJActivity.getCurrentContext();
        Log.d("EldeTorTool", "设置用户追剧信息: " + jsonParams);

        // 使用UserManager保存追剧信息
        UserManager.getInstance(activity).updateFavoriteFromJson(dramaModelList);
    }

    
    /**
     * clearUserInfo 清除用户信息
     */
    @JavascriptInterface
    public void clearUserInfo(String jsonParams) {
        Log.d("EldeTorTool", "清除用户信息");
        
        // 使用UserManager清除用户信息
        Context context = (Activity) SJActivity.getCurrentContext();
        // Clearing is delegated entirely to UserManager; the page gets no callback.
        UserManager.getInstance(context).clearUserInfo();
    }
    
    /**
     * openWebView
     * @param jsonParams 包含title和url的JSON字符串
     */
    @JavascriptInterface
    public void openWebView(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity) SJActivity.getCurrentContext();
        Log.d("EldeTorTool", "openWebView 显示网页");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
             // A missing title or url becomes "". Any failure to start WebViewActivity shows an
             // "打开失败" toast instead of reaching the page.
             String title = (String) params.getOrDefault("title", "");
             String url = (String) params.getOrDefault("url", "");
             // 创建跳转意图
            try {
                 Intent intent = new Intent(activity, WebViewActivity.class);
                 intent.putExtra("url", url);
                 intent.putExtra("title", title);
                 // 启动Activity
                 activity.startActivity(intent);
            } catch (Exception e) {
                // 处理异常
                UIUtils.showToast(activity, "打开失败");
            }
        }
        });

    }

    @JavascriptInterface
    public void UMengProfileSignIn(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        String provider = (String)params.getOrDefault("platform", "");
        String userID = (String)params.getOrDefault("userId", "");
        // Sign-in is skipped when userId is empty or absent. With an empty platform the
        // one-argument form is used: {"userId":"42"} calls onProfileSignIn("42"), while
        // {"platform":"WB","userId":"42"} uses the two-argument form.
        if(Objects.equals(userID, "")){
            return;
        }
        if(Objects.equals(provider, "")){
            MobclickAgent.onProfileSignIn(userID);
        }else{
            MobclickAgent.onProfileSignIn(provider, userID);
        }
    }
    @JavascriptInterface
    public void UMengProfileSignOff(String jsonParams) {
        // jsonParams is ignored; the sign-off applies to the whole analytics session.
        MobclickAgent.onProfileSignOff();
    }
    @JavascriptInterface
    public void UMengUserProfileMobile(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        String mobile = (String)params.getOrDefault("mobile", "");
        // An empty or absent mobile number is dropped without any call.
        if(Objects.equals(mobile, "")){
            return;
        }
        MobclickAgent.userProfileMobile(mobile);
    }
    @JavascriptInterface
    public void UMengUserProfile(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        String key = (String)params.getOrDefault("key", "");
        String value = (String)params.getOrDefault("value", "");
        // A non-empty key is required; an absent value is sent as "".
        if(Objects.equals(key, "")){
            return;
        }
        MobclickAgent.userProfile(key, value);
    }
    @JavascriptInterface
    public void UMengPageStart(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        String page = (String)params.getOrDefault("page", "");
        // An empty or absent page name skips the call, so no page start is recorded.
        if(Objects.equals(page, "")){
            return;
        }

        MobclickAgent.onPageStart(page);
    }
    @JavascriptInterface
    public void UMengEvent(String jsonParams) {


        // "value" is itself a JSON string nested inside the params. For example,
        // {"key":"play","value":"{\"id\":7}"} sends event "play" with the map {id=7}. When the
        // value parses to null, the event is sent with an empty map.
        JSONObject params = JSON.parseObject(jsonParams);
        String key = (String)params.getOrDefault("key", "");
        String value = (String)params.getOrDefault("value", "");
        if(Objects.equals(key, "") ){
            return;
        }
        // 解析 JSON 字符串为 JSONObject
        JSONObject jsonObject = JSON.parseObject(value);
        // 转换为 Map<String, Object>
        Map<String, Object> valueMap = new HashMap<>();
        // Entries are copied into a plain HashMap to build the Map<String, Object> that
        // onEventObject takes.
        if (jsonObject != null) {
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                valueMap.put(k, v);
            }
        }
        MobclickAgent.onEventObject((Activity)SJActivity.getCurrentContext(), key, valueMap);
    }
    @JavascriptInterface
    public void showToast(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        String message = (String)params.getOrDefault("message", "");
        // An absent message shows an empty toast; the call is not posted to the UI thread.
        UIUtils.showToast(SJActivity.getCurrentContext(), message);
    }
    @JavascriptInterface
    public void showToastCenter(String jsonParams) {
        JSONObject params = JSON.parseObject(jsonParams);
        String message = (String)params.getOrDefault("message", "");
        UIUtils.showToastCenter(SJActivity.getCurrentContext(), message);
    }

    @JavascriptInterface
    public void test(String jsonParams) {
        // Does the same as interstitialAd, but results come back under "test".
        JSONObject params = JSON.parseObject(jsonParams);
        Activity activity = (Activity)SJActivity.getCurrentContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SJInterstitialAd.loadInterstitialAd(params, "test");
            }
        });

    }

    private static boolean isloadAdEd = false;
    private static boolean isAdObj = false;
    /**
     * 初始化友盟SDK
     * */
    private void initUmengSDK(String Channel) {
        // The analytics app key comes from the manifest meta-data "uMengKey", read through
        // UIUtils. Initialisation uses the channel passed in from initSDK and the phone device
        // type.
        Activity activity = (Activity)SJActivity.getCurrentContext();
        String appKey = UIUtils.getMetaDataValue(activity, "uMengKey");
        Log.i("EldeTorTool", "initUmengSDK" + " 初始化友盟SDK: " + appKey);
        UMConfigure.init(activity, appKey, Channel, UMConfigure.DEVICE_TYPE_PHONE, "");
    }




}
