/*
 * Loads one native feed ad through the Pangle (TTAdSdk) mediation SDK and shows it in a
 * full-screen translucent dialog, reporting each SDK event to a script callback on SJActivity.
 * loadAd builds the ad slot, installs fresh listeners and starts the request; the loaded ad is
 * kept in the static mAd, and the static flags isHasNativeAd and isShowIng track whether a
 * rendered ad is ready and whether a dialog is open. newInstance stores the callback name, and the
 * dialog's onCreateView places mAd's view in the layout. onDestroy reports the close, destroys the
 * ad, clears both flags and calls loadAd again, so the next ad is requested right after each one
 * is closed.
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
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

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

import java.util.List;

/**
 * 穿山甲 插屏广告
 */
public class SJDialogAd extends DialogFragment {

    public boolean isAdObj = false;
    private static String codeIdString = ""; //广告位ID


    // 插屏广告
    private static TTFeedAd mAd;
    private static TTAdDislike.DislikeInteractionCallback mDislikeCallback;
    public static boolean isHasNativeAd = false; //是否拉取到广告
    /**
     * Set in onCreate and cleared in onDestroy, onError and onRenderFail; while true, loadAd
     * returns false without starting a request.
     */
    private static Boolean isShowIng = false; //是否正在展示广告
    private static JSONObject mOptions; //广告数据
    /**
     * Name of the script function that callback passes to SJActivity.callBack; newInstance
     * overwrites it, and a null value silences every event.
     */
    private static String callbackString = "openDramaDetailVC"; //数据返回回调事件名称

    private Activity mContext;
    /**
     * Static, so each new dialog replaces it; the layout listener in onCreateView reads its
     * height.
     */
    private static FrameLayout mNativeAdContainer;
    private static MediationExpressRenderListener mBannerInteractionListener;
    private static TTAdNative.FeedAdListener mAdListener;
    private static ImageView adIcon;

    public SJDialogAd() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateDialog builds the Dialog with this activity, so it depends on onCreate having
        // run first, as the fragment lifecycle ensures.
        mContext = this.getActivity();
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        int density = res.getDisplayMetrics().densityDpi;
        int designDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;
        // Where the current densityDpi differs from the device's stable density, the shared
        // Resources configuration is reset to the stable value so the layout is not scaled by a
        // changed display-size setting.
        if (density != designDensity) {
            config.densityDpi = designDensity;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        isShowIng = true;
    }

