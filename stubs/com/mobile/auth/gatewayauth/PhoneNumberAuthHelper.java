// Stand-in for the Aliyun one-key phone login SDK (not served by any registry). There is no SIM and no
// operator here: the env check passes (600007, no SIM, when the system property onekey.phone is set
// empty), and getLoginToken inflates the registered custom layout for its delegate, then reports the
// auth page shown (600001), the login button tapped (700002) and then a token (600000)
// "onekey-<phone>", the phone number coming from onekey.phone (default 13800000000), which the app
// server stand-in exchanges for that phone's user. Results arrive on the main thread, as posted tasks.
// The rest of the page look (UI config, bar and orientation switches) is accepted and not kept, as no
// page is drawn.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;

public class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper sInstance;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final PnsReporter mReporter = new PnsReporter();
    private TokenResultListener mListener;
    private AuthUIControlClickListener mClickListener;
    private String mSdkInfo;
    private AuthRegisterXmlConfig mXmlConfig;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) sInstance = new PhoneNumberAuthHelper();
        sInstance.mListener = listener;
        return sInstance;
    }

    public void setAuthListener(TokenResultListener listener) {
        mListener = listener;
    }

    public void setAuthSDKInfo(String info) {
        mSdkInfo = info;
    }

    public PnsReporter getReporter() {
        return mReporter;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        mClickListener = listener;
    }

    /** Answers 600024 (env usable) once the SDK info (the app's secret) is set, else 600017; 600007 without a SIM. */
    public void checkEnvAvailable(int type) {
        mMain.post(() -> {
            if (mSdkInfo == null || mSdkInfo.isEmpty()) {
                deliver(false, ret("600017", "AppID、Appkey解析失败", ""));
            } else if (phone().isEmpty()) {
                deliver(false, ret("600007", "未检测到sim卡", ""));
            } else {
                deliver(true, ret("600024", "终端支持认证", ""));
            }
        });
    }

    public void accelerateVerify(int timeout, PreLoginResultListener listener) {
        // Always succeeds with the vendor CMCC and ignores the timeout, even when onekey.phone is
        // set empty; the real pre-login can fail through onTokenFailed.
        mMain.post(() -> listener.onTokenSuccess("CMCC"));
    }

    public void getLoginToken(Context context, int timeout) {
        // The timeout is not used, so the token never times out here, whereas the real SDK fails
        // the call once the timeout passes.
        mMain.post(() -> {
            if (mXmlConfig != null) {
                mXmlConfig.delegate.onViewCreated(LayoutInflater.from(context).inflate(mXmlConfig.layoutId, null));
            }
            deliver(true, ret("600001", "唤起授权页成功", ""));
            if (mClickListener != null) mClickListener.onClick("700002", context, "{\"isChecked\":true}");
            deliver(true, ret("600000", "获取token成功", "onekey-" + phone()));
        });
    }

    private static String phone() {
        return System.getProperty("onekey.phone", "13800000000");
    }

    private void deliver(boolean success, String ret) {
        if (mReporter.loggerEnable) Log.d("PhoneNumberAuthHelper", ret);
        TokenResultListener l = mListener;
        if (l == null) return;
        if (success) l.onTokenSuccess(ret);
        else l.onTokenFailed(ret);
    }

    private static String ret(String code, String msg, String token) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\",\"token\":\"" + token + "\"}";
    }

    /**
     * Does nothing because no auth page or loading dialog exists here; the real SDK hides the
     * loading shown after the login button is tapped.
     */
    public void hideLoginLoading() {
    }

    /**
     * Does nothing because no auth page is drawn; the real SDK closes its auth page here.
     */
    public void quitLoginPage() {
    }

    public void userControlAuthPageCancel() {
    }

    public void keepAuthPageLandscapeFullSreen(boolean keep) {
    }

    public void closeAuthPageReturnBack(boolean close) {
    }

    public void keepAllPageHideNavigationBar() {
    }

    public void expandAuthPageCheckedScope(boolean expand) {
    }

    public void setAuthPageUseDayLight(boolean use) {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        mXmlConfig = config;
    }

    public void removeAuthRegisterXmlConfig() {
        mXmlConfig = null;
    }

    public void removeAuthRegisterViewConfig() {
    }

    public void removePrivacyAuthRegisterViewConfig() {
    }

    public void removePrivacyRegisterXmlConfig() {
    }
}
