/*
 * Starts Alipay payment (direct purchase or periodic deduction signing) or WeChat Pay through
 * SJPayTool, registering one shared result listener before each start. handlePayWxResult and
 * handlePayAliResult map the result codes onto that listener, which reports a code/msg map to H5
 * under "openPay". Only one listener is held: each new payment replaces it, and each handled
 * result clears it. A result that arrives with no listener registered changes nothing. Null
 * parameters are reported to H5 at once with code -4.
 */
package com.mitario.duanjumodule.pay;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.eldetor.zjjuzhou.apppay.SJPayTool;
import com.eldetor.zjjuzhou.apppay.ali.PayResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 单例模式的支付管理类
 */
public class PayManager {

    private static final String TAG = "PayManager";

    private static volatile PayManager instance;

    /**
     * Holds at most one pending listener. It is set by each openXxxPay call and nulled after a
     * result is handled.
     */
    private PayResultListener payResultListener;

    //双重检查锁定获取单例
    public static PayManager getInstance() {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    /**
     * 支付宝支付
     *
     * @param payParams 支付参数
     */
    public void openAliPay(JSONObject payParams) {
        //参数校验
        if (!checkPayParams(payParams)) {
            // The H5 page has already received the -4 error, and no listener is registered for
            // this attempt.
            return;
        }
        //设置通用的支付结果监听
        registerCommonPayResultListener();
        //是否使用周期扣款
        boolean isCycle = payParams.getBooleanValue("isCycle");
        Log.i(TAG, "openAliPay 是否使用周期扣款: " + isCycle);
        Log.i(TAG, "openAliPay 打开支付宝支付: " + payParams.toString());
        if (isCycle) {
            // The returned object is only logged. The listener is notified only when
            // handlePayAliResult is called.
            JSONObject result = SJPayTool.getInstance().aliSignPayNoCallback(payParams);
            Log.i(TAG, "openAliPay 支付宝支付，使用周期扣款: " + result.toString());
        } else {
            JSONObject result = SJPayTool.getInstance().aliPayNoCallback(payParams);
            Log.i(TAG, "openAliPay 支付宝支付，直接购买: " + result.toString());
        }
    }

    /**
     * 微信支付
     *
     * @param payParams 支付参数
     */
    public void openWxPay(JSONObject payParams) {
        //参数校验
        if (!checkPayParams(payParams)) {
            return;
        }
        //设置通用的支付结果监听
        registerCommonPayResultListener();
        // As with Alipay, the returned object is only logged. The outcome reaches H5 only through
        // handlePayWxResult.
        JSONObject result = SJPayTool.getInstance().wxPayNoCallback(payParams);
        Log.i(TAG, "openWxPay 微信支付: " + result.toString());
    }

    /**
     * Each call makes a fresh listener and discards any pending one.
     */
    private void registerCommonPayResultListener() {
        registerPayResultListener(new PayResultListener() {
            @Override
            public void onPaySuccess() {
                Map<String, Object> params = new HashMap<>();
                params.put("code", 0);
                params.put("msg", "支付成功");
                Log.d(TAG, "onPaySuccess 支付成功，回调参数: " + params);
                callbackH5(params);
            }

            @Override
            public void onPayFailed(int errorCode, String errorMsg) {
                Log.e(TAG, "onPayFailed 微信支付失败 errorCode: " + errorCode + " errorMsg: " + errorMsg);
                Map<String, Object> params = new HashMap<>();
                // WeChat failures pass the int code straight through, for example -1.
                params.put("code", errorCode);
                params.put("msg", errorMsg);
                callbackH5(params);
            }

            @Override
            public void onPayFailed(String errorCode, String errorMsg) {
                Log.e(TAG, "onPayFailed 支付宝支付失败 errorCode: " + errorCode + " errorMsg: " + errorMsg);
                Map<String, Object> params = new HashMap<>();
                // Alipay failures pass the raw status string through as the code, for example
                // "4000".
                params.put("code", errorCode);
                params.put("msg", errorMsg);
                callbackH5(params);
            }

            @Override
            public void onPayCancel() {
                Log.e(TAG, "onPayCancel 支付已取消");
                Map<String, Object> params = new HashMap<>();
                // Both payment paths report cancellation as -2. For Alipay this covers status
                // "6001".
                params.put("code", -2);
                params.put("msg", "支付取消");
                callbackH5(params);
            }
        });
    }

    /**
     * 支付前的参数check
     *
     * @param payParams 支付参数
     */
    private boolean checkPayParams(JSONObject payParams) {
        // Null params are the only case this check rejects.
        if(payParams == null){
            Log.e(TAG, "checkPayParams: payParams is null");
            Map<String, Object> params = new HashMap<>();
            params.put("code", -4);
            params.put("msg", "数据格式错误");
            callbackH5(params);
            return false;
        }
        return true;
    }

    //注册监听器
    public void registerPayResultListener(PayResultListener listener) {
        payResultListener = listener;
    }

    //微信支付结果处理，处理后清除监听器
    public void handlePayWxResult(int errorCode, String errorMsg) {
        // 支付结果回调
        Log.d(TAG, "handlePayResult 微信支付结果回调 errorCode: " + errorCode + " errorMsg: " + errorMsg);
        // The finally block clears the listener even if a callback throws, so a later stray result
        // can't reach it.
        try {
            if (errorCode == 0) { // 支付成功
                if (payResultListener != null) {
                    payResultListener.onPaySuccess();
                }
            } else if (errorCode == -1) { // 支付失败
                if (payResultListener != null) {
                    payResultListener.onPayFailed(errorCode, errorMsg);
                }
            } else if (errorCode == -2) { // 支付取消
                if (payResultListener != null) {
                    payResultListener.onPayCancel();
                }
            } else {
                if (payResultListener != null) {
                    payResultListener.onPayFailed(errorCode, "支付出错，请稍后再试");
                }
            }
        } finally {
            clearPayResultListener();
        }
    }

    public void handlePayAliResult(PayResult payResult) {
        // payResult is dereferenced before the try, so it must not be null.
        String resultStatus = payResult.getResultStatus();
        Log.i(TAG, "handlePayAliResult 支付宝支付结果回调 resultStatus: " + resultStatus + " 支付结果: " + payResult.toString());
        try {
            // TextUtils.equals handles null, so a null status ends up in the failure branch with a
            // null code.
            if (TextUtils.equals(resultStatus, "9000")) { // 支付成功
                if (payResultListener != null) {
                    payResultListener.onPaySuccess();
                }
            } else if (TextUtils.equals(resultStatus, "6001")) { // 支付取消
                if (payResultListener != null) {
                    payResultListener.onPayCancel();
                }
            } else { // 支付失败
                if (payResultListener != null) {
                    payResultListener.onPayFailed(resultStatus, "支付出错，请稍后再试");
                }
            }
        } finally {
            clearPayResultListener();
        }

    }

    private void clearPayResultListener() {
        payResultListener = null;
        Log.d(TAG, "clearPayResultListener: 已清除支付结果监听器");
    }

    /**
     * The outer code is always 0 with "success". The payment outcome is read from data.code and
     * data.msg.
     */
    private void callbackH5(Map<String, Object> params) {
        Log.i(TAG, "callbackH5 回调H5: " + params.toString());
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("func", "openPay");
        result.put("data", params);
        result.put("msg", "success");
        SJActivity.callBack("openPay", result);
    }

    //支付结果监听器
    public interface PayResultListener {
        //参考 H5 回调的字段
        void onPaySuccess();

        /**
         * The int overload carries WeChat codes, and the String overload carries Alipay status
         * strings.
         */
        void onPayFailed(int errorCode, String errorMsg);
        void onPayFailed(String errorCode, String errorMsg);

        void onPayCancel();
    }
}
