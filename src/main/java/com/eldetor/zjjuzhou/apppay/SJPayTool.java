/*
 * Connects the app's payment requests to the Alipay and WeChat Pay SDKs through one shared
 * instance from getInstance. The Alipay methods read an order or auth string from a JSON parameter
 * and run the blocking SDK call on a new thread. Each posts the resulting map to a main-looper
 * Handler, which passes pay results to PayDialog and PayManager and wraps auth results into JSON
 * for SJActivity.callBack. The WeChat methods build a PayReq and send it through an IWXAPI created
 * on first use; its outcome arrives later through onResp. Methods named NoCallback return their
 * status JSON instead of sending it through SJActivity.callBack.
 */
package com.eldetor.zjjuzhou.apppay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.eldetor.zjjuzhou.SJActivity;
import com.eldetor.zjjuzhou.apppay.ali.AuthResult;
import com.eldetor.zjjuzhou.apppay.ali.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.mitario.duanjumodule.pay.PayDialog;
import com.mitario.duanjumodule.pay.PayManager;

import java.util.Map;

public class SJPayTool {
    public static final String RSA2_PRIVATE = "";
    public static final String RSA_PRIVATE = "";

    /**
     * Message.what codes that tell mHandler whether msg.obj holds a pay result or an auth result.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;


    private static SJPayTool mSJPayTool;
    private IWXAPI mWXApi;
    /**
     * Set by initWXApi once mWXApi exists; both WeChat methods call initWXApi only while this is
     * false, so the appid of the first call is the one registered.
     */
    private boolean initializated;

    private SJPayTool() {}

    /**
     * Lazily creates the single instance, checking again under the class lock so two threads
     * racing on first use end up with one object.
     */
    public static SJPayTool getInstance(){
        if(mSJPayTool == null){
            synchronized (SJPayTool.class){
                if(mSJPayTool == null){
                    mSJPayTool = new SJPayTool();
                }
            }
        }
        return mSJPayTool;
    }


    /**
     * Bound to the main looper so results produced on the SDK worker threads are handled on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map returned by payV2; the same parsed result goes to both
                    // PayDialog and PayManager.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    PayDialog.handlePayAliResult(payResult);
                    PayManager.getInstance().handlePayAliResult(payResult);
                    break;
                }
                case SDK_AUTH_FLAG: {
                    // status is set to true whatever the outcome, so the receiver must read
                    // success from resultStatus and result.
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    String result = authResult.getResult();
                    JSONObject createObject = new JSONObject();
                     createObject.put("status",true);
                    createObject.put("resultInfo",result);
                    createObject.put("resultStatus",resultStatus);
                    createObject.put("type","alipay");
                    createObject.put("msg","登录回调");
                    SJActivity.callBack("appPay",createObject);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void aliauth(final JSONObject param){
        // Requires the current context to be an Activity, since the SDK task is built from it.
        final Activity activity = (Activity) SJActivity.getCurrentContext();

        // A missing authInfo key becomes an empty string, which is still passed to authV2.
        final String authInfo = String.valueOf(param.getOrDefault("authInfo",""));

        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(activity);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(authInfo, true);

                // The result map travels as msg.obj and is handled by the SDK_AUTH_FLAG branch of
                // mHandler.
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * 支付宝支付业务
     */
    public void aliPay(final JSONObject param) {
        final Activity activity = (Activity) SJActivity.getCurrentContext();

        // A missing payInfo key becomes an empty string.
        final String orderInfo = String.valueOf(param.getOrDefault("payInfo",""));   // 订单信息
        // fastjson gives false when isShowPayLoading is absent.
        final boolean isShowPayLoading = param.getBooleanValue("isShowPayLoading");

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, isShowPayLoading);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

