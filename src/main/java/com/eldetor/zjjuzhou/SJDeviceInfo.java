/*
 * Exposes device, notification, cache, payment, download and navigation operations to page
 * JavaScript through @JavascriptInterface methods. Most methods parse their string argument as
 * JSON with fastjson. Each then either returns a JSON string synchronously or reports back through
 * SJActivity.callBack under a name matching the method. Work that touches the UI is posted to the
 * current Activity with runOnUiThread, so SJActivity.getCurrentContext() must be an Activity
 * whenever these methods run. Notification posting is split in two: notifyMsg(String) stores the
 * options in the static notifyOptions and checks permission, and the static notifyMsg() builds and
 * posts the notification from whatever options are stored.
 */
package com.eldetor.zjjuzhou;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.eldetor.zjjuzhou.apppay.SJPayTool;
import com.eldetor.zjjuzhou.push.PushManager;
import com.mitario.duanjumodule.download.AppDownloadManager;
import com.mitario.duanjumodule.utils.NotificationsUtils;
import com.mitario.sjon.android.cachewebviewlib.WebViewCacheInterceptorInst;
import com.mitario.sjon.android.cachewebviewlib.utils.MD5Utils;
import com.mitario.sjon.readagree.ReadAgree;

import java.io.File;
import java.util.Objects;

/**
 * @说明: 设备信息js桥
 */
