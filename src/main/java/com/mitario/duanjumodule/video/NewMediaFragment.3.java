package com.mitario.duanjumodule.video;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.ads.NewSJInterstitialAd2;
import com.mitario.duanjumodule.pay.PayDialog;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * 网页视频播放页
 */
public class NewMediaFragment extends DialogFragment {

    public static JSONObject myOptions;

    private FrameLayout rootView;
    private Activity mActivity;
    public Context mContext;

    private NewVideoInfo mVideoInfo;
    private PayDialog mPayDialog;

    private RelativeLayout contentView;
    private FrameLayout bottomLayout;
    public NewVideoAdapter newVideoAdapter;
    private boolean isOpenRewardAd = false;
    private String rewardAdCodeId = "";
    private int rewardAdUnlockNumber = 0;
    private int rewardAdUnlockType = 1;

    private Boolean qsnMode = false;
    private boolean isIap = false;
    private boolean isShowRewardAd = true;
    private int rewardGetNoAdTime = 20;

    private int shenHeMode = 0; // 0 正常模式，1 审核模式
    private boolean isLandscapeMode;
    private boolean fromOtherVideo;
    private HashSet<String> openPaymentMethod;

    /**
     * 底部广告状态变量
     */
    private LinearLayout countdownContainer;
    private TextView countdownSecondsText;
    private Button vipButton;
    private Button rewardAdButton;

    /**
     * Banner广告相关变量
     */
    private FrameLayout bannerView;
    private JSONObject mBannerAdConfig;

    /**
     * Banner关闭时的VIP充值按钮
     */
    private LinearLayout noBannerVipContainer;


    private boolean isPayDialogShowing;
    private long lastPayDialogShowTime;
    private static final long PAY_DIALOG_COOLDOWN = 500; // 500毫秒冷却时间


    private NewSJInterstitialAd2 mInterstitialAd;
    /**
     * 暂停广告配置
     */
    private JSONObject mPauseAdConfig;

    /**
     * 插屏广告加载状态 - 默认未加载
     */
    private boolean isInterstitialAdLoaded = false;
    private boolean isInterstitialLandscape = false;
    private boolean mOpenPauseAd = false;

    private int currentVideoId = 0;

