/*
 * Sends a login request either to a one-key phone login utility or to an SMS-code dialog activity,
 * and reports a successful login in three places: the H5 page, the stored user info, and an
 * optional listener. The singleton keeps the first Activity it was given and uses it for every
 * later call. openLogin stores the mode flags that login() then reads. A failed one-key phone
 * lookup falls back to the SMS dialog. callbackH5 sends the result to H5 first and then calls
 * notifyLoginSuccess.
 */
package com.mitario.duanjumodule.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.aliLogin.AliOneKeyLoginUtil;
import com.mitario.duanjumodule.user.UserInfo;
import com.mitario.duanjumodule.user.UserManager;

import java.util.Map;

/**
 * 单例模式的登录管理类
 * 需要在Activity中引用，并持有一个activity上下文
 */
public class LoginManager {

    private static final String TAG = "LoginManager";

    /**
     * Marked volatile so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile LoginManager instance;
    private final Activity mActivity;
    private int mOpenOnekeyLogin = 1;
    private boolean mShenHeMode = false;//审核模式
    /**
     * Inside this class the type name resolves to the nested LoginResultListener, which has
     * onLoginCancel. It does not resolve to the package-level interface that has onLoginFailed.
     */
    private LoginResultListener mLoginResultListener;

    private LoginManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * The activity argument is used only on the first call. Later calls return the instance bound
     * to that first Activity, whatever they pass.
     */
    public static LoginManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager(activity);
                }
            }
        }
        return instance;
    }

    /**
     * This overload leaves mShenHeMode at whatever value an earlier call set.
     */
    public void openLogin(int openOnekeyLogin) {
        this.mOpenOnekeyLogin = openOnekeyLogin;
        login();
    }

    public void openLogin(int openOnekeyLogin, boolean shenHeMode) {
        this.mOpenOnekeyLogin = openOnekeyLogin;
        this.mShenHeMode = shenHeMode;
        login();
    }

    public void login() {
        // Only the exact value 1 picks one-key login. Any other value, such as 0 or 2, goes to SMS
        // verification.
        if (mOpenOnekeyLogin == 1) {
            //一键登录
            oneKeyLogin();
        } else {
            //短信验证登录
            varifyCodeLogin();
        }
    }

    //一键登录
    private void oneKeyLogin() {
        //获取阿里一键登录单例
        AliOneKeyLoginUtil aliOneKeyLoginUtil = AliOneKeyLoginUtil.getInstance(mActivity);
        //设置一键登录监听
        aliOneKeyLoginUtil.setOneKeyLoginListener(new AliOneKeyLoginUtil.OneKeyLoginListener() {
            @Override
            public void onGetPhoneSuccess(int code, String token) {
                // On success this class only logs the token and takes no further step.
                Log.i(TAG, "获取手机号token成功: " + token);
            }

            @Override
            public void onGetPhoneFailed(int code, String msg) {
                Log.e(TAG, "获取手机号失败, 错误code: " + code + ", 错误信息: " + msg);
                // When the phone number can't be fetched, the user is sent to the SMS-code dialog
                // so login can still go ahead.
                varifyCodeLogin();
            }
        });
        //初始化阿里一键登录
        aliOneKeyLoginUtil.sdkInit(mActivity);
    }

    public void switchVarigyLogin() {
        Log.i(TAG, "switchVarigyLogin 切换到短信验证方式");
        varifyCodeLogin();
    }


    // 短信验证登录
    private void varifyCodeLogin() {
        Intent intent = new Intent(mActivity, DialogLoginActivity.class);
        // Opens the dialog activity with no transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mActivity.startActivity(intent);
    }

    /**
     * The outer code is always 0 with "success", and the real login fields sit under "data". After
     * H5 is told, the same params update the user and notify the listener.
     */
    public void callbackH5(Map<String, Object> params) {
        Log.i(TAG, "callbackH5 回调H5: " + params.toString());
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("func", "phoneLogin");
        result.put("data", params);
        result.put("msg", "success");
        SJActivity.callBack("openLogin", result);

        notifyLoginSuccess(params);
    }

    public void notifyLoginSuccess(Map<String, Object> params) {
        Log.i(TAG, "notifyLoginSuccess 通知登录成功: " + params);
        // 更新用户信息（登录态）
        UserManager userManager = UserManager.getInstance(mActivity);
        UserInfo userInfo = userManager.getUserInfo();
        // The "phone" value becomes the union id. A missing key gives null, and a value that is
        // not a String throws ClassCastException.
        userInfo.setUnionId((String) params.get("phone"));
        userInfo.setGuest(0);
        userManager.updateUserInfo(userInfo);
        // 通知登录成功
        if (mLoginResultListener != null) {
            // The listener is optional, so a login with no listener still updates the user info.
            mLoginResultListener.onLoginSuccess(params);
        }
    }

    public void notifyLoginCancel() {
        Log.i(TAG, "notifyLoginCancel 通知登录失败");
        if (mLoginResultListener != null) {
            mLoginResultListener.onLoginCancel();
        }
    }

    /**
     * 注册监听器
     */
    public void setLoginResultListener(LoginResultListener listener) {
        // Only one listener is held, so a new registration replaces the earlier one.
        mLoginResultListener = listener;
    }

    /**
     * 清除监听器
     */
    public void clearLoginListener() {
        mLoginResultListener = null;
    }

    /**
     * 是否为审核模式
     */
    public boolean isShenHeMode(){
        return mShenHeMode;
    }

    //登录结果监听器
    public interface LoginResultListener {
        //参考 H5 回调的字段
        void onLoginSuccess(Map<String, Object> params);

        void onLoginCancel();
    }
}