public class SJDeviceInfo {
    /**
     * Request code passed to requestPermissions; the Activity's permission-result callback
     * receives it and can use it to tell this request apart.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1;
    private String[] notificationPermissions;
    /**
     * Written from JS by canBack and public static so other classes can read it; as a static
     * boolean it is false until canBack is first called.
     */
    public static boolean canBackApp;
    // 待发布的通知参数
    private static JSONObject notifyOptions;
    // 缓存的设备ID（静态，全局共享）
    private static String cachedDeviceId;
    @JavascriptInterface
    public void turnOffNative(String json) {
    }
    /**
     * 支付宝认证
     */
    @JavascriptInterface
    public void aliauth(String json) {
        JSONObject object = JSON.parseObject(json);
        SJPayTool.getInstance().aliauth(object);
    }
    /**
     * 应用支付 返回app支付结果
     */
    @JavascriptInterface
    public void appPay(String json) {
        JSONObject object = JSON.parseObject(json);
        // A missing type becomes "other", which falls through to the callback branch below.
        String type = String.valueOf(object.getOrDefault("type", "other"));
        SJPayTool instance = SJPayTool.getInstance();
        if (type.equals("wxpay")) {
            instance.wxPay(object);
        } else if (type.equals("alipay")) {
            instance.aliPay(object);
        } else {
            // Any type other than wxpay or alipay gets an immediate appPay callback that echoes
            // the type with a message; status is true in this case.
            JSONObject params = new JSONObject();
            params.put("status", true);
            params.put("type", type);
            params.put("msg", "type 不对！");
            SJActivity.callBack("appPay", params);
        }
    }
    /**
     * Parsing happens on the calling thread, while the permission check, the permission request
     * and the posting run on the UI thread. When notifications are disabled it asks for
     * POST_NOTIFICATIONS and reports status false at once, without waiting for the user's answer.
     */
    @JavascriptInterface
    public void notifyMsg(String json) {
        // 当触发 Activity 时，从上下文中获取 Activity 类型的实例
        // 使用 runOnUiThread 确保在主线程中执行
        JSONObject options = JSON.parseObject(json);
        ((Activity) SJActivity.getCurrentContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context currentContext = SJActivity.getCurrentContext();
                // Stored even when permission is missing, so a later call to notifyMsg() posts
                // with these same options; each call overwrites the previous options.
                notifyOptions = options;
                // 检查通知权限
                if (!NotificationManagerCompat.from(currentContext).areNotificationsEnabled()) {
                    // 权限未开启，获取权限
                    notificationPermissions = "android.permission.POST_NOTIFICATIONS".split(",");
                    currentContext.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
                    boolean res = ActivityCompat.shouldShowRequestPermissionRationale((Activity) currentContext, "android.permission.POST_NOTIFICATIONS");
                    // These two values go only to standard output; neither changes what happens
                    // next.
                    System.out.println("shouldShowRequestPermissionRationale = " + res);
                    System.out.println("permission = " + NotificationsUtils.isNotificationEnabled(currentContext));
                    ((Activity) currentContext).requestPermissions(notificationPermissions, REQUEST_NOTIFICATION_PERMISSION);
                    // 返回权限状态给js  notifyMsg
                    JSONObject params = new JSONObject();
                    // Sent right after the request is made, before the user has answered the
                    // permission dialog.
                    params.put("status", false);
                    params.put("msg", "没有通知权限");
                    SJActivity.callBack("notifyMsg", params);
                } else {
                    // 权限已开启，直接发布通知
                    notifyMsg();
                }
            }
        });
    }
    /**
     * Builds an ongoing notification with a custom layout from notifyOptions, posts it, and
     * reports the final notifyId to JS. It returns without doing anything if no options were ever
     * stored. Public and static so it can be called again without JS arguments; the optional image
     * is added later by re-posting under the same id.
     */
    public static void notifyMsg() {
        if (notifyOptions == null) {
            return;
        }
        Context currentContext = SJActivity.getCurrentContext();
        // Absent title or content becomes empty text, absent butText becomes the default label,
        // and an absent imageUrl skips image loading entirely.
        String title = (String) notifyOptions.getOrDefault("title", "");
        String content = (String) notifyOptions.getOrDefault("content", "");
        String butText = (String) notifyOptions.getOrDefault("butText", "立即查看");
        String imageUrl = (String) notifyOptions.getOrDefault("imageUrl", null);
        JSONObject dataObj = (JSONObject) notifyOptions.getOrDefault("data", null);
        // 获取id
        int notifyId = (int) notifyOptions.getOrDefault("id", 0);
        final NotificationManager notificationManager = (NotificationManager) currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // 创建通知渠道（Android 8.0及以上）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id and name come from string resources; re-creating a channel with an
            // existing id does not reset it, so this runs on every call.
            NotificationChannel channel = new NotificationChannel(currentContext.getString(R.string.app_qudao), currentContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // 使用NotificationCompat.Builder构建通知
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(currentContext, currentContext.getString(R.string.app_qudao));
        builder.setSmallIcon(R.drawable.icon);
        // Ongoing notifications cannot be swiped away by the user.
        builder.setOngoing(true); // 设置为常驻通知
        // 创建RemoteViews对象
        final RemoteViews remoteViews = new RemoteViews(currentContext.getPackageName(), R.layout.notification_layout);
        // 设置标题和内容
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.content, content);
        // 设置按钮文本
        remoteViews.setTextViewText(R.id.rightButton, butText);
        // 1. 发送给接收器的广播意图
        Intent buttonIntent = new Intent(currentContext, SJNotificationReceiver.class);
        // SJNotificationReceiver acts only on this exact action, so the two must stay the same.
        buttonIntent.setAction(SJNotificationReceiver.ACTION_BUTTON_CLICK);
        // 在意图中添加额外数据
        if (dataObj != null) {
            // The data object travels as a JSON string extra; the receiver parses it back and
            // forwards it to JS.
            buttonIntent.putExtra("data", JSON.toJSONString(dataObj));
        }
        // 2. 点击时启动Activity的意图
        Intent contentIntent = new Intent(currentContext, SJActivity.class);
        // 创建通知ID 为一个随机数字
        int randomNumber = (int) (Math.random() * 1000) + 1000;
        // Math.random() * 1000 lies in [0, 1000), so the cast gives 0 to 999 and the id lies in
        // 1000 to 1999. For example, 0.4237 gives 423 + 1000 = 1423.
        if (notifyId == 0) {
            notifyId = randomNumber;
        }
        // 3. 创建PendingIntent对象
        PendingIntent contentPendingIntent = PendingIntent.getActivity(currentContext, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);
        // Using notifyId as the request code keeps a separate PendingIntent per notification, so
        // each button keeps its own data extra. FLAG_UPDATE_CURRENT refreshes the extras when the
        // same id is used again. The whole-notification content intent always uses request code 0
        // and is shared.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(currentContext, notifyId, buttonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // 设置按钮点击行为
        remoteViews.setOnClickPendingIntent(R.id.rightButton, buttonPendingIntent);
        // 设置自定义样式
        builder.setContent(remoteViews);
        builder.setContentIntent(contentPendingIntent); // 设置通知整体的点击行为
        // 构建并发布通知
        final int finalNotifyId = notifyId;
        // The first post carries no image so the notification appears without waiting for the
        // download.
        Notification notification = builder.build();
        if (notificationManager != null) {
            //设置notification为常驻状态，
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Posting with an id that is already showing replaces that notification instead of
            // adding another.
            notificationManager.notify(notifyId, notification);
        }
        // 有图片时异步加载并更新通知
        if (imageUrl != null) {
            // 使用Glide加载网络图片并设置圆角
            RequestOptions requestOptions = new RequestOptions().transform(new RoundedCorners(300));
            // Glide calls back later, after this method has returned. On success it sets the
            // bitmap on the same RemoteViews, rebuilds from the same builder and posts under
            // finalNotifyId, so the image version replaces the text-only one. A failed load leaves
            // the text-only notification in place. RoundedCorners takes its radius in pixels.
            Glide.with(currentContext).asBitmap().load(imageUrl).apply(requestOptions).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // 将加载的图片设置到RemoteViews
                    remoteViews.setImageViewBitmap(R.id.image_view, resource);
                    // 重新发布通知以更新UI
                    notificationManager.notify(finalNotifyId, builder.build());
                }
                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
                @Override
                public void onLoadStarted(Drawable placeholder) {
                }
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                }
            });
        }
        // 异步发回通知成功过状态到前端js
        JSONObject callbackJson = new JSONObject();
        // Sent immediately after the first post, before any image finishes loading; notifyId here
        // is the id actually used, whether supplied or random.
        callbackJson.put("status", true);
        callbackJson.put("msg", "通知成功");
        callbackJson.put("notifyId", notifyId);
        SJActivity.callBack("notifyMsg", callbackJson);
    }
    @JavascriptInterface
    public void canBack(String json) {
        // 是否可以返回
        JSONObject object = JSON.parseObject(json);
        // When the key is absent, canBackApp becomes true.
        canBackApp = (boolean) object.getOrDefault("canBack", true);
    }
    /**
     * The object is parsed on the calling thread and handed to PermissionManager on the UI thread.
     */
    @JavascriptInterface
    public void openPermission(String json) {
        // 在主线程中执行
        JSONObject object = JSON.parseObject(json);
        ((Activity) SJActivity.getCurrentContext()).runOnUiThread(() -> {
            PermissionManager.getInstance().openPermission(object);
        });
    }
    /**
     * Sums the lengths of all files under dir, recursing into subdirectories. A null or
     * non-directory argument gives 0, and a directory whose listing fails counts as empty.
     */
    private long getFolderSize(File dir) {
        long size = 0;
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else if (file.isDirectory()) {
                        size += getFolderSize(file);
                    }
                }
            }
        }
        return size;
    }
    /**
     * 获取外部缓存目录的大小(单位:Byte)
     */
    @JavascriptInterface
    public void getAppCache(String json) {
        // 当触发 Activity 时，从上下文中获取 Activity 类型的实例
        // 使用 runOnUiThread 确保在主线程中执行
        ((Activity) SJActivity.getCurrentContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the external cache directory is measured, and only while external storage
                // is mounted; otherwise the reported size is 0.
                Context currentContext = SJActivity.getCurrentContext();
                File cacheLocation = null;
                long totalFileSize = 0;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    cacheLocation = currentContext.getExternalCacheDir();
                }
                if (cacheLocation != null) {
                    //获取当前缓存文件的大小
                    totalFileSize = getFolderSize(cacheLocation);
                }
                // 包装成json返回
                JSONObject params = new JSONObject();
                // Size in bytes, delivered through callBack because the JS method itself returns
                // nothing.
                params.put("size", totalFileSize);
                SJActivity.callBack("getAppCache", params);
            }
        });
    }
    /**
     * Clears the external cache, then the internal cache directory, then the WebView cache. Any
     * exception turns the reported result to false, and once an earlier step throws, the WebView
     * cache is not cleared.
     */
    @JavascriptInterface
    public void clearAppCache(String json) {
        Context currentContext = SJActivity.getCurrentContext();
        // 清除缓存
        JSONObject params = new JSONObject();
        try {
            File fileDir = currentContext.getCacheDir();
            clearAllCache(currentContext);
            if (fileDir != null && fileDir.isDirectory()) {
                deleteDir(fileDir);
            }
            // Set before the WebView cache is cleared; if that call throws, the catch overwrites
            // this value with false.
            params.put("clearAppCache", true);
            // 同步清除WebView缓存
            WebViewCacheInterceptorInst.getInstance().clearCache();
        } catch (Exception e) {
            params.put("clearAppCache", false);
            e.printStackTrace();
        }
        SJActivity.callBack("clearAppCache", params);
    }
    /**
     * 清除缓存目录
     */
    public void clearAllCache(Context context) {
        File cacheLocation = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheLocation = context.getExternalCacheDir();
        }
        deleteDir(cacheLocation);
    }
    /**
     * Deletes every file under dir recursively but keeps dir itself and all its subdirectories,
     * which end up empty of files. Null, non-directory or unlistable input does nothing, and the
     * results of delete() are not checked.
     */
    private void deleteDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file);
            } else {
                file.delete();
            }
        }
    }
    @JavascriptInterface
    public void reloadWeb(String json) {
        JSONObject params = JSON.parseObject(json);
        // An absent url is passed on as null.
        String url = (String) params.getOrDefault("url", null);
        SJActivity.reloadWeb(url);
    }
    /**
     * Returns a JSON string synchronously and sends nothing through callBack. The device id is
     * included only after privacy consent; most other fields are fixed strings or read from Build,
     * resources and SJActivity.
     */
    @JavascriptInterface
    public String getSystemInfoSync(String params) {
        JSONObject object = new JSONObject();
        Context currentContext = SJActivity.getCurrentContext();
        // 判断是否同意了隐私政策 如果没有同意 返回空的device
        if (ReadAgree.isReadAndAgree()) {
            // android_id
            if (cachedDeviceId == null) {
                //noinspection BatchApiCall,HardwareIds
                cachedDeviceId = Settings.Secure.getString(currentContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            object.put("deviceId", cachedDeviceId);
        } else {
            // Cleared when consent is missing so the id is read afresh once the user agrees.
            cachedDeviceId = null;
            object.put("deviceId", "");
        }
        object.put("deviceType", "phone");
        object.put("deviceBrand", Build.MANUFACTURER);
        object.put("deviceOrientation", "portrait");
        float density = currentContext.getResources().getDisplayMetrics().density;
        object.put("devicePixelRatio", density);
        object.put("osName", "android");
        String osVersion = Build.VERSION.RELEASE;
        object.put("osVersion", osVersion);
        object.put("osLanguage", "zh-CN");
        object.put("osTheme", "light");
        object.put("browserName", "chrome");
        object.put("platform", "android");
        object.put("uniPlatform", "app");
        object.put("iphonex", 0);
        object.put("appName", currentContext.getString(R.string.app_name));
        object.put("system", "Android "+osVersion);
        String packageName = currentContext.getPackageName();
        // Remains the empty string if the package lookup fails.
        String versionName = "";
        try {
            versionName = currentContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An MD5 digest of the package name, so it stays the same for a given package.
        object.put("appId", MD5Utils.getMD5(packageName, false));
        object.put("appVersion", versionName);
        object.put("ua", SJActivity.getUserAgent());
        // 添加屏幕信息
        Activity activity = (Activity) currentContext;
        // The cast requires the current context to be an Activity.
        WindowManager windowManager = activity.getWindowManager();
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        // The DP-named keys hold the raw pixel size from getSize, while screenWidth and
        // screenHeight hold it divided by density. For example, 1080 px at density 3.0 gives 360.
        object.put("screenWidthDP", point.x);
        object.put("screenHeightDP", point.y);
        object.put("screenWidth", (int) ((float)point.x / density));
        object.put("screenHeight", (int) ((float)point.y / density));
        object.put("safeAreaInsets", getSafeAreaInsets(activity));
        object.put("oaid", SJActivity.getOaId());
        object.put("androidId", SJActivity.getAndroidId());
        object.put("isDevelop", isDevelop());
        object.put("pushId", PushManager.getInstance().getRegisterId());
        object.put("pushType", PushManager.getInstance().getPushType());
        return JSON.toJSONString(object);
    }
    @JavascriptInterface
    public String getSchemeInfo(String params) {
        return JSON.toJSONString(SJActivity.GetSchemeInfo());
    }
    @JavascriptInterface
    public void downloadApp(String json) {
        // 解析JSON数据
        JSONObject params = JSON.parseObject(json);
        // An absent url is treated as empty and ignored.
        String url = (String) params.getOrDefault("url", "");
        if (Objects.equals(url, "")) {
            return;
        }
        // 启动下载
        AppDownloadManager.getInstance(SJActivity.getCurrentContext()).downloadAppWithProgress(url, new AppDownloadManager.DownloadCallback() {
            // Download events are only logged; nothing is reported back to JS.
            @Override
            public void onStart() {
                // 下载开始时回调
                Log.i("AppDownloadManager", "开始下载");
            }
            @Override
            public void onProgress(int progress) {
            }
            @Override
            public void onSuccess(String filePath) {
                // 下载成功时回调
                Log.i("AppDownloadManager", "下载完成: " + filePath);
            }
            @Override
            public void onError(String errorMessage) {
                // 下载失败时回调
                Log.e("AppDownloadManager", "下载失败: " + errorMessage);
            }
        });
    }
    // 判断是否开启了调试模式
    private boolean isDevelop() {
        // 调试模式直接返回 false
        if (SJActivity.isDebug) {
            // Whenever SJActivity.isDebug is set, this returns false regardless of the system
            // settings.
            return false;
        }
        ContentResolver cv = SJActivity.getCurrentContext().getContentResolver();
        // True when either Developer options or ADB is enabled; a setting that is absent reads as
        // 0.
        return Settings.Global.getInt(cv, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
            || Settings.Global.getInt(cv, Settings.Global.ADB_ENABLED, 0) == 1;
    }
    /**
     * Below API 28 all four insets stay 0. On API 28 and above, top and bottom come from the
     * display cutout when there is one. Otherwise top is the system status_bar_height dimension
     * and bottom stays 0. Left and right are always 0.
     */
    private JSONObject getSafeAreaInsets(Activity activity) {
        int topInsetPx = 0;
        int bottomInsetPx = 0;
        int leftInsetPx = 0;
        int rightInsetPx = 0;
        // Android 9.0 (API 28) 及以上使用 DisplayCutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                topInsetPx = displayCutout.getSafeInsetTop();
                bottomInsetPx = displayCutout.getSafeInsetBottom();
                // 左右安全区域保持为 0
            } else {
                // 没有刘海屏时，获取状态栏高度作为顶部安全区域
                int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    topInsetPx = activity.getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        // 获取屏幕密度，用于将像素转换为 dp
        float density = activity.getResources().getDisplayMetrics().density;
        // 将像素转换为 dp 方便前端使用
        JSONObject insets = new JSONObject();
        // The cast truncates toward zero; for example, 96 px at density 2.75 gives 34.9, reported
        // as 34.
        insets.put("top", (int) (topInsetPx / density));
        insets.put("bottom", (int) (bottomInsetPx / density));
        insets.put("right", (int) (rightInsetPx / density));
        insets.put("left", (int) (leftInsetPx / density));
        return insets;
    }
}
