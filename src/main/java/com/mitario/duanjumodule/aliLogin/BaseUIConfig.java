package com.mitario.duanjumodule.aliLogin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

/**
 * 一键登录授权页 UI 配置的基类
 */
public abstract class BaseUIConfig {
    public Activity mActivity;
    public Context mContext;
    public PhoneNumberAuthHelper mAuthHelper;
    public int mScreenWidthDp;
    public int mScreenHeightDp;

    public BaseUIConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mAuthHelper = authHelper;
    }

    /**
     * 按类型创建配置：1 全屏授权页，2 默认布局加自定义协议；不支持的类型返回 null
     */
    public static BaseUIConfig init(int type, Activity activity, PhoneNumberAuthHelper authHelper) {
        switch (type) {
            case 1:
                return new FullLandConfig(activity, authHelper);
            case 2:
                return new CustomViewConfig(activity, authHelper);
            default:
                return null;
        }
    }

    /**
     * 按授权页方向计算屏幕宽高（dp）：竖屏取短边为宽，横屏取长边为宽，其他方向按当前屏幕
     */
    protected void updateScreenSize(int orientation) {
        int width = AppUtils.px2dp(mContext, AppUtils.getPhoneWidthPixels(mContext));
        int height = AppUtils.px2dp(mContext, AppUtils.getPhoneHeightPixels(mContext));
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                mScreenWidthDp = Math.min(width, height);
                mScreenHeightDp = Math.max(width, height);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                mScreenWidthDp = Math.max(width, height);
                mScreenHeightDp = Math.min(width, height);
                break;
            default:
                mScreenWidthDp = width;
                mScreenHeightDp = height;
        }
    }

    public abstract void configAuthPage();

    public void onResume() {
    }
}
