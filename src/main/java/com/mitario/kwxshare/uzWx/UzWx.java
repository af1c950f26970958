/*
 * Static entry points that a script layer calls with a JSON parameter object and a callback id.
 * Most store that id in miniToApp and check through the WeChat OpenSDK that WeChat is installed.
 * They then lazily create the shared WxShare or WxAuth helper, register one WxReceiver, and hand
 * off to the helper. Results come back asynchronously through SJActivity.callBack. Some are sent
 * directly from here: clipboard results, system-share errors, base64 saves and not-installed
 * replies. Others come from WxReceiver when a broadcast named after the app package plus
 * ".weixinshare" arrives. The helpers and receiver are static singletons, so each call rebinds
 * them to its own parameters and callback id instead of creating new ones.
 */
package com.mitario.kwxshare.uzWx;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.mitario.kwxshare.share.AppKeysData;
import com.mitario.kwxshare.uzWx.method.InstrumentationProxy;
import com.mitario.kwxshare.uzWx.method.WxAuth;
import com.mitario.kwxshare.uzWx.method.WxShare;
import com.mitario.kwxshare.uzWx.tasks.AccessTokenTask;
import com.mitario.kwxshare.uzWx.utils.JsParamsUtil;
import com.mitario.kwxshare.uzWx.utils.ShareUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class UzWx {

    /**
     * Created on first use by initWxAuth and reused afterwards; its parameters and callback are
     * replaced on every auth or token call.
     */
    private static WxAuth mWxAuth;
    /**
     * Shared by all share methods, systemShareImg and deleteShareImg; the instance keeps whatever
     * parameters it was constructed with until initWxShare rebinds it.
     */
    private static WxShare mWxShare;
    /**
     * Most recent callback id; each entry method that writes it reads it back for its own direct
     * replies, so overlapping calls share this one slot.
     */
    public static String miniToApp; //快应用的回调
    /**
     * Registered at most once; it becomes null again only after unregisterReceiver succeeds.
     */
    private static WxReceiver mShareReceiver;

    /**
     * 初始化 appkeys
     */
    public static void initAppKeys(JSONObject moduleContext, String jsCallback) {

        // A missing "appkeys" key gives null from fastjson, which is passed straight on to
        // AppKeysData.
        JSONArray arr = moduleContext.getJSONArray("appkeys");
        AppKeysData.initAppKeysForJsonArray(arr);
        miniToApp = jsCallback;
    }

    /**
     * 初始化 appkeys
     */
    public static void initAppKey(JSONObject moduleContext, String jsCallback) {
        // Same as initAppKeys but hands the array to initAppKeysForJson instead of
        // initAppKeysForJsonArray.
        JSONArray arr = moduleContext.getJSONArray("appkeys");
        AppKeysData.initAppKeysForJson(arr);
        miniToApp = jsCallback;

    }

    /**
     * 打开跳转url
     *
     * @param moduleContext
     * @param jsCallback
     */
    public static void openUrl(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        // The Instrumentation hook runs before the install check and on every call; a failure is
        // only logged and the share still proceeds.
        try {
            //替换 ActivityThread 的 Instrumentation
            attachContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing true means only the not-installed case triggers a callback here; a successful
        // share is reported later through WxReceiver.
        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(7);
        }
    }

    public static void systemShare(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        String text = moduleContext.getString("shareTitle");
        // A null "name" falls through to the system chooser; a non-null name targets that package
        // directly.
        String packageName = moduleContext.getString("name");
        //指定了应用包名时直接分享给该应用
        if (packageName != null) {
            // 创建分享的Intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage(packageName);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            // 启动分享
            try {
                SJActivity.getCurrentContext().startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                JSONObject ret = new JSONObject();
                ret.put("status",false);
                ret.put("msg","error:"+e.getMessage());
                SJActivity.callBack(miniToApp, ret);
            }
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            // The chooser lets the user pick any app that accepts plain text; its title is the
            // Chinese word for share.
            SJActivity.getCurrentContext().startActivity(Intent.createChooser(shareIntent, "分享"));
        }
    }

    public static void systemShareImg(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        Context context = SJActivity.getCurrentContext();
        String contentUrl = moduleContext.getString("imgUrl");
        String scene = moduleContext.getString("scene");
        // Lazily created here too; the cast requires the current context to be an Activity.
        if (mWxShare == null) {
            mWxShare = new WxShare(moduleContext, (Activity) SJActivity.getCurrentContext(), context);
        }
        // Unlike initWxShare, this does not rebind the existing instance's parameters or callback
        // before ShareSave.
        mWxShare.ShareSave(contentUrl, context, scene);
    }

    public static void deleteShareImg(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        Context context = SJActivity.getCurrentContext();
        if (mWxShare == null) {
            mWxShare = new WxShare(moduleContext, (Activity) SJActivity.getCurrentContext(), context);
        }
        mWxShare.deleteShareImg(context);
    }

    /**
     * js是否安装微信
     *
     * @param moduleContext
     */
    public static void isInstalled(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        // Passing false makes isInstalled report the result, installed true or false, with code 0
        // to jsCallback.
        isInstalled(moduleContext, jsCallback, false, -1);
    }
    /**
     * js是否安装APP
     *
     * @param moduleContext
     */
    public static String isInstallAPP(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        String packageName = moduleContext.getString("packageName");
        PackageInfo packageInfo = null;
        try {
            // PackageManager throws when the package is absent, and a null name also ends in the
            // catch; either way packageInfo stays null and the returned string is
            // {"isInstallAPP":false}.
            packageInfo = SJActivity.getCurrentContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            // 如果未安装，将抛出异常
        }
        JSONObject ret = new JSONObject();
        ret.put("isInstallAPP", packageInfo != null);
        return JSON.toJSONString(ret);
    }

    /**
     * 分享文字给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param moduleContext
     */
    public static void shareText(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            // Each share entry point follows the same three steps: install check, rebinding the
            // helper and receiver, then share with a kind code; only that integer differs between
            // them.
            mWxShare.share(0);
        }
    }


    /**
     * 分享图片给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param moduleContext
     */
    public static void shareMutableImg(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) { // 安装了微信就进行下一步，否则就直接返回
            //1.保存文件
            String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wxShare";
            File shareDirectory = new File(directory);
            if(!shareDirectory.exists()){
                shareDirectory.mkdirs();
            }
            String text = moduleContext.getString("description");
            List<String> imgs = new ArrayList<>();
            JsParamsUtil jsParamsUtil = JsParamsUtil.getInstance();
            if (moduleContext.getJSONArray("imgs") != null) {
                JSONArray imgArr = moduleContext.getJSONArray("imgs");
                for (int i = 0; i < imgArr.size(); i++) {
                    // A non-string entry in "imgs" makes this cast throw ClassCastException.
                    String imgPath = (String) imgArr.get(i);
                    if(imgPath.startsWith("fs://")){
                        imgs.add(imgPath);
                    }else{
                        Bitmap bitmap = jsParamsUtil.getBitmap(imgPath);
                        File bitmapFile = saveBitmapFile(directory + File.separator + imgPath.substring(imgPath.lastIndexOf('/')), bitmap);
                        //统一使用手机存储路径
                        imgs.add(bitmapFile.getAbsolutePath());
                    }
                }
                //分享图片
                ShareUtils.share9PicsToWXCircle(SJActivity.getCurrentContext(), text, imgs);
            }

        }
    }
    /**
     * 分享图片给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param moduleContext
     */
    public static void shareImage(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(1);
        }
    }
    /**
     * 分享Base64图片给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param moduleContext
     */
    public static void shareBase64Image(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(8);
        }
    }
    /**
     * 分享音乐给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param moduleContext
     */
    public static void shareMusic(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(2);
        }
    }

    /**
     * 分享视频给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param moduleContext
     */
    public static void shareVideo(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(3);
        }
    }

    /**
     * 分享页面给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param moduleContext
     */
    public static void shareWebpage(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(4);
        }
    }

    /**
     * 分享页面给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param tail
     * @param moduleContext
     */
    public static void shareWebpageUseTail(int tail, JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            // tail is forwarded as a second argument, together with the same kind code 4 that
            // shareWebpage uses.
            mWxShare.share(4, tail);
        }
    }

    /**
     * 分享小程序给好友、朋友圈或收藏(仅对方为收藏者时有效)
     *
     * @param moduleContext
     */
    public static void shareProgram(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(5);
        }
    }

    /**
     * 拉起小程序
     *
     * @param moduleContext
     */
    public static void launchMiniProgram(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(6);
        }
    }



    /**
     * 拉起微信模板消息,发送开放接口内容
     *
     * @param moduleContext
     */
    public static void subscribeMsg(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(9);
        }
    }

    /**
     * 拉起微信模板消息,发送开放接口内容
     *
     * @param moduleContext
     */
    public static void subscribeMiniProgramMessage(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        if (isInstalled(moduleContext, miniToApp, true, 6)) {
            initWxShare(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxShare.share(10);
        }
    }

    public static void auth(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;

        // The type argument 3 differs from the 6 used by the shares, but the not-installed reply
        // built by callBack does not put type into its payload.
        if (isInstalled(moduleContext, miniToApp, true, 3)) {
            initWxAuth(moduleContext, miniToApp);
            registReciver(moduleContext, miniToApp);
            mWxAuth.auth();
        }
    }

    public static void getToken(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        // Unlike auth, this skips the install check and the receiver registration.
        initWxAuth(moduleContext, miniToApp);
        mWxAuth.getAccessToken(AccessTokenTask.AccessTokenType.GET_TOKEN);
    }

    /**
     * 剪切板写入内容
     * 对于文本消息，从剪切板读取的时候，一般情况下读取到的都是最后一个item的值，可放置多个
     *
     * @param moduleContext
     */
    public static void clipData(JSONObject moduleContext, String callbackId) {
        // The clipboard methods leave miniToApp untouched and reply only when callbackId is
        // non-null.
        ClipboardManager cm = (ClipboardManager) SJActivity.getCurrentContext().getSystemService(Context.CLIPBOARD_SERVICE);
        //ClipData当中也可以放置一些附加信息，这里暂不处理
        ClipData clipData = ClipData.newPlainText("Label", moduleContext.getString("text"));
        cm.setPrimaryClip(clipData);
        if (null != callbackId) {
            JSONObject ret = new JSONObject();
            ret.put("status",true);
            SJActivity.callBack(callbackId, ret);
        }
    }

    /**
     * 剪切板读出内容
     *
     * @param moduleContext
     */

    public static void getClipData(JSONObject moduleContext, String callbackId) {
        ClipboardManager cm = (ClipboardManager) SJActivity.getCurrentContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = cm.getPrimaryClip();
        String pasteData = "";
        // Only the first item is read; an empty clipboard, or an item without text, yields an
        // empty string.
        if (clipData != null && clipData.getItemCount() > 0) {
            CharSequence clipText = clipData.getItemAt(0).getText();
            pasteData = clipText != null ? clipText.toString() : "";
        }
        if (null != callbackId) {
            JSONObject ret = new JSONObject();
            ret.put("status",true);
            ret.put("text",pasteData);
            SJActivity.callBack(callbackId, ret);
        }
    }

    public static void saveBase64Img(JSONObject moduleContext, String jsCallback) {
        miniToApp = jsCallback;
        String baseStr;
        try {
            // With fastjson a missing key yields null rather than an exception, and the decoder
            // below rejects that null.
            baseStr = moduleContext.getString("contentUrl");
        } catch (JSONException e) {
            e.printStackTrace();
            baseStr = null;
        }

        byte[] imgs = new byte[0];
        // Below API 26 java.util.Base64 is not available, so nothing is decoded, imgs stays empty
        // and a zero-length file is written.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The java.util.Base64 decoder throws on null input or invalid characters. Such input
            // is reported to the callback as status false.
            try {
                imgs = Base64.getDecoder().decode(baseStr);
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
                JSONObject ret = new JSONObject();
                ret.put("status",false);
                ret.put("msg","error:"+e.getMessage());
                SJActivity.callBack(miniToApp, ret);
                return;
            }
        }

        // The file name is the current time in milliseconds plus ".png", for example
        // 1234567890123.png.
        String fileName = System.currentTimeMillis() + ".png";
        String absolutePath = SJActivity.getCurrentContext().getExternalCacheDir()+"/shareData/"+fileName;
        // The directory is created first so that FileOutputStream can open absolutePath, which is
        // built from the same getExternalCacheDir value.
        File file = new File(SJActivity.getCurrentContext().getExternalCacheDir()+"/shareData");
        if (!file.exists()) {
            file.mkdirs();
        }
        File img = new File(file.toString(), fileName);
        if (!img.exists() && img.isFile()) {
            try {
                img.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        OutputStream os = null;
        try {
            // On success the callback gets status true and the full file path under "url"; any
            // write error gives status false with the message.
            os = new FileOutputStream(absolutePath);
            os.write(imgs);
            os.flush();
            os.close();
            JSONObject ret = new JSONObject();
            ret.put("status",true);
            ret.put("msg","success!");
            ret.put("url",absolutePath);
            SJActivity.callBack(miniToApp, ret);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("status",false);
            ret.put("msg","error:"+e.getMessage());
            SJActivity.callBack(miniToApp, ret);
        }
    }

    //用代理替换 ActivityThread 的 mInstrumentation
    public static void attachContext() throws Exception{
        // currentActivityThread() is a hidden static method, so reflection is needed to get this
        // process's ActivityThread.
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Method method = activityThreadClass.getDeclaredMethod("currentActivityThread");
        method.setAccessible(true);
        Object activityThread = method.invoke(null);

        Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
        mInstrumentationField.setAccessible(true);
        Instrumentation mInstrumentation = (Instrumentation) mInstrumentationField.get(activityThread);
        // The current Instrumentation is wrapped, not discarded. Because each call wraps whatever
        // is installed at that moment, repeated calls nest proxies.
        mInstrumentationField.set(activityThread, new InstrumentationProxy(mInstrumentation));

        Log.i("MyApplication", "has go in MyApplication attachContext method");
    }

    public static File saveBitmapFile(String file, Bitmap bitmap){
        File f = new File(file);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(f));
            // The format is chosen by suffix only: a name ending in "jpg" is saved as JPEG at
            // quality 100, and anything else, including "jpeg", as PNG. An IOException is logged
            // and the File is still returned.
            if(file.endsWith("jpg")){
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }else{
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            }
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }


    private static void initWxShare(JSONObject moduleContext, String jsCallback) {
        // One instance serves every share kind; setModuleContext below swaps in the current
        // parameters and callback on each call.
        if (mWxShare == null) {
            mWxShare = new WxShare(moduleContext, (Activity) SJActivity.getCurrentContext(), SJActivity.getCurrentContext());
        }
        mWxShare.setModuleContext(moduleContext, jsCallback);
    }

    private static void initWxAuth(JSONObject moduleContext, String jsCallback) {
        // The cast requires the current context to be an Activity at the time of the first auth or
        // token call.
        if (mWxAuth == null) {
            mWxAuth = new WxAuth((Activity) SJActivity.getCurrentContext(), moduleContext);
        }
        mWxAuth.setModuleContext(moduleContext, jsCallback);
    }

    public static void listenerMiniLanuchApp(JSONObject moduleContext, String jsCallback) {
        // Only records jsCallback in miniToApp; nothing else is started.
        miniToApp = jsCallback;
    }
    /**
     * 分享、登录结果的广播
     */
    private static void registReciver(JSONObject moduleContext, String jsCallback) {
        // Registration happens once; later calls go straight to setModuleContext to point the
        // receiver at the new callback.
        if (mShareReceiver == null) {
            mShareReceiver = new WxReceiver();

            //初始化Intent
            IntentFilter intentFilter = new IntentFilter();
            // 1000 is the highest priority the framework documents for user applications; it
            // affects ordered broadcasts only.
            intentFilter.setPriority(1000); // 提高优先级

            Context shareContext = SJActivity.getCurrentContext();
            // Registration requires a current context; without one the method returns before
            // binding the callback.
            if (shareContext == null) {
                Log.e("UzWx", "无法获取有效上下文，广播接收器注册失败");
                return;
            }
            // 使用Application Context注册
            Context applicationContext = shareContext.getApplicationContext();
            // The action is the app's package name plus ".weixinshare", for example
            // com.example.app.weixinshare, so only broadcasts with exactly that action reach
            // WxReceiver.
            intentFilter.addAction(applicationContext.getPackageName() + ".weixinshare");
            // 适配Android 13+的广播注册
            if (Build.VERSION.SDK_INT >= 33) { // Android 13
                // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts
                // from other apps out of this receiver.
                applicationContext.registerReceiver(mShareReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(mShareReceiver, intentFilter);
            }
        }
        mShareReceiver.setModuleContext(moduleContext, jsCallback);
    }

    private static boolean isInstalled(JSONObject moduleContext, String jsCallback,
                                       boolean onlyUnInstallCallback, int type) {
        IWXAPI api = WXAPIFactory.createWXAPI(SJActivity.getCurrentContext(), "");
        // The answer comes from the OpenSDK's package check and does not depend on any app key.
        boolean installed = api.isWXAppInstalled();

        // When true, only a missing install is reported, and callers stop on the false return.
        // When false, the result is always reported. Either way the flag is returned.
        if (onlyUnInstallCallback) {
            if (!installed){
                try {
                    callBack(moduleContext, jsCallback, type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            callBack(moduleContext, jsCallback, installed);
        }
        return installed;
    }

    /**
     * Reply for the explicit install query: the installed flag plus code 0.
     */
    private static void callBack(JSONObject moduleContext, String jsCallback, boolean installed) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("installed", installed);
            ret.put("code", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SJActivity.callBack(jsCallback, ret);
    }

    /**
     * Reply used when WeChat is absent: status false and code 3 regardless of type.
     */
    private static void callBack(JSONObject moduleContext, String jsCallback, int type) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("status", false);
        ret.put("code", 3);
        SJActivity.callBack(jsCallback, ret);
    }

    /**
     * 注销广播接收器
     */
    public static void unregisterReceiver() {
        // The field is cleared only after unregisterReceiver returns, which lets a later
        // registReciver register a fresh receiver.
        if (mShareReceiver != null) {
            try {
                Context context = SJActivity.getCurrentContext();
                if (context != null) {
                    Context applicationContext = context.getApplicationContext();
                    applicationContext.unregisterReceiver(mShareReceiver);
                    mShareReceiver = null;
                }
            } catch (Exception e) {
                Log.e("UzWx", "注销广播接收器失败: " + e.getMessage());
            }
        }
    }




}
