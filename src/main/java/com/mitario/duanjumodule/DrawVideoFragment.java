/*
 * Shows an ad-supported short-video feed from DPSdk in a translucent dialog that covers the screen
 * except a strip at the bottom, and passes every feed and ad event back to SJActivity.callBack by
 * name. newInstance stores the options and callback name in static fields. onCreateDialog sizes
 * the window from those options and onCreateView inflates the container. onViewCreated then starts
 * TTAdSdk and DPSdk when DPSdk has not started yet, and showDrawVieo adds the feed fragment.
 * Events keep flowing through callback until close clears the callback name, and because both
 * fields are static, the latest newInstance call decides what every instance reads.
 */
package com.mitario.duanjumodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.dp.DPSdk;
import com.bytedance.sdk.dp.DPSdkConfig;
import com.bytedance.sdk.dp.DPWidgetDrawParams;
import com.bytedance.sdk.dp.IDPAdListener;
import com.bytedance.sdk.dp.IDPDrawListener;
import com.bytedance.sdk.dp.IDPWidget;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;

import java.util.List;
import java.util.Map;

public class DrawVideoFragment extends DialogFragment {
    /**
     * Options for the feed, set by newInstance and not carried in the arguments bundle. A null
     * value makes the dialog dismiss itself and skip all SDK work.
     */
    private static JSONObject myOptions;
    /**
     * Key passed to SJActivity.callBack with each event; while it is null, events are dropped.
     */
    private static String callbackName;
    /**
     * Host activity captured in onCreate; the dialog, display size, meta-data lookup and SDK init
     * all use it, so it must be set before onCreateDialog runs.
     */
    private Activity mContext;
    /**
     * Per-instance guard so the feed fragment is added to the container at most once, even if
     * showDrawVieo is reached more than once.
     */
    private  boolean isInited=false;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Overwrites the saved entry under this key with null, so no state is kept under it in
        // this fragment's saved bundle.
        outState.putParcelable("android:support:fragments", null);
    }

    /**
     * The arguments bundle stays empty, so a fragment the system recreates reads whatever the
     * static fields hold at that moment, not the values this call stored.
     */
    public static DrawVideoFragment newInstance(JSONObject options, String callback) {
        myOptions=options;
        callbackName = callback;
        Bundle args = new Bundle();
        DrawVideoFragment fragment = new DrawVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the decor flags from scratch: fullscreen=false adds SYSTEM_UI_FLAG_FULLSCREEN and
     * immersive=false adds HIDE_NAVIGATION. onCreateDialog passes (true, true), so only
     * LAYOUT_STABLE, LAYOUT_FULLSCREEN and IMMERSIVE_STICKY are set before both bars are made
     * transparent.
     */
    public void setFullscreen(boolean fullscreen, boolean immersive,Dialog dialog) {
        int uiOptions;
        if (!fullscreen) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        } else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        if (!immersive) {
            uiOptions = uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        dialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        setNavigationStatusColor(0,dialog);
    }

    public void setNavigationStatusColor(int manualColor,Dialog dialog) {
        // The window must draw its own system bar backgrounds for the two color setters below to
        // take effect; a color of 0 makes both bars fully transparent.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setNavigationBarColor(manualColor);
        dialog.getWindow().setStatusBarColor(manualColor);
    }
    /**
     * Replaces all of the activity's existing decor flags rather than adding to them; dark=true
     * asks for a light status bar, which gives dark status icons.
     */
    private static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        if (dark) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog gets its own translucent theme here, and this call fails if mContext is null,
        // that is if onCreate ran while the fragment was not attached.
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        Window window = dialog.getWindow();
        setFullscreen(true, true,dialog);
        setAndroidNativeLightStatusBar(mContext, true);
        JSONObject options = myOptions;
        // Without options there is nothing to show, so the fragment dismisses itself but still has
        // to return a Dialog.
        if (options == null) {
            dismiss();
            return dialog;
        }
        // The tab bar height in pixels comes from the options map and defaults to 208. The value
        // must be stored as an Integer, or the cast throws ClassCastException.
        int tabbarheight = (Integer) options.getOrDefault("tabbarheight",208);
        if (window != null) {
            Point displaySize = getDisplaySize();
            // The window's attribute object is edited in place and no setAttributes call follows.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.windowAnimations = android.R.style.Animation_Dialog;
            lp.width = displaySize.x;
            // The window keeps the full width and is pinned to the top, so the bottom strip stays
            // uncovered; for example a 2340-pixel display with the default 208 gives a height of
            // 2132.
            lp.height = displaySize.y - tabbarheight;
            lp.gravity = Gravity.TOP;
            lp.x = 0;
            lp.y = 0;
            // A not-focusable window does not take key input focus, so keys go to the window
            // behind it.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // BACK and HOME are consumed when they reach the dialog, so neither key closes it; every
        // other key gets the default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_HOME) {
                    return true;
                }
                return false;
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable is true, but back is consumed above and outside touches are disabled, so the
        // code paths here that close it are dismiss or close.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
    /**
     * Returns the display size as Display.getSize reports it for this activity's window manager,
     * which sets the dialog's width and height.
     */
    public Point getDisplaySize() {
        WindowManager windowManager = mContext.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point(); // Display sizes
        display.getSize(point); // Grab the screen size into the Point

        return point;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the fragment_container view that showDrawVieo adds the feed
        // fragment into.
        return inflater.inflate(R.layout.activity_fragment_container, container, false);
    }
    /**
     * Reads one manifest meta-data entry for this package; any exception during the lookup is
     * ignored and treated as a missing value.
     */
    public String getMetaDataValue(Context context,String metakey) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        Object myvlaue =null;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                myvlaue=appInfo.metaData.get(metakey);
            }
        } catch (Exception e) {
            // ignore
        }
        // A missing key or a failed lookup gives an empty string; non-string values such as an
        // integer 123 come back as "123" through toString.
        if (myvlaue==null)
        {
            myvlaue=new String();
        }
        return myvlaue.toString();
    }

    /*********
     * 初始化
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without options the dialog has dismissed itself in onCreateDialog.
        if (myOptions == null) {
            return;
        }
        // DPSdk already started in this process, so the feed is shown at once and both SDK inits
        // are skipped.
        if (DPSdk.isStartSuccess()) {
            showDrawVieo(myOptions);
            return;
        }
        //获取ApplicationInfo,获取标签里的ID
        final  String adnId=getMetaDataValue(mContext,"adnId");
        TTAdSdk.init(mContext,
                new TTAdConfig.Builder()
                        .appId(adnId).useMediation(true).supportMultiProcess(true).customController(getTTCustomController())
                        .build());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                DPSdkConfig config = new DPSdkConfig.Builder().debug(false).build();
                // The settings file name is built from adnId; for example adnId "5001" gives
                // "SDK_Setting_5001.json".
                DPSdk.init(mContext, "SDK_Setting_"+adnId+".json", config);
                DPSdk.start(new DPSdk.StartListener() {
                    @Override
                    public void onStartComplete(boolean isSuccess, String errMsg) {
                       // A failed start is reported with its errMsg instead of a feed; a start
                       // that completes after the dialog was closed shows nothing.
                       if (!isSuccess) {
                           callback(-1, "other", "fail", null, errMsg);
                       } else if (isAdded()) {
                           showDrawVieo(myOptions);
                       }
                    }
                });
            }

            @Override
            public void fail(int code, String msg) {

            }
        });

    }

    /**
     * Every override here returns the superclass result, so the controller and its mediation
     * privacy config behave as the SDK defaults.
     */
    private static TTCustomController getTTCustomController() {
        return  new TTCustomController() {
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
                        return super.isLimitPersonalAds();
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return super.isProgrammaticRecommend();
                    }
                };
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return super.isCanUsePermissionRecordAudio();
            }
        };
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also removes this fragment from its manager when it is destroyed; finish does nothing
        // when the fragment manager is already gone.
        finish();
    }
    /**
     * Removal is committed allowing state loss, so it can run after the host has saved its state
     * without throwing.
     */
    public void finish() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction exitTransaction = fm.beginTransaction();
            exitTransaction.remove(this);
            exitTransaction.commitAllowingStateLoss();
        }
    }
    /**
     * Removes and dismisses the dialog, then clears the shared callback name so later SDK events
     * are no longer forwarded by any instance.
     */
    public void close() {
        finish();
        dismiss();
        if (callbackName != null) {
            callbackName = null;
        }
    }
    private void showDrawVieo(JSONObject options) {
        // The guard stops a second start callback or a direct call from adding a second feed
        // fragment to the same container.
        if (!isInited) {
            DPWidgetDrawParams drawParams = DPWidgetDrawParams.obtain();
            // Both flags default to true and must be stored as Booleans, or the cast throws
            // ClassCastException.
            drawParams.mIsHideClose = (Boolean) options.getOrDefault("isHideClose",true);
            drawParams.mIsShowGuide = false;
            drawParams.drawChannelType(1);
            drawParams.hideChannelName((Boolean) options.getOrDefault("isHideChannelName",true));
            // Each feed event is forwarded with type "IDPDrawListener" and the method name as
            // func; most send code 0 with the SDK's extra-info map as data.
            drawParams.mListener = new IDPDrawListener() {
                @Override
                public void onDPRequestSuccess(List<Map<String, Object>> result) {
                    // 内容请求成功
                }

                @Override
                public void onDPRefreshFinish() {
                    // 刷新完成
                    callback(0, "IDPDrawListener", "onDPRefreshFinish", null, "");
                }

                @Override
                public void onDPPageChange(int position, Map<String, Object> extraInfo) {
                    // 视频切换到指定位置
                    callback(position, "IDPDrawListener", "onDPPageChange", extraInfo, "");
                }

                @Override
                public void onDPVideoPlay(Map<String, Object> extraInfo) {

                    // 视频开始播放
                    callback(0, "IDPDrawListener", "onDPVideoPlay", extraInfo, "");
                }

                @Override
                public void onDPVideoPause(Map<String, Object> extraInfo) {
                    // 视频暂停
                    callback(0, "IDPDrawListener", "onDPVideoPause", extraInfo, "");
                }

                @Override
                public void onDPVideoContinue(Map<String, Object> extraInfo) {
                    // 视频播放继续
                    callback(0, "IDPDrawListener", "onDPVideoContinue", extraInfo, "");
                }

                @Override
                public void onDPVideoCompletion(Map<String, Object> extraInfo) {
                    // 视频播放完成
                    callback(0, "IDPDrawListener", "onDPVideoCompletion", extraInfo, "");
                }

                @Override
                public void onDPVideoOver(Map<String, Object> extraInfo) {
                    // 视频播放结束
                    callback(0, "IDPDrawListener", "onDPVideoOver", extraInfo, "");
                }

                @Override
                public void onDPClose() {
                    // widget 关闭
                    callback(0, "IDPDrawListener", "onDPClose", null, "");
                }

                @Override
                public void onDPRequestStart(Map<String, Object> extraInfo) {
                    // 开始请求
                    callback(0, "IDPDrawListener", "onDPRequestStart", extraInfo, "");
                }

                @Override
                public void onDPRequestFail(int code, String msg, Map<String, Object> extraInfo) {
                    // 请求失败，code 错误码、msg 错误信息
                    callback(code, "IDPDrawListener", "onDPRequestFail", extraInfo, msg);
                }

                @Override
                public void onDPClickAvatar(Map<String, Object> extraInfo) {
                    // 点击头像回调
                    callback(0, "IDPDrawListener", "onDPClickAvatar", extraInfo, "");
                }

                @Override
                public void onDPClickAuthorName(Map<String, Object> extraInfo) {
                    // 点击作者名称回调
                    callback(0, "IDPDrawListener", "onDPClickAuthorName", extraInfo, "");
                }

                @Override
                public void onDPClickComment(Map<String, Object> extraInfo) {
                    // 点击评论回调
                    callback(0, "IDPDrawListener", "onDPClickComment", extraInfo, "");
                }

                @Override
                public void onDPClickLike(boolean like, Map<String, Object> extraInfo) {
                    // 点赞回调
                    callback(0, "IDPDrawListener", "onDPClickLike", extraInfo, "");
                }

                @Override
                public void onDPClickShare(Map<String, Object> extraInfo) {
                    // 点击分享回调
                    callback(0, "IDPDrawListener", "onDPClickShare", extraInfo, "");
                }
            };

            // Ad events use type "IDPAdListener"; request failures carry the SDK's code and
            // message, and the rest send code 0 except fill failures.
            drawParams.mAdListener = new IDPAdListener() {
                @Override
                public void onDPAdRequest(Map<String, Object> map) {
                    callback(0, "IDPAdListener", "onDPAdRequest", map, "");
                }

                @Override
                public void onDPAdRequestSuccess(Map<String, Object> map) {
                    // 广告请求成功
                    callback(0, "IDPAdListener", "onDPAdRequestSuccess", map, "");
                }

                @Override
                public void onDPAdRequestFail(int code, String message, Map<String, Object> map) {
                    // 广告请求失败，code 错误码、message 错误信息
                    callback(code, "IDPAdListener", "onDPAdRequestFail", map, message);
                }

                @Override
                public void onDPAdFillFail(Map<String, Object> map) {
                    // 广告填充失败
                    callback(-1, "IDPAdListener", "onDPAdFillFail", map, "");
                }

                @Override
                public void onDPAdShow(Map<String, Object> extraInfo) {
                    // 广告曝光
                    callback(0, "IDPAdListener", "onDPAdShow", extraInfo, "");
                }

                @Override
                public void onDPAdPlayStart(Map<String, Object> extraInfo) {
                    // 广告视频开始播放
                    callback(0, "IDPAdListener", "onDPAdPlayStart", extraInfo, "");
                }

                @Override
                public void onDPAdPlayPause(Map<String, Object> extraInfo) {
                    // 广告视频播放暂停
                    callback(0, "IDPAdListener", "onDPAdPlayPause", extraInfo, "");
                }

                @Override
                public void onDPAdPlayContinue(Map<String, Object> extraInfo) {
                    // 广告视频播放继续
                    callback(0, "IDPAdListener", "onDPAdPlayContinue", extraInfo, "");
                }

                @Override
                public void onDPAdPlayComplete(Map<String, Object> extraInfo) {
                    // 广告视频播放结束
                    callback(0, "IDPAdListener", "onDPAdPlayComplete", extraInfo, "");
                }

                @Override
                public void onDPAdClicked(Map<String, Object> extraInfo) {
                    // 广告被点击
                    callback(0, "IDPAdListener", "onDPAdClicked", extraInfo, "");
                }
            };
            // The widget's fragment is added to this dialog's child manager, so it is removed
            // along with this fragment.
            IDPWidget widget = DPSdk.factory().createDraw(drawParams);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transition = fm.beginTransaction();
            // The feed fragment goes into the fragment_container view inflated in onCreateView, so
            // it has to run after the view exists. It is committed allowing state loss, so a start
            // that completes after the state was saved still adds it.
            transition.add(R.id.fragment_container, widget.getFragment());
            transition.commitAllowingStateLoss();
            // Set right after the commit, so a later call adds nothing even if the commit has not
            // been carried out yet.
            isInited=true;
            // One load notice goes out after the feed is added; it is built here directly, so
            // unlike callback it has no data field.
            if (callbackName != null) {
                com.alibaba.fastjson.JSONObject myjson = new com.alibaba.fastjson.JSONObject();
                myjson.put("code", 0);
                myjson.put("type", "other");
                myjson.put("func", "success");
                myjson.put("msg", "加载小视频ing...");
                SJActivity.callBack(callbackName,myjson);
            }
        }

    }

    /**
     * Every SDK event is sent to SJActivity as a JSON object with code, type, func, data and msg.
     * The extra-info map is serialised to a JSON string, and a null map gives the string "null".
     * Events are dropped once close() clears callbackName.
     */
    private static void callback(int code, String type, String func, Map<String, Object> extraInfo, String msg) {
        if (callbackName != null) {
            com.alibaba.fastjson.JSONObject myjson = new com.alibaba.fastjson.JSONObject();
            myjson.put("code", code);
            myjson.put("type", type);
            myjson.put("func", func);
            myjson.put("data", JSON.toJSONString(extraInfo));
            myjson.put("msg", msg);
            SJActivity.callBack(callbackName,myjson);
        }
    }

}
