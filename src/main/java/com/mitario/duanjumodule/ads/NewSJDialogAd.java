/*
 * Loads one native feed ad through TTAdSdk in advance and shows it in a full-screen translucent
 * dialog fragment. Static fields link the two halves. loadAd stores the slot id, requests a feed
 * ad sized to 80% of the screen width, and the listeners keep the first ad, render it and set
 * isHasNativeAd once rendering succeeds. A dialog instance then places that static ad into its
 * view and picks a close button after layout. On destroy it releases the ad, clears the flags and
 * calls loadAd again with the stored slot id so the next ad is requested. When the ad is shown,
 * its ecpm details are passed to the current NewMediaFragment.
 */
package com.mitario.duanjumodule.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.util.List;

/**
 * All ad state is static, so instances share one ad, one container and one showing flag; a
 * finished load must have set mNativeAd before an instance's view is created, or the dialog
 * dismisses itself at once.
 */
public class NewSJDialogAd extends DialogFragment {

    /**
     * Host activity captured in onCreate; onCreateDialog and getDisplaySize read it, so they
     * depend on onCreate having run first.
     */
    private Activity mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
        Resources resources = getResources();
        Configuration oldConf = resources.getConfiguration();
        // When the current density differs from the device's stable density, the stable value is
        // written back, e.g. densityDpi 480 on a device whose stable value is 420 becomes 420;
        // these are the host activity's Resources, so the change reaches it too.
        final int defaultDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;
        if (resources.getDisplayMetrics().densityDpi != defaultDensity) {
            // 替换当前密度
            oldConf.densityDpi = defaultDensity;
            resources.updateConfiguration(oldConf, resources.getDisplayMetrics());
        }
        // Marks a dialog as showing from creation on, which makes loadAd refuse new requests until
        // onDestroy clears the flag.
        isShowIng = true;
    }

    /**
     * The arguments bundle is empty; everything the dialog shows comes from the static fields
     * filled by loadAd.
     */
    public static NewSJDialogAd newInstance() {
        Bundle args = new Bundle();
        NewSJDialogAd fragment = new NewSJDialogAd();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a translucent dialog without a title; back press cancels it but touches outside the
     * window do not, leaving dismissal to the click listeners set in onCreateView.
     */
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        Window window = dialog.getWindow();
        if (window!= null){
            // Drawing system bar backgrounds must be enabled and translucent status cleared for
            // setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT); // 设置状态栏颜色
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Returns the default display size in pixels from the host activity's WindowManager, so it
     * needs mContext set by onCreate.
     */
    public Point getDisplaySize() {
        WindowManager wm = mContext.getWindowManager();
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        return outSize;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Tapping the layout root or either close button dismisses the dialog.
        FrameLayout v  = (FrameLayout) inflater.inflate(R.layout.fragment_ad, container,false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        v.findViewById(R.id.close2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The container is static, so the newest view replaces the one that onDestroy empties.
        mNativeAdContainer = v.findViewById(R.id.adView);
        // A dialog the system re-creates finds the ad already released by the old one's onDestroy.
        if (mNativeAd == null) {
            dismiss();
            return v;
        }
        // 创建广告展示View
        View imageAdView = mNativeAd.getAdView();
        // The close button is chosen on the first global layout, when the container and ad heights
        // are known, and the listener then removes itself so the choice is made once.
        imageAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int viewHeight = mNativeAdContainer.getHeight();
                int adViewHeight = mNativeAd.getAdViewHeight();
                // Example: a 1600 px container and a 1200 px ad leave 400 px, more than 200, so
                // close2 is shown; a 1500 px ad leaves 100 px and close is shown instead.
                int spaceBelowAd = viewHeight - adViewHeight;
                Log.d("nativeAd", "viewHeight = " + viewHeight + "  viewH = " + adViewHeight + " = " + spaceBelowAd);
                // 广告下方空间足够时使用下方的关闭按钮
                if (spaceBelowAd > 200) {
                    v.findViewById(R.id.close2).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.close).setVisibility(View.VISIBLE);
                }
                imageAdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The ad view is centered at its own size and replaces anything left in the container.
        if (mNativeAdContainer != null) {
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER;
            imageAdView.setLayoutParams(param);
            mNativeAdContainer.removeAllViews();
            mNativeAdContainer.addView(imageAdView);
        }
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }

    /**
     * Clears both flags, destroys the shared ad and empties the container, then reloads with the
     * stored slot id; that loadAd call gets past its showing check only because isShowIng has just
     * been set false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("NewSJDialogAd", "onDestroy: 广告关闭了");
        isHasNativeAd = false;
        isShowIng = false;
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
        if (mNativeAdContainer != null) {
            mNativeAdContainer.removeAllViews();
        }
        loadAd(codeIdString);
    }

    /**
     * Reads width from the application's display metrics; loadAd takes 80% of it, e.g. 1080 px
     * gives 864 px.
     */
    public static int getScreenWidthInPx(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Same source as the width helper, returning the height in pixels.
     */
    public static int getScreenHeightInPx(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.heightPixels;
    }


    /**
     * Becomes true only in onRenderSuccess and is cleared on load error, render failure and
     * onDestroy; loadAd returns it, so a call that starts a request returns false while that
     * request is still running.
     */
    public static boolean isHasNativeAd = false;

    /**
     * Set by onCreate and cleared by onDestroy and the failure callbacks; while true, loadAd
     * refuses to load.
     */
    private static Boolean isShowIng = false;
    public boolean isAdObj = false;

    /**
     * Last slot id accepted by loadAd, reused by onDestroy to request the next ad and by the log
     * lines.
     */
    private static String codeIdString = "";

    /**
     * Returns false at once for a null or empty id or while a dialog is showing; otherwise it
     * stores the id and, if no rendered ad is held, starts an asynchronous feed request, so true
     * only means that an earlier ad already rendered.
     */
    public static Boolean loadAd(String codeIdString) {
        Log.i("NewSJDialogAd", "loadAd: codeId = " + codeIdString);
        if (codeIdString == null || codeIdString.isEmpty()) {
            Log.e("NewSJDialogAd", "loadAd 广告位ID为空, 无法加载广告");
            return false;
        }
        if (isShowIng) {
            Log.i("NewSJDialogAd", "loadAd 广告正在展示中, 无法加载广告");
            return false;
        }
        NewSJDialogAd.codeIdString = codeIdString;
        if (!isHasNativeAd) {
            // 创建广告实例提供者
            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(SJActivity.getCurrentContext());
            // 初始化广告
            int px = (int) (getScreenWidthInPx(SJActivity.getCurrentContext()) * 0.8f);
            // Both sizes use 80% of the screen width with height 0, so the express ad sets its own
            // height, e.g. 1080 px wide asks for 864 px by an adaptive height.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeIdString) // 广告位ID
                    .setImageAcceptedSize(px, 0) // 这个参数设置即可，不影响模板广告的size
                    .setExpressViewAcceptedSize(px, 0) // 期望模板渲染的大小，传入0代表高自适应
                    // 使用聚合额外参数进行预算可下发
                    .setMediationAdSlot(
                            new MediationAdSlot.Builder()
                                    .setMuted(true) // 可选，设置以广告静音的形式播放视频型广告
                                    .setVolume(0) // 可选，设置为0~1，0为静音，1为系统音量的大小，其他值可以灵活调整音量
                                    .setBidNotify(true) // 可选，是否通知bidding结果
                                    .build()
                    )
                    .build();
            // Must run before loadFeedAd, since mNativeAdListener is null until the first call
            // builds it; each load replaces all three listeners.
            initListeners();
            mTTAdNative.loadFeedAd(adSlot, mNativeAdListener);
        }
        return isHasNativeAd;
    }

    /**
     * Filled by the static listeners and consumed by the dialog instance, which shows and later
     * destroys the ad.
     */
    private static FrameLayout mNativeAdContainer;
    private static TTFeedAd mNativeAd = null;


    private static ImageView adIcon;

    /**
     * Built by initListeners; the render listener and dislike callback are attached to each loaded
     * ad.
     */
    private static TTAdNative.FeedAdListener mNativeAdListener;
    private static MediationExpressRenderListener mBannerInteractionListener;
    private static TTAdDislike.DislikeInteractionCallback mDislikeCallback;

    private static void initListeners() {
        mNativeAdListener = new TTAdNative.FeedAdListener() {
            @MainThread
            @Override
            public void onError(int code, String message) {
                // A load failure clears both flags, so a later loadAd call can request again.
                Log.e("NewSJDialogAd", "加载广告【" + codeIdString + "】失败, " +
                        "错误码: " + code + ", 错误信息: " + message);
                isHasNativeAd = false;
                isShowIng = false;
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // An empty result changes nothing, so isHasNativeAd stays false and no dialog
                // content is prepared.
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                Log.e("NewSJDialogAd", "加载广告【" + codeIdString + "】成功 ");
                // Only the first ad is kept; the render listener and dislike callback are attached
                // before render() so its result reaches onRenderSuccess or onRenderFail.
                mNativeAd = ads.get(0);
                mNativeAd.setExpressRenderListener(mBannerInteractionListener);
                //设置dislike弹窗 可重新设置dislike弹出交互
                mNativeAd.setDislikeCallback((Activity) SJActivity.getCurrentContext(), mDislikeCallback);
                mNativeAd.render();
            }
        };
        mBannerInteractionListener = new MediationExpressRenderListener() {
            @Override
            public void onAdShow() {
                // 广告收益上报
                if (mNativeAd != null) {
                    // The report is sent only when the mediation manager gives a show ecpm with a
                    // value, and a value that parses to zero or less stops it.
                    MediationBaseManager mediationManager = mNativeAd.getMediationManager();
                    JSONObject jsonObject = new JSONObject();
                    if (mediationManager != null) {
                        MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                        if (showEcpm == null || showEcpm.getEcpm() == null) return;
                        try {
                            float ecpm = Float.parseFloat(showEcpm.getEcpm());
                            if (ecpm <= 0) {
                                Log.e("NewSJDialogAd", "onAdShow: 返回的 ecpm 小于等于0, 广告位ID: " + codeIdString);
                                return;
                            }
                        } catch (NumberFormatException e) {
                            // A value that fails to parse is logged, and the report still goes on
                            // with the raw string.
                            Log.e("NewSJDialogAd", "onAdShow: 返回的 ecpm 格式错误, 广告位ID: " +
                                    codeIdString, e);
                        }
                        // The JSON carries each field of the show ecpm, plus the slot id under
                        // codeId.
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
                        jsonObject.put("codeId", codeIdString);
                        Log.i("NewSJDialogAd", "广告展示成功, 返回的 ecpm: " +
                                showEcpm.getEcpm() + ", 返回的 json: " + jsonObject.toString());
                        // Passed to the web callback under myVideo and getEcpm only when a current
                        // NewMediaFragment exists.
                        if (NewMediaFragment.getCurrentInstance() != null) {
                            NewMediaFragment.getCurrentInstance().callbackWeb(0, "myVideo",
                                    "getEcpm", jsonObject, "获取暂停广告收益");
                        }
                    }
                }
            }

            @Override
            public void onAdClick() {

            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                // The only place isHasNativeAd becomes true, so loadAd reports an ad as ready only
                // after it has rendered.
                isHasNativeAd = true;
                Log.i("NewSJDialogAd", "广告渲染成功, 广告高度: " + height
                        + ", 是否是视频: " + isExpress);

            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                // A render failure clears both flags, like a load error.
                isHasNativeAd = false;
                isShowIng = false;
            }
        };
        // The dislike callbacks only log the dialog's show, selection and cancel events.
        mDislikeCallback = new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                Log.i("NewSJDialogAd", "广告不喜欢弹窗展示");
            }

            @Override
            public void onSelected(int index, String value, boolean enforce) {
                Log.i("NewSJDialogAd", "广告不喜欢被选中, 选中位置: " +
                        index + ", 选中内容: " + value +
                        ", 是否不再展示: " + enforce);
            }

            @Override
            public void onCancel() {
                Log.i("NewSJDialogAd", "广告不喜欢弹窗取消");
            }
        };
    }
}
