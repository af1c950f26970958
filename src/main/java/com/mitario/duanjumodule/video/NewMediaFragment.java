package com.mitario.duanjumodule.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.SJWebViewManager;
import com.mitario.duanjumodule.ads.NewSJInterstitialAd2;
import com.mitario.duanjumodule.ads.RewardAdLoadingDialog;
import com.mitario.duanjumodule.ads.SJBannerAd;
import com.mitario.duanjumodule.eventManager.OrientationEventManager;
import com.mitario.duanjumodule.pay.PayDialog;
import com.mitario.duanjumodule.share.ShareDialog;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewMediaFragment extends DialogFragment {
    // 常量
    private static final int PAGE_SELECT_DELAY = 200;
    private static final int MAX_BANNER_RELOAD_ATTEMPTS = 5;
    private static final int PLAY_STATISTICS_INTERVAL = 5000; // 5秒
    private static final long PAY_DIALOG_COOLDOWN = 500;
    // 视频播放相关
    public NewVideoAdapter newVideoAdapter;

    // UI组件
    private NewSJInterstitialAd2 mInterstitialAd;
    private FrameLayout bannerView;
    private RelativeLayout contentView;

    private final int KEEP_VIDEO_NUMBER = 1;

    private PayDialog mPayDialog;
    private CommentDialog mCommentDialog;
    private ShareDialog mShareDialog;
    private NewVideoExitDialog mNewVideoExitDialog;
    private RewardAdLoadingDialog mRewardAdLoadingDialog;
    private String userData;

    private NewVideoInfo mVideoInfo;

    // 基础配置
    private int openOnekeyLogin;
    private FrameLayout bottomLayout;
    private int shenHeMode = 0;
    private boolean showFiliNum;
    public ViewPager2 mViewPager2;
    public static JSONArray mfreeSets;
    private org.json.JSONArray mEpisodeList; // 分集列表
    public Context mContext;
    private Activity mActivity;
    public static JSONObject myOptions;
    private NewMediaFragment mFragment;
    private LinearLayout noBannerVipContainer, countdownContainer;
    private Button vipButton, rewardAdButton;
    private TextView countdownSecondsText;
    public static String myString;
    private JSONArray playRateArray;
    private float playRate = 1.0f;
    private boolean isIap = false;
    private Boolean qsnMode = false;
    public int[] mScreenSize;
    private Handler countdownHandler;
    private Runnable countdownRunnable;
    // 状态标志
    private boolean isDragging = false;
    private int pendingPosition = -1;
    private int mCurrentPosition = -1;
    private long vipEndTime;
    private boolean mIsOpenCountdown = false;
    private int mCountDownTime=5;
    private boolean isShowRewardAd=true;
    // 免广相关变量
    private long noAdTime;
    private int rewardGetNoAdTime=20;
    private boolean hasGetReward=false;
    private boolean isNoAdFlag = false;
    private Handler pageSelectHandler = new Handler();
    private Runnable pageSelectRunnable = null;

    // 插屏广告相关变量
    private boolean isInterstitialAdLoaded = false;
    private boolean isInterstitialLandscape = false;
    private boolean isOpenRewardAd = false;
    private String rewardAdCodeId = "";
    private int rewardAdUnlockNumber = 0;
    private int rewardAdUnlockType = 1;

    // 暂停广告相关变量
    private boolean mOpenPauseAd = false;

    private static WeakReference<NewMediaFragment> instanceRef;
    // 剧ID
    private int currentVideoId = 0; // 当前视频 ID

    private final ArrayList<NewVideoInfo> mCommandVideoList = new ArrayList<>();
    private Map<Integer, Integer> episodeToPositionMap = new HashMap<>(); // 集数到位置的映射

    public static boolean isShowInterstitialAd;

    // 长按倍速相关字段
    private boolean isOpenLongPlaySpeed = false; // 是否开启长播倍速功能
    private float longPlaySpeed = 2.0f; // 长播倍速，默认2倍
    private int autoCollectIdx = 0; // 自动收藏索引
    private int uiHideTime=5000;// UI隐藏时间
    private Handler playStatisticsHandler;
    private Runnable playStatisticsRunnable;
    private Handler uiHandler;  // UI处理器
    private Runnable uiHideRunnable;  // UI隐藏任务

    private int continueTime=0;

    private boolean mIsFirstBackPress = true;
    private boolean mIsOpenComment = false, mIsOpenWxShare = false, mIsOpenWxPay = false;
    private int startIndex = 1;
    private boolean isLandscapeMode = false;

    // 支付弹窗防重复调用相关变量
    private boolean isPayDialogShowing = false;
    private long lastPayDialogShowTime = 0;
    private boolean fromOtherVideo = false;
    private boolean isAntiRecord=false; // 防录屏模式标志
    
    // 支付方式相关变量
    private HashSet<String> openPaymentMethod = new HashSet<>(); // 允许的支付方式

    public static NewMediaFragment getCurrentInstance() {
        return instanceRef != null ? instanceRef.get() : null;
    }

    // 使用JSON字符串保存myOptions
    public static NewMediaFragment newInstance(JSONObject options, String callbackString) {
        if (options == null) {
            options = new JSONObject();
        }

        Bundle args = new Bundle();
        args.putString("myOptionsJson", options.toJSONString());
        args.putString("callbackString", callbackString);

        NewMediaFragment fragment = new NewMediaFragment();
        fragment.setArguments(args);

        // 保存实例引用
        instanceRef = new WeakReference<>(fragment);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("NewMediaFragment", "onCreate: 进入了播放页");
        Bundle args = getArguments();
        if (args != null) {
            String optionsJson = args.getString("myOptionsJson", "");
            myString = args.getString("callbackString", "");
            // 解析JSON
            try {
                if (!optionsJson.isEmpty()) {
                    myOptions = JSON.parseObject(optionsJson);
                } else {
                    // 如果没有保存配置，创建一个空的JSONObject以避免空指针
                    myOptions = new JSONObject();
                }
            } catch (Exception e) {
                myOptions = new JSONObject();
            }

        } else {
            // 如果没有保存配置，创建一个空的JSONObject以避免空指针
            myOptions = new JSONObject();
        }

        mActivity = getActivity();
        mContext = getContext();
        // is_iap comes from a resource, so each build flavour or resource set can change it
        // without any code change.
        isIap = getResources().getBoolean(R.bool.is_iap);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i("NewMediaFragment", "onCreateDialog 进入播放器");
        
        // 创建全屏Dialog（使用黑色背景）
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);

        // 设置为无标题模式
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 允许返回键取消，点击外部不取消
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        try {
            // Only an explicit value of 1 enables the secure window flag; a missing key yields 0,
            // and a parse failure falls back to false.
            isAntiRecord = myOptions.getIntValue("isAntiRecord") == 1;
        } catch (Exception e) {
            isAntiRecord = false;
        }

        // 设置Dialog窗口背景为黑色
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            
            // 在窗口创建时立即设置防录屏标志
            if (isAntiRecord) {
                Log.i("NewMediaFragment", "onCreateDialog: 开启防录频模式");
                // The flag is set here, before the dialog is shown, so the very first frame
                // already hides its content from screenshots and screen recording.
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        // 设置全屏
        setFullscreen(dialog);
        
        // 设置状态栏白底黑字
        setAndroidNativeLightStatusBar(mActivity);

        // 设置返回键拦截
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP keeps one back press from being handled twice, once
                // on ACTION_DOWN and again on release.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (isLandscapeMode) {
                        // 如果在横屏模式下，尝试切换到竖屏
                        if (!switchToLandscapeMode(false)) {
                            // 切换失败时通知方向变化
                            OrientationEventManager.getInstance().notifyOrientationChanged(false);
                        }
                        return true;
                    } else {
                        // In review mode (shenHeMode == 1) the exit dialog is skipped and the
                        // press goes straight to the WebView.
                        if (mIsFirstBackPress && shenHeMode != 1) {
                            // 显示退出弹窗
                            ShowExitDialog();
                            return true; // 消费此事件
                        } else {
                            // 交由H5 WebView决定是否处理返回
                            return SJWebViewManager.canBack();
                        }
                    }
                }
                // Returning false lets other keys, and the ACTION_DOWN half of back, follow normal
                // dispatch.
                return false; // 其他按键事件正常处理
            }
        });

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("NewMediaFragment", "onCreateView 进入播放器");
        
        // 设置屏幕常亮
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i("NewMediaFragment", "onCreateView: 设置屏幕常亮模式");
        }


        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_media, container, false);

        // 处理传进来的myOptions属性。
        try {
            mScreenSize = UIUtils.getScreenSize(mContext);
            shenHeMode = myOptions.getIntValue("shenghe");
            showFiliNum = myOptions.getIntValue("showFiliNum") == 1;
            autoCollectIdx = myOptions.getIntValue("autoCollectIdx"); // 获取自动收藏索引
            openOnekeyLogin = myOptions.getIntValue("openOnekeyLogin");
            // The cast assumes the option is a JSON boolean. Any other type throws
            // ClassCastException, which the outer catch turns into a dismiss.
            qsnMode = (Boolean) myOptions.getOrDefault("qsnMode", false);
            isShowRewardAd=myOptions.getIntValue("isShowRewardAd")==1;
            rewardGetNoAdTime=myOptions.getIntValue("rewardGetNoAdTime");
            currentVideoId = myOptions.getIntValue("drama_id");
            mIsOpenWxShare = myOptions.getIntValue("isOpenWxShare") == 1;
            mIsOpenComment = myOptions.getIntValue("isOpenComment") == 1;
            mIsOpenWxPay = myOptions.getIntValue("isOpenWxPay") == 1;
            uiHideTime=5;
            if (myOptions.containsKey("uiHideTime")) {
                uiHideTime = myOptions.getIntValue("uiHideTime");
            }
            // uiHideTime arrives in seconds and is stored in milliseconds. With no option it is 5
            // -> 5000 ms; an option value of 3 gives 3000 ms. A present but non-numeric or zero
            // value gives 0.
            uiHideTime=uiHideTime*1000;
            // 获取长按倍速参数
            if (myOptions.containsKey("isOpenLongPlaySpeed")) {
                isOpenLongPlaySpeed = myOptions.getIntValue("isOpenLongPlaySpeed") == 1;
            } else {
                isOpenLongPlaySpeed = false;
            }
            
            if (myOptions.containsKey("longPlaySpeed")) {
                longPlaySpeed = myOptions.getFloatValue("longPlaySpeed");
            }

            continueTime = myOptions.getIntValue("continueTime");
            
            // 获取倍速数组
            playRateArray = myOptions.getJSONArray("playRateArr");
            
            // 获取倍速参数 - 支持多种数值类型和字符串
            Object playRateObj = myOptions.getOrDefault("playRate", 1.0f);
            Log.d("MYMediaFragment", "onCreateView 收到传入的倍速: " + playRateObj);
            
            // 处理不同类型的倍速值
            if (playRateObj instanceof BigDecimal) {
                playRate = ((BigDecimal) playRateObj).floatValue();
            } else if (playRateObj instanceof Double) {
                playRate = ((Double) playRateObj).floatValue();
            } else if (playRateObj instanceof Float) {
                playRate = (Float) playRateObj;
            } else if (playRateObj instanceof Integer) {
                playRate = ((Integer) playRateObj).floatValue();
            } else if (playRateObj instanceof String) {
                try {
                    playRate = Float.parseFloat((String) playRateObj);
                } catch (NumberFormatException e) {
                    playRate = 1.0f;
                    Log.e("NewMediaFragment", "onCreateView 解析倍速字符串失败", e);
                }
            } else {
                playRate = 1.0f;
                Log.w("NewMediaFragment", "onCreateView 未知的倍速类型: " + (playRateObj != null ? playRateObj.getClass().getName() : "null"));
            }
            Log.d("NewMediaFragment", "onCreateView 设置倍速: " + playRate);

            // 解析支付方式参数
            try {
                // 清空之前的支付方式
                openPaymentMethod.clear();
                
                // Allowed payment methods always end up non-empty. A missing key, an empty array
                // or a parse error all fall back to wx and zfb. Null or empty entries are skipped,
                // and the set removes duplicates. An array holding only empty strings still leaves
                // the set empty.
                if (myOptions.containsKey("paymentMethod")) {
                    JSONArray paymentMethodArray = myOptions.getJSONArray("paymentMethod");
                    if (paymentMethodArray != null && !paymentMethodArray.isEmpty()) {
                        for (int i = 0; i < paymentMethodArray.size(); i++) {
                            String value = paymentMethodArray.getString(i);
                            if (value != null && !value.isEmpty()) {
                                openPaymentMethod.add(value);
                            }
                        }
                    } else {
                        // 如果数组为空，默认使用微信和支付宝
                        openPaymentMethod.add("wx");
                        openPaymentMethod.add("zfb");
                    }
                } else {
                    // 如果paymentMethod字段不存在，默认使用微信和支付宝
                    openPaymentMethod.add("wx");
                    openPaymentMethod.add("zfb");
                }
            } catch (Exception e) {
                openPaymentMethod.clear();
                openPaymentMethod.add("wx");
                openPaymentMethod.add("zfb");
            }
            
            // 初始化播放统计
            initPlayStatistics();

            // 获取当前短剧当前播放的最大集数
            Map<String, Object> params = new HashMap<>();
            params.put("videoId", currentVideoId);
            // Startup runs as a chain of callbacks: max episode, then user info, then collect
            // state, then liked list. initVideo runs only when the last callback fires, so any
            // earlier step that never answers leaves the player uninitialised.
            UIUtils.callbackH5ListenerWithResult(
                "getPlayIndexByVideoId",  // H5监听器的方法名
                params,  // 自定义参数
                "获取当前短剧最大集数",    // 调用描述
                result -> {
                    try {
                        // A null, empty or literal "null" result, or non-numeric text, means start
                        // from episode 1.
                        if (result != null && !result.isEmpty() && !"null".equals(result)) {
                            startIndex = Integer.parseInt(result);
                        } else {
                            startIndex = 1;
                        }
                    } catch (NumberFormatException e) {
                        startIndex = 1;
                    }
                    // 获取用户信息
                    UserManager.getInstance(mContext).getUserInfoFromH5(userData -> {
                        // 获取用户收藏列表
                        UserManager.getInstance(mContext).getCollectListFromH5(currentVideoId,isCollect -> {
                            // 获取用户喜欢列表
                            UserManager.getInstance(mContext).getLikedListFromH5(currentVideoId,likeList -> {
                                mIsLikeHistory = likeList;
                                initVideo(isCollect);
                            });

                            });
                    });
                }
            );

            return rootView;
        } catch (Exception e) {
            dismiss();
            return rootView;
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // 暂停播放
        pausePlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        // 暂停播放
        pausePlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 清除实例引用
        if (instanceRef != null && instanceRef.get() == this) {
            instanceRef.clear();
            instanceRef = null;
        }

        // mCurrentPosition is reset to 0 here, not to -1 as in its initial value.
        mCurrentPosition = 0;

        // 清理状态标志
        fromOtherVideo = false;
        isPayDialogShowing = false;
        lastPayDialogShowTime = 0;
        
        // 恢复竖屏并清除窗口标志
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // 确保屏幕方向设置为竖屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            Window window = activity.getWindow();
            if (window != null) {
                // 清除屏幕常亮标志
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                // 清除防录屏标志
                if (isAntiRecord) {
                    Log.i("NewMediaFragment", "onDestroy: 关闭防录频模式");
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        }

        // 清除倒计时相关
        Log.i("NewMediaFragment", "onDestroy: 清除倒计时任务");
        clearCountdownTask();

        // 清除播放统计定时器
        stopPlayStatistics();
        if (playStatisticsHandler != null && playStatisticsRunnable != null) {
            playStatisticsHandler.removeCallbacks(playStatisticsRunnable);
            playStatisticsHandler = null;
            playStatisticsRunnable = null;
        }

        // 清除UI相关
        if (uiHandler != null && uiHideRunnable != null) {
            uiHandler.removeCallbacks(uiHideRunnable);
            uiHandler = null;
            uiHideRunnable = null;
        }

        // 清除视频相关
        if (newVideoAdapter != null) {
            Log.i("NewMediaFragment", "onDestroy: releaseAllPlayers 释放视频播放器资源");
            // Players are released before the adapter is detached from ViewPager2, so decoder and
            // surface resources are freed while the adapter still holds them.
            newVideoAdapter.releaseAllPlayers();
            newVideoAdapter = null;
        }
        if (mViewPager2 != null) {
            try {
                mViewPager2.setAdapter(null);
                mViewPager2 = null;
            } catch (Exception e) {
                Log.e("NewMediaFragment", "清除ViewPager2失败", e);
                mViewPager2 = null;
            }
        }

        // 释放加载对话框资源
        if (mRewardAdLoadingDialog != null) {
            try {
                if (mRewardAdLoadingDialog.isShowing()) {
                    mRewardAdLoadingDialog.dismiss();
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "释放加载对话框失败", e);
            }
            mRewardAdLoadingDialog = null;
        }

        // 释放Banner广告资源
        if (bannerView != null) {
            try {
                bannerView.removeAllViews();
                SJBannerAd.destroy();
                Log.i("NewMediaFragment", "onDestroy: 释放Banner广告资源");
            } catch (Exception e) {
                Log.e("NewMediaFragment", "释放Banner广告资源失败", e);
            }
            bannerView = null;
        }

        // 释放Banner重新加载相关资源，先移除所有callbacks，然后清空列表
        for (int i = 0; i < bannerReloadHandlers.size(); i++) {
            Handler handler = bannerReloadHandlers.get(i);
            Runnable runnable = bannerReloadRunnables.get(i);
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
        bannerReloadHandlers.clear();
        bannerReloadRunnables.clear();
        bannerReloadAttempts.clear();

        // 移除pageSelectHandler消息
        if (pageSelectHandler != null && pageSelectRunnable != null) {
            pageSelectHandler.removeCallbacks(pageSelectRunnable);
        }

        // 清除方向监听
        OrientationEventManager.getInstance().clearAllListeners();

        // 清除数据引用
        clearVideoData();

        // 清除UI组件引用
        clearUIReferences();

        // 清除配置引用
        mBannerAdConfig = null;
        mPauseAdConfig = null;
        // These statics are shared with other code through the class. Nulling them here means any
        // later reader must cope with null until the next onCreate fills them again.
        myOptions = null;
        myString = null;
        mEpisodeList = null;
        playRateArray = null;
        mfreeSets = null;

        // 清除静态引用
        if (EldeTorTool.mNewMediaFragment == this) {
            EldeTorTool.mNewMediaFragment = null;
        }

        // 清除上下文引用
        mContext = null;
        mActivity = null;
        mFragment = null;

        // 清理布局引用
        contentView = null;

        // 清除广告引用
        mInterstitialAd = null;

        // 确保关闭所有弹窗
        closePayDialog();
        closeComment();
        closeShare();
        closeExitDialog();

        // 清除所有集合
        watchedEpisodes.clear();
        episodeToPositionMap.clear();
        mCommandVideoList.clear();
        mEpisodeList = null;


        // 触发垃圾回收
        Log.i("NewMediaFragment", "onDestroy: 触发垃圾回收");
        System.gc();

        Log.i("NewMediaFragment", "onDestroy: 资源释放完成");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("NewMediaFragment", "onDismiss: 播放器关闭");
        // 关闭播放器时，通知宿主Activity更新收藏数据
        notifyActivityRefreshCollectData();
    }

    // 清理视频数据
    private void clearVideoData() {
        Log.i("NewMediaFragment", "clearVideoData: 清空视频数据");

        // 清除视频信息
        if (mVideoInfo != null) {
            mVideoInfo = null;
        }

        // 清除集合数据
        mCommandVideoList.clear();

        watchedEpisodes.clear();

        if (mIsLikeHistory != null) {
            mIsLikeHistory.clear();
        }

        if (episodeToPositionMap != null) {
            episodeToPositionMap.clear();
        }

        // 重置视频计数和ID
        watchedEpisodeCount = 0;
        currentVideoId = 0;
        startIndex = 1;

        Log.i("NewMediaFragment", "clearVideoData: 视频数据清空完成");
    }

    // UI组件声明
    private FrameLayout rootView;
    private ArrayList<Integer> mIsLikeHistory = new ArrayList<>(); // 喜欢列表
    private int watchedEpisodeCount = 0;
    // 已看过的集数记录
    private final Set<Integer> watchedEpisodes = new HashSet<>();

    private final List<Handler> bannerReloadHandlers = new ArrayList<>();
    private final List<Runnable> bannerReloadRunnables = new ArrayList<>();
    private final Map<Integer, Integer> bannerReloadAttempts = new HashMap<>();

    private JSONObject mBannerAdConfig;// banner广告配置对象
    private JSONObject mPauseAdConfig;// 暂停广告配置对象


    /**
     * Drops view and countdown references so the destroyed fragment does not keep its layout
     * alive. Pending countdown callbacks are expected to be cleared first by clearCountdownTask.
     */
    private void clearUIReferences() {
        Log.i("NewMediaFragment", "clearUIReferences: 清空UI引用");

        // 清除布局引用
        rootView = null;
        bottomLayout = null;

        // 清除控件引用
        countdownContainer = null;
        countdownSecondsText = null;
        vipButton = null;
        rewardAdButton = null;
        noBannerVipContainer = null;

        // 清除Handler引用
        countdownHandler = null;
        countdownRunnable = null;

        Log.i("NewMediaFragment", "clearUIReferences: UI引用清空完成");
    }


}