    /**
     * Stores data and callbackJsFunction in static fields, so the most recent call decides the
     * callback name for all instances and events; the arguments Bundle stays empty.
     */
    public static SJDialogAd newInstance(JSONObject data, String callbackJsFunction) {
        mOptions = data;
        callbackString = callbackJsFunction;
        Bundle args = new Bundle();
        SJDialogAd fragment = new SJDialogAd();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        Window window = dialog.getWindow();
        if (window != null){
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key closes the dialog, but a touch outside its window does not; onCreateView's
        // root click listener handles taps on the backdrop.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Size of the default display in pixels, read through the activity saved in onCreate, so it
     * must not be called before onCreate.
     */
    public Point getDisplaySize() {
        WindowManager wm = mContext.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point surfaceSize = new Point();
        display.getSize(surfaceSize);
        return surfaceSize;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_ad, container, false);

        // A tap that reaches the root layout, outside the ad, closes the dialog like the two close
        // buttons.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SJDialogAd.this.dismiss();
            }
        });

        // 关闭按钮
        View closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SJDialogAd.this.dismiss();
            }
        });
        View closeButtonBelow = view.findViewById(R.id.close2);
        closeButtonBelow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SJDialogAd.this.dismiss();
            }
        });


        mNativeAdContainer = view.findViewById(R.id.adView);
        // mAd must be loaded before the dialog is created; after onDestroy it is null, so a dialog
        // shown again before a new load succeeds, or re-created by the system, dismisses itself.
        if (mAd == null) {
            dismiss();
            return view;
        }
        View adView = mAd.getAdView();
        // Heights are known only after layout, so the close button is chosen in a global-layout
        // callback that removes itself after its first run.
        adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int viewHeight = mNativeAdContainer.getHeight();
                int adViewHeight = mAd.getAdViewHeight();
                Log.d("nativeAd", "viewHeight = " + viewHeight + "  viewH = " + adViewHeight + " = " + (viewHeight - adViewHeight));
                // 广告下方空间足够时显示下方的关闭按钮，否则显示另一个
                if(viewHeight - adViewHeight > 200){
                    closeButtonBelow.setVisibility(View.VISIBLE);
                }else {
                    closeButton.setVisibility(View.VISIBLE);
                }

                adView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        if (adView != null && mNativeAdContainer != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            adView.setLayoutParams(params);
            // Clearing first keeps exactly one ad view in the container.
            mNativeAdContainer.removeAllViews();
            mNativeAdContainer.addView(adView);
        }

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The close event goes out before the state is reset; isShowIng must be false before the
        // loadAd call below, or that call would return at once.
        callback(0, "nativeAd", "onClose", null);
        isHasNativeAd = false;
        isShowIng = false;
        if (mOptions != null) {
            mOptions = null;
        }
        // destroy releases the SDK ad, and nulling mAd makes a later dialog dismiss itself until a
        // new ad has loaded.
        if (mAd != null) {
            mAd.destroy();
            mAd = null;
        }
        if (mNativeAdContainer != null) {
            mNativeAdContainer.removeAllViews();
        }

        // Requests the next ad with the ad unit id from the last loadAd call, so an ad may be
        // ready before the next show.
        SJDialogAd.loadAd(codeIdString);
    }

    /**
     * Uses the application context's display metrics, so the value does not depend on the window
     * of the passed context.
     */
    public static int getScreenWidthInPx(Context context) {
        Context applicationContext = context.getApplicationContext();
        DisplayMetrics dm = applicationContext.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeightInPx(Context context) {
        Context applicationContext = context.getApplicationContext();
        DisplayMetrics dm = applicationContext.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    // 加载广告
    public static Boolean loadAd(String codeId) {
        // No new request while a dialog is open, which also keeps codeIdString unchanged for the
        // reload in onDestroy.
        if (isShowIng == true) {
            return false;
        }
        codeIdString = codeId;

        // A rendered ad is already waiting, so the request is skipped and true is returned.
        if (isHasNativeAd == false) {
            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(SJActivity.getCurrentContext());
            int screenW = getScreenWidthInPx(SJActivity.getCurrentContext());
            // Example: a 1080 px wide screen gives w = 864; the height of 0 passed with it leaves
            // the height to the SDK.
            int w = (int) (screenW * 0.8f);
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setImageAcceptedSize(w, 0)
                    .setExpressViewAcceptedSize(w, 0)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setMuted(true)
                            .setVolume(0)
                            .setBidNotify(true)
                            .build())
                    .build();

            // The listeners must exist before loadFeedAd, which receives mAdListener; onFeedAdLoad
            // later attaches the render and dislike listeners built in the same call.
            initListeners();

            mTTAdNative.loadFeedAd(adSlot, mAdListener);
        }

        // The flag turns true only in onRenderSuccess, so false after a request was just started
        // means the caller must wait for the onRenderSuccess event before showing.
        return isHasNativeAd;
    }

    private static void initListeners() {

        mAdListener = new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("SJDialogAd", "加载广告【" + codeIdString + "】失败, 错误码: " + code + ", 错误信息: " + message);
                JSONObject errorObj = new JSONObject();
                errorObj.put("code", code);
                errorObj.put("msg", message);
                SJDialogAd.callback(0, "nativeAd", "onError", errorObj);
                // Clearing both flags lets the next loadAd call try again.
                isHasNativeAd = false;
                isShowIng = false;
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads != null && ads.size() > 0) {
                    Log.e("SJDialogAd", "加载广告【" + codeIdString + "】成功 ");
                    // Only the first ad in the list is used; render() then leads to
                    // onRenderSuccess or onRenderFail.
                    mAd = ads.get(0);
                    SJDialogAd.callback(0, "nativeAd", "onNativeExpressAdLoad", null);
                    mAd.setExpressRenderListener(mBannerInteractionListener);
                    mAd.setDislikeCallback((Activity) SJActivity.getCurrentContext(), mDislikeCallback);
                    mAd.render();
                } else {
                    // An empty or null list sends onError without data and leaves both flags
                    // unchanged.
                    SJDialogAd.callback(0, "nativeAd", "onError", null);
                }
            }
        };

        mBannerInteractionListener = new MediationExpressRenderListener() {
            @Override
            public void onRenderFail(View view, String msg, int code) {
                isHasNativeAd = false;
                isShowIng = false;
                SJDialogAd.callback(0, "nativeAd", "onRenderFail", null);
            }

            // Sends the eCPM details of the ad shown, plus the ad unit id; if the mediation
            // manager or its show info is null, data is an empty object.
            public void onAdShow() {
                //展示广告时，获取展示的ecpm信息
                if (mAd == null) {
                    return;
                }
                MediationBaseManager manager = mAd.getMediationManager();
                JSONObject ecpmObj = new JSONObject();
                if (manager != null) {
                    MediationAdEcpmInfo showEcpm = manager.getShowEcpm();
                    if (showEcpm != null) {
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
                        ecpmObj.put("codeId", codeIdString);

                        System.out.println("nativeAd sjCallBack 返回的 ecpm: " + showEcpm.getEcpm() + "  " + ecpmObj.toString());
                    }
                }
                SJDialogAd.callback(0, "nativeAd", "onAdShow", ecpmObj);
            }

            public void onAdClick() {
                SJDialogAd.callback(0, "nativeAd", "onAdClick", null);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                SJDialogAd.callback(0, "nativeAd", "onRenderSuccess", null);
                // Only here does isHasNativeAd become true, marking the ad as ready to show in the
                // dialog.
                isHasNativeAd = true;
            }

        };

        mDislikeCallback = new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                SJDialogAd.callback(0, "nativeAd", "onShow", null);
            }

            @Override
            public void onSelected(int i, String s, boolean b) {
                // The selected dislike option's index and text go out as code and msg.
                JSONObject errorObj = new JSONObject();
                errorObj.put("code", i);
                errorObj.put("msg", s);
                SJDialogAd.callback(0, "nativeAd", "onSelected", errorObj);
            }

            @Override
            public void onCancel() {
                SJDialogAd.callback(0, "nativeAd", "onCancel", null);
            }
        };
    }

    // 回调
    private static void callback(int code, String type, String func, JSONObject data) {
        if (callbackString != null) {
            JSONObject resultParam = new JSONObject();
            resultParam.put("code", code);
            resultParam.put("type", type); // type
            resultParam.put("func", func); // 方法
            resultParam.put("data", data);
            SJActivity.callBack(callbackString, resultParam);
        }
    }
}
