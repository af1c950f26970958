/*
 * Hosts a full-screen short-drama player as a dialog fragment: a vertical ViewPager2 of episode
 * pages, with feed-ad pages mixed in, plus banner, pause interstitial and reward ads, pay dialogs
 * and episode locking. onCreate parses the argument JSON into the static myOptions. onCreateView
 * reads settings from it and chains H5 callbacks (start episode, user info, collect state, liked
 * list) into initVideo, which fetches drama info, then unlock data, then recommendations and the
 * episode list, and finally builds the pager through initUser, initAd and initUI. Page changes are
 * debounced and end in handlePageSelection, which plays or locks the episode, starts or stops
 * watch statistics and updates the banner. showOtherVideo tears this state down and runs the same
 * chain for another drama, onDestroy releases it, and callbackWeb reports every event to H5 with
 * the current episode attached.
 */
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
import androidx.recyclerview.widget.RecyclerView;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.user.UserInfo;
import java.util.Iterator;
import android.view.MotionEvent;
import androidx.annotation.NonNull;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.ads.NewSJRewardVideoAd;
import java.util.Objects;
import java.util.Random;
import android.os.Looper;
import com.mitario.duanjumodule.recommend.DramaRecommendFragment;

/**
 * Much of its state is static (myOptions, callbackName, mfreeSets, instanceRef), so a newly
 * created instance overwrites what an older one reads. Every Handler here is built with the
 * no-argument constructor, so it posts to the looper of the thread that created it. Network
 * callbacks from AppServer drive the whole setup chain, and each step runs only if the one before
 * it succeeded.
 */
public class NewMediaFragment extends DialogFragment {
    // 常量
    private static final int PAGE_SELECT_DELAY = 200;
    /**
     * bannerAdLoadError counts failures per pager position and schedules a retry only while that
     * count is at most this value, so the sixth failure at one position stops retrying there.
     */
    private static final int MAX_BANNER_RELOAD_ATTEMPTS = 5;
    /**
     * Delay in milliseconds between watch-time reports; each tick of playStatisticsRunnable
     * reports a fixed 5 to H5, which matches this 5000 ms interval.
     */
    private static final int PLAY_STATISTICS_INTERVAL = 5000; // 5秒
    /**
     * canShowPayDialog rejects a new pay dialog if fewer than this many milliseconds have passed
     * since setPayDialogShowing(true) last stamped lastPayDialogShowTime.
     */
    private static final long PAY_DIALOG_COOLDOWN = 500;
    private static final String TAG = "NewMediaFragment";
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
    /**
     * A value of 1 hides every ad, skips the recommendation request, opens all episodes in IAP
     * mode and lets the back key skip the exit dialog.
     */
    private int shenHeMode = 0;
    private boolean showFiliNum;
    public ViewPager2 mViewPager2;
    /**
     * Static, so it is shared by every instance; onDestroy sets it to null.
     */
    public static JSONArray mfreeSets;
    /**
     * Raw episode array from web/video/episode. It is kept after the pager is built so that
     * reInitEpisodesWithAds can run extractVideoData on it again when ads must come back.
     */
    private org.json.JSONArray mEpisodeList; // 分集列表
    public Context mContext;
    private Activity mActivity;
    /**
     * Static and replaced by every onCreate, so the options of the latest created instance are the
     * ones all code here reads. onDestroy sets it to null.
     */
    public static JSONObject myOptions;
    private NewMediaFragment mFragment;
    private LinearLayout noBannerVipContainer, countdownContainer;
    private Button vipButton, rewardAdButton;
    private TextView countdownSecondsText;
    public static String callbackName;
    private JSONArray playRateArray;
    private float playRate = 1.0f;
    private boolean isIap = false;
    /**
     * Read with a direct Boolean cast in onCreateView, so the option must be a JSON boolean.
     */
    private Boolean qsnMode = false;
    public int[] mScreenSize;
    private Handler countdownHandler;
    private Runnable countdownRunnable;
    // 状态标志
    private boolean isDragging = false;
    /**
     * Pager position waiting to be handled once scrolling settles; -1 means none. It is set by the
     * debounced onPageSelected task and cleared by the delayed task in handleScrollIdle.
     */
    private int pendingPosition = -1;
    /**
     * Last position passed to handlePageSelection. Starting at -1 makes the first selection count
     * as direction "next", and the debounced page task skips a position equal to this one.
     */
    private int mCurrentPosition = -1;
    /**
     * Membership expiry passed to UIUtils.isVIP; it comes from the vipEndTime option in initUser
     * and can be changed later through setVipEndTime.
     */
    private long vipEndTime;
    private boolean mIsOpenCountdown = false;
    /**
     * Default countdown length; extractVideoData overwrites it from the feed_ad config whenever
     * ads are enabled.
     */
    private int mCountDownTime=5;
    private boolean isShowRewardAd=true;
    // 免广相关变量
    private long noAdTime;
    /**
     * Minutes of ad-free time granted per reward ad. onCreateView overwrites the default 20 with
     * getIntValue, so a missing option makes it 0.
     */
    private int rewardGetNoAdTime=20;
    /**
     * Set by onRewardAdVideoComplete or onRewardAdRewardVerify and consumed by onRewardAdAdClose,
     * so the reward is granted only once per ad, when the ad closes.
     */
    private boolean hasGetReward=false;
    /**
     * True while the pager was built without feed ads because of no-ad time; handlePageSelection
     * uses it to find out when that time has run out and the list must be rebuilt with ads.
     */
    private boolean isNoAdFlag = false;
    /**
     * Carries the 200 ms debounce task from onPageSelected; only the latest task is kept in
     * pageSelectRunnable, so it can be cancelled by a new selection, by dragging, or by
     * showOtherVideo.
     */
    private Handler pageSelectHandler = new Handler();
    private Runnable pageSelectRunnable = null;

    // 插屏广告相关变量
    private boolean isInterstitialAdLoaded = false;
    /**
     * Orientation the current interstitial was loaded for; switchToLandscapeMode drops and reloads
     * the ad when the new orientation differs from this one.
     */
    private boolean isInterstitialLandscape = false;
    private boolean isOpenRewardAd = false;
    private String rewardAdCodeId = "";
    private int rewardAdUnlockNumber = 0;
    /**
     * 0 unlocks the next locked episodes after the highest unlocked one; 1 unlocks from the
     * current episode onward. See adUnlockEpisode.
     */
    private int rewardAdUnlockType = 1;

    // 暂停广告相关变量
    private boolean mOpenPauseAd = false;

    /**
     * Weak, so the static holder does not keep a destroyed fragment alive; newInstance points it
     * at the newest fragment.
     */
    private static WeakReference<NewMediaFragment> instanceRef;
    // 剧ID
    private int currentVideoId = 0; // 当前视频 ID

    /**
     * Recommended dramas from web/video/recommendCategoryVideo, used by randomAnotherVideo and the
     * exit dialog; appended to by initRecommendVideoList and emptied by showOtherVideo.
     */
    private final ArrayList<NewVideoInfo> mCommandVideoList = new ArrayList<>();
    /**
     * Episode number to adapter position. Positions move when feed ads are inserted, so code must
     * use this map (via getPositionForEpisode) and not episode - 1. Example: with an ad after
     * episode 5, episode 6 is at position 6.
     */
    private Map<Integer, Integer> episodeToPositionMap = new HashMap<>(); // 集数到位置的映射

    public static boolean isShowInterstitialAd;

    // 长按倍速相关字段
    private boolean isOpenLongPlaySpeed = false; // 是否开启长播倍速功能
    private float longPlaySpeed = 2.0f; // 长播倍速，默认2倍
    /**
     * Number of distinct episodes watched before the drama is collected automatically; 0 or below
     * turns this off (see checkAutoCollect).
     */
    private int autoCollectIdx = 0; // 自动收藏索引
    /**
     * Stored in milliseconds; onCreateView reads the option in seconds and multiplies by 1000.
     */
    private int uiHideTime=5000;// UI隐藏时间
    private Handler playStatisticsHandler;
    private Runnable playStatisticsRunnable;
    private Handler uiHandler;  // UI处理器
    private Runnable uiHideRunnable;  // UI隐藏任务

    private int continueTime=0;

    /**
     * Only the first back press in portrait shows the exit dialog; ShowExitDialog sets this to
     * false, so later presses go to the WebView.
     */
    private boolean mIsFirstBackPress = true;
    private boolean mIsOpenComment = false, mIsOpenWxShare = false, mIsOpenWxPay = false;
    /**
     * 1-based episode to start at, from the H5 getPlayIndexByVideoId reply; initViewPage2 turns it
     * into a pager position.
     */
    private int startIndex = 1;
    private boolean isLandscapeMode = false;

    // 支付弹窗防重复调用相关变量
    private boolean isPayDialogShowing = false;
    /**
     * Time of the last setPayDialogShowing(true); clearing the flag does not reset it, so the
     * cooldown still applies after a quick dismiss.
     */
    private long lastPayDialogShowTime = 0;
    /**
     * Set by showOtherVideo and consumed once in initUI, which then sends goToDrama and
     * changeVideo to H5.
     */
    private boolean fromOtherVideo = false;
    /**
     * When true, FLAG_SECURE is set on the dialog window in onCreateDialog and cleared from the
     * activity window in onDestroy.
     */
    private boolean isAntiRecord=false; // 防录屏模式标志
    
    // 支付方式相关变量
    private HashSet<String> openPaymentMethod = new HashSet<>(); // 允许的支付方式

    /**
     * Returns the fragment last built by newInstance, or null once onDestroy of that fragment has
     * cleared the reference or it has been collected.
     */
    public static NewMediaFragment getCurrentInstance() {
        return instanceRef != null ? instanceRef.get() : null;
    }

    // 使用JSON字符串保存myOptions
    public static NewMediaFragment newInstance(JSONObject options, String callbackString) {
        // A null options object becomes an empty one, so the argument bundle always carries valid
        // JSON text.
        if (options == null) {
            options = new JSONObject();
        }

        Bundle args = new Bundle();
        // Options are stored as a JSON string in the arguments, which the system keeps when it
        // recreates the fragment; onCreate parses the string back into myOptions.
        args.putString("myOptionsJson", options.toJSONString());
        args.putString("callbackString", callbackString);

        NewMediaFragment fragment = new NewMediaFragment();
        fragment.setArguments(args);

        // 保存实例引用
        instanceRef = new WeakReference<>(fragment);

        return fragment;
    }