    private void initAd() {
        bannerView = rootView.findViewById(R.id.banner_ad_container);
        // 初始化Banner关闭时的VIP按钮
        noBannerVipContainer = rootView.findViewById(R.id.no_banner_vip_btn);
        noBannerVipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NewMediaFragment", "initAd 点击banner广告关闭时的VIP充值按钮");
                showPayDialog();
            }
        });
        if (noBannerVipContainer != null) {
            noBannerVipContainer.setVisibility(View.GONE);
        }

        rewardAdCodeId = myOptions.getString("codeId");
        isOpenRewardAd = myOptions.getIntValue("isOpenRewardAd") == 1;
        rewardAdUnlockNumber = myOptions.getIntValue("rewardAdUnlockNumber");
        rewardAdUnlockType = myOptions.getIntValue("rewardAdUnlockType");

        initPauseAd();
        initFeedAdCountdown();

        boolean isVip = getIsVip(); // 检查是否是VIP
        boolean isNoAdTime = getIsNoAdTime(); // 检查是否在免广告时间期内

        // 只有在普通用户模式下才初始化UI和广告
        if (isVip || qsnMode) {
            Log.i("NewMediaFragment", "当前用户是VIP或者青少年模式，不初始化广告 isVip: " + isVip + ", 青少年模式: " + qsnMode);
            // 会员或青少年模式下隐藏所有广告相关UI
            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }
            if (countdownContainer != null) {
                countdownContainer.setVisibility(View.GONE);
            }
            // 非青少年模式下提示会员已跳过广告
            if (!qsnMode) {
                UIUtils.showVipToast(mContext, "尊贵的会员，已经为您跳过全剧广告", 1);
            }
            return;
        }
        if (isNoAdTime) {
            if (countdownContainer != null) {
                countdownContainer.setVisibility(View.GONE);
            }
        }

        // 读取Banner广告配置
        JSONObject banners = myOptions.getJSONObject("banner");
        if (banners != null) {
            // 只保存Banner配置
            mBannerAdConfig = banners;
            // Having a banner config only stores it; the banner stays hidden here and is shown
            // elsewhere.
            bannerView.setVisibility(View.GONE);
        }

        if (shenHeMode == 1) {
            bannerView.setVisibility(View.GONE);
        }
    }

    void loadInterstitialAd() {
        isInterstitialAdLoaded = false;
        if (shenHeMode == 1) {
            Log.i("NewMediaFragment", "loadInterstitialAd 当前审核中，不初始化插屏广告");
            return;
        }
        // 是否开启暂停广告
        if (!mOpenPauseAd) {
            Log.e("NewMediaFragment", "loadInterstitialAd 当前自定义插屏广告配置为空或关闭状态，不初始化暂停插屏广告");
            return;
        }

        // Missing keys become empty strings so the emptiness check below can test both IDs; the
        // load is skipped only when both are empty.
        String codeId = mPauseAdConfig.containsKey("codeId") ? mPauseAdConfig.getString("codeId") : "";
        String hCodeId = mPauseAdConfig.containsKey("horizonCodeId") ? mPauseAdConfig.getString("horizonCodeId") : "";
        // 检查必要的广告ID是否存在
        if (codeId.isEmpty() && hCodeId.isEmpty()) {
            Log.e("NewMediaFragment", "loadInterstitialAd 当前自定义插屏广告ID为空，不初始化暂停插屏广告");
            return;
        }
        // The interstitial is created once, so its portrait or landscape ID is fixed by the
        // orientation at first load; later loads reuse it even after isLandscapeMode changes.
        // isInterstitialLandscape records the orientation of the latest load request, not of the
        // ad's code ID.
        if (mInterstitialAd == null) {
            String trueCodeId;
            // A landscape ID is used only in landscape mode and only when it is non-empty;
            // otherwise the portrait ID is used, even if that one is empty.
            if (isLandscapeMode && hCodeId != null && !hCodeId.isEmpty()) {
                // 横屏时，有横屏广告位ID就使用横屏广告位ID
                trueCodeId = hCodeId;
            } else {
                // 否则使用竖屏广告位ID
                trueCodeId = codeId;
            }
            mInterstitialAd = new NewSJInterstitialAd2(trueCodeId, mActivity);
        }
        // The callback is set again on every call, so repeated loads replace the listener instead
        // of adding more. Load success is the only place isInterstitialAdLoaded becomes true;
        // every load and reload clears it first.
        mInterstitialAd.setOnAdCallbackListener(new NewSJInterstitialAd2.OnAdCallbackListener() {
            @Override
            public void onInterstitialAdLoadSuccess() {
                Log.i("NewMediaFragment", "onInterstitialAdLoadSuccess 插屏广告加载成功");
                isInterstitialAdLoaded = true; // 记录加载成功状态
            }

            @Override
            public void onInterstitialAdShown() {
                Log.i("NewMediaFragment", "onInterstitialAdShown 插屏广告展示成功");
            }

            @Override
            public void onInterstitialAdError(int code, String message) {
                Log.e("NewMediaFragment", "onInterstitialAdError 插屏广告错误: code=" + code + ", message=" + message);
            }

            /**
             * 获取广告Ecpm成功后回调
             */
            @Override
            public void onInterstitialGetEcpmSuccess(JSONObject ecpmResult) {
                Log.i("NewMediaFragment", "onInterstitialGetEcpmSuccess 插屏广告Ecpm获取成功: " + ecpmResult.toString());
                callbackWeb(0, "myVideo", "getEcpm", ecpmResult, "获取插屏广告收益");
            }


            @Override
            public void onInterstitialAdClose() {
                Log.i("NewMediaFragment", "onInterstitialAdClose 插屏广告被关闭");
                // 广告关闭后重新加载广告
                reLoadInterstitialAd();
            }
        });
        isInterstitialLandscape = isLandscapeMode;
        mInterstitialAd.loadAd();
    }

    /**
     * This assumes mInterstitialAd was already created by loadInterstitialAd; it does not check
     * for null before calling loadAd.
     */
    void reLoadInterstitialAd() {
        isInterstitialAdLoaded = false;
        if (shenHeMode == 1) {
            Log.i("NewMediaFragment", "reLoadInterstitialAd 当前审核中，不初始化插屏广告");
            return;
        }
        // 是否开启暂停广告
        if (!mOpenPauseAd) {
            Log.e("NewMediaFragment", "reLoadInterstitialAd 当前自定义插屏广告配置为空或关闭状态，不初始化暂停插屏广告");
            return;
        }
        isInterstitialLandscape = isLandscapeMode;
        mInterstitialAd.loadAd();
    }

    /**
     * 初始化暂停广告配置
     */
    private void initPauseAd() {
        // 初始化时默认为关闭状态
        mOpenPauseAd = false;

        try {
            // 检查是否有新配置格式
            if (myOptions.containsKey("pause_ad")) { // 新格式
                JSONObject pauseAdConfig = myOptions.getJSONObject("pause_ad");
                Log.i("NewMediaFragment", "initPauseAd 读取暂停广告配置: " + pauseAdConfig);
                if (pauseAdConfig != null) {
                    mOpenPauseAd = pauseAdConfig.getIntValue("open_pause_ad") == 1;
                    mPauseAdConfig = pauseAdConfig;
                    Log.i("NewMediaFragment", "initPauseAd 暂停广告配置: 是否开启 = " + mOpenPauseAd);

                    // 加载插屏广告
                    loadInterstitialAd();

                }
            } else { // 旧格式
                mOpenPauseAd = myOptions.getBooleanValue("open_pause_ad");
                Log.i("NewMediaFragment", "initPauseAd 使用旧版配置: 是否开启暂停广告 = " + mOpenPauseAd);
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "initPauseAd 解析暂停广告配置失败", e);
            // Any parse exception switches pause ads off, which keeps later loads from running on
            // a half-read config.
            mOpenPauseAd = false; // 解析失败默认关闭
        }
    }


    public void showPayDialog() {

        // 检查是否为横屏模式
        if (isLandscapeMode) {
            Log.w("NewMediaFragment", "showPayDialog: 横屏模式下不显示充值对话框");
            return;
        }

        // 防抖检查
        if (!canShowPayDialog()) {
            Log.w("NewMediaFragment", "showPayDialog: 对话框正在显示或冷却时间内，跳过弹出");
            return;
        }

        // The flag is set before the network request, so further taps during the request are
        // rejected by canShowPayDialog. Every path that ends without a dialog must clear it again,
        // or the pay dialog can never reopen.
        setPayDialogShowing(true);

        // 获取充值模板ID
        int rechargeTemplateId = myOptions.getIntValue("rechargeTemplateId");

        // A template ID of zero or less, including a missing key read as 0, skips the specific
        // template and goes straight to the default template request.
        if (rechargeTemplateId > 0) {
            // 请求最新的充值模板
            HashMap<String, String> params1 = new HashMap<>();
            params1.put("id", String.valueOf(rechargeTemplateId));
            AppServer.get("web/promotion/getRechargeTemplateList", null, params1, new AppServer.RequestCallback() {
                @Override
                public void onSuccess(org.json.JSONObject result) {
                    Log.i("NewMediaFragment", "showPayDialog 成功获取推广连接信息: " + result.toString());
                    try {
                        // Any non-zero code or parse error falls back to the default template
                        // request, which has its own fallback to the "rechargeProducts" list in
                        // myOptions.
                        if (result.getInt("code") == 0) {
                            org.json.JSONArray data = result.getJSONArray("data");
                            // 将JSONArray转换为com.alibaba.fastjson.JSONArray
                            JSONArray fastJsonArray = new JSONArray();
                            // Items that fail to convert are logged and dropped, so the dialog can
                            // show fewer products than the server sent. If all of them are
                            // dropped, the empty list makes showPayDialog(JSONArray) clear the
                            // showing flag and return.
                            for (int i = 0; i < data.length(); i++) {
                                try {
                                    org.json.JSONObject jsonObject = data.getJSONObject(i);

                                    com.alibaba.fastjson.JSONObject fastJsonObject = new com.alibaba.fastjson.JSONObject();
                                    Iterator<String> keys = jsonObject.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        fastJsonObject.put(key, jsonObject.get(key));
                                    }
                                    fastJsonArray.add(fastJsonObject);
                                } catch (Exception e) {
                                    Log.e("NewMediaFragment", "转换JSONArray时出错", e);
                                }
                            }
                            showPayDialog(fastJsonArray);
                        } else {
                            // 请求失败，使用旧的逻辑
                            showPayDialogWithDefault();
                        }
                    } catch (Exception e) {
                        Log.e("NewMediaFragment", "showPayDialog 数据解析失败", e);
                        // 解析失败，使用旧的逻辑
                        showPayDialogWithDefault();
                    }

                }

                @Override
                public void onError(String message) {
                    Log.e("NewMediaFragment", "showPayDialog 获取推广连接信息失败: " + message);
                    // 请求失败，使用旧的逻辑
                    showPayDialogWithDefault();
                }
            });
        } else {
            // 没有配置模板ID，使用旧的逻辑
            showPayDialogWithDefault();
        }
    }

    private void showPayDialog(com.alibaba.fastjson.JSONArray products) {
        // 获取当前剧集信息
        NewVideoInfo currentEldetorInfo = getCurrentEpisodeInfo();

        // 检查是否有新产品列表
        if (products == null || products.isEmpty()) {
            Log.e("NewMediaFragment", "showPayDialog: 新产品列表为空，无法显示充值对话框");
            setPayDialogShowing(false);
            return;
        }

        Log.i("NewMediaFragment", "showPayDialog 显示充值对话框");
        try {
            // 创建或显示对话框
            if (mPayDialog == null) {
                mPayDialog = new PayDialog(mContext, products,
                        currentVideoId,
                        currentEldetorInfo,
                        this.shenHeMode == 1,
                        openPaymentMethod);
            }
            if (mPayDialog.isShowing()) {
                mPayDialog.dismiss();
            }
            mPayDialog.show();
            // 设置对话框消失监听器
            mPayDialog.setOnDismissListener(dialog -> {
                if (newVideoAdapter != null) {
                    newVideoAdapter.ResetPayDialogFlag(); // 重置标志位
                }
                setPayDialogShowing(false);
            });
        } catch (Exception e) {
            Log.e("NewMediaFragment", "showPayDialog: 显示对话框失败", e);
            setPayDialogShowing(false);
        }
    }

    public void closePayDialog() {
        Log.i("NewMediaFragment", "closePayDialog 关闭充值对话框, 充值弹窗是否开启: " + (mPayDialog != null && mPayDialog.isShowing()));
        // Setting mPayDialog to null only after a dismiss means the next showPayDialog builds a
        // new dialog with fresh products and episode info.
        if (mPayDialog != null && mPayDialog.isShowing()) {
            mPayDialog.dismiss();
            mPayDialog = null;
        }
    }

    private void showPayDialogWithDefault() {
        Log.i("NewMediaFragment", "showPayDialogWithDefault 走默认充值面板");
        // These are read before the request as the local fallback; a null or empty value ends in
        // showPayDialog returning without a dialog and clearing the flag.
        com.alibaba.fastjson.JSONArray products = myOptions.getJSONArray("rechargeProducts");

        AppServer.get("web/promotion/getDefaultRechargeTemplateList", null, null, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                Log.i("NewMediaFragment", "showPayDialogWithDefault 成功获取推广连接信息: " + result.toString());
                try {
                    if (result.getInt("code") == 0) {
                        org.json.JSONObject data = result.getJSONObject("data");
                        org.json.JSONArray dtArray = data.getJSONArray("androidRechargeTemplate");
                        // 将JSONArray转换为com.alibaba.fastjson.JSONArray
                        JSONArray newProducts = new JSONArray();
                        for (int i = 0; i < dtArray.length(); i++) {
                            try {
                                org.json.JSONObject jsonObject = dtArray.getJSONObject(i);
                                // 将org.json.JSONObject转换为com.alibaba.fastjson.JSONObject
                                com.alibaba.fastjson.JSONObject fastJsonObject = new com.alibaba.fastjson.JSONObject();
                                Iterator<String> keys = jsonObject.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    fastJsonObject.put(key, jsonObject.get(key));
                                }
                                newProducts.add(fastJsonObject);
                            } catch (Exception e) {
                                Log.e("NewMediaFragment", "转换JSONArray时出错", e);
                            }
                        }
                        showPayDialog(newProducts);
                    } else {
                        // 请求失败，使用旧的逻辑
                        showPayDialog(products);
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "showPayDialogWithDefault 数据解析失败", e);
                    // 解析失败，使用旧的逻辑
                    showPayDialog(products);
                }


            }

            @Override
            public void onError(String message) {
                Log.e("NewMediaFragment", "showPayDialogWithDefault 获取推广连接信息失败: " + message);
                // 请求失败，使用旧的逻辑
                setPayDialogShowing(false);
                showPayDialog(products);
            }
        });
    }


    /**
     * 检查是否可以显示充值对话框（防抖）
     */
    private boolean canShowPayDialog() {
        long currentTime = System.currentTimeMillis();

        // 如果正在显示对话框，直接返回false
        if (isPayDialogShowing) {
            Log.d("NewMediaFragment", "canShowPayDialog: 充值对话框已在显示中");
            return false;
        }

        // 检查冷却时间
        if (currentTime - lastPayDialogShowTime < PAY_DIALOG_COOLDOWN) {
            Log.d("NewMediaFragment", "canShowPayDialog: 在冷却时间内，剩余时间: " +
                    (PAY_DIALOG_COOLDOWN - (currentTime - lastPayDialogShowTime)) + "ms");
            return false;
        }

        // 检查Fragment状态
        if (this.isDetached() || !this.isAdded() || this.getActivity() == null || this.getActivity().isFinishing()) {
            Log.d("NewMediaFragment", "canShowPayDialog: Fragment状态无效");
            return false;
        }

        return true;
    }

    /**
     * 设置充值对话框显示状态
     */
    private void setPayDialogShowing(boolean showing) {
        Log.d("NewMediaFragment", "setPayDialogShowing: " + showing);
        isPayDialogShowing = showing;
        if (showing) {
            lastPayDialogShowTime = System.currentTimeMillis();
        }
    }

    /**
     * 初始化底部广告倒计时相关控件
     */
    private void initFeedAdCountdown() {

        bottomLayout = rootView.findViewById(R.id.viewpager3);
        countdownContainer = rootView.findViewById(R.id.countdownContainer);
        countdownSecondsText = rootView.findViewById(R.id.countdownSeconds);
        vipButton = rootView.findViewById(R.id.vipButton);
        rewardAdButton = rootView.findViewById(R.id.rewardAdButton);

        if (countdownContainer != null) {
            countdownContainer.setVisibility(View.GONE);
        }

        // 设置VIP按钮点击事件
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NewMediaFragment", "initFeedAdCountdown 点击信息流下面的VIP按钮");
                showPayDialog();
            }
        });

        // The reward button is shown only for non-IAP builds with reward ads enabled. Its label
        // uses rewardGetNoAdTime in minutes, so the default reads "免20分钟广告".
        if (!this.isIap && this.isShowRewardAd) {
            // 设置奖励广告按钮点击事件
            rewardAdButton.setText("免" + rewardGetNoAdTime + "分钟广告");
            rewardAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("NewMediaFragment", "initFeedAdCountdown 点击信息流下面的激励广告按钮");
                    showRewardAd();
                }
            });
        } else {
            rewardAdButton.setVisibility(View.GONE);
        }
    }


    private void initUI() {
        Log.i("NewMediaFragment", "initUI 初始化UI");
        contentView = rootView.findViewById(R.id.webRootView);

        // 初始化ViewPager2
        initViewPage2();

        // 初始化自动隐藏UI
        initAutoHideUI();

        // 是否是从其它剧跳转过来的
        if (this.fromOtherVideo) {
            // The flag is cleared before the callbacks, so running initUI again does not send
            // goToDrama a second time.
            this.fromOtherVideo = false;
            Map<String, Object> data = new HashMap<>();
            data.put("video", mVideoInfo);
            this.callbackWeb(0, "myVideo", "goToDrama", data, "观看其它剧：" + mVideoInfo.getTitle());
            this.callbackWeb(0, "myVideo", "changeVideo", new HashMap<>(), "");
        }
    }
}
