/*
 * Picks one vendor push service for the running device, starts it, obtains a registration ID from
 * it and reports that ID to the web page through SJActivity.callBack. pushInit and pushGetRegId
 * walk the same ordered chain of support checks, so the same vendor is chosen by both. Each vendor
 * path stores its result in the shared registerId and pushType fields and then calls callbackH5,
 * which packs those two fields into a fixed getPushId success payload. When isSetTopic is set, the
 * vivo, Xiaomi and Huawei paths also subscribe to the topic "tongyong"; the OPPO and Honor paths
 * do not.
 */
package com.eldetor.zjjuzhou.push;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.mitario.duanjumodule.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final String TAGS = "PushApplication";

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile PushManager instance;
    /**
     * Overwritten on every pushGetRegId call and read later inside asynchronous callbacks, so the
     * value from the most recent call is the one those callbacks see.
     */
    private boolean isSetTopic = false;   // 是否需要设置topic

    private final Activity mActivity;   // 上下文对象
    private final Context mContext;

    /**
     * Stays "" until a vendor success path assigns it; the Xiaomi path assigns it before checking
     * it, so it can also end up null or empty.
     */
    private String registerId = "";  // 注册ID
    private String pushType = "";  // 推送类型 vivo对应传值为vivo oppo对应传值为oppo xiaomi对应传值为xiaomi huawei对应传值为huawei honor对应传值为honor

    /**
     * Both fields hold the same object from SJActivity.getCurrentContext(), captured once; the
     * singleton keeps whichever activity was current when getInstance first ran.
     */
    public PushManager() {
        mActivity = (Activity) SJActivity.getCurrentContext();
        mContext = SJActivity.getCurrentContext();
    }

    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化推送
     */
    public void pushInit() {
        // Order matters: vivo is tried first, then OPPO, Xiaomi and Honor, and Huawei last by an
        // exact, case-sensitive match of the manufacturer string against "huawei". A device
        // matching none of them only gets a log line.
        if (PushClient.getInstance(mActivity).isSupport()) {
            vivoInit();
        } else if (HeytapPushManager.isSupportPush(mActivity)) {
            oppoInit();
        } else if (MiPushClient.shouldUseMIUIPush(mActivity)) {
            xiaomiInit();
        } else if (HonorPushClient.getInstance().checkSupportHonorPush(mActivity)) {
            honorInit();
        } else if (Objects.equals(UIUtils.getManuFacturer(), "huawei")) {
            huaweiInit();
        } else {
            Log.e(TAG, "当前手机不支持推送:" + UIUtils.getManuFacturer());
        }
    }


    /**
     * 获取推送注册ID
     */
    public void pushGetRegId(JSONObject args) {
        // The containsKey guard makes a missing key mean false, e.g. {"isSetTopic":true} gives
        // true and {} gives false.
        isSetTopic = args.containsKey("isSetTopic") && args.getBoolean("isSetTopic");
        // Same check order as pushInit, so registration goes to the vendor that was initialized.
        if (PushClient.getInstance(mActivity).isSupport()) {
            vivoGetRegId();
        } else if (HeytapPushManager.isSupportPush(mActivity)) {
            oppoGetRegId();
        } else if (MiPushClient.shouldUseMIUIPush(mActivity)) {
            xiaomiGetRegId();
        } else if (HonorPushClient.getInstance().checkSupportHonorPush(mActivity)) {
            honorGetRegId();
        } else if (Objects.equals(UIUtils.getManuFacturer(), "huawei")) {
            huaweiGetRegId();
        } else {
            Log.e(TAG, "当前手机不支持推送:" + UIUtils.getManuFacturer());
        }
    }


    //--------------------------------- vivo推送 ---------------------------------

    /**
     * vivo推送初始化
     */
    private void vivoInit() {
        Log.i(TAG, "当前是VIVO收集，可以初始化VIVO推送");
        try {
            // The privacy statement is agreed in code; if initialize throws, the exception is only
            // printed and no result reaches the web page.
            PushConfig config = new PushConfig.Builder()
                    .agreePrivacyStatement(true)
                    .build();
            PushClient.getInstance(mActivity).initialize(config);
        } catch (VivoPushException e) {
            e.printStackTrace();
        }
    }

    private void vivoGetRegId() {
        Log.i(TAG, "vivoGetRegId 开始获取VIVO推送注册ID");
        // The registration ID is requested only after turnOnPush reports state 0; any other state
        // is logged and nothing is reported.
        PushClient.getInstance(mActivity).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                if (state == 0) {
                    PushClient.getInstance(mActivity).getRegId(new IPushQueryActionListener() {
                        @Override
                        public void onSuccess(String regId) {
                            Log.i(TAG, "onSuccess VIVO推送注册成功，regId=" + regId);
                            // Both fields must be set before callbackH5, because callbackH5 reads
                            // them rather than taking the ID as an argument.
                            registerId = regId;
                            pushType = "vivo";
                            HashMap<String, Object> map = new HashMap<>();
                            callbackH5(map);
                            // The topic is set after the ID has been reported, so the web page
                            // callback does not wait on the topic result.
                            if (isSetTopic) {
                                setVivoTopic();
                            } else {
                                Log.w(TAG, "onSuccess VIVO推送不设置topic");
                            }
                        }

                        @Override
                        public void onFail(Integer error) {
                            Log.e(TAG, "onFail VIVO推送注册失败，code=" + error);
                        }
                    });
                } else {
                    Log.e(TAG, "onStateChanged VIVO推送开关状态异常，code=" + state);
                }
            }
        });
    }

    //--------------------------------- oppo推送 ---------------------------------

    /**
     * oppo推送初始化，并申请通知权限
     */
    private void oppoInit() {
        Log.i(TAG, "当前是OPPO收集，可以初始化OPPO推送");
        // oppoInit only initializes and asks for notification permission; registration happens in
        // oppoGetRegId.
        HeytapPushManager.init(mActivity, false);
        HeytapPushManager.requestNotificationPermission();
    }

    /**
     * 初始化OPPO推送
     */
    private void oppoGetRegId() {
        // init is repeated here so this path does not depend on oppoInit having run first.
        HeytapPushManager.init(mActivity, false);
        // App key and secret are looked up by UIUtils under these meta-data names and passed
        // straight to register.
        String pushKey = UIUtils.getMetaDataValue(mContext, "oppo_push_api_key");
        String pushSecret = UIUtils.getMetaDataValue(mContext, "oppo_push_app_secret");
        HeytapPushManager.register(mActivity, pushKey, pushSecret, new ICallBackResultService() {
            @Override
            public void onGetPushStatus(int code, int status) {
                Log.i(TAG, "initOppo onGetPushStatus OPPO推送状态 code: " + code + " status: " + status);
            }

            @Override
            public void onGetNotificationStatus(int code, int status) {
                Log.i(TAG, "initOppo onGetNotificationStatus OPPO通知状态 code: " + code + " status: " + status);
            }

            @Override
            public void onError(int code, String message, String packageName, String miniProgramPkg) {
                Log.e(TAG, "initOppo onError OPPO推送错误 code: " + code + " message: " + message + " packageName: " + packageName + " miniProgramPkg: " + miniProgramPkg);
            }

            @Override
            public void onRegister(int code, String registerID, String packageName, String miniProgramPkg) {
                Log.i(TAG, "initOppo onRegister OPPO推送注册成功，responseCode=" + code + " registerID=" + registerID + " packageName=" + packageName + " miniPackageName=" + miniProgramPkg);
                registerId = registerID;
                pushType = "oppo";
                HashMap<String, Object> map = new HashMap<>();
                callbackH5(map);
            }

            @Override
            public void onUnRegister(int code, String packageName, String miniProgramPkg) {
                Log.i(TAG, "initOppo onUnRegister OPPO推送注销成功，responseCode=" + code + " packageName=" + packageName + " miniProgramPkg=" + miniProgramPkg);
            }

            @Override
            public void onSetPushTime(int code, String s) {
                Log.i(TAG, "initOppo onSetPushTime OPPO推送设置时间成功，code: " + code + " s: " + s);
            }
        });
        // Notification permission is requested again after register has been started.
        HeytapPushManager.requestNotificationPermission();
    }


    //--------------------------------- 小米推送 ---------------------------------

    /**
     * 小米推送初始化
     */
    private void xiaomiInit() {
        Log.i(TAG, "当前是小米收集，可以初始化小米推送");
        String pushId = UIUtils.getMetaDataValue(mContext, "xiaomi_push_api_id");
        String pushKey = UIUtils.getMetaDataValue(mContext, "xiaomi_push_api_key");
        // Registration result arrives asynchronously, which is why xiaomiGetRegId reads the cached
        // ID instead of waiting on a callback here.
        MiPushClient.registerPush(mActivity, pushId, pushKey);
    }

    /**
     * 初始化小米推送
     */
    private void xiaomiGetRegId() {
        Log.i(TAG, "initXiaomi 开始获取小米推送注册ID");
        if (isSetTopic) {
            // The topic subscription is issued before the ID is read and its outcome is not
            // observed (null third argument).
            MiPushClient.subscribe(mActivity, "tongyong", null);
        } else {
            Log.w(TAG, "initXiaomi 小米推送不设置topic");
        }
        // getRegId returns whatever ID is already cached; a null or empty value ends the call with
        // a log line and no callback, after registerId has already been overwritten.
        String regId = MiPushClient.getRegId(mActivity);
        registerId = regId;
        if (regId == null || regId.isEmpty()) {
            Log.e(TAG, "initXiaomi 小米推送注册失败，regId为空");
            return;
        }
        pushType = "xiaomi";
        HashMap<String, Object> map = new HashMap<>();
        callbackH5(map);
    }

    //--------------------------------- 华为推送 ---------------------------------

    private void huaweiInit() {
    }

    /**
     * 初始化华为推送，在子线程中获取token
     */
    private void huaweiGetRegId() {
        // getToken is a blocking call, so it runs on a new thread; callbackH5 and the topic
        // subscription therefore also run on that thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = UIUtils.getMetaDataValue(mContext, "huawei_push_api_id");
                    String tokenScope = "1378BB9E71CDCCEA52CB161C23F4976D938EA6BF57FA684AAF1F065D460B7213";
                    // appId comes from meta-data and tokenScope is passed through unchanged as the
                    // scope argument.
                    String token = HmsInstanceId.getInstance(mActivity).getToken(appId, tokenScope);
                    Log.i(TAG, "initHuawei 获取token: " + token);
                    // An empty token ends the thread without touching the fields or calling back.
                    if (token.isEmpty()) {
                        Log.e(TAG, "initHuawei 获取token失败，得到了一个空的token");
                        return;
                    }
                    registerId = token;
                    pushType = "huawei";
                    callbackH5(new HashMap<>());
                    if (isSetTopic) {
                        setHuaweiTopic();
                    } else {
                        Log.w(TAG, "initHuawei 华为推送不设置topic");
                    }
                } catch (ApiException e) {
                    // Any ApiException from getToken is only logged, so the web page receives no
                    // failure result.
                    Log.e(TAG, "initHuawei 获取token失败，errorCode: " + e.getStatusCode() + " errorMessage: " + e.getMessage());
                }
            }
        }.start();
    }

    //--------------------------------- 荣耀推送 ---------------------------------

    /**
     * 初始化荣耀推送
     */
    private void honorInit() {
        Log.i(TAG, "当前是荣耀收集，可以初始化荣耀推送");
        try {
            // Exceptions from init are caught and logged so a Honor failure does not propagate out
            // of pushInit.
            HonorPushClient.getInstance().init(mActivity, true);
            Log.i(TAG, "荣耀推送初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "荣耀推送初始化失败", e);
        }
    }

    /**
     * 获取荣耀推送注册ID
     */
    private void honorGetRegId() {
        Log.i(TAG, "initHonor 开始获取荣耀推送注册ID");
        // The token arrives asynchronously; only onSuccess stores it and reports, and a failure is
        // just logged.
        HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
            @Override
            public void onSuccess(String pushToken) {
                Log.i(TAG, "initHonor onSuccess 荣耀推送注册成功，pushToken=" + pushToken);
                registerId = pushToken;
                pushType = "honor";
                HashMap<String, Object> map = new HashMap<>();
                callbackH5(map);
            }

            @Override
            public void onFailure(int errCode, String errString) {
                Log.e(TAG, "initHonor onFailure 荣耀推送注册失败，errorCode=" + errCode + " errorString=" + errString);
            }
        });
    }


    //--------------------------------- end ---------------------------------

    private void setVivoTopic() {
        // The result state of the topic call is only logged under TAGS and never reported to the
        // web page.
        PushClient.getInstance(mActivity).setTopic("tongyong", new IPushActionListener() {
            @Override
            public void onStateChanged(int i) {
                Log.d(TAGS, " setTopic= " + i);
            }
        });
    }

    private void setHuaweiTopic() {
        // Success or failure is taken from the completed Task; on failure the message of
        // task.getException() is logged.
        HmsMessaging.getInstance(mActivity).subscribe("tongyong")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i(TAGS, "subscribe topic successfully");
                        } else {
                            Log.e(TAGS, "subscribe topic failed, return value is " + task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Returns the last stored ID, or "" if no vendor path has succeeded yet.
     */
    public String getRegisterId() {
        return registerId;
    }

    public String getPushType() {
        return pushType;
    }

    /**
     * Adds pushId and pushType to the caller's map, so a map passed in is changed. For a vivo
     * success the page receives
     * {"code":0,"type":"push","func":"getPushId","data":{"pushId":regId,"pushType":"vivo"},"msg":"success"}
     * under the name "initPush"; failures never reach this method.
     */
    public void callbackH5(Map<String, Object> map) {
        map.put("pushId", registerId);
        map.put("pushType", pushType);
        Log.i(TAG, "callbackH5 回调H5: " + map.toString());
        JSONObject args = new JSONObject();
        args.put("code", 0);
        args.put("type", "push");
        args.put("func", "getPushId");
        args.put("data", map);
        args.put("msg", "success");
        SJActivity.callBack("initPush", args);
    }
}