    /**
     * Rebuilds myOptions and callbackName from the arguments. A missing bundle, an empty string or
     * a parse error each give an empty JSONObject, so later getIntValue calls return 0 or false
     * instead of throwing. It also caches the activity and context and reads the is_iap resource
     * that switches the unlock model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("NewMediaFragment", "onCreate: 进入了播放页");
        Bundle args = getArguments();
        if (args != null) {
            String optionsJson = args.getString("myOptionsJson", "");
            callbackName = args.getString("callbackString", "");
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

        // mActivity and mContext are cached here and used across the whole class; onDestroy sets
        // both to null.
        mActivity = getActivity();
        mContext = getContext();
        // Build-time switch: true selects the coin-unlock flow in handlePageSelection and turns
        // off no-ad time and reward buttons.
        isIap = getResources().getBoolean(R.bool.is_iap);
    }

    /**
     * Builds a translucent, title-less Dialog with a black window background. FLAG_SECURE is added
     * before the dialog is shown, and the key listener below decides what the back key does in
     * each state.
     */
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
            // getIntValue returns 0 for a missing key, so anti-record mode is on only when the
            // option is exactly 1.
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
                // Only ACTION_UP is handled, so one back press is processed once; the matching
                // ACTION_DOWN falls through to return false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // switchToLandscapeMode returns the new mode, which is false after a switch to
                    // portrait, so listeners are told about the portrait change on this path. The
                    // event is always consumed, so back from landscape never closes the dialog.
                    if (isLandscapeMode) {
                        // 如果在横屏模式下，尝试切换到竖屏
                        if (!switchToLandscapeMode(false)) {
                            // 切换失败时通知方向变化
                            OrientationEventManager.getInstance().notifyOrientationChanged(false);
                        }
                        return true;
                    } else {
                        // The exit dialog shows once per fragment, and never in review mode. After
                        // that, the WebView's canBack result decides: true consumes the key, false
                        // lets the cancelable dialog close.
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
                return false; // 其他按键事件正常处理
            }
        });

        return dialog;
    }


    /**
     * Turns on keep-screen-on for the host window and inflates the layout, then copies every
     * setting from myOptions into fields. It starts the async chain that builds the content and
     * returns the empty root view at once; the pager is filled in later. Any exception in this
     * block dismisses the fragment.
     */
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
            // shenghe, showFiliNum, autoCollectIdx and the other flags default to 0 or false when
            // missing, because fastjson getIntValue returns 0 for absent keys.
            shenHeMode = myOptions.getIntValue("shenghe");
            showFiliNum = myOptions.getIntValue("showFiliNum") == 1;
            autoCollectIdx = myOptions.getIntValue("autoCollectIdx"); // 获取自动收藏索引
            openOnekeyLogin = myOptions.getIntValue("openOnekeyLogin");
            // getOrDefault returns the stored object as it is, so a non-Boolean value here fails
            // the cast and ends in the outer catch, which dismisses the player.
            qsnMode = (Boolean) myOptions.getOrDefault("qsnMode", false);
            isShowRewardAd=myOptions.getIntValue("isShowRewardAd")==1;
            // This replaces the field default of 20; a missing key gives 0 minutes.
            rewardGetNoAdTime=myOptions.getIntValue("rewardGetNoAdTime");
            currentVideoId = myOptions.getIntValue("drama_id");
            mIsOpenWxShare = myOptions.getIntValue("isOpenWxShare") == 1;
            mIsOpenComment = myOptions.getIntValue("isOpenComment") == 1;
            mIsOpenWxPay = myOptions.getIntValue("isOpenWxPay") == 1;
            // Default 5 seconds, replaced by the option when present, then turned into
            // milliseconds; for example, uiHideTime 3 becomes 3000.
            uiHideTime=5;
            if (myOptions.containsKey("uiHideTime")) {
                uiHideTime = myOptions.getIntValue("uiHideTime");
            }
            uiHideTime=uiHideTime*1000;
            // 获取长按倍速参数
            if (myOptions.containsKey("isOpenLongPlaySpeed")) {
                // Long-press speed-up is on only when the option is exactly 1; without the key it
                // stays off.
                isOpenLongPlaySpeed = myOptions.getIntValue("isOpenLongPlaySpeed") == 1;
            } else {
                isOpenLongPlaySpeed = false;
            }
            
            // Without the key the field keeps its 2.0 default.
            if (myOptions.containsKey("longPlaySpeed")) {
                longPlaySpeed = myOptions.getFloatValue("longPlaySpeed");
            }

            // Passed to the player through getContinueTime and reset by clearContinueTime once
            // used.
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
                
                // Non-empty strings from paymentMethod are kept. A missing or empty array, or any
                // exception, gives the default pair wx and zfb. An array holding only empty
                // strings leaves the set empty.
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
            // Start of the setup chain; each step runs in the callback of the step before it: H5
            // start episode, then user info, then collect state, then liked list, then initVideo.
            // An empty reply, the text "null" or a number that cannot be parsed all give episode
            // 1; the reply "7" starts at episode 7.
            UIUtils.callbackH5ListenerWithResult(
                "getPlayIndexByVideoId",  // H5监听器的方法名
                params,  // 自定义参数
                "获取当前短剧最大集数",    // 调用描述
                result -> {
                    try {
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
                                // The liked list is stored before initVideo because
                                // extractVideoData, further down the chain, reads it to set each
                                // episode's liked flag.
                                mLikedEpisodes = likeList;
                                initVideo(isCollect);
                            });

                            });
                    });
                }
            );

            // The view is returned before any network reply arrives; initAd and initUI later find
            // their children through rootView.
            return rootView;
        } catch (Exception e) {
            // A failure while reading options closes the player instead of showing a half-built
            // screen.
            dismiss();
            return rootView;
        }


    }

    /**
     * Both onPause and onStop pause only the page that is currently shown; players are not
     * released until onDestroy.
     */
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

    /**
     * Releases everything the fragment set up: window flags, timers, players, ads, listeners,
     * dialogs and static references. Work that comes back later (AppServer or H5 callbacks) finds
     * these fields null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // 清除实例引用
        if (instanceRef != null && instanceRef.get() == this) {
            instanceRef.clear();
            instanceRef = null;
        }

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
        myOptions = null;
        callbackName = null;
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
        // Only a request to the VM; when collection runs is up to the runtime.
        System.gc();

        Log.i("NewMediaFragment", "onDestroy: 资源释放完成");
    }

    /**
     * When the dialog closes, a recommendation page that is still alive is told to reload its
     * collect data, since the user may have collected the drama here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("NewMediaFragment", "onDismiss: 播放器关闭");
        // 关闭播放器时，通知宿主Activity更新收藏数据
        notifyActivityRefreshCollectData();
    }

    // 清理视频数据
    private void clearVideoData() {
        // Resets per-drama data. currentVideoId becomes 0, which makes initVideo return right away
        // if a late callback calls it.
        Log.i("NewMediaFragment", "clearVideoData: 清空视频数据");

        // 清除视频信息
        if (mVideoInfo != null) {
            mVideoInfo = null;
        }

        // 清除集合数据
        mCommandVideoList.clear();

        watchedEpisodes.clear();

        // clear() keeps the same list object; a later liked-list reply replaces it entirely.
        if (mLikedEpisodes != null) {
            mLikedEpisodes.clear();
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
    /**
     * Episode numbers the user has liked, replaced by the H5 liked-list reply before every
     * initVideo.
     */
    private ArrayList<Integer> mLikedEpisodes = new ArrayList<>(); // 喜欢列表
    /**
     * Counts distinct entries in watchedEpisodes; checkAutoCollect compares it with
     * autoCollectIdx.
     */
    private int watchedEpisodeCount = 0;
    // 已看过的集数记录
    private final Set<Integer> watchedEpisodes = new HashSet<>();

    /**
     * Reload tasks scheduled by bannerAdLoadError and bannerAdClosed, kept so that onDestroy,
     * showOtherVideo and cleanAdsAfterVipPayment can cancel them.
     */
    private final List<Handler> bannerReloadHandlers = new ArrayList<>();
    private final List<Runnable> bannerReloadRunnables = new ArrayList<>();
    /**
     * Failure count per pager position, capped at MAX_BANNER_RELOAD_ATTEMPTS; it is never reset
     * while the same drama plays.
     */
    private final Map<Integer, Integer> bannerReloadAttempts = new HashMap<>();

    /**
     * Set in initAd only for users who see ads; while it is null, checkAndControlBannerAd and the
     * reload tasks do nothing.
     */
    private JSONObject mBannerAdConfig;// banner广告配置对象
    /**
     * Set only by the new pause_ad format in initPauseAd; loadInterstitialAd and showDialogAd need
     * it to be non-null.
     */
    private JSONObject mPauseAdConfig;// 暂停广告配置对象


    /**
     * Drops references to the countdown and VIP views and the countdown handler after onDestroy
     * has stopped their tasks.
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

    /**
     * Switches the open player to another drama without recreating the fragment. It cancels
     * pending work, releases players and the adapter, clears ads, dialogs and per-drama
     * collections, then waits 300 ms and runs the same H5-then-initVideo chain as onCreateView.
     * Passing the id that is already playing does nothing.
     */
    public void showOtherVideo(int videoId) {
        Log.i("NewMediaFragment", "showOtherVideo 准备观看其他剧: " + videoId);

        // 检查视频ID是否与当前相同，如果相同则不需要切换
        if (videoId == this.currentVideoId) {
            Log.w("NewMediaFragment", "showOtherVideo 视频ID相同，无需切换: " + videoId);
            return;
        }
        
        // 先清除页面选择的延迟任务
        if (pageSelectHandler != null && pageSelectRunnable != null) {
            // A debounced selection from the old pager must not fire once the adapter is gone.
            pageSelectHandler.removeCallbacks(pageSelectRunnable);
            pageSelectRunnable = null;
        }
        
        // 重置当前位置
        this.mCurrentPosition = 0;
        
        // 1. 清除各种状态
        this.isPayDialogShowing = false;
        this.lastPayDialogShowTime = 0;

        // 2. 清除倒计时任务
        Log.i("NewMediaFragment", "onDestroy: 清除倒计时任务");
        clearCountdownTask();
        // Unlocks swiping, since an old feed-ad countdown may have locked it and its task is
        // cancelled just above.
        lockViewPagerScroll(false);

        // 3. 暂停所有播放器
        if (newVideoAdapter != null) {
            newVideoAdapter.pauseAllPlayers();
        }

        // 4. 停止播放统计
        stopPlayStatistics();
        // The old statistics handler and runnable are dropped and new ones created, so no tick
        // from the old drama reaches callbackWeb.
        if (playStatisticsHandler != null && playStatisticsRunnable != null) {
            playStatisticsHandler.removeCallbacks(playStatisticsRunnable);
            playStatisticsHandler = null;
            playStatisticsRunnable = null;
        }
        initPlayStatistics();

        // 5. 清除数据
        mCommandVideoList.clear();
        episodeToPositionMap.clear();
        watchedEpisodes.clear();
        watchedEpisodeCount = 0;

        // 6. 释放播放器资源
        if (newVideoAdapter != null) {
            Log.i("NewMediaFragment", "showOtherVideo: releaseAllPlayers 释放视频播放器资源");
            
            // 立即释放所有可见ViewHolder的播放器
            try {
                if (mViewPager2 != null) {
                    // Child 0 of a ViewPager2 is its internal RecyclerView. Players in the bound
                    // ViewHolders are cleared before releaseAllPlayers, so pages still on screen
                    // let go of their players at once.
                    RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
                    if (recyclerView != null) {
                        // 遍历所有可见的ViewHolder，立即释放播放器
                        for (int i = 0; i < recyclerView.getChildCount(); i++) {
                            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                            if (holder instanceof NewVideoAdapter.VideoViewHolder) {
                                NewVideoAdapter.VideoViewHolder videoHolder = (NewVideoAdapter.VideoViewHolder) holder;
                                Log.i("NewMediaFragment", "showOtherVideo: 立即释放ViewHolder[" + i + "]的播放器");
                                videoHolder.clearPlayer();
                            } else if (holder instanceof NewVideoAdapter.AdViewHolder) {
                                NewVideoAdapter.AdViewHolder adHolder = (NewVideoAdapter.AdViewHolder) holder;
                                adHolder.clearPlayer();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "showOtherVideo: 释放可见ViewHolder失败", e);
            }
            
            // releaseAllPlayers, then clearAllData, then dropping the reference: the adapter
            // empties itself before the pager lets go of it.
            newVideoAdapter.releaseAllPlayers();
            newVideoAdapter.clearAllData();
            newVideoAdapter = null;
        }

        // 7. 关闭ViewPager适配器
        if (mViewPager2 != null) {
            try {
                // Besides removing the adapter, the recycled view pool is emptied so old holders
                // cannot be rebound into the next drama's pager.
                mViewPager2.setAdapter(null); // 清除适配器
                RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
                if (recyclerView != null) {
                    recyclerView.setAdapter(null);
                    // 清除回收池中的视图
                    recyclerView.getRecycledViewPool().clear();
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "showOtherVideo: 清除ViewPager2失败", e);
            }
        }

        // 8. 释放广告资源
        // 释放加载对话框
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

        // 释放广告视图相关资源
        if (bannerView != null) {
            try {
                // 清除bannerView中的所有子视图
                bannerView.removeAllViews();
                
                // 调用SJBannerAd的destroy方法释放资源
                SJBannerAd.destroy();
                
                Log.i("NewMediaFragment", "onDestroy: 释放Banner广告资源");
            } catch (Exception e) {
                Log.e("NewMediaFragment", "释放Banner广告资源失败", e);
            }
            bannerView = null;
        }
        
        // 清除所有延迟的广告加载任务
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

        // 清除单例管理器中的监听器
        OrientationEventManager.getInstance().clearAllListeners();

        // 9. 重置状态
        closePayDialog();
        closeComment();
        closeShare();
        closeExitDialog();
        watchedEpisodeCount = 0;
        watchedEpisodes.clear();
        mEpisodeList = null;
        
        //10. 移除UI消息
        if (uiHandler != null && uiHideRunnable != null) {
            uiHandler.removeCallbacks(uiHideRunnable);
        }

        // 11. 强制垃圾回收
        Log.i("NewMediaFragment", "showOtherVideo: 强制垃圾回收");
        // Sleeps the calling thread 100 ms between two GC requests.
        System.gc();

        // 延迟一段时间再次执行GC，确保资源释放
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.gc();

        // Hides the countdown container, except in review mode, where it is never shown.
        if (countdownContainer != null && shenHeMode != 1) {
            countdownContainer.setVisibility(View.INVISIBLE);
        }
        // 清除旧剧的倒计时任务
        clearCountdownTask();

        // The new id is set only after teardown, so the cleanup above works on the old drama's
        // state.
        this.currentVideoId = videoId;
        this.startIndex = 1;

        // 设置标记，表示是从其他视频切换过来的
        fromOtherVideo = true;

        // 根据视频ID获取开始播放集数
        new Handler().postDelayed(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("videoId", currentVideoId);
            UIUtils.callbackH5ListenerWithResult("getPlayIndexByVideoId", params, "获取当前短剧最大集数", (result) -> {
                try {
                    if (result != null && !result.isEmpty() && !"null".equals(result)) {
                        startIndex = Integer.parseInt(result);
                    } else {
                        startIndex = 1;
                    }
                } catch (NumberFormatException e) {
                    startIndex = 1;
                }
                Log.i("NewMediaFragment", "showOtherVideo 设置开始播放集数: " + startIndex);
                UserManager.getInstance(mContext).getUserInfoFromH5((userInfo) -> UserManager.getInstance(mContext).getCollectListFromH5(currentVideoId, (isCollected) -> UserManager.getInstance(mContext).getLikedListFromH5(currentVideoId, (likedArray) -> {
                    mLikedEpisodes = likedArray;
                    initVideo(isCollected);
                })));
            });
        }, 300);

        Log.i("NewMediaFragment", "showOtherVideo 观看其他剧初始化完成: " + currentVideoId);
    }

    /**
     * Fetches the drama's info into a new mVideoInfo and continues with initVideoUnlock only when
     * the response code is 0. A network error closes the player; a non-zero code or a parse error
     * only logs, so the chain stops silently.
     */
    private void initVideo(boolean isCollected) {
        Log.i("NewMediaFragment", "initVideo 初始化短剧基本信息");

        // 0 or below is the state after clearVideoData, and no request is made.
        if (currentVideoId <= 0) {
            Log.e("NewMediaFragment", "initVideo 当前视频ID无效: " + currentVideoId);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(currentVideoId));

        AppServer.get("web/video/info", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {

                Log.i("NewMediaFragment", "initVideo 成功获取短剧信息: " + result.toString());

                try {
                    int code = result.getInt("code");

                    if (code == 0) {
                        org.json.JSONObject data = result.getJSONObject("data");

                        if (mVideoInfo != null) {
                            mVideoInfo = null;
                        }
                        
                        // org.json getInt and getString throw when a key is missing; the catch
                        // below logs it and the chain stops before the pager is built.
                        mVideoInfo = new NewVideoInfo();
                        mVideoInfo.setVideoId(currentVideoId);
                        mVideoInfo.setTitle(data.getString("name"));
                        mVideoInfo.setCoverImageUrl(data.getString("cover"));
                        mVideoInfo.setTotalEpisodeNumber(data.getInt("episodeNum"));
                        mVideoInfo.setDefaultUnlockEpisode(data.getInt("defaultUnlockEpisode"));
                        mVideoInfo.setDescription(data.getString("introduce"));
                        mVideoInfo.setCategoryName(data.getString("categoryName"));
                        mVideoInfo.setType(data.getInt("type"));
                        mVideoInfo.setIsEnd(data.getInt("isEnd") == 1);
                        mVideoInfo.setCollected(isCollected);
                        mVideoInfo.setFiliNum(data.getString("filiNum"));  
                        mVideoInfo.setSubscript(data.getInt("subscript")); 
                        mVideoInfo.setDisableAdUnlock(data.getInt("disableAdUnlock"));
                        
                        // isPlay缺省时默认为true
                        mVideoInfo.setIsPlay(!data.has("isPlay") || data.getBoolean("isPlay"));

                        // 设置横屏标志
                        boolean isHorizontal = data.getInt("displayType") == 1;
                        mVideoInfo.setSupportLandscape(isHorizontal);

                        // 如果当前在横屏模式但视频不支持横屏，立即切换回竖屏
                        if (isLandscapeMode && !isHorizontal) {
                            if (!switchToLandscapeMode(false)) {
                                OrientationEventManager.getInstance().notifyOrientationChanged(false);
                            }
                        }

                        // 设置标签
                        if (data.has("tags") && !data.isNull("tags")) {
                            mVideoInfo.setTags(data.getJSONArray("tags"));
                        }

                        // Only after mVideoInfo is filled does the unlock request run; every later
                        // step reads mVideoInfo.
                        initVideoUnlock();
                    } else {
                        Log.e("NewMediaFragment", "initVideo 获取短剧信息错误: " + result);
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "initVideo 数据解析失败", e);
                }
            }

            // Of the setup requests, only this one closes the player on failure.
            @Override
            public void onError(String error) {
                Log.e("NewMediaFragment", "initVideo 获取短剧信息失败: " + error);
                dismiss();
            }
        });
    }

    /**
     * Asks the server which episodes this user has unlocked, sending the stored user data and
     * uuid, then starts the recommendation and episode requests.
     */
    private void initVideoUnlock() {
        UserInfo userInfo = UserManager.getInstance(mContext).getUserInfo();

        Map<String, String> params = new HashMap<>();
        params.put("videoId", String.valueOf(currentVideoId));
        params.put("data", userInfo.getData());
        params.put("uuid", userInfo.getUuid());

        AppServer.get("web/video/getEpisodeUnlock", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                Log.i("NewMediaFragment", "initVideoUnlock 成功获取解锁信息: " + result.toString());

                try {
                    int code = result.getInt("code");

                    if (code == 0) {
                        org.json.JSONObject data = result.getJSONObject("data");
                        ArrayList<Integer> unlockEpisodes = new ArrayList<>();

                        // With no unlock array, episodes 1 through defaultUnlockEpisode - 1 count
                        // as unlocked; for example, a default of 6 gives [1, 2, 3, 4, 5], and a
                        // default of 1 or less gives an empty list.
                        if (data.has("unlock") && !data.isNull("unlock")) {
                            org.json.JSONArray unlockArray = data.getJSONArray("unlock");

                            for (int i = 0; i < unlockArray.length(); i++) {
                                unlockEpisodes.add(unlockArray.getInt(i));
                            }

                            mVideoInfo.setUnlockedEpisodes(unlockEpisodes);
                            Log.i("NewMediaFragment", "initVideoUnlock 解锁集数: " + unlockEpisodes);
                        } else {
                            for (int i = 1; i < mVideoInfo.getDefaultUnlockEpisode(); i++) {
                                unlockEpisodes.add(i);
                            }
                            mVideoInfo.setUnlockedEpisodes(unlockEpisodes);
                            Log.i("NewMediaFragment", "initVideoUnlock 没有解锁集数");
                        }
                        // Both requests are async and nothing orders their replies; the pager can
                        // be built before the recommendation list arrives.
                        initRecommendVideoList();
                        // 继续初始化剧集列表
                        initEpisodes();
                    } else {
                        Log.e("NewMediaFragment", "initVideoUnlock 获取短剧信息错误: " + result);
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "initVideoUnlock 数据解析失败", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("NewMediaFragment", "initVideoUnlock 获取短剧信息失败: " + error);
            }
        });
    }

    /**
     * Asks for one page sized to the total episode count, so a single reply holds every episode.
     */
    private void initEpisodes() {
        Map<String, String> params = new HashMap<>();
        params.put("videoId", String.valueOf(currentVideoId));
        params.put("page", "1");
        // getTotalEpisodeNumber comes from web/video/info, so the request depends on initVideo
        // having finished.
        params.put("pageSize", String.valueOf(mVideoInfo.getTotalEpisodeNumber()));

        AppServer.get("web/video/episode", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                Log.i("NewMediaFragment", "initEpisodes 成功剧集列表信息: " + result.toString());

                try {
                    int code = result.getInt("code");
                    if (code == 0) {
                        org.json.JSONObject data = result.getJSONObject("data");
                        // The order matters: initUser sets the VIP and no-ad times that initAd and
                        // initUI (through extractVideoData) read, and initAd looks up the
                        // countdown views that initViewPage2's touch interceptor checks.
                        mEpisodeList = data.getJSONArray("list");
                        initUser();
                        initAd();
                        initUI();
                    } else {
                        Log.e("NewMediaFragment", "initEpisodes 获取剧集列表错误: " + result);
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "initEpisodes 数据解析失败", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("NewMediaFragment", "initEpisodes 获取剧集列表失败: " + error);
            }
        });

    }

    /**
     * Both times come from myOptions; getLongValue gives 0 when a key is missing, which
     * UIUtils.isVIP receives as the expiry.
     */
    private void initUser() {
        vipEndTime = myOptions.getLongValue("vipEndTime");
        noAdTime = myOptions.getLongValue("noAdTime");
    }
    /**
     * Appends recommended dramas to mCommandVideoList without clearing it first; showOtherVideo
     * clears it. Review mode returns before the request. A parse error stops the loop but keeps
     * the items added so far.
     */
    private void initRecommendVideoList() {
        Map<String, String> params = new HashMap<>();
        params.put("videoId", String.valueOf(mVideoInfo.getVideoId()));        
        if(shenHeMode == 1){
            return;
        }
        AppServer.get("web/video/recommendCategoryVideo", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                Log.i("NewMediaFragment", "initRecommandVideoList 成功获取推荐短剧: " + result.toString());

                try {
                    int code = result.getInt("code");
                    if (code == 0) {
                        org.json.JSONArray data = result.getJSONArray("data");

                        for (int i = 0; i < data.length(); i++) {
                            org.json.JSONObject item = data.getJSONObject(i);

                            NewVideoInfo videoInfo = new NewVideoInfo();
                            videoInfo.setVideoId(item.getInt("id"));
                            videoInfo.setTitle(item.getString("name"));
                            videoInfo.setCoverImageUrl(item.getString("cover"));
                            videoInfo.setTotalEpisodeNumber(item.getInt("episodeNum"));
                            videoInfo.setDefaultUnlockEpisode(item.getInt("defaultUnlockEpisode"));
                            videoInfo.setDescription(item.getString("introduce"));
                            videoInfo.setCategoryName(item.getString("categoryName"));
                            videoInfo.setType(item.getInt("type"));
                            videoInfo.setIsEnd(item.getInt("isEnd") == 1);
                            videoInfo.setFiliNum(item.getString("filiNum"));  
                            videoInfo.setSubscript(item.getInt("subscript")); 
                            
                            // isPlay缺省时默认为true
                            videoInfo.setIsPlay(!item.has("isPlay") || item.getBoolean("isPlay"));

                            // 设置横屏标志
                            boolean isHorizontal = item.getInt("displayType") == 1;
                            videoInfo.setSupportLandscape(isHorizontal);

                            // 设置标签
                            if (item.has("tags") && !item.isNull("tags")) {
                                videoInfo.setTags(item.getJSONArray("tags"));
                            }

                            mCommandVideoList.add(videoInfo);
                        }
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "initRecommandVideoList 数据解析失败", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("NewMediaFragment", "initRecommandVideoList 获取推荐短剧失败: " + error);
            }
        });
    }
    /**
     * Returns the live list itself, so changes made by the caller show up here.
     */
    public ArrayList<NewVideoInfo> getCommandVideoList() {
        return mCommandVideoList;
    }
    public boolean getIsVip() {
        return UIUtils.isVIP(vipEndTime);
    }
    
    /**
     * No-ad time never applies in IAP builds, whatever noAdTime holds.
     */
    public boolean getIsNoAdTime() {
        return !isIap && UIUtils.isVIP(noAdTime);
    }
    
    /**
     * Changes only the expiry; the current pages are not rebuilt here, so callers that need ads
     * removed call cleanAdsAfterVipPayment as well.
     */
    public void setVipEndTime(long vipEndTime, boolean showToast) {
        Log.i("NewMediaFragment", "setVipEndTime 设置VIP到期时间: " + vipEndTime);
        this.vipEndTime = vipEndTime;
        if(showToast){
            UIUtils.showVipToast(mContext, "尊贵的会员，已经为您跳过全剧广告", 1);
        }
    }
    
    public long getVipEndTime() {
        return vipEndTime;
    }

    /**
     * Sets up the pay button shown when the banner is closed, reads the reward-ad settings, loads
     * the pause interstitial and the countdown views, then decides about banners. VIP users and
     * qsn mode return before mBannerAdConfig is set, so later banner checks do nothing.
     */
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

        // Reward-ad settings are read for every user, before the VIP return below, since the
        // getters above expose them to the adapter.
        rewardAdCodeId = myOptions.getString("codeId");
        isOpenRewardAd = myOptions.getIntValue("isOpenRewardAd") == 1;
        rewardAdUnlockNumber = myOptions.getIntValue("rewardAdUnlockNumber");
        rewardAdUnlockType = myOptions.getIntValue("rewardAdUnlockType");

        // initFeedAdCountdown has to run before the VIP branch, because that branch hides the
        // countdownContainer looked up there.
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
                // The toast appears for VIP users only, not in qsn mode.
                UIUtils.showVipToast(mContext, "尊贵的会员，已经为您跳过全剧广告", 1);
            }
            return;
        }
        // During no-ad time the countdown stays hidden, but the banner config below is still read.
        if (isNoAdTime) {
            if (countdownContainer != null) {
                countdownContainer.setVisibility(View.GONE);
            }
        }

        // 读取Banner广告配置
        JSONObject banners = myOptions.getJSONObject("banner");
        // The banner starts hidden; checkAndControlBannerAd shows it later, once the current
        // episode reaches banner_ad_indexs.
        if (banners != null) {
            // 只保存Banner配置
            mBannerAdConfig = banners;
            bannerView.setVisibility(View.GONE);
        }

        if (shenHeMode == 1) {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the pause interstitial. An existing mInterstitialAd is reused and only its listener is
     * set again; a new one is built only when the field is null, and that is the only point where
     * the landscape or portrait code id is chosen.
     */
    void loadInterstitialAd() {
        isInterstitialAdLoaded = false;
        if (shenHeMode == 1) {
            Log.i("NewMediaFragment", "loadInterstitialAd 当前审核中，不初始化插屏广告");
            return;
        }
        // 是否开启暂停广告
        if (!mOpenPauseAd || mPauseAdConfig == null) {
            Log.e("NewMediaFragment", "loadInterstitialAd 当前自定义插屏广告配置为空或关闭状态，不初始化暂停插屏广告");
            return;
        }

        // Missing keys give empty ids; loading goes on as long as one of the two ids is present.
        String codeId = mPauseAdConfig.containsKey("codeId") ? mPauseAdConfig.getString("codeId") : "";
        String hCodeId = mPauseAdConfig.containsKey("horizonCodeId") ? mPauseAdConfig.getString("horizonCodeId") : "";
        // 检查必要的广告ID是否存在
        if (codeId.isEmpty() && hCodeId.isEmpty()) {
            Log.e("NewMediaFragment", "loadInterstitialAd 当前自定义插屏广告ID为空，不初始化暂停插屏广告");
            return;
        }
        if (mInterstitialAd == null) {
            String trueCodeId;
            // The landscape id is used only in landscape and only when it is set; otherwise the
            // portrait id is used.
            if (isLandscapeMode && hCodeId != null && !hCodeId.isEmpty()) {
                // 横屏时，有横屏广告位ID就使用横屏广告位ID
                trueCodeId = hCodeId;
            } else {
                // 否则使用竖屏广告位ID
                trueCodeId = codeId;
            }
            mInterstitialAd = new NewSJInterstitialAd2(trueCodeId, mActivity);
        }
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
                // The eCPM result is passed to H5 through the shared callback with the current
                // episode fields added.
                callbackWeb(0, "myVideo", "getEcpm", ecpmResult, "获取插屏广告收益");
            }


            @Override
            public void onInterstitialAdClose() {
                Log.i("NewMediaFragment", "onInterstitialAdClose 插屏广告被关闭");
                // 广告关闭后重新加载广告
                reLoadInterstitialAd();
            }
        });
        // Records the orientation this load was made for; switchToLandscapeMode compares it with
        // the new mode.
        isInterstitialLandscape = isLandscapeMode;
        mInterstitialAd.loadAd();
    }

    /**
     * Loads again on the same ad object; this is only reached from the close callback set in
     * loadInterstitialAd, so mInterstitialAd exists by then.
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

        // The new format is a pause_ad object whose open_pause_ad must be 1; it stores the config
        // and loads the interstitial. The old format is a top-level boolean and stores no config,
        // so loadInterstitialAd and showDialogAd still do nothing.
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
            mOpenPauseAd = false; // 解析失败默认关闭
        }
    }


    /**
     * Opens the pay dialog. Landscape mode and the debounce check can both refuse it. The showing
     * flag is set before the network request, so taps during the request are rejected. With a
     * positive rechargeTemplateId the template is fetched first; a missing id, a non-zero code, a
     * parse error or a network error all go to showPayDialogWithDefault.
     */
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

        setPayDialogShowing(true);

        // 获取充值模板ID
        int rechargeTemplateId = myOptions.getIntValue("rechargeTemplateId");

        if (rechargeTemplateId > 0) {
            // 请求最新的充值模板
            HashMap<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(rechargeTemplateId));
            AppServer.get("web/promotion/getRechargeTemplateList", null, params, new AppServer.RequestCallback() {
                @Override
                public void onSuccess(org.json.JSONObject result) {
                    Log.i("NewMediaFragment", "showPayDialog 成功获取推广连接信息: " + result.toString());
                    try {
                        if (result.getInt("code") == 0) {
                            org.json.JSONArray data = result.getJSONArray("data");
                            // 将JSONArray转换为com.alibaba.fastjson.JSONArray
                            JSONArray fastJsonArray = new JSONArray();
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

    /**
     * Needs a non-empty product list; otherwise it clears the showing flag so later calls are not
     * blocked.
     */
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
            // A dialog that is still showing is dismissed and shown again.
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

    /**
     * Dismisses and drops the dialog only when it is showing; a hidden instance is kept and
     * reused.
     */
    public void closePayDialog() {
        Log.i("NewMediaFragment", "closePayDialog 关闭充值对话框, 充值弹窗是否开启: " + (mPayDialog != null && mPayDialog.isShowing()));
        if (mPayDialog != null && mPayDialog.isShowing()) {
            mPayDialog.dismiss();
            mPayDialog = null;
        }
    }

    /**
     * Falls back in order: the server's default Android template list, then the rechargeProducts
     * option when the request fails or returns a non-zero code.
     */
    private void showPayDialogWithDefault() {
        Log.i("NewMediaFragment", "showPayDialogWithDefault 走默认充值面板");
        com.alibaba.fastjson.JSONArray products = myOptions.getJSONArray("rechargeProducts");

        AppServer.get("web/promotion/getDefaultRechargeTemplateList", null, null, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                Log.i("NewMediaFragment", "showPayDialogWithDefault 成功获取推广连接信息: " + result.toString());
                try {
                    if (result.getInt("code") == 0) {
                        org.json.JSONObject data = result.getJSONObject("data");
                        // Items are converted from org.json to fastjson one by one, the same way
                        // as in showPayDialog.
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
        // Refuses when a dialog is already showing, when less than PAY_DIALOG_COOLDOWN has passed
        // since the last show, or when the fragment is detached or its activity is finishing. For
        // example: shown at 1000 ms and dismissed at 1200 ms, a call at 1300 ms is refused (300 <
        // 500) and a call at 1600 ms passes.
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
        // Only setting the flag to true stamps the time, so the cooldown counts from when a show
        // began, not from when the dialog was dismissed.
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

        // Looks up the countdown bar and its buttons. These references are the ones
        // handlePageSelection, showCountdownWithTime and the pager's touch interceptor depend on.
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

        // The reward-ad button is shown only outside IAP builds and when isShowRewardAd is on; its
        // label includes rewardGetNoAdTime, so a missing option labels it with 0 minutes.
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


    /**
     * Builds the pager first, because initAutoHideUI sets a touch listener on mViewPager2 and
     * reads its current page.
     */
    private void initUI() {
        Log.i("NewMediaFragment", "initUI 初始化UI");
        contentView = rootView.findViewById(R.id.webRootView);

        // 初始化ViewPager2
        initViewPage2();

        // 初始化自动隐藏UI
        initAutoHideUI();

        // 是否是从其它剧跳转过来的
        if (this.fromOtherVideo) {
            // The flag is cleared before the callbacks so this report is sent once per switch;
            // goToDrama passes the new mVideoInfo explicitly as "video".
            this.fromOtherVideo = false;
            Map<String, Object> data = new HashMap<>();
            data.put("video", mVideoInfo);
            this.callbackWeb(0, "myVideo", "goToDrama", data, "观看其它剧：" + mVideoInfo.getTitle());
            this.callbackWeb(0, "myVideo", "changeVideo", new HashMap<>(), "");
        }
    }

    /**
     * 设置ViewPager2位置，并延迟处理页面选择逻辑
     */
    public void setCurrentItem(int position, boolean smoothScroll) {
        // Jumps to a position and, after a delay, runs handlePageSelection there. Calls before the
        // pager exists or with an out-of-range position are ignored.
        Log.i("NewMediaFragment", "setCurrentItem 设置ViewPager2位置: " + position + "，切换到第" + (position + 1) + "集");
        if (mViewPager2 == null || newVideoAdapter == null) {
            Log.e("NewMediaFragment", "setCurrentItem: ViewPager2或Adapter未初始化");
            return;
        }
        if (position < 0 || position >= newVideoAdapter.getItemCount()) {
            Log.e("NewMediaFragment", "setCurrentItem: 无效的position: " + position);
            return;
        }

        // 目标位置已创建ViewHolder时，先刷新状态并隐藏VIP锁
        RecyclerView.ViewHolder targetViewHolder = ((RecyclerView) mViewPager2.getChildAt(0)).findViewHolderForAdapterPosition(position);
        // A ViewHolder exists only if the target page is already laid out; if it is, its status is
        // refreshed and the lock is hidden before the jump, and handlePageSelection shows the lock
        // again if it is still needed.
        if (targetViewHolder instanceof NewVideoAdapter.VideoViewHolder) {
            NewVideoAdapter.VideoViewHolder videoViewHolder = (NewVideoAdapter.VideoViewHolder) targetViewHolder;
            videoViewHolder.updateUIStatus();
            videoViewHolder.hideVipLock();
        }

        mViewPager2.setCurrentItem(position, smoothScroll);
        // Page handling is posted 1500 ms after an animated jump and 100 ms after an instant one,
        // so the target ViewHolder has been bound before handlePageSelection looks it up.
        Log.e("NewMediaFragment", "setCurrentItem: 设置位置完成，准备处理页面选择逻辑, position=" + position + ", animate=" + smoothScroll);

        // 动画切换时等待更久，确保切换完成
        new Handler().postDelayed(() -> {
            Log.e("NewMediaFragment", "setCurrentItem: 开始处理页面选择逻辑");
            handlePageSelection(position);
        }, smoothScroll ? 1500 : 100);
    }

    //滑动VIewPage
    private void initViewPage2() {
        // Builds the list (episodes plus any feed ads) from mEpisodeList before touching views;
        // this call also fills episodeToPositionMap.
        Log.i("NewMediaFragment", "initViewPage2 initViewPager2 初始化视频滑动控件");
        List<NewVideoInfo> videoDataList = extractVideoData(mEpisodeList);
        mViewPager2 = rootView.findViewById(R.id.viewpager2);
        if (mViewPager2 == null) {
            Log.e("NewMediaFragment", "initViewPage2 ViewPager2未找到，请检查布局文件");
            return;
        }
        // 设置ViewPager2
        mViewPager2.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // One offscreen page on each side keeps the next episode bound while limiting how many
        // players are alive.
        mViewPager2.setOffscreenPageLimit(1);

        try {
            // 获取 RecyclerView，用于控制滚动
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // Turns off the item view cache and limits the pool to 2 views of type 0, so few
            // holders, and their players, stay around off screen.
            if (recyclerView != null) {
                // 关闭ItemView缓存
                recyclerView.setItemViewCacheSize(0);
                // 限制回收池大小
                recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 2);

                // 添加滚动控制
                recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    // While the countdown bar is visible and its text is not yet the finished text
                    // set at the end of showCountdownWithTime, every touch is intercepted, so the
                    // page cannot be swiped. The toast shows only on ACTION_DOWN, so there is one
                    // toast per gesture.
                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        // 检查倒计时容器的显示状态和文本内容
                        if(countdownContainer != null && countdownContainer.getVisibility() == View.VISIBLE
                                && countdownSecondsText != null
                                && !countdownSecondsText.getText().toString().equals("上滑继续观看")) {

                            // 只在DOWN事件时显示提示，避免重复显示
                            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                                // 显示提示Toast
                                UIUtils.showToast(mContext, "倒计时结束后可滑动");
                            }

                            // 拦截事件，阻止滚动
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "initViewPage2 设置滚动模式失败", e);
        }

        // 设置适配器
        newVideoAdapter = new NewVideoAdapter(videoDataList);
        // The adapter gets both the fragment and the pager, since it calls back into this class
        // for ads, locks and statistics.
        newVideoAdapter.setFragment(this);  // 设置Fragment引用
        newVideoAdapter.setViewPager2(mViewPager2);
        mViewPager2.setAdapter(newVideoAdapter);
        // 获取请求的起始index
        int startIndex = this.startIndex; // 默认使用界面传递的起始集数
        try {
            // The index option applies only when drama_id matches the current drama, that is, the
            // drama the player first opened; a drama reached through showOtherVideo uses the H5
            // start episode. An index of 0 or below is ignored.
            if (myOptions.containsKey("index")&&(myOptions.getIntValue("drama_id")==currentVideoId)) {
                int requestedIndex = myOptions.getIntValue("index");
                Log.i("NewMediaFragment", "initViewPage2 请求的起始index: " + requestedIndex);
                if (requestedIndex > 0) {
                    startIndex = requestedIndex;
                    Log.i("NewMediaFragment", "从第 " + requestedIndex + " 集开始播放");
                }
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "解析起始index失败，使用默认值0", e);
        }

        // 在数据重新加载后恢复位置
        if (startIndex > 1) {
            // 使用 post 确保在 ViewPager2 布局完成后再设置位置
            final int finalIndex = startIndex; // 创建final变量供lambda使用

            // Posted so it runs after the pager's first layout. The episode is mapped to a
            // position through the ad-shifted map; for example, with an ad after episode 5,
            // episode 8 is at position 8, and episode 6 is at position 6.
            mViewPager2.post(() -> {
                int positionToSet = getPositionForEpisode(finalIndex);
                setCurrentItem(positionToSet, false);
            });
        } else
        {
            // Episode 1 is always at position 0, so page handling runs directly without
            // setCurrentItem.
            mViewPager2.post(() -> {
                    handlePageSelection(0);

            });
        }

        // 添加页面变化监听
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Debounce delay in milliseconds.
            private static final long DEBOUNCE_TIME = 200; // 防抖时间

            // Each selection cancels the previous pending task and schedules a new one 200 ms
            // later. It runs only if the position is still the current item and differs from the
            // last handled one, so quick flings and repeated selections are handled once.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.i("NewMediaFragment", "onPageSelected: position=" + position);

                // 取消之前的延迟处理
                if (pageSelectRunnable != null) {
                    pageSelectHandler.removeCallbacks(pageSelectRunnable);
                }

                // 防抖处理
                pageSelectRunnable = () -> {
                    // 检查位置是否已经改变
                    if (position == mViewPager2.getCurrentItem() &&
                            position != mCurrentPosition) {
                        Log.i("NewMediaFragment", "防抖后确认位置: " + position);
                        pendingPosition = position;
                        handleScrollIdle();
                    }
                };

                pageSelectHandler.postDelayed(pageSelectRunnable, DEBOUNCE_TIME);
            }
            //用于监听ViewPager2页面滚动状态变化
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging shows the overlay and cancels any pending selection; idle and settling
                // states are not handled here, and the next onPageSelected schedules new work.
                super.onPageScrollStateChanged(state);
                Log.i("NewMediaFragment", "initViewPage2 onPageScrollStateChanged = " + state);
                // 处理页面滚动状态变化
                // 1 正在被用户拖拽 初始化 = 状态 SCROLL_STATE_DRAGGING
                // 0 空闲状态 释放手指或滚动结束 = 状态 SCROLL_STATE_IDLE
                // 2 自动滚动 滚动过程中 SCROLL_STATE_SETTLING
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    isDragging = true;
                    showUI();
                    // 拖动时取消待处理的页面选择
                    if (pageSelectRunnable != null) {
                        pageSelectHandler.removeCallbacks(pageSelectRunnable);
                    }
                }
            }
        });
    }

    /**
     * 处理滚动停止后的逻辑
     */

    private void handleScrollIdle() {
        //处理滚动停止后的逻辑，确保当前位置有视频在播放
        if (pendingPosition == -1) return;

        // Takes the newest current item if the page moved after the debounce, pauses every player,
        // then 50 ms later calls setCurrentItem, which posts handlePageSelection 100 ms after
        // that. From the swipe settling, a page is handled after about 200 + 50 + 100 ms.
        int currentPending = pendingPosition;  // 保存当前值
        int currentPosition = mViewPager2.getCurrentItem();

        if (currentPending != currentPosition) {
            Log.w("NewMediaFragment", "handleScrollIdle: 位置已改变 pending=" + currentPending + ", current=" + currentPosition);
            pendingPosition = currentPosition;  // 使用最新位置
        }

        // 确保之前的播放器完全释放
        if (newVideoAdapter != null) {
            newVideoAdapter.pauseAllPlayers();
        }

        // 添加延迟确保ViewHolder已经准备就绪
        new Handler().postDelayed(() -> {
            // pendingPosition is read when the task runs, not when it was posted, and is reset to
            // -1 so the same page is not handled twice.
            if (pendingPosition != -1) {
                setCurrentItem(pendingPosition, false);
                // 清空pendingPosition，避免重复处理
                pendingPosition = -1;
            }
        }, 50);

        // 重置自动隐藏计时器
        resetAutoHideTimer();

    }

    /**
     *  用于处理ViewPager2页面选择的逻辑
     */
    private void handlePageSelection(int position) {
        // Core per-page logic. It records the position and scroll direction, rebuilds the list if
        // no-ad time has run out, then either shows a feed ad or plays the episode and decides
        // whether to lock it. Watch statistics, auto-collect, the H5 play event, the banner and
        // the overlay timer all follow. Direction example: last position 4 and new position 3
        // gives "prev".
        Log.i("NewMediaFragment", "handlePageSelection 处理页面选择: " + position);

        // 根据position变化确定滑动方向
        String direction = (position < mCurrentPosition) ? "prev" : "next";
        mCurrentPosition = position;
        // 检查免广告时间是否过期
        if (!getIsNoAdTime() && isNoAdFlag) {
            // No-ad time has just run out: the list is rebuilt with ads at the same episode and
            // the method returns. reInitEpisodesWithAds then posts another handlePageSelection,
            // this time with isNoAdFlag already false.
            Log.i("NewMediaFragment", "handlePageSelection 免广告时间已过期，重新初始化剧集列表");
            isNoAdFlag = false;

            NewVideoInfo current = getCurrentEpisodeInfo();
            if (current == null) {
                Log.e("NewMediaFragment", "handlePageSelection: 无法获取当前集数信息");
                return;
            }

            int currentEpisode = current.getEpisodeNumber();
            Log.i("NewMediaFragment", "handlePageSelection: 免广告时间已过期，当前播放集数: " + currentEpisode + "，准备重新初始化");

            pausePlay();
            reInitEpisodesWithAds(currentEpisode);
            return;
        }

        if (newVideoAdapter == null) {
            Log.e("NewMediaFragment", "handlePageSelection: Adapter未初始化");
            return;
        }

        // 暂停当前播放的视频
        if (newVideoAdapter.getPlayingPosition() != -1) {
            Log.i("NewMediaFragment", "handlePageSelection 暂停当前播放的视频: " + newVideoAdapter.getPlayingPosition());
            newVideoAdapter.pauseCurrentVideo();
        }
        // 检查ViewHolder是否已创建
        RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
        // The holder can be null when the page is not bound yet; the ad branch then shows nothing,
        // and the video branch starts statistics without lock checks.
        RecyclerView.ViewHolder currentViewHolder = recyclerView.findViewHolderForAdapterPosition(position);

        // 获取当前位置的视频信息
        NewVideoInfo currentVideo = newVideoAdapter.getVideoInfoAt(position);
        if (currentVideo == null) {
            Log.e("NewMediaFragment", "handlePageSelection: 无法获取当前位置的视频信息");
            return;
        }

        // 判断是否是广告
        if (currentVideo.isAd()) {
            Log.i("NewMediaFragment", "handlePageSelection 当前位置是广告，不播放视频");

            // 显示广告
            if (currentViewHolder instanceof NewVideoAdapter.AdViewHolder) {
                // The countdown text is blanked unless it already holds the finished text.
                if (countdownSecondsText!=null && !countdownSecondsText.getText().toString().equals("上滑继续观看")){
                    countdownSecondsText.setText("");
                }

                // The adapter gets the scroll direction along with the holder and position when it
                // shows the feed ad.
                newVideoAdapter.showFeedAd((NewVideoAdapter.AdViewHolder) currentViewHolder, position, direction);
            }

            // 调整UI状态-广告强制不隐藏控件
            if (countdownContainer!=null &&countdownContainer.getVisibility() == View.GONE){
                // A countdown bar that is gone is shown again only when its text is the finished
                // text.
                if ( countdownSecondsText!=null){ if(countdownSecondsText.getText().toString().equals("上滑继续观看")){
                    countdownContainer.setVisibility(View.VISIBLE);
                }}

            }
            // 广告页面暂停统计
            stopPlayStatistics();
        } else {
            // 播放视频
            // 调整UI状态-隐藏倒计时控件
            if (countdownContainer!=null && countdownContainer.getVisibility() == View.VISIBLE){
                // A normal episode never shows the countdown bar.
                countdownContainer.setVisibility(View.GONE);
            }

            newVideoAdapter.playVideo(position);
            Log.i("NewMediaFragment", "handlePageSelection 当前位置是视频，播放视频: " + position);

            // 检查是否需要解锁
            //currentVideo 是 NewVideoInfo类
            int episodeNumber = currentVideo.getEpisodeNumber();//currentVideo.getEpisodeNumber 当前集数
            if (currentViewHolder instanceof NewVideoAdapter.VideoViewHolder){
                //超出VIP部分处理
                NewVideoAdapter.VideoViewHolder videoViewHolder = (NewVideoAdapter.VideoViewHolder)currentViewHolder;

                // IAP: the episode plays when it is unlocked, the user is VIP or review mode is
                // on. Otherwise coins are tried, and when they fall short the lock and pay dialog
                // appear and statistics stop.
                if(isIap){
                    // IAP 模式的处理逻辑
                    if (mVideoInfo.isEpisodeUnlocked(episodeNumber) ||getIsVip() || shenHeMode == 1) {
                        // 已经解锁，或者是VIP用户，或者是审核模式，隐藏VIP锁
                        videoViewHolder.hideVipLock();
                        // 开始播放统计
                        startPlayStatistics();
                    } else {
                        // 尝试使用K币解锁
                        boolean unlocked = useCoinUnlock(currentVideo);

                        if (unlocked) {
                            // K币解锁成功，隐藏VIP锁
                            videoViewHolder.hideVipLock();
                            startPlayStatistics();
                        } else {
                            // K币不足，显示VIP锁
                            videoViewHolder.showVipLock();

                            // 弹出充值对话框
                            if (canShowPayDialog()) {
                                Log.i("NewMediaFragment", "handlePageSelection: 需要解锁，显示充值对话框");
                                showPayDialog();
                            } else {
                                Log.i("NewMediaFragment", "handlePageSelection: 需要解锁，但对话框已在显示或冷却中，跳过");
                            }

                            // VIP页面暂停统计
                            stopPlayStatistics();
                        }
                    }
                }
                else {
                    // Ad model: only member dramas lock, and only from defaultUnlockEpisode on for
                    // non-VIP users; with a default of 10, episodes 1 to 9 play and 10 onward
                    // lock.
                    int defaultLockEpisode = mVideoInfo.getDefaultUnlockEpisode();
                    if (!mVideoInfo.isMemberDrama() || getIsVip() || episodeNumber < defaultLockEpisode ) {
                        // 已经解锁
                        videoViewHolder.hideVipLock();
                        // 开始播放统计
                        startPlayStatistics();
                    } else {
                        // 广告模式，需要VIP才能观看
                        videoViewHolder.showVipLock();
                        // showPayDialog applies its own debounce, so a locked page reached again
                        // within 500 ms does not open a second dialog; the toast still appears.
                        showPayDialog();
                        UIUtils.showToast(mContext, "当前集为VIP集，开通VIP继续观看");
                        stopPlayStatistics();
                    }
                }
            }else {
                startPlayStatistics();
            }
            // Runs for every non-ad page, locked or not, so locked episodes also count toward
            // auto-collect.
            checkAutoCollect(episodeNumber);
        }
        // 统一回调界面刷新信息
        callbackWeb(0, "myVideo", "onDPVideoPlay", new HashMap<>(), "");
        //检查是否需要控制横幅广告
        checkAndControlBannerAd(position);

        // 显示UI并重置自动隐藏计时器
        showUI();
        // Every handled page shows the overlay and restarts the hide timer; resetAutoHideTimer
        // does not schedule a hide on ad pages.
        resetAutoHideTimer();
    }

    /**
     * Unlocks one episode with coins when the balance covers its price. Example: 250 coins and a
     * price of 100 leave 150, the episode is unlocked and H5 is told 100 coins were spent. 99
     * coins against 100 returns false and nothing changes. The price defaults to 100 when the
     * episode JSON has none.
     */
    private boolean useCoinUnlock(NewVideoInfo videoInfo) {
        UserManager userManager = UserManager.getInstance(mContext);
        UserInfo userInfo = userManager.getUserInfo();

        if (userInfo == null) {
            Log.e("NewMediaFragment", "useCoinUnlock 用户信息未找到，无法解锁");
            return false;
        }

        int episodeNumber = videoInfo.getEpisodeNumber();
        int userKCoin = userInfo.getKCoin();
        int requiredKCoin = videoInfo.getUnlockNeedKCoin();

        Log.i("NewMediaFragment", "useCoinUnlock 解锁第" + episodeNumber + "集, 当前K币: " +
                userKCoin + ", 解锁需要K币: " + requiredKCoin);

        // 检查K币是否足够
        if (userKCoin >= requiredKCoin) {
            // 扣除K币
            userManager.ChangeKCoin(-requiredKCoin);
            Log.i("NewMediaFragment", "useCoinUnlock K币解锁第" + episodeNumber + "集成功，扣除K币: " + requiredKCoin);

            // 记录解锁信息
            unlockEpisode(episodeNumber, true);

            // 回调通知前端K币解锁成功
            Map<String, Object> unlockData = new HashMap<>();
            unlockData.put("k_coin", requiredKCoin);
            callbackWeb(0, "myVideo", "unlockWithKCoin", unlockData, "");
            return true;
        } else {
            Log.w("NewMediaFragment", "useCoinUnlock K币不足，无法解锁第" + episodeNumber + "集");
            return false;
        }
    }

    private void unlockEpisode(int episodeNumber, boolean saveToCache) {
        // Adds the episode to mVideoInfo's unlocked list, so later isEpisodeUnlocked checks in
        // handlePageSelection and adUnlockEpisode pass.
        mVideoInfo.addUnlockedEpisode(episodeNumber);//加入已解锁集数
    }

    /**
     * Builds the pager list from the episode array, sets like state from mLikedEpisodes, and fills
     * episodeToPositionMap. Any parse failure is logged, and whatever list was built up to that
     * point is returned.
     */
    private List<NewVideoInfo> extractVideoData(org.json.JSONArray jsonArray) {
        List<NewVideoInfo> videoList = new ArrayList<>();
        // 用于记录广告插入点的集数索引
        List<Integer> adPositions = new ArrayList<>();

        // 保存推荐广告的配置信息，以便后续使用
        String adCodeId = "";
        // Defaults used when feed_ad leaves them out: an ad every 3 episodes starting after
        // episode 5, and skipping a slot that already holds an ad.
        boolean openPlayAd = false;
        int adInterval = 3; // 广告间隔
        int adStart = 5; // 开始广告的集数
        boolean isRemoveAdAfterUnlock = true;

        try {
            android.util.Log.i(TAG, "extractVideoData 当前剧集列表数据" + jsonArray.toString());
            // 检查是否需要添加广告
            boolean isMemberDrama = mVideoInfo.isMemberDrama();
            boolean isNoAdTime = getIsNoAdTime();

            // VIP, no-ad time, a member drama, review mode and qsn mode each turn feed ads off.
            // Only the no-ad case sets isNoAdFlag, so handlePageSelection can notice when it runs
            // out.
            if (getIsVip() || isNoAdTime || isMemberDrama || shenHeMode == 1 || qsnMode) {
                // 如果是会员或者是会员剧，完全禁用视频流广告
                if (isNoAdTime) {
                    isNoAdFlag = true;
                }
                android.util.Log.i(TAG, "当前用户是VIP，禁用信息流广告");
                openPlayAd = false;
            } else {
                // Countdown settings are read before the codeId check, so they change even when
                // ads end up disabled for lack of an id.
                if (myOptions.containsKey("feed_ad")) {
                    // 获取推荐广告配置，但不立即添加到列表
                    JSONObject feedAdConfig = myOptions.getJSONObject("feed_ad");
                    openPlayAd = feedAdConfig.getIntValue("open_feed_ad") == 1;
                    mIsOpenCountdown = feedAdConfig.getBooleanValue("isOpenCountdown");
                    mCountDownTime = feedAdConfig.getIntValue("countDownTime");
                    adCodeId = feedAdConfig.getString("codeId");

                    // getString returns null when "codeId" is absent; that is treated like an
                    // empty ID.
                    if (adCodeId != null && !adCodeId.isEmpty()) {
                        if (feedAdConfig.containsKey("feed_ad_indexs")) {
                            adInterval = feedAdConfig.getIntValue("feed_ad_indexs");
                        }
                        if (feedAdConfig.containsKey("feed_ad_start")) {
                            adStart = feedAdConfig.getIntValue("feed_ad_start");
                        }
                        if (feedAdConfig.containsKey("feed_ad_remove")) {
                            isRemoveAdAfterUnlock = feedAdConfig.getIntValue("feed_ad_remove") == 1;
                        }
                    } else {
                        adCodeId = "";
                        openPlayAd = false;
                    }
                } else {
                    adCodeId = "";
                    openPlayAd = false;
                }
            }

            // 获取总集数
            int totalEpisodes = jsonArray.length();

            // 首先处理所有剧集数据
            for (int i = 0; i < jsonArray.length(); i++) {
                // The episode number comes from sort (1 when missing), not from the array index,
                // so gaps or other orders in the server data carry into the map.
                org.json.JSONObject item = jsonArray.getJSONObject(i);
                // 从集数数据中直接获取集数，而不是使用索引
                int episodeNumber = item.optInt("sort", 1); // 默认第一集

                // Optional fields default to an empty URL, id 0 and zero counts; price defaults to
                // 100.
                NewVideoInfo videoInfo = new NewVideoInfo();
                videoInfo.setVideoUrl(item.optString("url", ""));
                videoInfo.setEpisodeId(item.optInt("id", 0));
                videoInfo.setLikeNum(item.optInt("likedNum", 0));
                videoInfo.setShareNum(item.optInt("shareNum", 0));
                videoInfo.setCollectNum(item.optInt("collectNum", 0));
                videoInfo.setUnlockNeedKCoin(item.optInt("price", 100));

                // 设置为从1开始的实际集数
                videoInfo.setEpisodeNumber(episodeNumber);

                // 检查当前集是否在收藏列表中,如果在收藏列表中，设置为已收藏

                if (mLikedEpisodes.contains(episodeNumber)) {
                    // An episode counts as liked only if its number is in the H5 liked list
                    // gathered before initVideo.
                    videoInfo.setLiked(true);
                } else {
                    videoInfo.setLiked(false);
                }
                // Landscape support is copied from the drama onto each episode.
                videoInfo.setSupportLandscape(mVideoInfo.isSupportLandscape());
                videoList.add(videoInfo);

                // 添加到映射表中
                episodeToPositionMap.put(episodeNumber, videoList.size() - 1);

                // 判断是否是广告插入点
                // 确保至少有一集视频在广告前面，且广告不是最后一项
                if (openPlayAd && episodeNumber >= adStart && (episodeNumber - adStart) % adInterval == 0) {
                    // 确保不是最后一个位置
                    if (episodeNumber < totalEpisodes) {
                        // Records the index just after this episode, before any ad is inserted.
                        // Example with start 5, interval 3 and 12 episodes: episodes 5, 8 and 11
                        // qualify, giving slots 5, 8 and 11; with 11 episodes, episode 11 is left
                        // out because it is the last.
                        adPositions.add(videoList.size()); // 记录广告应插入的位置
                    }
                }
            }

            // 如果需要显示广告，从后向前添加广告
            if (openPlayAd) {
                // 创建一个临时的映射表，用于存储更新后的映射
                Map<Integer, Integer> updatedMap = new HashMap<>();

                // 从后向前插入广告位置，这样不会影响前面已计算好的位置
                for (int i = adPositions.size() - 1; i >= 0; i--) {
                    // Slots are filled from the last to the first, so each recorded index still
                    // points just after its episode; the final layout for the example is episodes
                    // 1-5 at 0-4, an ad at 5, episodes 6-8 at 6-8, an ad at 9, episodes 9-11 at
                    // 10-12, an ad at 13 and episode 12 at 14.
                    int position = adPositions.get(i);
                    // 防御性编程：确认插入位置有效
                    if (isRemoveAdAfterUnlock) {
                        // With the remove flag on, a slot that already holds an ad is skipped.
                        if (position < videoList.size() && videoList.get(position).isAd()) {
                            continue; // 如果当前位置已经是广告，则跳过
                        }
                    }
                    NewAdVideoInfo adInfo = new NewAdVideoInfo();
                    adInfo.setAdCodeId(adCodeId);
                    videoList.add(position, adInfo);

                    // 更新映射表，将位置信息加1
                    for (Map.Entry<Integer, Integer> entry : episodeToPositionMap.entrySet()) {
                        int episodeNum = entry.getKey();
                        int originalPos = entry.getValue();
                        if (originalPos >= position) {
                            updatedMap.put(episodeNum, originalPos + 1);
                        } else {
                            updatedMap.put(episodeNum, originalPos);
                        }
                    }
                    // 替换旧的映射表
                    episodeToPositionMap = updatedMap;
                    // 为下一次迭代准备新的映射表
                    updatedMap = new HashMap<>(episodeToPositionMap);
                }
            }

            // An exception anywhere above is logged and the partly built list, with the map
            // matching what was built so far, is returned as it is.
            android.util.Log.i(TAG, "视频总数: " + videoList.size());
        } catch (Exception e) {
            android.util.Log.e(TAG, "解析myOptions失败", e);
        }

        return videoList;
    }


    /**
     * 检查并控制Banner广告显示
     * 根据集数配置决定是否显示Banner广告
     */
    private void checkAndControlBannerAd(int currentPosition) {
        // 如果审核中，不处理Banner广告
        if (shenHeMode == 1) {
            // Review mode leaves the banner as it is; initAd already hid it.
            Log.i(TAG, "checkAndControlBannerAd 当前审核中，不显示Banner广告");
            return;
        }

        boolean isVip = getIsVip();

        // VIP and qsn users only ever have the banner hidden here, never shown.
        if (isVip || qsnMode) {
            if (bannerView != null && bannerView.getVisibility() != View.GONE) {
                Log.i(TAG, "checkAndControlBannerAd 当前用户是VIP，隐藏banner广告 isVip: " + isVip + ", 青少年模式: " + qsnMode);
                bannerView.setVisibility(View.GONE);
            }
            return;
        }

        if (mBannerAdConfig == null || bannerView == null) {
            return;
        }

        // 检查是否开启了Banner广告
        int openBanner = mBannerAdConfig.getIntValue("open_banner");
        // A banner that is not open, or has no code id, is hidden and never loaded.
        String codeId = mBannerAdConfig.getString("codeId");

        // A missing codeId gives null here, which is treated like an empty ID.
        if (openBanner != 1 || codeId == null || codeId.isEmpty()) {
            // 如果关闭了Banner广告，确保隐藏
            if (bannerView.getVisibility() != View.GONE) {
                Log.i(TAG, "checkAndControlBannerAd banner广告配置为关闭状态，隐藏banner广告");
                bannerView.setVisibility(View.GONE);
            }
            return;
        }

        // 获取当前视频信息
        NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
        // Ad pages leave the banner as it is, so a banner that showed on the episode before stays.
        if (videoInfo == null || videoInfo.isAd()) {
            return;
        }

        // 获取当前集数
        int currentEpisode = videoInfo.getEpisodeNumber();

        // 从配置中读取开始显示的集数索引
        int bannerStartIndex = mBannerAdConfig.getIntValue("banner_ad_indexs");

        // The banner shows from episode banner_ad_indexs on; with 3, episodes 1 and 2 hide it. A
        // missing key reads as 0, so every episode shows it.
        Log.i(TAG, "checkAndControlBannerAd 检查banner广告显示: " +
                "当前集数=" + currentEpisode + ", 限制集数=" + bannerStartIndex);

        // 判断是否应该显示Banner广告
        if (currentEpisode >= bannerStartIndex) {
            // 当前集数大于等于配置的限制集数，显示Banner广告
            if (bannerView.getVisibility() != View.VISIBLE) {
                Log.i(TAG, "checkAndControlBannerAd 当前集数 " + currentEpisode + " 大于等于 " + bannerStartIndex + "，显示banner广告");
                // The ad is loaded only when the banner goes from hidden to visible, so moving
                // between episodes that both show it does not reload it.
                bannerView.setVisibility(View.VISIBLE);

                // 加载Banner广告
                SJBannerAd.showBannerAd(SJActivity.getCurrentContext(), mBannerAdConfig, "openDramaDetailVC", bannerView);

            } else {
                Log.i(TAG, "checkAndControlBannerAd banner广告已经显示，无需重复显示");
            }
        } else {
            // 当前集数小于配置的限制集数，隐藏Banner广告
            if (bannerView.getVisibility() != View.GONE) {
                Log.i(TAG, "checkAndControlBannerAd 当前集数 " + currentEpisode + " 小于 " + bannerStartIndex + "，隐藏banner广告");
                bannerView.setVisibility(View.GONE);
            } else {
                Log.i(TAG, "checkAndControlBannerAd banner广告已经隐藏，无需重复隐藏");
            }
        }
    }

    /**
     * 根据集数获取对应的列表位置
     *
     * @param episodeNumber 集数
     * @return 对应的列表位置，如果找不到则返回一个安全的默认值
     */
    public int getPositionForEpisode(int episodeNumber) {
        // 首先从映射表中查找精确位置
        if (episodeToPositionMap != null && episodeToPositionMap.containsKey(episodeNumber)) {
            // The map is the main source, since ad pages shift positions.
            int actualPosition = episodeToPositionMap.get(episodeNumber);
            android.util.Log.i(TAG, "getPositionForEpisode: 集数 " + episodeNumber + " 对应位置 " + actualPosition);
            return actualPosition;
        }

        // 如果映射表中没有，尝试通过遍历查找
        if (newVideoAdapter != null) {
            // If the map misses, the adapter is scanned for a non-ad page with that number, and
            // the result is stored in the map.
            for (int i = 0; i < newVideoAdapter.getItemCount(); i++) {
                NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(i);
                if (videoInfo != null && !videoInfo.isAd() && videoInfo.getEpisodeNumber() == episodeNumber) {
                    android.util.Log.i(TAG, "getPositionForEpisode: 通过查找，集数 " + episodeNumber + " 对应位置 " + i);
                    episodeToPositionMap.put(episodeNumber, i); // 更新映射表
                    return i;
                }
            }
        }

        // 如果都找不到，回退到按集数估算位置
        android.util.Log.w(TAG, "getPositionForEpisode: 找不到集数 " + episodeNumber + " 的匹配位置，使用估算值");
        // Last resort: treats the list as if it had no ads, so episode 7 gives 6 and episode 0 or
        // below gives 0.
        return Math.max(0, episodeNumber - 1); // 默认第一集在位置0
    }


    /**
     * 带指定秒数的显示倒计时UI
     *
     * @param seconds 倒计时秒数
     */
    public void showCountdownWithTime(int seconds) {
        // Shows the countdown bar, locks user swipes and counts down once a second. With 5
        // seconds: the first run happens at once and shows 4, then 3, 2 and 1 follow a second
        // apart, and one second after 1 the finished text appears and swiping unlocks, about 4
        // seconds in all. A value of 1 or less finishes at once. Review mode never shows it.
        if (countdownContainer == null || countdownSecondsText == null || shenHeMode == 1) {
            android.util.Log.e(TAG, "showCountdownWithTime 倒计时UI未初始化");
            return;
        }

        android.util.Log.i(TAG, "showCountdownWithTime 显示倒计时: " + seconds + "秒");

        // 直接显示容器，不需要动画效果
        if (countdownContainer.getVisibility() != View.VISIBLE) {
            countdownContainer.setVisibility(View.VISIBLE);
        }

        lockViewPagerScroll(true);
        // 清除可能存在的旧Runnable
        clearCountdownTask();

        // 创建新的Handler
        countdownHandler = new Handler();

        // A one-element array lets the anonymous Runnable change the count it captures.
        final int[] remainingSeconds = new int[]{seconds};

        // 创建新的Runnable
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (remainingSeconds[0] > 1) {
                    remainingSeconds[0]--;
                    updateCountdownText(remainingSeconds[0]);
                    // Re-posts itself each second; clearCountdownTask stops the chain by removing
                    // this runnable from countdownHandler.
                    countdownHandler.postDelayed(this, 1000); // 每秒更新一次
                } else {
                    // 倒计时结束
                    if (countdownSecondsText != null) {
                        countdownSecondsText.setText("上滑继续观看");
                    }
                    lockViewPagerScroll(false);
                    android.util.Log.i(TAG, "倒计时结束，更新文本并解锁滑动");
                }
            }
        };

        // 立即开始倒计时
        countdownHandler.post(countdownRunnable);
    }

    /**
     * 清除倒计时任务
     */
    private void clearCountdownTask() {
        // Stops the tick chain only; hiding the bar and unlocking swipes are left to the callers,
        // and a finished countdown leaves its text in place.
        if (countdownHandler != null && countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
            android.util.Log.i(TAG, "clearCountdownTask 清除倒计时任务");
        }
    }

    /**
     * 更新倒计时文本
     */
    private void updateCountdownText(int seconds) {
        android.util.Log.i(TAG, "updateCountdownText 更新倒计时文本: 剩余秒数 = " + seconds);

        // Skips the update once the fragment has left its activity or the view has been dropped.
        if (countdownSecondsText == null || !isAdded()) {
            return;
        }

        // 使用try-catch防止可能的异常导致Runnable停止
        try {
            countdownSecondsText.setText(seconds + "秒 上滑继续观看");
        } catch (Exception e) {
            android.util.Log.e(TAG, "更新倒计时文本失败", e);
        }
    }

    /**
     * 锁定或解锁ViewPager2滑动
     * 在播放广告时禁止用户上滑
     *
     * @param lock true表示锁定滑动，false表示解锁滑动
     */
    public void lockViewPagerScroll(boolean lock) {
        // setUserInputEnabled blocks user swipes only; setCurrentItem still moves the pager while
        // it is locked.
        android.util.Log.i(TAG, "lockViewPagerScroll 锁定ViewPager2滑动: " + lock);
        if (mViewPager2 != null) {
            try {
                mViewPager2.setUserInputEnabled(!lock);
            } catch (Exception e) {
                android.util.Log.e(TAG, "设置ViewPager2滑动状态失败", e);
            }
        }
    }

    /**
     * Pauses only the current page's player, and only when that page is a bound video holder; ad
     * pages and unbound pages are skipped.
     */
    public void pausePlay() {
        android.util.Log.i(TAG, "pausePlay 暂停视频播放");
        if (mViewPager2 == null || newVideoAdapter == null) {
            android.util.Log.e(TAG, "pausePlay 视图或适配器为空，无法暂停");
            return;
        }

        try {
            int currentPosition = mViewPager2.getCurrentItem();
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            if (recyclerView != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
                if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                    NewVideoAdapter.VideoViewHolder videoViewHolder = (NewVideoAdapter.VideoViewHolder) viewHolder;
                    videoViewHolder.pauseVideo(); // 调用VideoViewHolder的pauseVideo方法暂停视频
                } else {
                    android.util.Log.w(TAG, "pausePlay 当前ViewHolder不是VideoViewHolder类型");
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "pausePlay 暂停视频失败", e);
        }
    }

    /**
     * Shows the pause interstitial only when it has finished loading; otherwise it only logs, and
     * the next load is started by the ad's close callback, not here.
     */
    public void showDialogAd() {
        android.util.Log.i(TAG, "showDialogAd 显示自定义插屏广告");
        if (shenHeMode == 1) {
            android.util.Log.i(TAG, "showDialogAd 当前审核中，不显示插屏广告");
            return;
        }

        if (mPauseAdConfig == null || !mOpenPauseAd) {
            android.util.Log.e(TAG, "showDialogAd 当前自定义插屏广告配置为空或关闭状态，不显示插屏广告");
            return;
        }
        if (mInterstitialAd != null && isInterstitialAdLoaded) {
            mInterstitialAd.showInterstitialAd();
        } else {
            android.util.Log.i(TAG, "showDialogAd 插屏广告未加载或已被销毁，尝试重新加载");

        }
    }

    /**
     * Hides the banner and schedules a retry 3 s later, counting failures per pager position:
     * failures 1 to 5 schedule a retry, the sixth at the same position stops. When it fires, the
     * retry checks VIP or qsn status, the fragment's state and the episode threshold again.
     */
    public void bannerAdLoadError() {
        hideBannerAdIfNeeded();
        // 获取当前位置，用于记录重试次数
        int currentPosition = mViewPager2.getCurrentItem();
        int retryCount = 0;
        if (bannerReloadAttempts.containsKey(currentPosition)) {
            retryCount = bannerReloadAttempts.get(currentPosition);
        }

        retryCount++;
        bannerReloadAttempts.put(currentPosition, retryCount);

        if (retryCount > MAX_BANNER_RELOAD_ATTEMPTS) {
            android.util.Log.i(TAG, "bannerAdLoadError: 已达到最大重试次数(5)，不再重新加载banner广告");
            return;
        }

        android.util.Log.i(TAG, "bannerAdLoadError: 第" + retryCount + "次尝试重新加载banner广告（最多5次）");
        Handler bannerReloadHandler = new Handler();
        Runnable bannerReloadRunnable = new Runnable() {
            @Override
            public void run() {
                android.util.Log.i(TAG, "bannerAdLoadError: 3秒后重新加载banner广告");
                // 检查是否为VIP用户
                boolean isVip = getIsVip();

                if (isVip || qsnMode) {
                    if (bannerView != null && bannerView.getVisibility() != View.GONE) {
                        android.util.Log.i(TAG, "bannerAdLoadError 当前用户是VIP，隐藏banner广告 isVip: " + isVip + ", 青少年模式: " + qsnMode);
                        bannerView.setVisibility(View.GONE);
                    }
                    return;
                }

                // 确认Fragment仍然可用
                if (!isAdded() || isDetached() || isRemoving() || getActivity() == null) {
                    android.util.Log.i(TAG, "bannerAdLoadError: Fragment已销毁，取消加载banner广告");
                    return;
                }

                // 重新加载banner广告
                if (bannerView != null && mBannerAdConfig != null) {
                    // 获取当前集数信息
                    int currentPos = mViewPager2.getCurrentItem();
                    // The retry uses whatever page is current when it fires, which may not be the
                    // page that failed.
                    NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPos);
                    if (videoInfo == null) {
                        android.util.Log.w(TAG, "bannerAdLoadError: 当前位置视频信息为空，取消Banner广告加载");
                        return;
                    }
                    // 获取当前集数
                    int currentEpisode = videoInfo.getEpisodeNumber();

                    // 从配置中读取开始显示的集数索引
                    int bannerStartIndex = mBannerAdConfig.getIntValue("banner_ad_indexs");

                    // 检查当前集数是否满足显示条件
                    if (currentEpisode < bannerStartIndex) {
                        // The banner is loaded again only if the current page's episode still
                        // meets the banner_ad_indexs threshold.
                        android.util.Log.i(TAG, "bannerAdLoadError: 当前集数 " + currentEpisode +
                                " 小于配置的 " + bannerStartIndex + "，不重新加载banner广告");
                        return;
                    }

                    // The container is made visible before the reload.
                    bannerView.setVisibility(View.VISIBLE);
                    SJBannerAd.showBannerAd(SJActivity.getCurrentContext(), mBannerAdConfig, "openDramaDetailVC", bannerView);
                    android.util.Log.i(TAG, "bannerAdLoadError: 已重新加载banner广告");
                }
            }
        };

        // 保存Handler和Runnable引用以便后续可以取消
        bannerReloadHandlers.add(bannerReloadHandler);
        // The task is stored with its handler so teardown code can cancel it.
        bannerReloadRunnables.add(bannerReloadRunnable);

        bannerReloadHandler.postDelayed(bannerReloadRunnable, 3000);
    }

    /**
     * banner广告关闭后隐藏banner，并在8秒后尝试重新加载
     */
    public void bannerAdClosed() {
        // Hides the banner, shows the pay button in its place (except in review mode) and
        // schedules an 8 s check that brings the banner back for users who still see ads.
        hideBannerAdIfNeeded();
        if (noBannerVipContainer != null && shenHeMode != 1) {
            noBannerVipContainer.setVisibility(View.VISIBLE);
        }
        Handler handler = new Handler();
        Runnable reloadRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i("NewMediaFragment", "bannerAdClosed: 8秒后重新加载banner广告");
                boolean isVip = getIsVip();
                // When it fires, VIP status and qsn mode are checked again, so a purchase made
                // during the wait hides both the banner and the pay button.
                if (!isVip && !qsnMode) {
                    if (!isAdded() || isDetached() || isRemoving() || getActivity() == null) {
                        Log.i("NewMediaFragment", "bannerAdClosed: Fragment已销毁，取消加载banner广告");
                        return;
                    }
                    if (bannerView != null && mBannerAdConfig != null) {
                        if (noBannerVipContainer != null) {
                            noBannerVipContainer.setVisibility(View.GONE);
                        }
                        // The banner returns only if the current page's episode meets
                        // banner_ad_indexs; the pay button is hidden as soon as the reload path is
                        // taken.
                        int currentPosition = mViewPager2.getCurrentItem();
                        NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
                        if (videoInfo == null) {
                            Log.w("NewMediaFragment", "bannerAdClosed: 当前位置视频信息为空，取消Banner广告加载");
                            return;
                        }
                        int episodeNumber = videoInfo.getEpisodeNumber();
                        int bannerAdIndex = mBannerAdConfig.getIntValue("banner_ad_indexs");
                        if (episodeNumber < bannerAdIndex) {
                            Log.i("NewMediaFragment", "bannerAdClosed: 当前集数 " + episodeNumber + " 小于配置的 " + bannerAdIndex + "，不重新加载banner广告");
                            return;
                        }
                        bannerView.setVisibility(View.VISIBLE);
                        SJBannerAd.showBannerAd(SJActivity.getCurrentContext(), mBannerAdConfig, "openDramaDetailVC", bannerView);
                        Log.i("NewMediaFragment", "bannerAdClosed: 已重新加载banner广告");
                    }
                } else {
                    if (noBannerVipContainer != null && noBannerVipContainer.getVisibility() != View.GONE) {
                        Log.i("NewMediaFragment", "bannerAdClosed 当前用户是VIP，隐藏充值提示 isVip: " + isVip + ", 青少年模式: " + qsnMode);
                        noBannerVipContainer.setVisibility(View.GONE);
                    }
                    if (bannerView != null && bannerView.getVisibility() != View.GONE) {
                        Log.i("NewMediaFragment", "bannerAdClosed 当前用户是VIP，隐藏banner广告");
                        bannerView.setVisibility(View.GONE);
                    }
                }
            }
        };
        // Added to the same paired lists as bannerAdLoadError's tasks, so both kinds of delayed
        // reload are cancelled together.
        bannerReloadRunnables.add(reloadRunnable);
        bannerReloadHandlers.add(handler);
        handler.postDelayed(reloadRunnable, 8000);
        Log.i("NewMediaFragment", "bannerAdClosed: 已安排8秒后重新加载banner广告");
    }

    public boolean isOpenCountdown() {
        return mIsOpenCountdown;
    }

    public int getCountdownTime() {
        return mCountDownTime;
    }
    public float getPlayRate() {
        return playRate;
    }

    /**
     * Besides storing the rate, the new value is reported to H5 as clickPlayRate.
     */
    public void setPlayRate(float playRate) {
        this.playRate = playRate;
        Map<String,Object> extInfo = new HashMap<>();
        extInfo.put("playRate",this.playRate);
        callbackWeb(0,"myVideo","clickPlayRate",extInfo,"");
    }

    public JSONArray getPlayRateArray(){
        return playRateArray;
    }

    /**
     * Only a visible banner is hidden; callers use this when a feed ad or a close event takes the
     * space.
     */
    public void hideBannerAdIfNeeded() {
        if (bannerView != null && bannerView.getVisibility() == View.VISIBLE) {
            Log.i("NewMediaFragment", "hideBannerAdIfNeeded 信息流广告显示，隐藏banner广告");
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the episode number for the current page; on an ad page it tries the page before,
     * then the page after, and falls back to 1. Example: on an ad at position 5, position 4's
     * episode is returned.
     */
    private int getCurrentEpisodeIdx(){
        int currentPosition = mViewPager2.getCurrentItem();
        NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
        if(videoInfo!=null){
            if(!videoInfo.isAd()){
                return videoInfo.getEpisodeNumber();
            }
        }
        if (currentPosition > 0) {
            videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition - 1);
            if (videoInfo!=null && !videoInfo.isAd()) {
                return videoInfo.getEpisodeNumber();
            }
        }
        if (currentPosition + 1 < newVideoAdapter.getItemCount()) {
            videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition + 1);
            if (videoInfo!=null && !videoInfo.isAd()) {
                return videoInfo.getEpisodeNumber();
            }
        }
        Log.w("NewMediaFragment", "getCurrentEpisodeNumber: 无法确定当前集数，使用默认值1");
        return 1;
    }

    /**
     * Same search as getCurrentEpisodeIdx (current, then previous, then next), but returns the
     * episode object, or null when none of the three is a video.
     */
    public NewVideoInfo getCurrentEpisodeInfo(){
        // 获取当前播放的视频索引
        int currentPosition = mViewPager2.getCurrentItem();
        // 从adapter中获取对应的视频信息
        NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
        if (videoInfo!=null && !videoInfo.isAd()){
            return videoInfo;
        }
        if (currentPosition > 0) {
            videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition - 1);
            if (videoInfo!=null && !videoInfo.isAd()) {
                return videoInfo;
            }
        }
        if (currentPosition + 1 < newVideoAdapter.getItemCount()) {
            videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition + 1);
            if (videoInfo!=null && !videoInfo.isAd()) {
                return videoInfo;
            }
        }
        Log.w("NewMediaFragment", "getCurrentEpisodeInfo: 无法确定当前集数，返回null");
        return null;
    }

    //region=================================================================================================初始化

    /**
     * 初始化UI自动隐藏功能
     */
    private void initAutoHideUI() {
        // The hide task runs only while the fragment is added. A touch-down anywhere on the pager
        // shows the overlay and restarts the timer; returning false leaves the touch to the pager.
        Log.i("NewMediaFragment", "initAutoHideUI 初始化UI自动隐藏功能");
        uiHandler = new Handler();

        uiHideRunnable = () -> {
            if (isAdded()) {
                hideUI();
            }
        };

        // 添加触摸事件监听器
        mViewPager2.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showUI();
                resetAutoHideTimer();
            }
            return false;
        });

        // 初始启动自动隐藏计时器
        showUI();
        resetAutoHideTimer();
    }

    /**
     * 判断当前UI是否处于隐藏状态
     * @return true-表示UI已隐藏，false-表示UI显示中
     */
    private boolean isUIHidden() {
        // True when the current video page's bottom info or right-side actions are not visible; ad
        // pages, unbound pages and errors all give false.
        try {
            // 获取当前播放的视频索引
            int currentPosition = mViewPager2.getCurrentItem();
            // 获取RecyclerView
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // 获取对应位置的ViewHolder
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                NewVideoAdapter.VideoViewHolder videoHolder = (NewVideoAdapter.VideoViewHolder) viewHolder;
                // 检查底部信息层和右侧操作按钮层的可见性
                if (videoHolder.bottomInfo != null && videoHolder.bottomInfo.getVisibility() != View.VISIBLE) {
                    return true;
                }
                if (videoHolder.rightActions != null && videoHolder.rightActions.getVisibility() != View.VISIBLE) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "isUIHidden检查失败", e);
        }
        return false;
    }

    /**
     * 重置自动隐藏计时器
     */
    public void resetAutoHideTimer() {
        // Restarts the hide countdown for the current page. Ad pages get no new hide task, so
        // their controls stay up. With uiHideTime 5000 the overlay hides 5 s after the last touch
        // or page change.
        if (uiHandler != null && uiHideRunnable != null) {
            uiHandler.removeCallbacks(uiHideRunnable);
            // 检查当前视频是否为广告
            int currentPosition = mViewPager2.getCurrentItem();
            NewVideoInfo currentVideoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
            if (currentVideoInfo != null && !currentVideoInfo.isAd()) {
                uiHandler.postDelayed(uiHideRunnable, uiHideTime);
                Log.i("NewMediaFragment", "resetAutoHideTimer 重置UI隐藏计时器，" + (uiHideTime / 1000) + "秒后隐藏");
            }
        }
    }

    /**
     * 显示UI
     */
    public void showUI() {
        // Only the current page's holder is changed, and only when it is a bound video holder.
        if (isAdded()) {
            // 获取当前播放的视频索引
            int currentPosition = mViewPager2.getCurrentItem();
            // 获取RecyclerView
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // 获取对应位置的ViewHolder
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            // 显示当前视图的UI元素
            try {
                if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                    ((NewVideoAdapter.VideoViewHolder) viewHolder).showAllInfoUI(false);
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "showUI error", e);
            }
        }
    }

    /**
     * 隐藏UI
     */
    private void hideUI() {
        // Called by the hide timer; ad pages and unbound pages are left alone.
        if (isAdded()) {
            // 获取当前播放的视频索引
            int currentPosition = mViewPager2.getCurrentItem();
            // 获取RecyclerView
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // 获取对应位置的ViewHolder
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            // 隐藏当前视图的UI元素
            Log.i("NewMediaFragment", "hideUI 当前ViewHolder: " + viewHolder);
            try {
                if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                    ((NewVideoAdapter.VideoViewHolder) viewHolder).hideAllInfoUI();
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "hideUI error", e);
            }
        }
    }

    /**
     * 打开分享对话框
     */
    public void openShare() {
        // Copies the shareInfo option and fills in the title, description, cover with a fixed
        // suffix, and contentUrl with "&id=" and the drama id appended, so the configured URL must
        // already carry a query string. The shareInfo option must be present.
        Log.i("NewMediaFragment", "openShare 打开分享对话框");
        JSONObject info = myOptions.getJSONObject("shareInfo").clone();
        String contentUrl = info.getString("contentUrl");
        info.put("title",mVideoInfo.getTitle());
        info.put("description",mVideoInfo.getDescription());
        info.put("thumb",mVideoInfo.getCoverImageUrl()+"~tplv-mi5lmem2zc-crop:400:400.image");
        info.put("contentUrl",contentUrl+"&id="+currentVideoId);
        Log.i("NewMediaFragment", "openShare 分享信息: " + info.toString());
        // The share dialog is built once, with the episode index from the moment it was built;
        // later calls only give it new share info.
        if(mShareDialog==null){
            mShareDialog = new ShareDialog(mContext,currentVideoId,getCurrentEpisodeIdx());
        }
        if(mShareDialog.isShowing()){
            mShareDialog.dismiss();
        }
        mShareDialog.setShareInfo(info);
        mShareDialog.show();
        // Each share choice is reported to H5 with its type; the listener is set after show().
        mShareDialog.setShareListener(new ShareDialog.ShareListener() {
            @Override
            public void onShare(String shareType, int id,int num) {
                Log.i("NewMediaFragment", "分享事件: 类型=" + shareType + ", 视频ID=" + id + ", 集数=" + num);
                Map<String,Object> extInfo = new HashMap<>();
                extInfo.put("shareType",shareType);
                callbackWeb(0,"myVideo","shareClick",extInfo,"视频分享");
            }
        });
    }

    /**
     * Like the other close methods, it dismisses and drops the dialog only when it is showing.
     */
    private void closeShare() {
        if(mShareDialog!=null&&mShareDialog.isShowing()){
            mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

    /**
     * 打开评论对话框
     */
    public void openComment() {
        // The comment dialog is built once with mVideoInfo as it was then; closeComment sets the
        // field to null, so the next open builds it again.
        Log.i("NewMediaFragment", "openComment 打开评论对话框");
        if(mCommentDialog==null){
            mCommentDialog = new CommentDialog(mContext,getCurrentVideoInfo());
        }
        if(mCommentDialog.isShowing()){
            mCommentDialog.dismiss();
        }
        mCommentDialog.show();
    }

    public void closeComment(){
        if(mCommentDialog!=null&&mCommentDialog.isShowing()){
            mCommentDialog.dismiss();
            mCommentDialog = null;
        }
    }

    /**
     * 关闭视频播放器VC
     */
    public void closeVC() {
        // Pauses the current page, stops the hide and countdown tasks, releases players and clears
        // keep-screen-on before dismissing; dismiss also runs if any step throws.
        Log.i("NewMediaFragment", "closeVC 关闭视频播放器");
        try {
            // 暂停当前播放的视频
            pausePlay();
            // 清理Handler
            if (uiHandler != null && uiHideRunnable != null) {
                uiHandler.removeCallbacks(uiHideRunnable);
            }
            clearCountdownTask();
            // 释放所有播放器资源
            if (newVideoAdapter != null) {
                Log.i("NewMediaFragment", "closeVC: releaseAllPlayers 释放视频播放器资源");
                newVideoAdapter.releaseAllPlayers();
            }
            // 清除屏幕常亮模式
            if (getActivity() != null && getActivity().getWindow() != null) {
                getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.i("NewMediaFragment", "closeVC: 清除屏幕常亮模式");
            }
            this.dismiss();
        } catch (Exception e) {
            Log.e("NewMediaFragment", "closeVC 关闭视频播放器失败", e);
            // 即使出错也要关闭Fragment
            this.dismiss();
        }
    }

    /**
     * 设置是否正在进行对外分享，目前只记录日志
     */
    public void setIsOutsideSharing(boolean isSharing) {
        Log.i("NewMediaFragment", "setIsOutsideSharing 设置是否处理特殊操作: " + isSharing);
    }

    /**
     * 初始化视频观看时长统计功能
     */
    private void initPlayStatistics() {
        // Builds the self-rescheduling watch-time task. While it runs it keeps ticking every 5 s;
        // on ad pages it skips the report but still reschedules.
        Log.i("NewMediaFragment", "initPlayStatistics 初始化视频观看时长统计");
        playStatisticsHandler = new Handler();
        // 每隔5秒回调一次，记录当前视频的观看时长
        playStatisticsRunnable = new Runnable() {
            @Override
            public void run() {
                // 获取当前播放的视频索引
                int currentPosition = mViewPager2.getCurrentItem();
                NewVideoInfo currentVideoInfo= newVideoAdapter.getVideoInfoAt(currentPosition);
                if (currentVideoInfo!=null && !currentVideoInfo.isAd()) {
                    Map<String,Object> extInfo = new HashMap<>();
                    // Each tick adds a fixed 5 seconds of watch time, matching
                    // PLAY_STATISTICS_INTERVAL.
                    extInfo.put("time",5);
                    callbackWeb(0,"myVideo","playStatistics",extInfo,"增加观看时长");
                }
                // 重新设置下一次回调
                playStatisticsHandler.postDelayed(this, PLAY_STATISTICS_INTERVAL);
            }
        };
    }

    /**
     * 开始视频观看时长统计
     */
    public void startPlayStatistics() {
        // Stops first, so only one tick chain runs at a time; the first report comes 5 s after
        // this call.
        if (playStatisticsHandler != null && playStatisticsRunnable != null) {
            stopPlayStatistics(); // 先停止之前的
            playStatisticsHandler.postDelayed(playStatisticsRunnable, PLAY_STATISTICS_INTERVAL); // 5秒后开始
        }
    }

    /**
     * 停止视频观看时长统计
     */
    public void stopPlayStatistics() {
        if (playStatisticsHandler != null && playStatisticsRunnable != null) {
            playStatisticsHandler.removeCallbacks(playStatisticsRunnable);
        }
    }


    /**
     * 检查是否需要自动追剧
     */
    private void checkAutoCollect(int currentEpisode) {
        // Counts each episode once and collects the drama when the count reaches autoCollectIdx.
        // Example with 3: episodes 1, 2, 2, 5 give counts 1, 2, (skipped), 3, so collection
        // happens on episode 5. It does nothing once the drama is collected or when autoCollectIdx
        // is 0.
        if (autoCollectIdx > 0 && !mVideoInfo.isCollected()) {
            if (!watchedEpisodes.contains(currentEpisode)) {
                watchedEpisodes.add(currentEpisode);
                watchedEpisodeCount++;

                if (watchedEpisodeCount >= autoCollectIdx) {
                    updateCollectionUI();
                }
            } else {
                Log.i("NewMediaFragment", "checkAutoCollect: 当前集数" + currentEpisode + "已观看过，跳过自动追剧");
            }
        } else {
            Log.e("NewMediaFragment", "checkAutoCollect: 不执行自动追剧，autoCollectIdx=" + autoCollectIdx + ", 已追剧=" + mVideoInfo.isCollected());
        }
    }

    /**
     * 更新追剧UI
     */
    public void updateCollectionUI() {
        // Collecting goes through the current video holder's collectVideo; without a bound video
        // holder nothing happens.
        try {
            int currentPosition = mViewPager2.getCurrentItem();
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            if (recyclerView != null) {
                RecyclerView.ViewHolder viewHolder =
                        recyclerView.findViewHolderForAdapterPosition(currentPosition);
                if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                    NewVideoAdapter.VideoViewHolder videoHolder = (NewVideoAdapter.VideoViewHolder) viewHolder;
                    // 调用 VideoViewHolder 中的 collectVideo 方法
                    videoHolder.collectVideo();
                }
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "updateCollectionUI: 更新追剧UI失败", e);
        }
    }

    public int getShenHeMode() {
        return shenHeMode;
    }

    /**
     * 用户随机看一部其他的剧，这样来更换剧集
     */
    public void randomAnotherVideo() {
        // Picks a different playable drama from the recommendations and switches to it. Up to
        // three random picks need a different id with isPlay true; if the last pick is still the
        // current drama, the entry after it in the list is taken.
        Log.i("NewMediaFragment", "randomAnotherVideo \u968f\u673a\u5207\u6362\u4e00\u90e8\u5267");

        // 检查推荐剧集列表有效性
        if (mCommandVideoList.isEmpty()) {
            Log.e("NewMediaFragment", "randomAnotherVideo: \u968f\u673a\u5267\u96c6\u5217\u8868\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5207\u6362");
            return;
        }

        // 推荐列表只有当前剧集时不切换
        if (mCommandVideoList.size() == 1 && mCommandVideoList.get(0).getVideoId() == currentVideoId) {
            // A one-entry list holding only the current drama cannot lead to a switch.
            Log.i("NewMediaFragment", "randomAnotherVideo: \u63a8\u8350\u5217\u8868\u53ea\u6709\u5f53\u524d\u6b63\u5728\u64ad\u653e\u7684\u5267\u96c6\uff0c\u4e0d\u8fdb\u884c\u5207\u6362");
            return;
        }

        // 增加多次尝试机制，确保找到不同的剧集
        int maxAttempts = 3;  // 最大尝试次数
        int attempts = 0;
        NewVideoInfo selectedVideo = null;

        // 先尝试随机找多次，不用去识别到底有几个剧集
        while (attempts < maxAttempts) {
            // Each attempt builds a new Random and draws an index below the list size.
            Random random = new Random();
            int randomIndex = random.nextInt(mCommandVideoList.size());
            selectedVideo = mCommandVideoList.get(randomIndex);
            attempts++;

            // 如果找到不同的剧集且可播放，就使用它
            if (selectedVideo.getVideoId() != currentVideoId && selectedVideo.isPlay()) {
                break;
            }
        }

        // 如果多次尝试仍然找不到不同的剧集，顺序选择下一个
        if (selectedVideo != null && selectedVideo.getVideoId() == currentVideoId && mCommandVideoList.size() > 1) {
            Log.i("NewMediaFragment", "randomAnotherVideo: \u591a\u6b21\u968f\u673a\u4ecd\u9009\u5230\u5f53\u524d\u5267\u96c6\uff0c\u5c1d\u8bd5\u987a\u5e8f\u9009\u62e9");
            // 找到当前剧集的位置
            int currentIndex = -1;
            for (int i = 0; i < mCommandVideoList.size(); i++) {
                if (mCommandVideoList.get(i).getVideoId() == currentVideoId) {
                    currentIndex = i;
                    break;
                }
            }

            // 选择下一个剧集
            if (currentIndex != -1) {
                // Wraps around; with the current drama at index 2 of 3 entries, index 0 is chosen.
                int nextIndex = (currentIndex + 1) % mCommandVideoList.size();
                selectedVideo = mCommandVideoList.get(nextIndex);
            }
        }

        // 检查是否仍为当前剧集
        if (selectedVideo.getVideoId() == currentVideoId) {
            // 最坏情况，如果仍然找不到不同的剧集，显示提示并继续播放当前剧集
            Log.w("NewMediaFragment", "randomAnotherVideo: \u65e0\u6cd5\u627e\u5230\u4e0d\u540c\u7684\u5267\u96c6\uff0c\u5c06\u7ee7\u7eed\u64ad\u653e\u5f53\u524d\u5267\u96c6");
        }

        // If the pick is still the current drama, showOtherVideo returns right away and playback
        // goes on.
        Log.i("NewMediaFragment", "randomAnotherVideo: \u968f\u673a\u9009\u62e9\u5267\u96c6ID=" + selectedVideo.getVideoId() + ", \u6807\u9898=" + selectedVideo.getTitle() +
                (selectedVideo.getVideoId() == currentVideoId ? " (\u4e0e\u5f53\u524d\u5267\u96c6\u76f8\u540c)" : ""));

        // 切换到选中的视频
        showOtherVideo(selectedVideo.getVideoId()); // 用户在播放中切换剧集
    }

    /**
     * 获取当前视频信息
     *
     * @return 当前视频信息对象
     */
    public NewVideoInfo getCurrentVideoInfo() {
        return mVideoInfo;
    }

    /**
     * Replaces the unlocked list with a single -1 entry; how that entry is read is up to
     * NewVideoInfo.isEpisodeUnlocked.
     */
    public void setBuyOutVideo() {
        ArrayList<Integer> unlockedEpisodes = new ArrayList<>();
        unlockedEpisodes.add(-1);
        mVideoInfo.setUnlockedEpisodes(unlockedEpisodes);
    }

    public void setCurrentVideoCollect(boolean isCollect) {
        mVideoInfo.setCollected(isCollect);
    }

    public boolean getShowFiliNum(){
        return showFiliNum;
    }

    public boolean getOpenLongPlaySpeed() {
        return isOpenLongPlaySpeed;
    }

    public float getLongPlaySpeed() {
        return longPlaySpeed;
    }

    public int getOpenOnekeyLogin() {
        return openOnekeyLogin;
    }

    /**
     * Lays the dialog out behind the system bars with sticky immersive mode, then makes both bars
     * transparent.
     */
    private void setFullscreen(Dialog dialog) {
        Objects.requireNonNull(dialog.getWindow()).getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setNavigationStatusColor(dialog);
    }

    private void setNavigationStatusColor(Dialog dialog) {
        // Drawing the system bar backgrounds is required for the transparent colours below to take
        // effect.
        Objects.requireNonNull(dialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Sets these flags on the host activity's window, not the dialog's, replacing whatever flags
     * that window had.
     */
    private void setAndroidNativeLightStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * 在内容布局中添加WebView
     *
     * @param activity   调用方Activity
     * @param configJson WebView配置JSON
     * @param url        WebView加载的URL地址
     * @return SJWebViewManager返回的结果
     */
    public JSONObject addWebView(Activity activity, JSONObject configJson, String url) {
        // Uses the cached mActivity and the webRootView container looked up in initUI, not the
        // activity passed in; preloading is always off.
        boolean isPreload = false;
        return SJWebViewManager.addWebView(isPreload, mActivity, contentView, configJson, url);
    }

    /**
     * 控制Banner区域VIP按钮显示/隐藏
     *
     * @param isOpen 是否显示VIP按钮
     */
    public void showBannerVipBtn(boolean isOpen) {
        Log.i("NewMediaFragment", "showBannerVipBtn \u63a7\u5236Banner\u533a\u57dfVIP\u6309\u94ae\u663e\u793a/\u9690\u85cf\uff1a" + isOpen);
    }

    /**
     * 控制Banner区域提示显示/隐藏
     */
    public void showBannerNoTip(boolean isMustTip) {
        Log.i("NewMediaFragment", "showBannerNoTip \u63a7\u5236Banner\u533a\u57df\u63d0\u793a\u663e\u793a/\u9690\u85cf\uff1a" + isMustTip);
    }

    public void webViewError(int code) {
        Log.e("NewMediaFragment", "webViewError \u4ea7\u751f\u4e86\u9519\u8bef \u89e3\u9501\u6309\u94ae \u9690\u85cf");
    }

    /**
     * VIP支付成功后清理所有广告的专用方法
     * 当VIP支付成功后调用，确保清除所有类型的广告
     * @param cleanType 为1时同时清理Banner广告
     */
    public void cleanAdsAfterVipPayment(int cleanType) {
        // Removes ads after a purchase or a reward. Type 1 also hides and empties the banner and
        // cancels its reloads; addNoAdTime passes 2, so the banner stays. In every case it hides
        // and stops the countdown, unlocks swiping and rebuilds the pager without feed ads.
        Log.i("NewMediaFragment", "cleanAdsAfterVipPayment: VIP\u652f\u4ed8\u6210\u529f\uff0c\u6e05\u7406\u6240\u6709\u5e7f\u544a");

        try {
            // 1. 清理Banner广告资源
            if(cleanType ==1) {
                // Views are removed only from a banner that is visible at the time.
                if (bannerView != null) {
                    if (bannerView.getVisibility() == View.VISIBLE) {
                        bannerView.setVisibility(View.GONE);
                        bannerView.removeAllViews();
                    }
                }
                if (noBannerVipContainer != null) {
                    if (noBannerVipContainer.getVisibility() == View.VISIBLE) {
                        noBannerVipContainer.setVisibility(View.GONE);
                    }
                }
                // 清除所有Banner广告的延迟重载任务
                for (int i = 0; i < bannerReloadHandlers.size(); i++) {
                    Handler handler = bannerReloadHandlers.get(i);
                    Runnable runnable = bannerReloadRunnables.get(i);
                    if (handler != null && runnable != null) {
                        handler.removeCallbacks(runnable);
                        Log.i("NewMediaFragment", "cleanAdsAfterVipPayment: \u6e05\u9664Banner\u5e7f\u544a\u5ef6\u8fdf\u91cd\u8f7d\u4efb\u52a1");
                    }
                }
                bannerReloadHandlers.clear();
                bannerReloadRunnables.clear();
            }
            // 2. 清理倒计时容器
            if (countdownContainer != null) {
                if (countdownContainer.getVisibility() == View.VISIBLE) {
                    countdownContainer.setVisibility(View.GONE);
                }
            }

            // 3. 停止倒计时任务
            clearCountdownTask();

            // 4. 解除ViewPager滑动锁定
            lockViewPagerScroll(false);

            // 5. 刷新视频列表，移除所有广告类型的视频项
            refreshVideoListWithoutAds();

            // Each step above runs in one try block, so an exception skips the remaining steps.
            Log.i("NewMediaFragment", "cleanAdsAfterVipPayment: \u5e7f\u544a\u6e05\u7406\u5b8c\u6210");

        } catch (Exception e) {
            Log.e("NewMediaFragment", "cleanAdsAfterVipPayment: \u6e05\u7406\u5e7f\u544a\u51fa\u9519", e);
        }
    }

    /**
     * 清理广告后，刷新视频列表
     */
    public void refreshVideoListWithoutAds() {
        // Rebuilds the adapter with only non-ad pages and keeps the viewer on the same episode. If
        // the current page is an ad, the first video at or after it is used. Example: on an ad at
        // position 5 with episode 6 at 6, the new list puts episode 6 at position 5 and jumps
        // there.
        if (newVideoAdapter == null || mViewPager2 == null) return;

        try {
            int currentPosition = mViewPager2.getCurrentItem();
            Log.i("NewMediaFragment", "refreshVideoListWithoutAds: currentPosition = " + currentPosition + ", itemCount = " + newVideoAdapter.getItemCount());
            // 记录当前播放的视频信息
            NewVideoInfo currentVideoInfo = null;

            // The current page is looked up before the old adapter is replaced.
            if (currentPosition >= 0 && currentPosition < newVideoAdapter.getItemCount()) {
                currentVideoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);

                Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u5f53\u524d\u89c6\u9891\u4fe1\u606f = " + (currentVideoInfo != null ? currentVideoInfo.toString() : "null"));

                // 如果当前视频为空或是广告，则跳转到下一个有效视频
                if (currentVideoInfo == null || currentVideoInfo.isAd()) {

                    Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u5f53\u524d\u89c6\u9891\u662f\u5e7f\u544a\uff0c\u5c1d\u8bd5\u67e5\u627e\u6700\u8fd1\u7684\u6709\u6548\u89c6\u9891");

                    // 查找最近的有效视频
                    boolean foundValidVideo = false;
                    // The search bound is the adapter item count, so ad pages past the episode
                    // count are still searched.
                    for (int i = currentPosition; i < newVideoAdapter.getItemCount(); i++) {
                        // The search starts at the current position and goes forward only; an ad
                        // with no video after it leaves nothing to restore.
                        NewVideoInfo nextVideo = newVideoAdapter.getVideoInfoAt(i);
                        if (nextVideo != null && !nextVideo.isAd()) {
                            currentVideoInfo = nextVideo;
                            foundValidVideo = true;
                            break;
                        }
                    }

                    if (!foundValidVideo) {
                        // 没有找到有效视频
                        currentVideoInfo = null;
                    }
                } else {
                    Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u5f53\u524d\u89c6\u9891\u4e0d\u662f\u5e7f\u544a\uff0c\u8bb0\u5f55\u5f53\u524d\u89c6\u9891\u4fe1\u606f");
                }
            }

            // 创建新的视频列表（过滤所有类型的广告）
            List<NewVideoInfo> newVideoList = new ArrayList<>();
            // Episode objects are reused, so liked state and other fields carry over into the new
            // list.
            for (int i = 0; i < newVideoAdapter.getItemCount(); i++) {
                NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(i);
                if (videoInfo != null && !videoInfo.isAd()) {
                    // 添加所有非广告类型的视频
                    newVideoList.add(videoInfo);
                }
            }

            // 更新集数到位置的映射
            episodeToPositionMap.clear();
            // Positions are dense once ads are gone, so the map is rebuilt from the list order.
            for (int i = 0; i < newVideoList.size(); i++) {
                episodeToPositionMap.put(newVideoList.get(i).getEpisodeNumber(), i);
            }
            // 释放所有活跃播放器
            newVideoAdapter.pauseAllPlayers();
            // Players are paused and released before the old adapter is replaced, so none keep
            // running unseen.
            Log.i("NewMediaFragment", "refreshVideoListWithoutAds: releaseAllPlayers \u91ca\u653e\u89c6\u9891\u64ad\u653e\u5668\u8d44\u6e90");
            newVideoAdapter.releaseAllPlayers();
            // 设置新列表到适配器
            newVideoAdapter = new NewVideoAdapter(newVideoList);
            // A new adapter instance is built, so any state held only in the old adapter is lost.
            newVideoAdapter.setFragment(this);
            newVideoAdapter.setViewPager2(mViewPager2);
            mViewPager2.setAdapter(newVideoAdapter);
            // 恢复播放位置
            if (currentVideoInfo != null) {
                // 找到当前视频在新列表中的位置
                int newPosition = getPositionForEpisode(currentVideoInfo.getEpisodeNumber());
                Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u6062\u590d\u64ad\u653e\u4f4d\u7f6e\uff0c\u5f53\u524d\u96c6\u6570=" +
                        currentVideoInfo.getEpisodeNumber() + ", \u65b0\u4f4d\u7f6e=" + newPosition);
                // The jump is instant, and page handling is posted 200 ms later so the new holder
                // has been bound.
                if (newPosition >= 0 && newPosition < newVideoList.size()) {
                    mViewPager2.setCurrentItem(newPosition, false); // 不使用平滑滚动
                    // 延迟更新播放状态
                    new Handler().postDelayed(() -> handlePageSelection(newPosition), 200);
                }
            } else {
                Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u65e0\u6cd5\u6062\u590d\u64ad\u653e\u4f4d\u7f6e\uff0c\u5f53\u524d\u89c6\u9891\u4fe1\u606f\u4e3anull");
            }

            Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u89c6\u9891\u5217\u8868\u5237\u65b0\u5b8c\u6210\uff0c\u79fb\u9664\u4e86\u6240\u6709\u5e7f\u544a\u9879");

        } catch (Exception e) {
            Log.e("NewMediaFragment", "refreshVideoListWithoutAds: \u5237\u65b0\u89c6\u9891\u5217\u8868\u51fa\u9519", e);
        }
    }

    /**
     * Shows the exit dialog once per fragment, offering up to three random recommendations other
     * than the current drama; picks are removed from the pool so none repeat.
     */
    public void ShowExitDialog() {
        Log.i("NewMediaFragment", "ShowExitDialog \u663e\u793a\u9000\u51fa\u786e\u8ba4\u5bf9\u8bdd\u6846");
        mIsFirstBackPress = false;
        // 准备随机分集信息
        List<NewVideoInfo> randomEpisodes = new ArrayList<>();
        if (!mCommandVideoList.isEmpty()) {
            // 复制列表以避免修改原始列表
            List<NewVideoInfo> candidateVideoList = new ArrayList<>(mCommandVideoList);

            // 移除当前正在播放的剧集
            candidateVideoList.removeIf(video -> video.getVideoId() == currentVideoId);

            // 限制推荐列表最多3个
            int maxRecommend = 3;
            // recommendCount only decides whether to pick; the loop itself stops at three picks or
            // when the pool is empty.
            int recommendCount = Math.min(candidateVideoList.size(), maxRecommend);

            if (recommendCount > 0) {
                // 随机推荐，不排序
                Random random = new Random();
                while (randomEpisodes.size() < maxRecommend && !candidateVideoList.isEmpty()) {
                    int randomIndex = random.nextInt(candidateVideoList.size());
                    NewVideoInfo selectedVideo = candidateVideoList.get(randomIndex);
                    randomEpisodes.add(selectedVideo);
                    candidateVideoList.remove(randomIndex);
                }
            }
        }

        // 如果对话框尚未初始化，则初始化
        if (mNewVideoExitDialog == null) {
            // The recommendations are fixed when the dialog is built; a later call reuses that
            // dialog unless closeExitDialog has set it to null.
            mNewVideoExitDialog = new NewVideoExitDialog(mContext, randomEpisodes);
        }
        if (mNewVideoExitDialog.isShowing()) {
            mNewVideoExitDialog.dismiss();
        }

        // 显示对话框
        mNewVideoExitDialog.show();
    }

    /**
     * Sets the dialog to null only after dismissing one that is showing, so a dialog already
     * hidden is reused next time.
     */
    private void closeExitDialog() {
        if (this.mNewVideoExitDialog != null && this.mNewVideoExitDialog.isShowing()) {
            this.mNewVideoExitDialog.dismiss();
            // 将对话框引用置为null，以便下次调用时重新创建
            this.mNewVideoExitDialog = null;
        }
    }

    /**
     * 支付完成后刷新视频播放器状态
     */
    public void PayCompleteVIP() {
        // 重新处理当前页面的视频，确保UI状态更新
        handlePageSelection(mCurrentPosition);
    }

    /**
     * All three payment results run handlePageSelection again on the last handled position, so the
     * lock, pay dialog and statistics reflect the new VIP, coin or buyout state.
     */
    public void PayCompleteKCoin() {
        // 重新处理当前页面的视频，确保UI状态更新
        handlePageSelection(mCurrentPosition);
    }

    public void PayCompleteBuyOut() {
        // 重新处理当前页面的视频，确保UI状态更新
        handlePageSelection(mCurrentPosition);
    }

    /**
     * 支付失败，显示广告解锁提示面板
     */
    public void payFailAndShowAdUnlock() {
        // Opens the ad-unlock panel on the holder at the last handled position; nothing happens
        // when that page is not a bound video holder.
        try {
            // 直接使用mViewPager2显示广告解锁面板，不重新初始化视频列表
            if (mViewPager2 == null) {
                Log.e("NewMediaFragment", "payFailAndShowAdUnlock: mViewPager2\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u663e\u793a\u5e7f\u544a\u89e3\u9501\u63d0\u793a");
                return;
            }
            
            // 获取RecyclerView
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // 获取当前显示的ViewHolder
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(mCurrentPosition);
            if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                // 显示广告解锁提示面板
                ((NewVideoAdapter.VideoViewHolder) viewHolder).showAdUnlockPanel();
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "payFailAndShowAdUnlock: \u663e\u793a\u5e7f\u544a\u89e3\u9501\u63d0\u793a\u5931\u8d25", e);
        }
    }

    /**
     * 重新初始化剧集列表，恢复广告项
     * @param targetEpisodeNumber 目标剧集的集数
     */
    private void reInitEpisodesWithAds(int targetEpisodeNumber) {
        // Rebuilds the pager with feed ads once no-ad time has run out and returns to the same
        // episode. The map is cleared before extractVideoData, which writes into the existing map
        // and reads VIP and no-ad state again, so ads come back now.
        Log.i("NewMediaFragment", "reInitEpisodesWithAds: \u91cd\u65b0\u521d\u59cb\u5316\u5267\u96c6\u5217\u8868\uff0c\u6062\u590d\u5e7f\u544a\uff0c\u76ee\u6807\u96c6\u6570: " + targetEpisodeNumber);
        
        try {
            // 1. 释放视频播放器资源
            if (newVideoAdapter != null) {
                // 释放所有活跃播放器
                newVideoAdapter.pauseAllPlayers();
                Log.i("NewMediaFragment", "reInitEpisodesWithAds: releaseAllPlayers \u91ca\u653e\u89c6\u9891\u64ad\u653e\u5668\u8d44\u6e90");
                // Players are released before the adapter is replaced so the old pages stop
                // playing.
                newVideoAdapter.releaseAllPlayers();
            }
            
            // 2. 清除集数到位置的映射
            episodeToPositionMap.clear();
            
            // 3. 提取原始视频数据（包含广告）
            List<NewVideoInfo> newVideoList = extractVideoData(mEpisodeList);
            
            // 4. 重新设置适配器和ViewPager
            newVideoAdapter = new NewVideoAdapter(newVideoList);
            newVideoAdapter.setFragment(this);
            newVideoAdapter.setViewPager2(mViewPager2);
            // Like refreshVideoListWithoutAds, a new adapter instance replaces the old one.
            mViewPager2.setAdapter(newVideoAdapter);
            
            // 5. 计算目标位置
            int targetPosition = getPositionForEpisode(targetEpisodeNumber);
            
            Log.i("NewMediaFragment", "reInitEpisodesWithAds: \u76ee\u6807\u96c6\u6570: " + targetEpisodeNumber + ", \u5bf9\u5e94\u65b0\u4f4d\u7f6e: " + targetPosition + ", \u603b\u9879\u76ee\u6570: " + newVideoList.size());
            
            // 6. 跳转到目标位置并初始化
            if (targetPosition >= 0 && targetPosition < newVideoList.size()) {
                // The jump is instant and page handling runs 200 ms later; if the episode cannot
                // be placed, the pager starts again from position 0.
                mViewPager2.setCurrentItem(targetPosition, false); // 不使用平滑滚动
                new Handler().postDelayed(() -> handlePageSelection(targetPosition), 200);
            } else {
                // 如果找不到目标位置，使用默认位置
                Log.e("NewMediaFragment", "reInitEpisodesWithAds: \u65e0\u6cd5\u627e\u5230\u76ee\u6807\u4f4d\u7f6e\uff0c\u4f7f\u7528\u9ed8\u8ba4\u4f4d\u7f6e0");
                mViewPager2.setCurrentItem(0, false);
                new Handler().postDelayed(() -> handlePageSelection(0), 200);
            }
            
        } catch (Exception e) {
            Log.e("NewMediaFragment", "reInitEpisodesWithAds: \u91cd\u65b0\u521d\u59cb\u5316\u89c6\u9891\u5217\u8868\u5931\u8d25", e);
        }
    }
    /**
     * Creates the loading dialog once, then shows it only if it is hidden and the activity is not
     * finishing; the reward callbacks below hide it.
     */
    private void showRewardAdLoadingDialog() {
        if (mContext == null || getActivity() == null) {
            Log.e("NewMediaFragment", "showRewardAdLoadingDialog: \u4e0a\u4e0b\u6587\u65e0\u6548\uff0c\u65e0\u6cd5\u663e\u793a\u6fc0\u52b1\u5e7f\u544a");
            return;
        }
        try {
            // 显示加载中对话框
            if (mRewardAdLoadingDialog == null) {
                mRewardAdLoadingDialog = new RewardAdLoadingDialog(mContext);
            }
            if (!mRewardAdLoadingDialog.isShowing() && !getActivity().isFinishing()) {
                mRewardAdLoadingDialog.show();
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "showRewardAdLoadingDialog \u663e\u793a\u6fc0\u52b1\u5e7f\u544a\u52a0\u8f7d\u5bf9\u8bdd\u6846\u5931\u8d25", e);
        }
    }

    /**
     * Besides hiding the loader, clears the adapter's pay-dialog flag, which the pay dialog's
     * dismiss listener also clears.
     */
    private void hideRewardAdLoadingDialog() {
        if (mContext == null || getActivity() == null) {
            Log.e("NewMediaFragment", "hideRewardAdLoadingDialog: \u4e0a\u4e0b\u6587\u65e0\u6548\uff0c\u65e0\u6cd5\u663e\u793a\u6fc0\u52b1\u5e7f\u544a");
            return;
        }
        try {
            // 隐藏加载中对话框
            if (mRewardAdLoadingDialog != null && mRewardAdLoadingDialog.isShowing()) {
                mRewardAdLoadingDialog.dismiss();
            }
            if (newVideoAdapter != null) {
                newVideoAdapter.ResetPayDialogFlag(); // 通知适配器重置支付对话框标志
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "hideRewardAdLoadingDialog \u9690\u85cf\u6fc0\u52b1\u5e7f\u544a\u52a0\u8f7d\u5bf9\u8bdd\u6846\u5931\u8d25", e);
        }
    }

    /**
     * Starts a reward ad. Distant holders are recycled first to free player memory, then the
     * loader is shown and the static reward call uses the current activity context. The outcome
     * arrives through the public onRewardAd* and loadRewardAd* methods below.
     */
    public void showRewardAd() {
        if (mContext == null || getActivity() == null) {
            Log.e("NewMediaFragment", "showRewardAd: \u4e0a\u4e0b\u6587\u65e0\u6548\uff0c\u65e0\u6cd5\u663e\u793a\u6fc0\u52b1\u5e7f\u544a");
            return;
        }

        // 在显示广告前进行内存清理
        if (newVideoAdapter != null && mViewPager2 != null) {
            int centerPosition = mViewPager2.getCurrentItem();

            // 执行内存回收，清理远离当前位置的ViewHolder
            recycleDistantViewHolders();

            Log.i("NewMediaFragment", "showRewardAd: \u663e\u793a\u6fc0\u52b1\u5e7f\u544a\u524d\uff0c\u5f3a\u5236\u8fdb\u884c\u5783\u573e\u56de\u6536");
            System.gc();
            // 记录当前内存使用情况
            UIUtils.logMemoryUsage("NewMediaFragment", "\u663e\u793a\u6fc0\u52b1\u5e7f\u544a\u524d\u6e05\u7406\u5185\u5b58");
        }

        showRewardAdLoadingDialog();

        // Only the reward code id read in initAd is sent; the third argument is null.
        JSONObject configJson = new JSONObject();
        configJson.put("codeId", rewardAdCodeId);
        NewSJRewardVideoAd.showRewardVideoAd(SJActivity.getCurrentContext(), configJson, null);
    }

    /**
     * Load failure only hides the loader; no reward is given.
     */
    public void loadRewardAdError(JSONObject params){
        int code = params.getIntValue("code");
        String msg = params.getString("msg");
        Log.e(TAG, "loadRewardAdError 激励广告 SDK初始化失败，code："+code+"，msg："+msg);

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "loadRewardAdError: 上下文无效，无法显示激励广告");
            return;
        }

        hideRewardAdLoadingDialog();
    }

    public void loadRewardAdLoad(){
        Log.i(TAG, "loadRewardAdLoad 激励广告 加载激励视频广告成功");

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "loadRewardAdLoad: 上下文无效，无法显示激励广告");
            return;
        }

        hideRewardAdLoadingDialog();
    }

    /**
     * Passes the reward eCPM data to H5 unchanged, apart from the fields callbackWeb adds.
     */
    public void getRewardAdEcpm(JSONObject params){
        Log.i(TAG, "getRewardAdEcpm 激励广告 获取激励广告收益");

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "loadRewardAdLoad: 上下文无效，无法显示激励广告");
            return;
        }

        callbackWeb(0,"myVideo","getEcpm",params,"获取激励广告收益");
    }

    /**
     * The loader is hidden once the ad is actually on screen.
     */
    public void onRewardAdAdShow(){
        Log.i(TAG, "onRewardAdAdShow 激励广告 激励视频广告展示");

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "onRewardAdAdShow: 上下文无效，无法显示激励广告");
            return;
        }

        hideRewardAdLoadingDialog();
    }

    /**
     * The reward is granted only on close and only if completion or verification set hasGetReward
     * first. The flag is cleared before granting so one ad grants once: IAP builds unlock
     * episodes, other builds get ad-free time.
     */
    public void onRewardAdAdClose(){
        Log.i(TAG, "onRewardAdAdClose 激励广告 激励视频广告关闭");

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "onRewardAdAdClose: 上下文无效，无法显示激励广告");
            return;
        }

        if(!hasGetReward){
            Log.i(TAG, "onRewardAdAdClose 激励广告 没有领取奖励，关闭广告");
            return;
        }

        hasGetReward = false;

        if (isIap){
            adUnlockEpisode();
            return;
        }
        addNoAdTime();
    }

    /**
     * 广告激励解锁
     */
    void adUnlockEpisode(){
        // 获取当前剧集信息
        NewVideoInfo currentEpisodeInfo = getCurrentEpisodeInfo();
        // Unlocks episodes around the current one according to rewardAdUnlockType; with no
        // resolvable current episode nothing happens.
        if (currentEpisodeInfo == null) {
            Log.e(TAG, "unlockEpisodesWithRewardAd 当前剧集信息为空，无法解锁");
            return;
        }

        int currentEpisodeNumber = currentEpisodeInfo.getEpisodeNumber();
        // No episode above the drama's total is ever unlocked.
        int totalEpisodeNumber = mVideoInfo.getTotalEpisodeNumber();

        // 计算需要解锁的剧集列表
        List<Integer> episodesToUnlock = new ArrayList<>();

        // Type 0 starts after the highest unlocked episode. Example: unlocked [1..5], 3 to unlock
        // and 20 in total gives 6, 7, 8; with only 7 in total it gives 6, 7. An empty unlocked
        // list starts after defaultUnlockEpisode.
        if (rewardAdUnlockType == 0) {
            // 顺序解锁模式：从当前最大已解锁集数的下一集开始解锁未解锁剧集
            Log.i(TAG, "unlockEpisodesWithRewardAd 顺序解锁模式，解锁集数: " + rewardAdUnlockNumber);
            
            // 获取当前最大已解锁集数
            ArrayList<Integer> unlockedEpisodes = mVideoInfo.getUnlockedEpisodes();
            int currentMaxUnlocked = 0;
            if (unlockedEpisodes != null && !unlockedEpisodes.isEmpty()) {
                for (int episodeNum : unlockedEpisodes) {
                    if (episodeNum > currentMaxUnlocked) {
                        currentMaxUnlocked = episodeNum;
                    }
                }
            } else {
                // 如果没有已解锁剧集，使用默认解锁集数
                currentMaxUnlocked = mVideoInfo.getDefaultUnlockEpisode();
            }
            
            Log.i(TAG, "unlockEpisodesWithRewardAd 当前最大已解锁集数: " + currentMaxUnlocked);
            
            // 从当前最大已解锁集数的下一集开始，逐个检查并解锁
            int unlockedCount = 0;
            int nextEpisodeToUnlock = currentMaxUnlocked + 1;
            
            // The loop stops once enough locked episodes are found or the total is passed, so
            // fewer may be unlocked than configured.
            while (unlockedCount < rewardAdUnlockNumber && nextEpisodeToUnlock <= totalEpisodeNumber) {
                // 检查当前集数是否已解锁
                if (!mVideoInfo.isEpisodeUnlocked(nextEpisodeToUnlock)) {
                    // 当前集数未解锁，添加到解锁列表
                    episodesToUnlock.add(nextEpisodeToUnlock);
                    unlockedCount++;
                    Log.i(TAG, "unlockEpisodesWithRewardAd 顺序解锁第" + nextEpisodeToUnlock + "集");
                } else {
                    Log.i(TAG, "unlockEpisodesWithRewardAd 第" + nextEpisodeToUnlock + "集已解锁，继续检查下一集");
                }
                
                // 移动到下一集
                nextEpisodeToUnlock++;
            }
            
            Log.i(TAG, "unlockEpisodesWithRewardAd 目标解锁" + rewardAdUnlockNumber + "集，实际准备解锁" + unlockedCount + "集");
        } else if (rewardAdUnlockType == 1) {
            // 跳集解锁模式：从当前剧集开始解锁
            Log.i(TAG, "unlockEpisodesWithRewardAd 跳集解锁模式，解锁集数: " + rewardAdUnlockNumber);

            // Type 1 covers a fixed window from the current episode. Example: current 10, 3 to
            // unlock, 11 already unlocked, gives 10 and 12. Other type values unlock nothing.
            for (int i = 0; i < rewardAdUnlockNumber; i++) {
                int episodeToUnlock = currentEpisodeNumber + i;

                // 检查集数是否有效且未解锁
                if (episodeToUnlock <= totalEpisodeNumber && !mVideoInfo.isEpisodeUnlocked(episodeToUnlock)) {
                    episodesToUnlock.add(episodeToUnlock);
                }
            }
        }

        // With nothing to unlock, no message is shown and the page is not refreshed.
        if (episodesToUnlock.isEmpty()) {
            Log.i(TAG, "unlockEpisodesWithRewardAd 没有需要解锁的剧集");
            return;
        }

        Log.i(TAG, "unlockEpisodesWithRewardAd 准备解锁集数: " + episodesToUnlock);

        // 批量解锁剧集
        for (int episodeNumber : episodesToUnlock) {
            // The unlocks are recorded only in mVideoInfo here; afterwards the message shows and
            // the current page is refreshed.
            unlockEpisode(episodeNumber, false);
        }

        // 显示解锁成功消息
        showUnlockSuccessMessage(episodesToUnlock);

        // 刷新当前页面以反映解锁状态
        handlePageSelection(mCurrentPosition);
    }

    /**
     * 显示解锁成功消息
     */
    private void showUnlockSuccessMessage(List<Integer> unlockedEpisodes) {
        // One episode gives a single-number message; more give a first-to-last range even with
        // gaps, so [10, 12] reads as 10-12.
        String message;
        if (unlockedEpisodes.size() == 1) {
            message = "恭喜！成功解锁第" + unlockedEpisodes.get(0) + "集";
        } else {
            int firstEpisode = unlockedEpisodes.get(0);
            int lastEpisode = unlockedEpisodes.get(unlockedEpisodes.size() - 1);
            if (firstEpisode == lastEpisode) {
                message = "恭喜！成功解锁第" + firstEpisode + "集";
            } else {
                message = "恭喜！成功解锁第" + firstEpisode + "-" + lastEpisode + "集";
            }
        }

        final String finalMessage = message;
        
        // 确保在主线程中显示Toast，并添加异常处理
        new Handler(Looper.getMainLooper()).post(() -> {
            // Posted to the main looper so the toast shows even when a reward callback arrives on
            // another thread.
            try {
                UIUtils.showToast(mContext, finalMessage);
            } catch (Exception e) {
                Log.e(TAG, "showUnlockSuccessMessage 显示Toast时发生异常", e);
            }
        });

        Log.i(TAG, "showUnlockSuccessMessage: " + message);
    }

    /**
     * Completion and verification both set the same flag, so whichever comes first counts and the
     * other is ignored.
     */
    public void onRewardAdVideoComplete(){
        Log.i(TAG, "onRewardAdRewardVerify 激励广告 激励视频广告视频播放完成");
        if(hasGetReward){
            Log.i(TAG, "onRewardAdRewardVerify 激励广告 已经领取过奖励，跳过");
            return;
        }
        hasGetReward = true;
    }

    public void onRewardAdVideoError(){
        Log.e(TAG, "onRewardAdVideoError 激励广告 激励视频广告视频播放错误");
    }

    public void onRewardAdRewardVerify(JSONObject params){
        Log.i(TAG, "onRewardAdRewardVerify 激励广告 激励视频广告奖励验证");
        if(hasGetReward){
            Log.i(TAG, "onRewardAdRewardVerify 激励广告 已经领取过奖励，跳过");
            return;
        }
        hasGetReward = true;
    }

    public boolean GetIsOpenRewardAd(){
        return isOpenRewardAd;
    }

    public int GetRewardAdUnlockNumber(){
        return rewardAdUnlockNumber;
    }

    public int GetRewardAdUnlockType(){
        return rewardAdUnlockType;
    }

    public boolean GetIsFirstBackPress(){
        return mIsFirstBackPress;
    }

    /**
     * Grants rewardGetNoAdTime minutes of ad-free time. Example with 20 minutes at 1,000,000 s:
     * the end becomes 1,001,200 s. H5 is told first, then isNoAdFlag is set so the expiry is
     * caught later, and feed ads are removed with cleanup type 2, which leaves the banner alone.
     */
    private void addNoAdTime(){
        JSONObject params = new JSONObject();
        params.put("addTime",rewardGetNoAdTime);
        callbackWeb(0,"myVideo","addNoAdTime",params,"增加免广告时间");
        // Seconds, to match the unit getIsNoAdTime compares noAdTime in.
        long currentTimestamp = System.currentTimeMillis()/1000;
        long noAdDurationSeconds = (long)rewardGetNoAdTime * 60;
        long noAdTimeEnd = currentTimestamp + noAdDurationSeconds;
        Log.i(TAG, "addNoAdTime 增加免广告时间：" + rewardGetNoAdTime + "分钟，当前时间戳：" + currentTimestamp + "，免广告结束时间：" + noAdTimeEnd);
        noAdTime = noAdTimeEnd;
        isNoAdFlag = true;

        // 确保在主线程中显示Toast，并添加异常处理
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                UIUtils.showToast(mContext, "恭喜你获得"+rewardGetNoAdTime+"分钟免广告");
            } catch (Exception e) {
                Log.e(TAG, "addNoAdTime 显示Toast时发生异常", e);
            }
        });

        cleanAdsAfterVipPayment(2);
    }

    public boolean IsOpenWxShare(){
        return mIsOpenWxShare;
    }

    public boolean IsOpenComment(){
        return mIsOpenComment;
    }

    public boolean IsOpenWxPay(){
        return mIsOpenWxPay;
    }

    public int getContinueTime(){
        return continueTime;
    }

    /**
     * Called once the resume position has been used, so it is not applied again.
     */
    public void clearContinueTime() {
        Log.i(TAG, "clearContinueTime: 清除续播时间");
        continueTime = 0;
    }

    public boolean getIsIap(){
        return isIap;
    }

    /**
     * 设置当前是否为横屏模式
     */
    public void setLandscapeMode(boolean isLandscape) {
        // Sets the flag only; window and orientation changes are made by switchToLandscapeMode.
        this.isLandscapeMode = isLandscape;
    }

    /**
     * 是否为横屏模式
     */
    public boolean isLandscapeMode() {
        return isLandscapeMode;
    }

    /**
     * 切换横屏全屏模式
     * @param isLandscape true: 切换到横屏, false: 切换到竖屏
     */
    public boolean switchToLandscapeMode(boolean isLandscape) {
        // Refuses landscape for a drama without landscape support and returns the mode unchanged.
        // Otherwise it applies the mode and, if the interstitial was loaded for the other
        // orientation, drops it and loads one for this orientation.
        if (!getCurrentVideoInfo().isSupportLandscape() && isLandscape){
            Log.e(TAG, "switchToLandscapeMode: 当前视频不支持横屏模式");
            return this.isLandscapeMode;
        }
        this.isLandscapeMode = isLandscape;
        if (isLandscape) {
            switchToLandscape();
        } else {
            switchToPortrait();
        }
        // Nulling the ad makes loadInterstitialAd build a new one and choose the code id for the
        // new orientation.
        if (isInterstitialLandscape != isLandscape) {
            mInterstitialAd = null;
            loadInterstitialAd();
        }
        return this.isLandscapeMode;
    }

    /**
     * The dialog window gets the fullscreen and immersive flags, but the rotation request goes to
     * the activity, which decides the orientation for its dialogs; the bottom bar is hidden in
     * landscape.
     */
    private void switchToLandscape(){
        if (getDialog() == null) {
            Log.e(TAG, "switchToLandscape: Dialog 是 空，无法切换到横屏模式");
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            Log.e(TAG, "switchToLandscape: Window 是 空，无法切换到横屏模式");
            return;
        }

        // 强制横屏 - 在Dialog模式下需要同时设置Activity
        // 设置全屏标志
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 在Dialog Fragment中，需要通过Activity来强制横屏
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // 设置沉浸式状态栏
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // 设置状态栏和导航栏透明
        window.setStatusBarColor(Color.TRANSPARENT);
        // Both bars are transparent, so the video can be drawn under them.
        window.setNavigationBarColor(Color.TRANSPARENT);

        // 隐藏底部布局
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes switchToLandscape: clears the fullscreen flag, asks the activity for portrait,
     * applies the dialog's normal layout flags again and shows the bottom bar.
     */
    private void switchToPortrait() {
        if (getDialog() == null) {
            Log.e(TAG, "switchToLandscape: Dialog 是 空，无法切换到竖屏模式");
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            Log.e(TAG, "switchToLandscape: Window 是 空，无法切换到横屏模式");
            return;
        }

        // 竖屏
        // 清除全屏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 在Dialog Fragment中，需要通过Activity来强制竖屏
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 恢复竖屏
        Dialog dialog = getDialog();
        if (dialog != null) {
            // setFullscreen right after replaces these flags on the same decor view; the light
            // status bar is then set on the activity window.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            setFullscreen(dialog);
            setAndroidNativeLightStatusBar(mActivity);
        }

        // 显示底部布局
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取当前播放的位置
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * 通知Activity刷新收藏数据
     * 确保收藏状态在返回时能正确更新
     */
    private void notifyActivityRefreshCollectData() {
        // Only a recommendation page that still has a live instance is refreshed; errors are
        // logged and do not stop the dismissal.
        try {
            // 判断当前是否存在DramaRecommendFragment实例
            if (DramaRecommendFragment.getCurrentInstance() != null){
                DramaRecommendFragment.getCurrentInstance().refreshCollectDataFromPlayPage();
            } else {
                Log.d(TAG, "notifyActivityRefreshCollectData: 当前Activity不是DramaRecommendActivity，无需刷新收藏数据");
            }
        } catch (Exception e) {
            Log.e(TAG, "notifyActivityRefreshCollectData: 通知Activity刷新失败", e);
        }
    }

    /**
     * 回收距离当前视频较远的ViewHolder，避免内存泄漏
     * 保留当前播放位置及其前后各1个视频，其余的进行内存回收
     */
    private void recycleDistantViewHolders() {
        // Keeps players for the current page and one page on each side, and tells the adapter to
        // release all the others. Example: at position 0 with 10 items, 0 and 1 are kept and 2 to
        // 9 are released.
        if (newVideoAdapter == null || mViewPager2 == null) {
            return;
        }
        
        int currentPosition = mViewPager2.getCurrentItem();
        Log.i(TAG, "recycleDistantViewHolders: 当前位置=" + currentPosition + ", 开始回收远离的ViewHolder");
        
        try {
            // 计算保留范围
            int startPos = Math.max(0, currentPosition - 1);  // 保留前面1个
            int endPos = Math.min(newVideoAdapter.getItemCount() - 1, currentPosition + 1);  // 保留后面1个
            int itemCount = newVideoAdapter.getItemCount();
            
            Log.i(TAG, "recycleDistantViewHolders: 保留范围 [" + startPos + "-" + endPos + "]，总item数量=" + itemCount);
            
            // 遍历所有位置，回收距离较远的
            for (int i = 0; i < itemCount; i++) {
                if (i < startPos || i > endPos) {
                    newVideoAdapter.removeOtherHolderPlayer(i);
                }
            }
            
            // 清理内存：手动触发垃圾回收
            Log.i(TAG, "recycleDistantViewHolders: 回收远离的ViewHolder后，强制进行垃圾回收");
            System.gc();
            
            Log.i(TAG, "recycleDistantViewHolders: 回收完成，保留范围[" + startPos + "-" + endPos + "]");
        } catch (Exception e) {
            Log.e(TAG, "recycleDistantViewHolders: 回收ViewHolder失败", e);
        }
    }

    /**
     * 安全更新myOptions的方法
     * 防止空指针异常
     */
    public void safeUpdateMyOptions(String key, Object value) {
        // Writes into the shared static options, so the change is seen by everything that reads
        // myOptions later, such as initUser when the next drama loads.
        try {
            if (myOptions != null) {
                myOptions.put(key, value);
                Log.d(TAG, "安全更新myOptions成功: " + key + "=" + value);
            } else {
                Log.w(TAG, "无法更新myOptions: myOptions=" + (myOptions != null));
            }
        } catch (Exception e) {
            Log.e(TAG, "更新myOptions失败: " + key + "=" + value, e);
        }
    }

    /**
     * Sends an event to H5 through UIUtils. The map passed in is changed in place; a null map
     * becomes a new one. It adds the current episode number and id (1 and 0 when none can be
     * found), the drama id, title and episode total, and adds mVideoInfo as "video" only when the
     * caller has not set that key.
     */
    public void callbackWeb(int code, String type, String func, Map<String, Object> map, String msg){
        if (map == null){
            map = new HashMap<>();
        }
        NewVideoInfo newVideoInfo = getCurrentEpisodeInfo();
        if (newVideoInfo != null){
            map.put("currentIndex", newVideoInfo.getEpisodeNumber());
            map.put("episodeId", newVideoInfo.getEpisodeId());
        }else {
            map.put("currentIndex",1);
            map.put("episodeId", 0);
        }
        map.put("videoId", currentVideoId);
        map.put("videoTitle",mVideoInfo.getTitle());
        map.put("total",mVideoInfo.getTotalEpisodeNumber());
        if (!map.containsKey("video")){
            map.put("video",mVideoInfo);
        }
        Log.i(TAG, "callbackWeb 产生回调 code：" + code + "，type："+type+"，func：" + func + "，map：" + map + "，msg："+msg);
        UIUtils.callbackH5Listener(func,map, msg);
    }


}