        // This launch notice is sent right after the thread starts, before payV2 returns; the
        // actual outcome reaches PayDialog and PayManager later through mHandler.
        JSONObject createObject = new JSONObject();
        createObject.put("status",true);
        createObject.put("type","alipay");
        createObject.put("msg","发起支付");
        SJActivity.callBack("appPay",createObject);
    }

    /**
     * 支付宝支付业务
     */
    public JSONObject aliPayNoCallback(final JSONObject param) {
        // Same flow as aliPay, except the launch status is returned to the caller rather than sent
        // through SJActivity.callBack.
        final Activity activity = (Activity) SJActivity.getCurrentContext();

        final String orderInfo = String.valueOf(param.getOrDefault("payInfo",""));   // 订单信息
        final boolean isShowPayLoading = param.getBooleanValue("isShowPayLoading");

        Log.i("SJPayTool", "aliPayNoCallback orderInfo 订单信息: "+orderInfo);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, isShowPayLoading);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

        JSONObject createObject = new JSONObject();
        createObject.put("status",true);
        createObject.put("type","alipay");
        createObject.put("msg","发起支付");
        return createObject;
    }

    /**
     * 支付宝支付业务
     */
    public JSONObject aliSignPayNoCallback(final JSONObject param) {
        // Reads payInfo with getString instead of a default value; apart from that and the log tag
        // the flow matches aliPayNoCallback.
        final Activity activity = (Activity) SJActivity.getCurrentContext();

        final String orderInfo = String.valueOf(param.getString("payInfo"));   // 订单信息
        final boolean isShowPayLoading = param.getBooleanValue("isShowPayLoading");

        Log.i("SJPayTool", "aliSignPayNoCallback orderInfo 订单信息: "+orderInfo);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, isShowPayLoading);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

        JSONObject createObject = new JSONObject();
        createObject.put("status",true);
        createObject.put("type","alipay");
        createObject.put("msg","发起支付");
        return createObject;
    }

    /**
     * Starts a WeChat payment from the order fields in param and reports either the launch or an
     * unavailable client through SJActivity.callBack.
     */
    public void wxPay(final JSONObject param) {
        final Activity activity = (Activity) SJActivity.getCurrentContext();

        // A missing appid falls back to the "appid" entry of the application meta-data, read
        // through getMetaDataValue; the casts in these lines expect string values.
        String appid = (String) param.getOrDefault("appid",getMetaDataValue(activity, "appid"));
        String partnerid = (String) param.getOrDefault("partnerid","");
        String prepayid = (String) param.getOrDefault("prepayid","");
        // The package field defaults to "Sign=WXPay" when absent.
        String packageVaule = (String) param.getOrDefault("package","Sign=WXPay");
        String noncestr = (String) param.getOrDefault("noncestr","");
        // String.valueOf lets the timestamp arrive as a number or a string.
        String timestamp = String.valueOf(param.getOrDefault("timestamp",""));

        String sign = String.valueOf(param.getOrDefault("sign",""));


        // Only the first WeChat call creates and registers the API; later calls reuse mWXApi even
        // if appid differs.
        if (!initializated) {
            Context context = activity.getApplicationContext();
            initWXApi(context, appid);
        }

        // When the client is missing or too old, the callback carries the not-installed message
        // and no request is sent.
        if (!checkWX()) {
            JSONObject createObject = new JSONObject();
            createObject.put("status",true);
            createObject.put("type","wxpay");
            createObject.put("msg","没有安装微信");
            SJActivity.callBack("appPay",createObject);
            return;
        }

        PayReq request = new PayReq();
        request.appId = appid;
        request.partnerId = partnerid;
        request.prepayId = prepayid;
        request.packageValue = packageVaule;
        request.nonceStr = noncestr;
        request.timeStamp = timestamp;
        request.sign = sign;
        // sendReq hands the request to the WeChat client; the payment outcome comes back later
        // through onResp.
        mWXApi.sendReq(request);

        JSONObject createObject = new JSONObject();
        createObject.put("status",true);
        createObject.put("type","wxpay");
        createObject.put("msg","发起支付");
        SJActivity.callBack("appPay",createObject);
    }

    /**
     * Returns its status instead of calling back; unlike wxPay, a missing appid defaults to an
     * empty string rather than the meta-data value.
     */
    public JSONObject wxPayNoCallback(final JSONObject param) {
        final Activity activity = (Activity) SJActivity.getCurrentContext();

        String appid = (String) param.getOrDefault("appid","");
        String partnerid = (String) param.getOrDefault("partnerid","");
        String prepayid = (String) param.getOrDefault("prepayid","");
        String packageVaule = (String) param.getOrDefault("package","Sign=WXPay");
        String noncestr = (String) param.getOrDefault("noncestr","");
        String timestamp = String.valueOf(param.getOrDefault("timestamp",""));

        String sign = String.valueOf(param.getOrDefault("sign",""));


        if (!initializated) {
            Context context = activity.getApplicationContext();
            initWXApi(context, appid);
        }

        // Here the unavailable case returns status false to the caller.
        if (!checkWX()) {
            JSONObject object = new JSONObject();
            object.put("status",false);
            object.put("type","wxpay");
            object.put("msg","没有安装微信");
            return object;
        }

        PayReq request = new PayReq();
        request.appId = appid;
        request.partnerId = partnerid;
        request.prepayId = prepayid;
        request.packageValue = packageVaule;
        request.nonceStr = noncestr;
        request.timeStamp = timestamp;
        request.sign = sign;
        mWXApi.sendReq(request);

        JSONObject object = new JSONObject();
        object.put("status",true);
        object.put("type","wxpay");
        object.put("msg","发起支付");
        return object;
    }

    /**
     * Uses the application context for the API, registers appid with it, and sets initializated so
     * the WeChat methods skip this on later calls.
     */
    private void initWXApi(Context context, String appid) {
        mWXApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), appid);
        mWXApi.registerApp(appid);
        initializated = true;
    }

    /**
     * Returns the application meta-data value for key as text, or an empty string when there is no
     * meta-data, no such key, or the lookup throws; the exception is swallowed.
     */
    public static String getMetaDataValue(Context context, String key) {
        Object value = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(key);
            }
        } catch (Exception e) {

        }
        if (value == null) {
            value = new String();
        }
        // Non-string values are turned into text with toString, so an integer entry of 42 comes
        // back as "42".
        return value.toString();
    }

    /**
     * Receives a WeChat pay response and passes errorCode and errorMsg to PayDialog and
     * PayManager, as the SDK_PAY_FLAG branch of mHandler does for Alipay.
     */
    public void onResp(int errorCode, String errorMsg) {
        Log.d("SJPayTool", "支付回调响应 onResp errorCode: " + errorCode + " errorMsg:"+errorMsg);
        PayDialog.handlePayWxResult(errorCode, errorMsg);
        PayManager.getInstance().handlePayWxResult(errorCode, errorMsg);
    }

    /**
     * Needs both an installed WeChat client and a supported API level at or above the fixed
     * threshold; it reads mWXApi, so initWXApi must have run first.
     */
    private boolean checkWX() {
        return mWXApi.isWXAppInstalled() && mWXApi.getWXAppSupportAPI() >= 0x22000001;
    }

}
