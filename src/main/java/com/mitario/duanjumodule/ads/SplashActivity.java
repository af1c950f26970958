/*
 * Loads a full-screen splash ad through the ad SDK with mediation, shows it in this activity, then
 * finishes the activity without a transition. onCreate inflates a layout looked up by name, reads
 * the slot id from the intent, builds both listeners and starts loading. startLoadAd first
 * initializes and starts the SDK when it is not ready, and loads from the start-success callback.
 * Load failure, render failure, SDK start failure and ad close all take the same exit:
 * SJActivity.rmBGImgView, finish, hide the bottom view. Each ad event is also sent to
 * SJActivity.callBack as JSON, and the listeners, ad and flags are static, so every instance
 * shares them.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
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

public class SplashActivity extends Activity {
    /**
     * Set to true when a render arrives after the first one has been shown, and reset to false
     * when an ad is shown.
     */
    private static boolean hasCachedAd = false;
    /**
     * Cleared on load failure, render failure and ad show.
     */
    private static boolean isRunningAd = false;
    /**
     * Gate for putting a rendered ad on screen: set true in onCreate and consumed by the first
     * onSplashRenderSuccess.
     */
    private static boolean isShowAd = false;
    private FrameLayout mSplashContainer;
    private static CSJSplashAd.SplashAdListener mCSJSplashInteractionListener;
    private static TTAdNative.CSJSplashAdListener mCSJSplashAdListener;
    private static TTAdNative mTTAdNative;
    private static CSJSplashAd splashAd;
    /**
     * Points to the most recently created SplashActivity; the listeners use it for findViewById,
     * so they act on that instance's views.
     */
    private static Activity mContext;
    /**
     * Slot id from the intent extra "codeId"; when non-null it replaces the manifest's
     * splashAdCodeId in loadAd.
     */
    private String slotId;
    /**
     * Set in onStop so that the next onResume finishes the activity, closing the splash once the
     * user has left it and come back.
     */
    private boolean forceDestroy = false;
    private boolean isHiddenBgView  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载布局及id并显示页面
        mContext = SplashActivity.this;
        String packageName = mContext.getApplicationContext().getPackageName();
        // Resources are resolved by name against the app's package, so the layout and root view id
        // come from the host app's resources at runtime.
        int layoutId = mContext.getResources().getIdentifier("activity_splash", "layout", packageName);
        int rootViewId = mContext.getResources().getIdentifier("splashRootView", "id", packageName);
        SplashActivity.this.setContentView(layoutId);
        // getExtraInfo may call finish(), but onCreate still goes on to set up listeners and start
        // the load.
        getExtraInfo();
        mSplashContainer = findViewById(rootViewId);
        // 启动闪屏广告加载流程
        isShowAd = true;
        // 监听广告各种状态
        this.initListeners();
        // 加载广告
        startLoadAd();
    }

    /**
     * Both branches hide the navigation bar; only the non-fullscreen branch adds
     * SYSTEM_UI_FLAG_FULLSCREEN, which also hides the status bar.
     */
    public void setFullscreen(boolean isFullscreen,boolean navigationbar) {
        int flag;
        if(isFullscreen){
            flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }else{
            flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // 是否要隐藏导航按钮
        if(!navigationbar){
            flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // 设置沉浸模式，或全屏
        this.getWindow().getDecorView().setSystemUiVisibility(flag);
        // 状态栏和导航栏设为透明
        setNavigationStatusColor(0);
    }

    /**
     * 修改 背景颜色
     * @param hexColor
     */
    public void setNavigationStatusColor(int hexColor) {
        // 获取系统的Window对象
        Window localWindow = getWindow();

        // 添加FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS 才能修改StatusBar的颜色
        localWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // An ARGB value of 0 makes the bar fully transparent.
        localWindow.setNavigationBarColor(hexColor);
        localWindow.setStatusBarColor(hexColor);
    }

    /**
     * With dark true, the light-status-bar flag asks for dark status bar icons; otherwise only
     * stable fullscreen layout flags are set.
     */
    private static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        if (dark) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void getExtraInfo() {
        Intent intent = getIntent();
        // A missing intent or an empty "codeId" finishes the activity with no animation; only a
        // non-empty slot id returns early.
        if(intent != null){
            slotId = intent.getStringExtra("codeId");
            isHiddenBgView = intent.getBooleanExtra("isHiddenBgView",false);
            Log.i("SplashActivity","获取拓展参数 getExtraInfo: slotId = "+slotId+", isHiddenBgView = "+isHiddenBgView);
            if(!TextUtils.isEmpty(slotId)) {
                return;
            }
        }
        SplashActivity.this.finish();
        SplashActivity.this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        // finish() here only schedules the finish, and super.onResume() must still be called for
        // the lifecycle to proceed.
        if (forceDestroy) {
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        forceDestroy = true;
    }

    @Override
    protected void onDestroy() {
        // The container is cleared before super.onDestroy(); the shared ad's mediation manager is
        // destroyed afterwards.
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        SJActivity.rmBGImgView();
        super.onDestroy();
        if (splashAd != null && splashAd.getMediationManager() != null) {
            splashAd.getMediationManager().destroy();
        }
    }

    // 跳转到主页面
    private void goToMainActivity(){
        SplashActivity.this.finish();
        SplashActivity.this.overridePendingTransition(0, 0);
    }

    // 加载广告
    public void startLoadAd() {
        Log.i("SplashActivity","开始加载开屏广告");
        // A ready SDK skips init and start and loads at once on the current thread.
        if(TTAdSdk.isSdkReady()){
            Log.i("SplashActivity","SDK已准备就绪，直接加载广告");
            loadAd();
            return;
        }

        Log.i("SplashActivity","SDK未准备就绪，开始初始化SDK");

        SharedPreferences prefs = mContext.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        // Falls back to the literal "Channel" when no value is stored; the same value is used for
        // both channel and sub-channel of the segment info.
        String channelId = prefs.getString("Channel", "Channel");
        // 获取 AndroidManifest 中的appid
        String appId = getMetaDataValue(this,"adnId");
        MediationConfigUserInfoForSegment userInfoForSegment = new MediationConfigUserInfoForSegment();
        userInfoForSegment.setChannel(channelId);
        userInfoForSegment.setSubChannel(channelId);
        // The SDK is initialized with SJActivity's current context rather than this activity.
        TTAdSdk.init(SJActivity.getCurrentContext(),
                new TTAdConfig.Builder()
                        .appId(appId)
                        .useMediation(true) // 使用穿山甲聚合功能
                        .allowShowNotify(true)
                        .supportMultiProcess(true)
                        .customController(getTTCustomController())
                        .setMediationConfig(
                                new MediationConfig.Builder()
                                        .setMediationConfigUserInfoForSegment(userInfoForSegment)
                                        .build()
                        )
                        .build());

        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.i("SplashActivity","SDK初始化成功");
                ((Activity) SJActivity.getCurrentContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                });
            }
            @Override
            public void fail(int code, String msg) {
                // On start failure no ad is requested; the activity takes the same exit path as a
                // failed load.
                Log.e("SplashActivity","初始化SDK失败: code = "+code+", msg = "+msg);
                SJActivity.rmBGImgView();
                goToMainActivity();
                RelativeLayout bottomView = mContext.findViewById(R.id.splashBottomView);
                bottomView.setVisibility(View.GONE);
            }
        });
    }

    private TTCustomController getTTCustomController() {
        // Every device-info method keeps the SDK default; only the mediation privacy config is
        // supplied here.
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
                        // 设置为false, 用于聚合GM判断pangle是否为个性化推荐
                        return false;
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        // 设置为true,用于聚合GM判断pangle是否为程序化推荐
                        return true;
                    }
                };
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return super.isCanUsePermissionRecordAudio();
            }
        };
    }

    /*
     * 获取 AndroidManifest 中的 metadata 标签中的值
     * name 需要获取 metadata的name
     * */
    public String getMetaDataValue(Context context, String name){
        Object value = null;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // Any exception, a null ApplicationInfo or missing meta-data leaves value null, which
            // becomes "".
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(name);
            }
        } catch (Exception e) {}
        if(value == null) {
            value="";
        }
        // Non-string meta-data goes through toString(); for example, an integer meta-data 12345
        // returns "12345".
        return value.toString();
    }

    /**
     * 获取屏幕宽度(px)
     */
    public static int getScreenWidthInPx(Context context) {
        // Uses the application context's display metrics, so the size is the one reported for the
        // app's resources.
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 获取屏幕高度(px)
     */
    public static int getScreenHeightInPx(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.heightPixels;
    }

    // 加载广告
    private void loadAd(){
        String codeId;
        // The manifest code id is overridden by the intent slot id whenever that is non-null;
        // getExtraInfo has already finished the activity for an empty one.
        String adnCodeId = getMetaDataValue(SplashActivity.this,"adnSplashAdCodeId");
        codeId = getMetaDataValue(SplashActivity.this,"splashAdCodeId");
        if(this.slotId != null){
            codeId = this.slotId;
        }
        String adnId = getMetaDataValue(SplashActivity.this,"adnId");
        String adnAppKey = getMetaDataValue(SplashActivity.this,"adnAppKey");
        // The mediation request info carries the "pangle" name together with the adn code id, app
        // id and app key read from the manifest.
        Log.i("SplashActivity","加载开屏广告: codeId = "+codeId+", adnCodeId = "+adnCodeId+", adnId = "+adnId+", adnAppKey = "+adnAppKey);
        //封装一层MediationAdSlot
        MediationSplashRequestInfo mediationAdSlot = new MediationSplashRequestInfo("pangle", adnCodeId,
                adnId, adnAppKey) {
        };
        WindowManager wm = getWindowManager();
        Point mPoint = new Point();
        wm.getDefaultDisplay().getSize(mPoint);
        //构建广告对应载体,
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setImageAcceptedSize(getScreenWidthInPx(this), getScreenHeightInPx(this))
                .setMediationAdSlot(new MediationAdSlot.Builder().setMediationSplashRequestInfo(mediationAdSlot).setBidNotify(true).build())
                .build();

        //创建广告
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(SplashActivity.this);
        // 加载开屏广告
        mTTAdNative.loadSplashAd(adSlot, mCSJSplashAdListener, 3500);
    }

    // 广告相关，内部监听
    private void initListeners() {
        // 广告状态监听器
        mCSJSplashAdListener = new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                Log.i("SplashActivity","开屏广告加载成功");
                // Loading only reports here; the ad is shown once onSplashRenderSuccess fires.
                callback(0,"SplashAd","onSplashLoadSuccess",null);
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                // Reports the error code and message, then leaves the same way as a closed ad.
                isRunningAd = false;
                Log.e("SplashActivity", "开屏广告加载失败: " + csjAdError.getCode() + ", " + csjAdError.getMsg());
                JSONObject obj = new JSONObject();
                obj.put("code", csjAdError.getCode());
                obj.put("error", csjAdError.getMsg());
                callback(-1,"SplashAd","onSplashLoadFail",obj);

                SJActivity.rmBGImgView();
                goToMainActivity();
                RelativeLayout bottomView = mContext.findViewById(R.id.splashBottomView);
                bottomView.setVisibility(View.GONE);
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                Log.i("SplashActivity","开屏广告渲染成功");
                callback(0,"SplashAd","onSplashRenderSuccess",null);
                // The ad is stored statically and given the interaction listener before
                // showSplashView, so the show, click and close events reach that listener.
                splashAd = csjSplashAd;
                splashAd.setSplashAdListener(mCSJSplashInteractionListener);
                // isShowAd is static and is set only in onCreate. Only the first render after a
                // launch is put on screen. Any later render just sets hasCachedAd, and that ad
                // stays attached as splashAd without being shown.
                if (isShowAd) {
                    isShowAd = false;
                    hasCachedAd = false;
                    splashAd.showSplashView(mSplashContainer);
                    System.out.println("onSplashRenderSuccess-开屏广告渲染完成，显示底部图标广告");
                    // 显示底部可点击广告
                    RelativeLayout bottomView = mContext.findViewById(R.id.splashBottomView);
                    bottomView.setVisibility(View.VISIBLE);
                    // 隐藏背景图片
                    RelativeLayout bgImageView = findViewById(R.id.bg_image_view);
                    // The background image is hidden only when the intent asked for it; otherwise
                    // it stays behind the ad.
                    if(isHiddenBgView){
                        bgImageView.setVisibility(View.GONE);
                    }
                } else {
                    hasCachedAd = true;
                }
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                // Render failure is reported under type "SplashAdListener", while load events use
                // "SplashAd".
                isRunningAd = false;
                Log.e("SplashActivity","开屏广告渲染失败: " + csjAdError.getCode() + ", " + csjAdError.getMsg());
                JSONObject obj = new JSONObject();
                obj.put("code", csjAdError.getCode());
                obj.put("error", csjAdError.getMsg());
                callback(-1,"SplashAdListener","onSplashRenderFail",obj);

                SJActivity.rmBGImgView();
                goToMainActivity();
                RelativeLayout bottomView = mContext.findViewById(R.id.splashBottomView);
                bottomView.setVisibility(View.GONE);
            }
        };

        mCSJSplashInteractionListener = new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd ad) {
                Log.i("SplashActivity","开屏广告展示成功");
                // 显示底部可点击广告
                RelativeLayout bottomView = mContext.findViewById(R.id.splashBottomView);
                // The bottom view is made visible again when the ad is actually shown.
                bottomView.setVisibility(View.VISIBLE);

                isRunningAd = false;
                // Without a stored ad, neither ecpm nor show events are sent.
                if(splashAd == null) return;
                // 获取展示广告的 ecpm 信息
                MediationBaseManager mMediationManager = splashAd.getMediationManager();
                JSONObject ecpmObj = new JSONObject();
                if (mMediationManager != null) {
                    MediationAdEcpmInfo showEcpm = mMediationManager.getShowEcpm();
                    if(showEcpm != null && showEcpm.getEcpm() != null){
                        // A parsed ecpm of 0 or less returns before any callback, including
                        // onSplashAdShow; for example "0" sends nothing, while "abc" fails
                        // parsing, is logged and is still reported.
                        try { // 有数据，但是 ecpm <= 0 的时候不返回数据
                            float fEcpm = Float.parseFloat(showEcpm.getEcpm());
                            if(fEcpm <= 0){
                                Log.e("SplashActivity","onSplashAdShow: 返回的 ecpm 小于等于0");
                                return;
                            }
                        }catch (NumberFormatException e){
                            Log.e("SplashActivity","onSplashAdShow: 返回的 ecpm 格式错误",e);
                        }
                        ecpmObj.put("SdkName", showEcpm.getSdkName());
                        ecpmObj.put("CustomSdkName", showEcpm.getCustomSdkName());
                        ecpmObj.put("SlotId", showEcpm.getSlotId());
                        ecpmObj.put("Ecpm", showEcpm.getEcpm());
                        ecpmObj.put("ReqBiddingType", showEcpm.getReqBiddingType());
                        ecpmObj.put("ErrorMsg", showEcpm.getErrorMsg());
                        ecpmObj.put("RequestId", showEcpm.getRequestId());
                        ecpmObj.put("RitType", showEcpm.getRitType());
                        ecpmObj.put("AbTestId", showEcpm.getAbTestId());
                        ecpmObj.put("ScenarioId", showEcpm.getScenarioId());
                        ecpmObj.put("SegmentId", showEcpm.getSegmentId());
                        ecpmObj.put("Channel", showEcpm.getChannel());
                        ecpmObj.put("SubChannel", showEcpm.getSubChannel());
                        ecpmObj.put("CustomData", showEcpm.getCustomData());
                        // The intent slot id is added so the receiver can tell which code id
                        // produced this revenue.
                        ecpmObj.put("codeId", SplashActivity.this.slotId);
                        Log.i("SplashActivity","广告展示成功, 返回的 ecpm: "+showEcpm.getEcpm()+", 返回的 json: " +  ecpmObj.toString());
                        // When sent, the getEcpm event goes out before onSplashAdShow, and both
                        // carry the same ecpm object.
                        if(showEcpm.getEcpm() != null) {
                            // getEcpm() 不为空时，回调给应用方传递收益
                            callback(0,"SplashAdListener","getEcpm",ecpmObj);
                        }
                    }
                }
                // ecpmObj stays empty when there is no mediation manager or no ecpm, so
                // onSplashAdShow is still sent, with an empty data object.
                callback(0,"SplashAdListener","onSplashAdShow",ecpmObj);
            }

            @Override
            public void onSplashAdClick(CSJSplashAd ad) {
                Log.i("SplashActivity","开屏广告点击");
                callback(0,"SplashAdListener","onSplashAdClick",null);
            }

            @Override
            public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                Log.i("SplashActivity","开屏广告关闭");
                // Removing the ad view before finishing keeps it from staying in the container
                // while the activity closes.
                mSplashContainer.removeAllViews();
                callback(0,"SplashAdListener","onSplashAdClose",null);

                SJActivity.rmBGImgView();
                goToMainActivity();
                RelativeLayout bottomView = mContext.findViewById(R.id.splashBottomView);
                bottomView.setVisibility(View.GONE);
            }
        };
    }

    // 将广告事件回调给 SJActivity
    private static void callback(int code, String type , String func,JSONObject jsonObject) {
        // Every event becomes {code, type, func, data}; code is 0 for normal events and -1 for
        // failures, and data is null for events without a payload.
        JSONObject retObj = new JSONObject();
        retObj.put("code",code);
        retObj.put("type",type);
        retObj.put("func",func);
        retObj.put("data",jsonObject);
        // All splash events go to SJActivity under the single name "showSplashAd"; the receiver
        // tells them apart by func.
        SJActivity.callBack("showSplashAd",retObj);
    }
}
