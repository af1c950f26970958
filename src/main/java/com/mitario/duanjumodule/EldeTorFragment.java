/*
 * Shows a translucent, nearly full-screen dialog that hosts the DPSdk drama home widget and
 * reports its events as JSON objects through SJActivity.callBack. newInstance puts the options and
 * callback name into static fields, which every later lifecycle step reads. onCreateDialog sizes
 * the window from those options. onViewCreated either shows the widget at once, or first runs
 * TTAdSdk init and start, then DPSdk init and start, and shows it once DPSdk has started.
 * showEldeTorChang adds the widget as a child fragment at most once and wires its listeners to
 * callback. close clears the callback name, which silences all later events.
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
import com.bytedance.sdk.dp.DPDrama;
import com.bytedance.sdk.dp.DPSdk;
import com.bytedance.sdk.dp.DPSdkConfig;
import com.bytedance.sdk.dp.DPWidgetDramaHomeParams;
import com.bytedance.sdk.dp.IDPAdListener;
import com.bytedance.sdk.dp.IDPDramaHomeListener;
import com.bytedance.sdk.dp.IDPDramaListener;
import com.bytedance.sdk.dp.IDPWidget;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;

import java.util.List;
import java.util.Map;

public class EldeTorFragment extends DialogFragment {
    /**
     * The hosting activity, taken in onCreate; onCreateDialog, getDisplaySize and the SDK init
     * calls all depend on it, so it is null until onCreate has run.
     */
    private Activity mContext;
    /**
     * Static, so each newInstance call replaces the options for every instance. It is null when
     * newInstance has not run in this process, and onCreateDialog and onViewCreated check for that
     * case.
     */
    private static JSONObject myOptions;
    /**
     * Static name passed to SJActivity.callBack with every event; while it is null, events are
     * dropped.
     */
    private static String callbackName;
    /**
     * Keeps showEldeTorChang from adding the drama home fragment a second time on the same
     * instance.
     */
    private boolean isInited = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super has written its state, so the null replaces whatever super stored under
        // this key; placed before super, it would be overwritten.
        outState.putParcelable("android:support:fragments", null);
    }

    /**
     * The options live only in the static fields, not in the arguments bundle, which stays empty.
     */
    public static EldeTorFragment newInstance(JSONObject options, String callback) {
        myOptions = options;
        callbackName = callback;
        Bundle args = new Bundle();
        EldeTorFragment fragment = new EldeTorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Relies on mContext from onCreate, so this must not run before onCreate.
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        Window window = dialog.getWindow();
        // With no options, as in a fragment the system re-creates, the fragment dismisses itself
        // and returns a bare dialog.
        if (myOptions == null) {
            dismiss();
            return dialog;
        }
        // Reserves the pixel value "tabbarheight" at the bottom, 126 by default. The cast to int
        // throws if the option holds a non-integer number.
        int tabbarheight = (int) myOptions.getOrDefault("tabbarheight", 126);
        if (window != null) {
            // Example: on a 1080 x 2340 screen with the default 126, the window is 1080 wide and
            // 2214 tall, pinned to the top, and the bottom 126 pixels stay uncovered.
            Point screenSize = getDisplaySize();
            WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = android.R.style.Animation_Dialog;
            params.width = screenSize.x;
            params.height = screenSize.y - tabbarheight;
            params.gravity = Gravity.TOP;
            params.x = 0;
            params.y = 0;
            // With FLAG_NOT_FOCUSABLE the window does not take key input focus, and touches
            // outside it go to the windows behind.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // Returning true consumes Back and Home, so Back never cancels the dialog even though it
        // is cancelable; every other key is left to default handling.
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
        // Window features must be requested before the dialog gets its content view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public Point getDisplaySize() {
        WindowManager windowManager = this.mContext.getWindowManager();
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        return screenSize;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout has to contain fragment_container, because showEldeTorChang adds the widget
        // there.
        return inflater.inflate(R.layout.activity_fragment_container, container, false);
    }

    /**
     * Returns the manifest meta-data value for metaKey as a string, for example an integer 12345
     * becomes "12345". It returns an empty string when there is no meta-data, no such key, or when
     * the lookup throws.
     */
    public String getMetaDataValue(Context context, String metaKey) {
        PackageManager packageManager = context.getPackageManager();
        Object value = null;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (null != metaData) {
                value = metaData.get(metaKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value != null ? value.toString() : "";
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without options the dialog has dismissed itself in onCreateDialog.
        if (myOptions == null) {
            return;
        }
        // Once DPSdk has started in this process, for example from an earlier dialog, the widget
        // is shown directly and the SDK init chain is skipped.
        if (DPSdk.isStartSuccess()) {
            showEldeTorChang(myOptions);
        } else {
            // One value drives both SDKs: it is the TTAdSdk app id and part of the DPSdk settings
            // file name, so "123" selects "SDK_Setting_123.json".
            String adnId = getMetaDataValue(mContext, "adnId");
            TTAdSdk.init(mContext, new TTAdConfig.Builder()
                    .appId(adnId)
                    .useMediation(true)
                    .supportMultiProcess(true)
                    .customController(EldeTorFragment.getTTCustomController())
                    .build());
            // DPSdk is set up only inside TTAdSdk's success callback, so the two SDKs always start
            // in this order.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    DPSdkConfig config = new DPSdkConfig.Builder()
                            .debug(false)
                            .build();
                    DPSdk.init(mContext, "SDK_Setting_" + adnId + ".json", config);
                    DPSdk.start(new DPSdk.StartListener() {
                        @Override
                        public void onStartComplete(boolean isSuccess, String errMsg) {
                            // A failed start is reported with its errMsg instead of a home view; a
                            // start that completes after the dialog was closed shows nothing.
                            if (!isSuccess) {
                                callback(-1, "other", "fail", null, errMsg);
                            } else if (isAdded()) {
                                showEldeTorChang(myOptions);
                            }
                        }
                    });
                }

                @Override
                public void fail(int code, String msg) {

                }
            });
        }
    }

    /**
     * Every override returns the base class's own value, so each privacy setting keeps
     * TTCustomController's default. Changing a setting means changing the return value here.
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
                // The mediation privacy config likewise returns only the base class defaults.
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
        // Also removes this fragment through its manager when it is destroyed.
        finish();
    }

    /**
     * Removes this fragment from its manager, and does nothing when no manager is attached.
     * commitAllowingStateLoss lets the removal happen even after state was saved, where a plain
     * commit would throw.
     */
    public void finish() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * After this, every listener callback becomes a no-op, since each one checks callbackName for null
     * first.
     */
    public void close() {
        finish();
        // Removal comes first, then the dialog is closed.
        this.dismiss();
        if (callbackName != null) {
            callbackName = null;
        }
    }

    /**
     * Each option is cast to its expected type, so a value of another type, such as a string
     * "freeSet", throws ClassCastException. The defaults are no back button, top drama id 0, no
     * top id list, freeSet and lockSet -1, and the "more" control hidden.
     */
    private void showEldeTorChang(JSONObject myOptions) {
        if (!this.isInited) {
            DPWidgetDramaHomeParams params = DPWidgetDramaHomeParams.obtain()
                    .listener(new IDPDramaHomeListener() {
                        @Override
                        public void onItemClick(DPDrama dpDrama, Map<String, Object> map) {
                            // Sends only code, type and func; unlike callback, it adds no data or
                            // msg.
                            if (callbackName != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 0);
                                jsonObject.put("type", "IDPDramaHomeListener");
                                jsonObject.put("func", "onItemClick");
                                SJActivity.callBack(callbackName, jsonObject);
                            }
                        }
                    });
            params.mShowBackBtn = (boolean) myOptions.getOrDefault("isShowBackBtn", false);
            params.mTopDramaId = (int) myOptions.getOrDefault("mTopDramaId", 0);
            params.mTopDramaIds = (List) myOptions.getOrDefault("mTopDramaIds", null);
            params.mDetailConfig.freeSet = (int) myOptions.getOrDefault("freeSet", -1);
            params.mDetailConfig.lockSet = (int) myOptions.getOrDefault("lockSet", -1);
            params.mDetailConfig.mIsHideMore = (boolean) myOptions.getOrDefault("isHideMore", true);
            // Each event except onDPRequestSuccess is forwarded as a JSON object. Success events
            // carry code 0.
            params.mDetailConfig.mListener = new IDPDramaListener() {

                @Override
                public void onDPRequestSuccess(List<Map<String, Object>> list) {

                }

                @Override
                public void onDPRequestFail(int errorCode, String errorMsg, Map<String, Object> extraInfo) {
                    // The SDK's errorCode becomes the reported code and its errorMsg the msg.
                    callback(errorCode, "IDPDramaListener", "onDPRequestFail", extraInfo, errorMsg);
                }

                @Override
                public void onDPVideoPlay(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDPVideoPlay", extraInfo, "");
                }

                @Override
                public void onDPVideoPause(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDPVideoPause", extraInfo, "");
                }

                @Override
                public void onDPVideoContinue(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDPVideoContinue", extraInfo, "");
                }

                @Override
                public void onDPVideoCompletion(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDPVideoCompletion", extraInfo, "");
                }

                @Override
                public void onDPVideoOver(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDPVideoOver", extraInfo, "");
                }

                @Override
                public void onDPClose() {
                    callback(0, "IDPDramaListener", "onDPClose", null, "");
                }

                @Override
                public void onDPRequestStart(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDPRequestStart", extraInfo, "");
                }

                @Override
                public void onDramaSwitch(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDramaSwitch", extraInfo, "");
                }

                @Override
                public void onDramaGalleryShow(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDramaGalleryShow", extraInfo, "");
                }

                @Override
                public void onDramaGalleryClick(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onDramaGalleryClick", extraInfo, "");
                }

                @Override
                public void onRewardDialogShow(Map<String, Object> extraInfo) {
                    callback(0, "IDPDramaListener", "onRewardDialogShow", extraInfo, "");
                }

                @Override
                public void onUnlockDialogAction(String action, Map<String, Object> extraInfo) {
                    // Built by hand rather than through callback because it also carries the
                    // action string.
                    if (callbackName != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 0);
                        jsonObject.put("type", "IDPDramaListener");
                        jsonObject.put("func", "onUnlockDialogAction");
                        jsonObject.put("action", action);
                        jsonObject.put("data", JSON.toJSONString(extraInfo));
                        jsonObject.put("msg", "");
                        SJActivity.callBack(callbackName, jsonObject);
                    }
                }
            };
            params.mDetailConfig.mAdListener = new IDPAdListener() {

                @Override
                public void onDPAdRequest(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onDPAdRequest", extraInfo, "");
                }

                @Override
                public void onDPAdRequestSuccess(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onDPAdRequestSuccess", extraInfo, "");
                }

                @Override
                public void onDPAdRequestFail(int errorCode, String errorMsg, Map<String, Object> extraInfo) {
                    callback(errorCode, "IDPAdListener", "onDPAdRequestFail", extraInfo, errorMsg);
                }

                @Override
                public void onDPAdFillFail(Map<String, Object> extraInfo) {
                    // The SDK gives no code for a fill failure, so -1 is reported.
                    callback(-1, "IDPAdListener", "onDPAdFillFail", extraInfo, "");
                }

                @Override
                public void onDPAdShow(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onDPAdShow", extraInfo, "");
                }

                @Override
                public void onDPAdPlayStart(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onDPAdPlayStart", extraInfo, "");
                }

                @Override
                public void onDPAdPlayPause(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onDPAdPlayPause", extraInfo, "");
                }

                @Override
                public void onDPAdPlayContinue(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onDPAdPlayContinue", extraInfo, "");
                }

                @Override
                public void onDPAdPlayComplete(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onDPAdPlayComplete", extraInfo, "");
                }

                @Override
                public void onDPAdClicked(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onDPAdClicked", extraInfo, "");
                }

                @Override
                public void onRewardVerify(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onRewardVerify", extraInfo, "");
                }

                @Override
                public void onSkippedVideo(Map<String, Object> extraInfo) {
                    callback(0, "IDPAdListener", "onSkippedVideo", extraInfo, "");
                }
            };
            // The widget is created only after all params fields above are set.
            IDPWidget dramaHomeWidget = DPSdk.factory().createDramaHome(params);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The drama home fragment is hosted as a child of this dialog, in the layout's
            // fragment_container. The view must already exist, which is why this runs from
            // onViewCreated. It is committed allowing state loss, so a start that completes after
            // the state was saved still adds it.
            transaction.add(R.id.fragment_container, dramaHomeWidget.getFragment());
            transaction.commitAllowingStateLoss();
            // Set right after the commit, so a later call does nothing even if the fragment has
            // not been attached yet.
            this.isInited = true;
            // Reports that the widget was added, with code 0, type "other" and func "success"; it
            // is the counterpart of the -1 "fail" report when DPSdk fails to start.
            if (callbackName != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("type", "other");
                jsonObject.put("func", "success");
                jsonObject.put("msg", "\u52a0\u8f7d\u77ed\u5267\u573aing...");
                SJActivity.callBack(callbackName, jsonObject);
            }
        }
    }

    /**
     * Builds the JSON sent for most events: code, type, func, data and msg. The data field holds
     * extraInfo serialized to a JSON string, so a map {a=1} becomes the string {"a":1}, not a
     * nested object. Because it is static and reads callbackName when called, events arriving
     * after close are dropped.
     */
    private static void callback(int code, String type, String func, Map<String, Object> extraInfo, String msg) {
        if (callbackName != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("type", type);
            jsonObject.put("func", func);
            jsonObject.put("data", JSON.toJSONString(extraInfo));
            jsonObject.put("msg", msg);
            SJActivity.callBack(callbackName, jsonObject);
        }
    }
}
