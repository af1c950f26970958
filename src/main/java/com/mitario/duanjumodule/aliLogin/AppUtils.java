/*
 * Static display helpers that convert between dp and pixels using the display density, and read
 * the screen size in pixels from the window manager's default display.
 */
package com.mitario.duanjumodule.aliLogin;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppUtils {
    /**
     * dp和dip单位转换为px单位
     *
     * @param context  上下文对象
     * @param dipValue 原有的单位值
     * @return 转换后得到的px
     */
    public static int dp2px(Context context, float dipValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch(Exception ex) {
            // Without a readable density the input is returned unscaled, only truncated.
            return (int) dipValue;
        }
        // Adding 0.5 before truncation rounds non-negative values to nearest. For example, 10 dp
        // at density 2.75 gives 27.5 + 0.5, which is 28 px.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * px转换dp单位值
     *
     * @param context  上下文对象
     * @param pxValue  原有的px值
     * @return 转换后得到的dp
     */
    public static int px2dp(Context context, float pxValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch(Exception ex) {
            return (int) pxValue;
        }
        // For example, 28 px at density 2.75 gives about 10.18 + 0.5, truncated to 10 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getPhoneWidthPixels(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        // Without a window manager, the untouched DisplayMetrics is read and width 0 is returned.
        if (manager != null) {
            manager.getDefaultDisplay().getMetrics(dm);
        }
        return dm.widthPixels;
    }

    public static int getPhoneHeightPixels(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        // Same fallback as for the width: without a window manager, height 0 is returned.
        if (manager != null) {
            manager.getDefaultDisplay().getMetrics(dm);
        }
        return dm.heightPixels;
    }
}
