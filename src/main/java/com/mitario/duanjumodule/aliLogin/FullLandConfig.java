/*
 * Builds a full-screen, portrait one-tap login page with a custom close bar and handles the page's
 * click callbacks. configAuthPage registers the click listener, clears earlier custom
 * registrations, adds a layout whose close button quits the page, and then builds the UI config.
 * Some of the config's sizes come from the screen size, which is read after the page forces
 * portrait. The orientation the activity requested before that is saved in a field, and onResume
 * restores it, so configAuthPage must run before onResume for the restore to use a real value.
 */
package com.mitario.duanjumodule.aliLogin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.eldetor.zjjuzhou.R;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.mitario.duanjumodule.login.LoginManager;
import com.mitario.duanjumodule.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FullLandConfig extends BaseUIConfig {
    /**
     * Holds the activity's requested orientation from before the login page forced portrait; it is
     * set only in configAuthPage and read in onResume.
     */
    private int mOldScreenOrientation;
    private final String TAG = "AliOneLogin";

    public FullLandConfig(Activity activity, PhoneNumberAuthHelper mAuthHelper) {
        super(activity, mAuthHelper);
    }

    @Override
    public void configAuthPage() {
        mAuthHelper.setUIClickListener(new AuthUIControlClickListener() {

            @Override
            public void onClick(final String code, Context context, String jsonStr) {
                JSONObject jsonObj = null;
                try {
                    if (!TextUtils.isEmpty(jsonStr)) {
                        jsonObj = new JSONObject(jsonStr);
                    }
                } catch (JSONException e) {
                    jsonObj = new JSONObject();
                }
                // Every click is logged with its raw payload before the switch, including codes
                // that no case handles.
                Log.i(TAG, " 触发了一键授权页点击事件, code: " + code + ", 返回数据: " + jsonStr);
                switch (code) {
                    case "700001":
                        Log.i(TAG, "点击了授权页默认切换其他登录方式");
                        break;
                    case "700002":
                        // The UI config below hides the SDK's own toast for an unchecked box, so
                        // this toast takes its place; a payload without "isChecked" also counts as
                        // unchecked and shows the toast.
                        if (!jsonObj.optBoolean("isChecked")) {
                            UIUtils.showToast(mContext, "同意服务条款才可以登录");
                        }
                        break;
                    case "700003":
                        Log.e(TAG, "checkbox状态变为" + jsonObj.optBoolean("isChecked"));
                        break;
                    case "700004":
                        Log.e(TAG, "点击协议，name: " + jsonObj.optString("name") +
                                ", url: " + jsonObj.optString("url"));
                        break;
                    case "700000":
                        Log.e(TAG, "点击了授权页默认返回按钮");
                        // The default back button closes the auth page and also finishes the host
                        // activity, while codes 700010 and 700011 only close the page and leave
                        // the activity open.
                        mAuthHelper.quitLoginPage();
                        mActivity.finish();
                        break;
                    case "700010":
                        Log.e(TAG, "用户调用userControlAuthPageCancel后使用左上角返回按钮返回交由sdk接入方控制");
                        mAuthHelper.quitLoginPage();
                        break;
                    case "700011":
                        Log.e(TAG, "用户调用userControlAuthPageCancel后使用物理返回键返回交由sdk接入方控制");
                        mAuthHelper.quitLoginPage();

                        break;
                    default:
                        break;
                }
            }

        });

        mAuthHelper.closeAuthPageReturnBack(false);
        // Earlier registrations are cleared before the layout is added below, so views from a
        // previous configAuthPage call are not shown alongside the new ones.
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();
        mAuthHelper.removePrivacyAuthRegisterViewConfig();
        mAuthHelper.removePrivacyRegisterXmlConfig();
        mAuthHelper.setAuthPageUseDayLight(false);
        String agreement = mContext.getString(R.string.user_agreement);
        String agreementUrl = mContext.getString(R.string.user_agreement_url);
        String privacyPolicy = mContext.getString(R.string.privacy_policy);
        String privacyPolicyUrl = mContext.getString(R.string.privacy_policy_url);
        // The review-mode flag is read once per configuration and decides whether the privacy box
        // starts checked.
        boolean isShenHeMode = LoginManager.getInstance(mActivity).isShenHeMode();

        mAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.custom_port_dialog_action_bar,new AbstractPnsViewDelegate() {

                    @Override
                    public void onViewCreated(View view) {
                        // The layout is expected to contain btn_close; its click only quits the
                        // login page and does not finish the activity.
                        View closeBtn = view.findViewById(R.id.btn_close);
                        closeBtn.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAuthHelper.quitLoginPage();
                            }
                        });
                    }
                })
                .build());

        // The current orientation is saved before switching to portrait so that onResume can put
        // it back.
        mOldScreenOrientation = mActivity.getRequestedOrientation();
        updateScreenSize(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Example: with mScreenHeightDp 750, unit is (750 - 50) / 10 = 70, and the number field
        // sits at 3 * 70 = 210 dp; the value is read after the portrait switch above.
        int unit = (mScreenHeightDp - 50) / 10;
        int mDialogHeight = mScreenHeightDp ;
        int mDialogWidth = mScreenWidthDp;

        Resources resources = mContext.getResources();
        // Most vertical positions are fixed dp offsets from the top (logo 108, switch text 288,
        // login button 390, privacy bar 470); only the number field and the button's side margin
        // depend on screen size, for example width 375 gives (375 - 339) / 2 = 18 dp on each side
        // of the 339 dp button.
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyOne(agreement,agreementUrl)
                .setAppPrivacyTwo(privacyPolicy,privacyPolicyUrl)
                .setPrivacyOperatorColor(Color.parseColor("#FFFB4443"))
                .setPrivacyOneColor(Color.parseColor("#FFFB4443"))//用户协议字体颜色
                .setPrivacyTwoColor(Color.parseColor("#FFFB4443"))//隐私政策字体颜色
                .setPrivacyThreeColor(Color.parseColor("#FFFB4443"))//第三个协议字体颜色

                .setPrivacyOffsetY(470)//协议栏Y轴偏移
                .setPrivacyState(!isShenHeMode)//协议是否默认勾选，审核模式下不勾选

                .setLogBtnToastHidden(true)//未勾选协议时不弹出toast

                .setStatusBarHidden(false)// 状态栏设置是否隐藏
                .setStatusBarColor(Color.TRANSPARENT)// 状态栏设置颜色
                .setLightColor(true)// 是否将状态栏的文字和图标颜色置为暗色
                .setNavTextColor(Color.BLACK)// 导航栏标题颜色
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)// 浅色状态栏

                .setSloganHidden(true)// 隐藏 logo 下面的 slogan（标语）
                .setNavHidden(true)//隐藏导航栏
                .setNavColor(Color.WHITE)//导航栏背景颜色

                .setCheckedImgPath("checked")

                .setNumberSizeDp(35)
                .setNumberColor(Color.parseColor("#FF000000"))//手机号字体颜色

                .setUncheckedImgDrawable(resources.getDrawable(R.drawable.pay_ic_unselected))//未勾选状态图标
                .setCheckedImgDrawable(resources.getDrawable(R.drawable.pay_ic_selected))

                .setLogoOffsetY(108)//logo距离顶部距离
                .setLogoImgDrawable(resources.getDrawable(R.drawable.logo2))
                .setLogoWidth(86)//logo宽度
                .setLogoHeight(88)//logo高度

                .setNavReturnHidden(false)//显示返回按钮的图标


                .setSwitchOffsetY(288)//切换账号距顶部位移
                .setSwitchAccText("其他手机号登录")//切换账号文字

                .setSwitchAccTextColor(Color.parseColor("#FFFB4443"))

                .setNumFieldOffsetY(unit * 3)//手机号位置
                .setLogBtnWidth(339)
                .setLogBtnOffsetY(390)//登录按钮距离顶侧的偏移
                .setLogBtnHeight(56)//登录按钮高度
                .setLogBtnMarginLeftAndRight((mScreenWidthDp - 339 ) / 2)
                .setPrivacyMargin(24)//协议栏边距
                .setVendorPrivacyPrefix("《")//设置运营商协议前缀符号
                .setVendorPrivacySuffix("》")//设置运营商协议后缀符号

                .setPageBackgroundPath("splashbg")
                .setLogBtnBackgroundPath("dialog_login_btn_get_code_enable_bg")

                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)

                .create());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The orientation is written back only when it differs from the current request, so
        // nothing changes when it already matches.
        if(mOldScreenOrientation != mActivity.getRequestedOrientation()) {
            mActivity.setRequestedOrientation(mOldScreenOrientation);
        }
    }
}
