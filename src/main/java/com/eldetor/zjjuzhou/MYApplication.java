/*
 * Sets up app-wide services and tracks whether the app is in the foreground. onCreate forces light
 * mode and registers this object for activity lifecycle events. It then initializes the web view
 * cache interceptor, AppServer, UserManager and the UMConfigure pre-init. The started and stopped
 * callbacks keep a count of visible activities. When the count drops to zero, the time is stamped
 * and the current NewMediaFragment is paused. When it rises from zero after a long enough gap,
 * SplashActivity opens with SJActivity.codeId. The resumed activity is held statically for the
 * getters, and getResources pins the font scale to 1.0.
 */
package com.eldetor.zjjuzhou;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.umeng.commonsdk.UMConfigure;
import com.mitario.duanjumodule.ads.SplashActivity;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewMediaFragment;
import com.mitario.sjon.android.cachewebviewlib.WebViewCacheInterceptor;
import com.mitario.sjon.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MYApplication extends Application implements Application.ActivityLifecycleCallbacks {
    
    // 静态引用，用于获取当前Activity
    private static Activity currentActivity;
    /**
     * Activities started but not yet stopped; zero means no activity of the app is visible.
     */
    private int activityCount = 0;
    /**
     * elapsedRealtime when the count last fell to zero; 0 means no background period is pending,
     * as on a cold start.
     */
    private long backgroundTimestamp = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // 强制设置日夜模式为Light模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        
        // 注册Activity生命周期监听器
        registerActivityLifecycleCallbacks(this);
        
         // 1.拦截初始化v4: 有参、无参，无参方式采用默认配置
        WebViewCacheInterceptorInst.getInstance().init(new WebViewCacheInterceptor.Builder(this));
        // 2.拦截初始化v4: 有参(自定义配置)
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        builder.setDebug(false);
        WebViewCacheInterceptorInst.getInstance().init(builder);

        Context context = getApplicationContext();
        AppServer.init(context);
        UserManager.getInstance(context);
        // 启用日志
        UMConfigure.setLogEnabled(true);
        //友盟
        String mUMAppKey = UIUtils.getMetaDataValue(context, "uMengKey");
        // The key is read from the manifest meta-data entry uMengKey, and the channel passed below
        // is "um_" plus UIUtils.getManuFacturerInVersion().
        Log.i("MYApplication", "onCreate uMengKey: "+mUMAppKey);
        // 初始化友盟SDK基础组件
        // 第一个参数：应用的Context
        // 第二个参数：友盟后台注册的AppKey
        // 第三个参数：应用的渠道标识
        UMConfigure.preInit(this, mUMAppKey, "um_" + UIUtils.getManuFacturerInVersion());
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Activity创建时调用,不设置当前Activity，等待onActivityResumed调用
        Log.d("MYApplication", "onActivityCreated: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Activity可见时调用，此时尚未获得焦点
        Log.d("MYApplication", "onActivityStarted: " + activity.getClass().getSimpleName()+", activityCount: "+activityCount);
        // Only the zero-to-one change counts as a return from background. When switching between
        // activities inside the app, the new one starts before the old one stops, so the count
        // never reaches zero.
        if(activityCount==0){
            long foregroundTimestamp = SystemClock.elapsedRealtime();
            Log.i("MYApplication", "onActivityStarted 应用程序从后台回到前台, foregroundTimestamp: "+ foregroundTimestamp+", backgroundTimestamp: "+backgroundTimestamp);
            // Skipped while the timestamp is 0, so the first launch never shows the splash from
            // here.
            if(backgroundTimestamp>0){
                // 计算间隔时间
                long interval = foregroundTimestamp - backgroundTimestamp;
                // The gap is compared with BACKGROUND_THRESHOLD seconds scaled to milliseconds to
                // match elapsedRealtime. For example, with a threshold of 5, a gap of 7200 ms
                // exceeds 5000 ms and the splash opens, while 3000 ms does not.
                Log.i("MYApplication", "onActivityStarted 应用程序从后台回到前台 "+interval+" - "+SJActivity.BACKGROUND_THRESHOLD * 1000+" = "+ (interval - SJActivity.BACKGROUND_THRESHOLD * 1000L));
                // 如果间隔时间大于指定的阈值
                if (interval > SJActivity.BACKGROUND_THRESHOLD * 1000L) {
                    Log.i("MYApplication", "onActivityStarted 在这里执行超过时间阈值时的操作");
                    if(SJActivity.codeId!=null){
                        Log.i("MYApplication", "onActivityStarted 显示开屏广告");
                        // 显示开屏广告页
                        Intent intent = new Intent();
                        // Started from the activity being brought back, so the splash opens on top
                        // of it.
                        intent.setClass(activity, SplashActivity.class);
                        intent.putExtra("codeId", SJActivity.codeId);
                        activity.startActivity(intent);
                        // 禁用Activity过渡动画
                        setActivityTransition(activity);
                    }
                }
            }
            
            // 重置后台时间戳
            backgroundTimestamp = 0;
        }
        // The timestamp was cleared above whether or not the splash showed, so one background
        // period triggers at most one check. The count rises only after that check, so the check
        // sees the value from before this start.
        activityCount++;

    }
    
    /**
     * 设置Activity过渡动画，根据Android版本使用不同的方法
     * @param activity 要设置过渡动画的Activity
     */
    private void setActivityTransition(Activity activity) {
        // overrideActivityTransition exists only from API 34. Below that, or if it throws, the
        // pending-transition call with zero animations is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // Android 14+ (API 34+)
                activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
                // Returning here keeps the older call from also running.
                return;
            } catch (Exception e) {
                // 捕获可能的异常，确保应用不会崩溃
                Log.w("MYApplication", "设置新版转场动画失败", e);
                // 尝试使用旧版方法作为备份
                useDeprecatedTransition(activity);
                return;
            }
        }
        // Android 14 以下版本使用已弃用方法
        useDeprecatedTransition(activity);
    }
    
    /**
     * 使用已弃用的方法设置Activity过渡动画
     * @param activity 要设置过渡动画的Activity
     */
    @SuppressWarnings("deprecation")
    private void useDeprecatedTransition(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Activity获得焦点时调用，此时该Activity已经完全进入前台
        Log.d("MYApplication", "onActivityResumed: " + activity.getLocalClassName());
        // Set on resume rather than on create, so it holds the activity that last came to the
        // front.
        currentActivity = activity;

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Activity准备进入后台时调用（将要失去焦点）
        Log.d("MYApplication", "onActivityPaused: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Activity完全进入后台时调用
        Log.d("MYApplication", "onActivityStopped: " + activity.getClass().getSimpleName());
        // Reaching zero here marks the move to background: the timestamp read by onActivityStarted
        // is recorded and the current NewMediaFragment, if any, is paused.
        activityCount--;
        if(activityCount == 0){
            backgroundTimestamp = SystemClock.elapsedRealtime();
            Log.i("MYApplication", "onActivityStopped 应用程序进入后台");
            if(NewMediaFragment.getCurrentInstance() != null ){
                NewMediaFragment.getCurrentInstance().pausePlay();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // Activity销毁前保存其状态时调用
        Log.d("MYApplication", "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Activity被销毁时调用
        Log.d("MYApplication", "onActivityDestroyed: " + activity.getClass().getSimpleName());

        // Cleared only when the destroyed activity is the stored one, so destroying an activity
        // behind the resumed one keeps the reference.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * 重写此方法以固定应用字体大小，不受系统字体大小设置影响
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // When the system font scale differs from 1.0, a copy of the configuration with scale 1.0
        // is applied through a new configuration context. For example, a user scale of 1.3 still
        // yields resources at 1.0, so sp text sizes do not grow.
        if (resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.fontScale = 1.0f; // 设置字体缩放固定为1.0
            return createConfigurationContext(configuration).getResources();
        }
        return resources;
    }

    /**
     * 获取当前显示的Activity
     * @return 当前显示的Activity，可能为null
     */
    @Nullable
    public static Activity getCurrentActivity() {
        return currentActivity;
    }
    
    /**
     * 判断当前Activity是否是指定类型的Activity
     * @param activityClass Activity类
     * @return 如果当前显示的是指定类型的Activity则返回true
     */
    public static boolean isCurrentActivity(Class<? extends Activity> activityClass) {
        Activity activity = currentActivity;
        // Compares the exact runtime class, so a subclass of activityClass gives false.
        return activity != null && activity.getClass().equals(activityClass);
    }
    
}
