/*
 * Sets up the one-tap phone-login authorization page by registering a click listener and then the
 * page's UI settings on the shared auth helper. The listener only logs the SDK's click codes and
 * does not close the page or change navigation. Any custom views or layouts registered earlier are
 * removed before the new UI config is applied, so only this config's two privacy entries and its
 * hidden account-switch option take effect.
 */
package com.mitario.duanjumodule.aliLogin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomViewConfig extends BaseUIConfig {


    private final String TAG = "AliOneLogin";

    public CustomViewConfig(Activity activity, PhoneNumberAuthHelper mAuthHelper) {
        super(activity, mAuthHelper);
    }

    /**
     * 为授权页面增加一键登录事件监听，并配置授权页UI
     * 监听中处理具体的点击事件，例如:
     * (1) 处理checkbox状态变更回调，输出当前的勾选状态
     * (2) 处理点击协议名称的回调
     */
    @Override
    public void configAuthPage() {
        // The listener is set before the UI config, so clicks are reported from the first time the
        // page is shown; each callback is dispatched on the code string.
        mAuthHelper.setUIClickListener(new AuthUIControlClickListener() {

            @Override
            public void onClick(String code, Context context, String jsonStr) {
                // Malformed JSON falls back to an empty object, so the opt lookups below return
                // their defaults (false for booleans, empty string for strings) instead of
                // throwing.
                JSONObject jsonObj = null;
                try {
                    if (!TextUtils.isEmpty(jsonStr)) {
                        jsonObj = new JSONObject(jsonStr);
                    }
                } catch (JSONException e) {
                    jsonObj = new JSONObject();
                }

                switch (code) {
                    case "700001":
                        Log.e(TAG, "CODE_ERROR_USER_SWITCH");
                        break;
                    case "700002":
                        Log.e(TAG, "CODE_ERROR_USER_LOGIN_BTN");
                        break;
                    case "700003":
                        // optBoolean yields false when the "isChecked" key is missing, so a
                        // payload without it logs as unchecked.
                        Log.e(TAG, "checkbox状态变为" + jsonObj.optBoolean("isChecked"));
                        break;
                    case "700004":
                        Log.e(TAG, "点击协议，name: " + jsonObj.optString("name") +
                                ", url: " + jsonObj.optString("url"));
                        break;
                    case "700000":
                        Log.e(TAG, "点击了授权页默认返回按钮");
                        break;
                    case "700010":
                        Log.e(TAG, "用户调用userControlAuthPageCancel后使用左上角返回按钮返回交由sdk接入方控制");
                        break;
                    case "700011":
                        Log.e(TAG, "用户调用userControlAuthPageCancel后使用物理返回键返回交由sdk接入方控制");

                        break;
                    default:
                        break;
                }
            }

        });


        // 清除已注册的自定义view，再设置授权页UI
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();
        mAuthHelper.removePrivacyAuthRegisterViewConfig();
        mAuthHelper.removePrivacyRegisterXmlConfig();

        // Replaces the whole UI config: two privacy links with two text colours, and the
        // switch-account entry hidden.
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyOne("《自定义隐私协议》","https://h5.sample-app.example/user")
                .setAppPrivacyTwo("《百度》", "https://www.baidu.com")
                .setAppPrivacyColor(Color.GRAY,Color.parseColor("#002E00"))
                .setSwitchAccHidden(true)
                .create());
    }
}
