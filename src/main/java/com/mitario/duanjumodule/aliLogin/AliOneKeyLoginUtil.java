/*
 * Runs one-tap phone-number login through the gateway auth SDK. sdkInit stores the Activity,
 * builds a token listener and calls initializeSDK, which replaces the PhoneNumberAuthHelper, sets
 * up the auth page through BaseUIConfig and starts pre-verification. When the SDK delivers a
 * token, getResultWithToken passes it to toLogin, which posts it to the server and forwards the
 * returned user fields to the web layer and LoginManager. Failures reach the OneKeyLoginListener
 * with codes -1, -2 or -3, or hand over to LoginManager.switchVarigyLogin. One process-wide
 * instance shares the helper, Activity, listener and retry counter, so sdkInit must run before a
 * token is handled, because toLogin uses the helper it creates.
 */
package com.mitario.duanjumodule.aliLogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mitario.duanjumodule.login.LoginManager;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewMediaFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliOneKeyLoginUtil {

    private final String TAG = "AliOneLogin";
    
    /**
     * Holds the application context rather than the context passed in, so this long-lived
     * singleton keeps no Activity alive through this field.
     */
    private final Context mContext;
    private PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    private TokenResultListener mTokenResultListener;
    private OneKeyLoginListener mListener;
    private Activity mActivity;
    private BaseUIConfig mUIConfig;
    public PhoneNumberAuthHelper mAuthHelper;
    // 重试次数计数器，防止无限重试
    private int mRetryCount = 0;
    /**
     * The retry count is reset at the start of each sdkInit call, so each session gets up to two
     * retries.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AliOneKeyLoginUtil instance;

    private AliOneKeyLoginUtil(Context context) {
        this.mContext = context.getApplicationContext();
    }

    // 获取单例
    public static AliOneKeyLoginUtil getInstance(Context context) {
        // The outer check avoids locking once the instance exists. The inner check, under the
        // lock, stops two threads that both passed the outer check from each creating one. The
        // context given to later calls is ignored.
        if (instance == null) {
            synchronized (AliOneKeyLoginUtil.class) {
                if (instance == null) {
                    instance = new AliOneKeyLoginUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * Rejects a null or finishing Activity with -1 before touching any state. Otherwise it resets
     * the retry budget and builds a fresh token listener on each call, which initializeSDK then
     * registers on a new helper.
     */
    public void sdkInit(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            if (mListener != null) {
                mListener.onGetPhoneFailed(-1, "无效的Activity");
            }
            return;
        }
        this.mActivity = activity;
        mRetryCount = 0;

        // 初始化监听
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                Log.i(TAG, "获取token成功");
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    
                    // The SDK reports several outcomes through onTokenSuccess, so the code is
                    // checked. 600001 is only logged. 600000 carries the token. 600024 requests a
                    // token from the same helper with a 5000 ms timeout.
                    if ("600001".equals(tokenRet.getCode())) {
                        Log.i(TAG, "唤起授权页成功：" + s);
                    }
                    if ("600000".equals(tokenRet.getCode())) {
                        Log.i(TAG, "获取手机号token成功");
                        getResultWithToken(tokenRet.getToken());
                        // The listener is detached right after handing the token off, so later SDK
                        // callbacks for this session no longer reach it. This happens while
                        // toLogin may still be running.
                        mPhoneNumberAuthHelper.setAuthListener(null);
                    }
                    
                    if ("600024".equals(tokenRet.getCode())) {
                        Log.i(TAG, "本机号码校验成功");
                        // 继续获取token，复用已有的AuthHelper实例
                        mPhoneNumberAuthHelper.getLoginToken(mContext, 5000);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "获取token出错 - 1：" + e.toString());
                }
            }

            @Override
            public void onTokenFailed(String s) {
                Log.e(TAG, "获取token失败：" + s);
                mPhoneNumberAuthHelper.hideLoginLoading();
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    Log.e(TAG, "获取token失败 - 2：" + tokenRet.getCode() + ", " + tokenRet.getMsg());
                    // 700000 reports -2. 700001 switches LoginManager to its other login path.
                    // 600017 and 600025 retry. Any other code reports -1. Every branch except the
                    // retry one then falls through to notifyLoginCancel.
                    if ("700000".equals(tokenRet.getCode())) {
                       //回调
                        if (mListener != null) {
                            mListener.onGetPhoneFailed(-2, "用户取消登录");
                        }
                    }else if ("700001".equals(tokenRet.getCode())) {
                        LoginManager.getInstance(mActivity).switchVarigyLogin();
                    }
                    else if ("600017".equals(tokenRet.getCode()) || "600025".equals(tokenRet.getCode())) {
                        // SDK信息解析失败，重试初始化
                        if (mRetryCount < MAX_RETRY_COUNT) {
                            mRetryCount++;
                            Log.w(TAG, "SDK信息解析失败，正在进行第" + mRetryCount + "次重试");

                            // 延迟后重新初始化
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initializeSDK();
                                }
                            }, mRetryCount * 100L);  // 递增延迟时间

                            // Returning here skips notifyLoginCancel and the cleanup at the end,
                            // so the auth page stays open while initializeSDK runs again.
                            // initializeSDK detaches the old helper's listener itself.
                            return;
                        }else {
                            Log.e(TAG, "SDK信息解析失败，已达到最大重试次数");
                            if (mListener != null) {
                                mListener.onGetPhoneFailed(-3, "SDK初始化失败，请尝试其他登录方式");
                            }
                            
                            // 获取实例并调用switchVarigyLogin方法
                            LoginManager.getInstance(mActivity).switchVarigyLogin();
                            // With the retries used up, the caller gets -3 and LoginManager
                            // switches paths. This also returns before the final cleanup.
                            return;
                        }
                        
                    } else {
                        // 其他错误，通知登录失败
                        Log.e(TAG, "获取token失败，尝试其他登录方式：" + tokenRet.getCode() + ", " + tokenRet.getMsg());
                        if (mListener != null) {
                            mListener.onGetPhoneFailed(-1, "登录失败，请尝试其他登录方式");
                        }
                    }
                    LoginManager.getInstance(mActivity).notifyLoginCancel();
                } catch (Exception e) {
                    // A parse failure of the failure payload skips notifyLoginCancel but still
                    // reaches the cleanup below.
                    e.printStackTrace();
                    //回调
                    if (mListener != null) {
                        mListener.onGetPhoneFailed(-1, "登录异常：" + e.getMessage());
                    }
                }

                // 清理资源，让下次能重新初始化
                mPhoneNumberAuthHelper.quitLoginPage();
                mPhoneNumberAuthHelper.setAuthListener(null);
            }
        };

        // 初始化SDK
        initializeSDK();
    }

    /**
     * 使用获取到的token获取手机号
     *
     * @param token
     */
    public void getResultWithToken(final String token) {
        Log.i(TAG, "getResultWithToken " + "准备使用token获取手机号");
        // Hands toLogin to ExecutorManager.run and returns without waiting for the login result.
        ExecutorManager.run(new Runnable() {
            @Override
            public void run() {
                toLogin(token);
            }
        });
    }

    /**
     * Posts {"token": token} to web/user/oneClickLogin. A response code of 0 counts as success. A
     * missing code or data field throws JSONException, which is only logged.
     */
    private void toLogin(String token){
        mPhoneNumberAuthHelper.hideLoginLoading();

        try {
            // 构建JSON请求体参数
            JSONObject jsonPara = new JSONObject();
            jsonPara.put("token", token);
            // 调用postJson方法
            Log.d(TAG, "toLogin " + "请求登录, 登录地址：web/user/oneClickLogin ");
            AppServer.postJson(
                    "web/user/oneClickLogin",  // URI
                    null,        // 查询参数（可选，无则传null）
                    jsonPara,    // 请求体参数
                    new AppServer.RequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Log.d(TAG, "toLogin " + "请求登录结果:" + response.optInt("code"));
                            try {
                                // 获取code并判断是否成功
                                if (response.getInt("code") == 0) {
                                    Log.d(TAG, "toLogin " + "登录成功" );
                                    
                                    JSONObject data = response.getJSONObject("data");
                                    Map<String, Object> userData = new HashMap<>();
                                    for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                                        String key = it.next();
                                        userData.put(key, data.get(key));
                                        // This second put replaces the first, so a JSON null is
                                        // stored as Java null rather than the JSONObject.NULL
                                        // marker.
                                        userData.put(key, data.isNull(key) ? null : data.get(key));
                                    }
                                    
                                    // The web callback is sent only while a NewMediaFragment
                                    // instance is current. LoginManager.callbackH5 always receives
                                    // the map.
                                    if (NewMediaFragment.getCurrentInstance() != null) {
                                        NewMediaFragment.getCurrentInstance().callbackWeb(0, "myVideo", "phoneLogin", userData, "success");
                                    }

                                    LoginManager.getInstance(mActivity).callbackH5(userData);
                                    // The auth page closes 150 ms after the callbacks. The Handler
                                    // binds to the looper of the thread delivering this response.
                                    new Handler().postDelayed(() -> {
                                        mPhoneNumberAuthHelper.quitLoginPage();
                                    }, 150);
                                } else {
                                    if (response.getInt("code") == 0) {
                                        LoginManager.getInstance(mActivity).switchVarigyLogin();
                                        mPhoneNumberAuthHelper.quitLoginPage();
                                        return;
                                    }
                                    // Any nonzero code shows the server's msg as a toast. A
                                    // missing msg throws JSONException, so nothing is shown.
                                    UIUtils.showToast(mContext, response.getString("msg"));

                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "解析验证码返回数据失败", e);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // A network error is logged and the listener is notified.
                            Log.e(TAG, "toLogin " + "请求登录失败:" + error);
                            if (mListener != null) {
                                mListener.onGetPhoneFailed(-1, "登录失败，请尝试其他登录方式");
                            }
                        }
                    }
            );
        } catch (Exception e) {
            Log.e(TAG, "toLogin " + "构建JSON请求参数失败", e);
        }
    }
    /**
     * 初始化SDK
     */
    private void initializeSDK() {
        // Called from sdkInit and from the delayed retries, so it checks the stored Activity
        // again, since it may have finished in between.
        if (mActivity == null || mActivity.isFinishing()) {
            Log.e(TAG, "Activity无效，无法重新初始化SDK");
            return;
        }

        Log.i(TAG, "正在初始化SDK...");

        try {
            // 清理之前的实例资源
            if (mPhoneNumberAuthHelper != null) {
                mPhoneNumberAuthHelper.setAuthListener(null);
                mPhoneNumberAuthHelper = null;
            }

            // 重新获取SDK实例
            mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, mTokenResultListener);

            mPhoneNumberAuthHelper.setAuthSDKInfo(AUTH_SECRET);

            // 检查环境
            mPhoneNumberAuthHelper.checkEnvAvailable(2);

            // 获取UI配置
            BaseUIConfig config = BaseUIConfig.init(1, mActivity, mPhoneNumberAuthHelper);
            
            // A null config means the init type is not supported. The listener is notified and no
            // further SDK settings are applied.
            if (config != null) {
                config.configAuthPage();
                
                // 设置基本配置
                mPhoneNumberAuthHelper.userControlAuthPageCancel();
                mPhoneNumberAuthHelper.keepAuthPageLandscapeFullSreen(true);
                mPhoneNumberAuthHelper.closeAuthPageReturnBack(true);
                mPhoneNumberAuthHelper.keepAllPageHideNavigationBar();
                mPhoneNumberAuthHelper.expandAuthPageCheckedScope(true);

                // 加速检测
                mPhoneNumberAuthHelper.accelerateVerify(5000, new PreLoginResultListener() {
                    @Override
                    public void onTokenSuccess(String s) {
                        Log.i(TAG, "加速校验成功: " + s);
                    }

                    @Override
                    public void onTokenFailed(String s, String s1) {
                        Log.e(TAG, "加速校验失败: " + s + ", errorMsg: " + s1);
                    }
                });

                // 设置日志和SDK信息
                mPhoneNumberAuthHelper.getReporter().setLoggerEnable(NEED_LOGGER);
                // The listener is registered again after configuration, although getInstance
                // already received it.
                mPhoneNumberAuthHelper.setAuthListener(mTokenResultListener);

                Log.i(TAG, "SDK初始化完成");
            } else {
                Log.e(TAG, "无法初始化UI配置，请检查配置类型");
                if (mListener != null) {
                    mListener.onGetPhoneFailed(-1, "无法初始化UI配置，请检查配置类型");
                }
            }
        } catch (Exception e) {
            // Below the limit an exception is only logged. On a first sdkInit call mRetryCount is
            // 0, so nothing is reported. Only once mRetryCount has reached MAX_RETRY_COUNT, after
            // two failure-driven retries, does the caller get -3 and LoginManager switch paths.
            Log.e(TAG, "初始化SDK时发生异常", e);
            
            // 重试次数用尽时，调用switchVarigyLogin方法
            if (mRetryCount >= MAX_RETRY_COUNT) {
                if (mListener != null) {
                    mListener.onGetPhoneFailed(-3, "SDK初始化异常，请尝试其他登录方式");
                }
                LoginManager.getInstance(mActivity).switchVarigyLogin();
            }
        }
    }

    /**
     * 设置一键登录监听
     */
    public void setOneKeyLoginListener(OneKeyLoginListener listener) {
        // Set this before sdkInit, because an invalid Activity is reported through it at once. A
        // null listener silences every report.
        this.mListener = listener;
    }

    /**
     * 一键登录回调接口
     */
    public interface OneKeyLoginListener {
        void onGetPhoneSuccess(int code, String content);
        /**
         * Codes used here: -1 for an invalid Activity or a general failure, -2 for a user cancel,
         * -3 once retries run out.
         */
        void onGetPhoneFailed(int code, String msg);
    }

    // 常量定义
    private static final String AUTH_SECRET = "YOUR_AUTH_SDK_INFO";
    /**
     * Passed to the SDK reporter's setLoggerEnable on every initialization, including retries.
     */
    private static final boolean NEED_LOGGER = true;
}
