/*
 * Manages a set of overlay WebViews, each placed at an absolute position inside a shared
 * RelativeLayout, and reports their state to script callbacks through SJActivity.callBack.
 * addWebView creates a view, records it in webArray under a generated numeric id, and arms a
 * five-second load timeout whose Handler is kept in handlerArray. Later calls find the entry by
 * that id to run script, move, show, hide or destroy the view. Page events and messages posted by
 * the page go to the single callback name stored by jsCallback. canBack pops ids pushed by views
 * created with canBack set, so they close in reverse creation order.
 */
package com.mitario.duanjumodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.mitario.duanjumodule.video.NewMediaFragment;
import com.mitario.sjon.android.cachewebviewlib.WebViewCacheInterceptorInst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, so there is one shared registry of WebViews for the whole process, and each
 * entry is found by a linear scan on its id.
 */
public class SJWebViewManager {

    /**
     * Holds one Map per live WebView, with the view under "webView" and its Integer id under
     * "webViewId". Entries are added on the UI thread in addWebView and removed by either
     * rmWebView overload.
     */
    private static ArrayList webArray = new ArrayList();
    /**
     * Holds one Map per pending load timeout, with the Handler stored under the key "webView" and
     * the id under "webViewId". An entry is dropped when the page finishes, when the view is
     * removed, or by rmWebView().
     */
    private static ArrayList handlerArray;
    /**
     * Used as a stack of ids: addWebView pushes when its params ask for canBack, and canBack pops
     * the most recent one.
     */
    private static ArrayList canBackWebArray;
    /**
     * Only addWebView assigns this, so getStatusBarHeight and JsBradge.onCloseEldeTor need at
     * least one earlier addWebView call.
     */
    private static Activity mContext;
    /**
     * Copied from the flag passed to addWebView and never read inside this class.
     */
    public static boolean isAdObj = false;
    /**
     * Set when a URL containing "showad" is loaded or removed. The load timeout clears it before
     * it notifies NewMediaFragment.
     */
    public static boolean isShowAd = false;

    /**
     * The layout that addWebView adds views to. rmWebView() removes views from it directly, while
     * rmWebView(int, String) detaches each view from whatever parent it has.
     */
    private static RelativeLayout contentView;


    /**
     * The callback name used by sendJSMsg and JsBradge.onCallback. Until jsCallback sets it, page
     * events and page messages are silently dropped.
     */
    private static String myJSCallback;
    /**
     * Stores the callback for all later events, then sends it one acknowledgement with data
     * "jsCallback" so the receiver knows it is registered.
     */
    public static void jsCallback(String callback) {
        myJSCallback = callback;
        JSONObject ret = new JSONObject();
        ret.put("data","jsCallback");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("msg", ret);
        SJActivity.callBack("jsCallback",jsonObject);
    }
    /**
     * 发送js数据
     */
    public static void runjavascript(String js,int webViewId,String callback) {
        // The reply always has status true, and the result is carried in data: "success", or the
        // not-found text when no entry has this id.
        String status = "未找到 webView";
        // The search starts at 0 and is reset to -1 on every mismatch. A match breaks out early,
        // and a full miss ends at -1. It only runs when the list is non-empty, so the starting 0
        // is never used as a real index.
        int webIndex = 0;
        if (webArray.size() > 0) {
            for(int i = 0; i < webArray.size(); i++ ){
                if ((Integer) ((Map)webArray.get(i)).get("webViewId") == webViewId) {
                    webIndex = i;
                    break;
                }else {
                    webIndex = -1;
                }
            }

            if (webIndex != -1) {
                WebView webView = (WebView) ((Map)webArray.get(webIndex)).get("webView");

                // Runs the script by loading a javascript: URL, so any value it returns is
                // discarded and only "success" or the not-found text is reported.
                webView.loadUrl("javascript:"+js);
                status = "success";
            }
        }


        JSONObject ret = new JSONObject();
        ret.put("data",status);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("msg", ret);

        SJActivity.callBack(callback,jsonObject);
    }

    /**
     * Shows the view and can load a new URL and resize it. A null url or a null params object
     * skips that step. It returns at once, without any reply, when the activity is null.
     */
    public static void  changeWebParams(final Activity myContext,final JSONObject params,final String url,int webViewId, String callback){
        if (myContext == null) {
            return;
        }
        String msg = "未找到 webView";
        int webIndex = 0;
        if (webArray.size() > 0) {

            for(int i = 0; i < webArray.size(); i++ ){
                if ((Integer) ((Map)webArray.get(i)).get("webViewId") == webViewId) {
                    webIndex = i;
                    break;
                }else {
                    webIndex = -1;
                }
            }
            // The lookup happens on the calling thread, but the view change runs later on the UI
            // thread. "success" is therefore sent before the change is applied, and the runnable
            // reads the list again by the index it captured.
            if (webIndex != -1) {
                final int finalIndex = webIndex;
                myContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        WebView webView = (WebView) ((Map)webArray.get(finalIndex)).get("webView");


                        webView.setVisibility(View.VISIBLE);
                        if (url != null) {
                            webView.loadUrl(url);
                        }

                        if (params != null) {
                            // Missing keys default to 0, so a missing width or height gives a
                            // zero-size view. All four values are in dp and are turned into pixels
                            // below.
                            int w = (int)params.getOrDefault("w",0);
                            int h = (int)params.getOrDefault("h",0);
                            int x = (int)params.getOrDefault("x",0);
                            int y = (int)params.getOrDefault("y",0);

                            w = dip2px(myContext,w);
                            h = dip2px(myContext,h);
                            x = dip2px(myContext,x);
                            y = dip2px(myContext,y);


                            // The view is pinned to the top-right corner here, so x becomes a
                            // right margin. addWebView pins it top-left and uses x as a left
                            // margin. For example x = 10 dp at density 2.0 puts the right edge 20
                            // px from the parent's right side.
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.setMargins(0, y, x, 0);
                            webView.setLayoutParams(layoutParams);
                        }

                    }
                });
                // Set as soon as the runnable is queued, so this success does not mean the layout
                // has already changed.
                msg = "success";
            }
        }

        JSONObject ret = new JSONObject();
        ret.put("data",msg);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("msg", ret);

        SJActivity.callBack(callback,jsonObject);

    }


    /**
     * Switches between VISIBLE and INVISIBLE, never GONE, so a hidden view still takes up its
     * layout space. The visible flag is unboxed, so passing null throws. Unlike changeWebParams,
     * this runs on the calling thread.
     */
    public static void webVisible(Boolean visible,int webViewId, String callback){

        String msg = "未找到 webView";
        int webIndex = 0;
        if (webArray.size() > 0) {

            for(int i = 0; i < webArray.size(); i++ ){
                if ((Integer) ((Map)webArray.get(i)).get("webViewId") == webViewId) {
                    webIndex = i;
                    break;
                }else {
                    webIndex = -1;
                }
            }
            if (webIndex != -1) {
                WebView webView = (WebView)((Map)webArray.get(webIndex)).get("webView");
                // A Boolean is unboxed here, so a null argument throws a NullPointerException
                // before the branch.
                if (visible) {
                    webView.setVisibility(View.VISIBLE);
                }else{
                    webView.setVisibility(View.INVISIBLE);
                }
                msg = "success";
            }
        }

        JSONObject ret = new JSONObject();
        ret.put("data",msg);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("msg", ret);

        SJActivity.callBack(callback,jsonObject);
    }


    /**
     * 移除所有webview
     */
    static public void rmWebView() {
        // Destroys every registered view and clears all three lists. Each view is detached before
        // destroy() is called on it.
        if (webArray != null && webArray.size() > 0) {
            for(int i = 0; i < webArray.size(); i++ ){
                WebView webView = (WebView) ((Map)webArray.get(i)).get("webView");
                if (webView != null) {
                    webView.removeAllViews();
                    // Each view is removed from contentView, the layout given to the most recent
                    // addWebView call.
                    contentView.removeView(webView);
                    webView.destroy();
                }
            }
            webArray.clear();
        }
        if (canBackWebArray != null) {
            canBackWebArray.clear();
        }

        // Cancels every pending load timeout so that none of them fires on an id that no longer
        // exists.
        if (handlerArray == null) {
            handlerArray = new ArrayList();
        }

        if (handlerArray.size() > 0) {
            for (int i = 0; i < handlerArray.size(); i++) {
                // The Handler is read from the key "webView", matching how addWebView stores it.
                Handler handler = (Handler)((Map)handlerArray.get(i)).get("webView");
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            handlerArray.clear();
        }
    }

    /**
     * Removes one view by id, along with its timeout and canBack entry. A null callback sends no
     * reply; the load timeout uses this. Without a null callback, the reply carries the id and
     * either "success" or the not-found text.
     */
    static public void rmWebView(int webViewId,String callback) {
        if (webArray == null) {
            webArray = new ArrayList();
        }
        if (canBackWebArray != null) {
            // The cast to Integer makes this remove the matching id value rather than treating
            // webViewId as a list position.
            canBackWebArray.remove((Integer) webViewId);
        }

        if (handlerArray == null) {
            handlerArray = new ArrayList();
        }

        int handlerIndex = 0;
        if (handlerArray.size() > 0) {

            for(int i = 0; i < handlerArray.size(); i++ ){
                if ((Integer) ((Map)handlerArray.get(i)).get("webViewId") == webViewId) {
                    handlerIndex = i;
                    break;
                }else {
                    handlerIndex = -1;
                }
            }


            // Cancelling the pending timeout first stops it from later acting on a view that has
            // already been destroyed.
            if (handlerIndex != -1) {
                Handler handler = (Handler) ((Map)handlerArray.get(handlerIndex)).get("webView");
                handler.removeCallbacksAndMessages(null);
                handlerArray.remove(handlerIndex);
            }

        }

        int webIndex = 0;
        String msg = "未找到 webView";
        if (webArray.size() > 0) {

            for(int i = 0; i < webArray.size(); i++ ){
                if ((Integer) ((Map)webArray.get(i)).get("webViewId") == webViewId) {
                    webIndex = i;
                    break;
                }else {
                    webIndex = -1;
                }
            }
            if (webIndex != -1) {
                WebView webView = (WebView)((Map)webArray.get(webIndex)).get("webView");
                // Removing a view whose current URL contains "showad" also sets isShowAd. getUrl
                // can be null before any page has loaded, hence the check.
                if (webView != null && webView.getUrl() != null && webView.getUrl().contains("showad")) {
                    isShowAd = true;
                }
                if (webView != null) {
                    webView.removeAllViews();
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    if (parent != null) {
                        parent.removeView(webView);
                    }
                    webView.destroy();
                }
                // The entry is dropped even when its view is null, so a later lookup with this id
                // reports not found.
                webArray.remove(webIndex);
                msg = "success";
            }

        }

        JSONObject ret = new JSONObject();
        ret.put("data",msg);
        ret.put("webViewId",webViewId);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("msg", ret);

        // Only the callback-driven removal reports back. Internal removals pass null and stay
        // silent.
        if (callback != null) {
            SJActivity.callBack(callback,jsonObject);
        }
    }

    /**
     * Returns true if it closed a view. It returns false when no canBack view remains, so the
     * caller can fall back to its own back handling.
     */
    static public boolean canBack() {
        boolean canBack = false;
        if (canBackWebArray == null) {
            canBackWebArray = new ArrayList();
        }

        if (canBackWebArray.size() > 0) {
            // Takes the newest id first. If views A and B were added with canBack, the first call
            // closes B and the second closes A.
            int webViewId = (Integer)canBackWebArray.get(canBackWebArray.size()-1);
            canBackWebArray.remove(canBackWebArray.size()-1);
            rmWebView(webViewId,"rmWebView");
            canBack = true;
        }

        return canBack;
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels. It returns 0 when the resource
     * id is not found.
     */
    static public int getStatusBarHeight() {
        int result = 0;
        int resourceId = mContext.getResources().getIdentifier("status_bar_height","dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //添加 webview
    static public JSONObject addWebView(boolean isAdOBJ, Activity myContext,RelativeLayout _contentView, final JSONObject params, final String callback) {
        // These statics are overwritten on every call, so the latest activity and layout are used
        // for all later removals and JS-bridge actions.
        mContext = myContext;
        isAdObj = isAdOBJ;
        contentView = _contentView;

        // A missing url becomes the empty string, and missing layout params become an empty
        // object, so the later lookups default to 0.
        final String url = (String)params.getOrDefault("url","");
        final JSONObject changeParams = (JSONObject)params.getOrDefault("params",new JSONObject());

        // Set here, before the view exists, so the flag is already raised while the ad page loads.
        if (url.contains("showad")) {
            isShowAd = true;
        }



        // The id is the Date hash plus a random value from 1 to 10000, made positive. Ids are not
        // checked for uniqueness against existing entries.
        Date date = new java.util.Date();
        int random = (int)(Math.random()*(10000 - 1 + 1)+1);
        int _webViewId = date.hashCode() + random;
        if (_webViewId < 0) {
            _webViewId = _webViewId * -1;
        }
        final int webViewId = _webViewId;





        // The view is built later on the UI thread, but the id is returned at once. When this is
        // called off the UI thread, an early lookup by that id can report the view as not found.
        myContext.runOnUiThread(new Runnable() {               // UI代码
            @Override
            public void run() {



                // As in changeWebParams, the values are in dp. For example, w = 100 at density
                // 2.75 gives 275 px.
                int w = (int)changeParams.getOrDefault("w",0);
                int h = (int)changeParams.getOrDefault("h",0);
                int x = (int)changeParams.getOrDefault("x",0);
                int y = (int)changeParams.getOrDefault("y",0);

                w = dip2px(myContext,w);
                h = dip2px(myContext,h);
                x = dip2px(myContext,x);
                y = dip2px(myContext,y);

                WebView webView = new WebView(mContext);
                WebSettings settings = webView.getSettings();
                settings.setAllowFileAccess(true);
                settings.setDatabaseEnabled(true);
                settings.setDatabasePath(myContext.getApplicationContext().getDatabasePath("webview2").getAbsolutePath());
                settings.setLoadsImagesAutomatically(true);
                // Cached content is used before the network whenever available, including stale
                // entries.
                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                settings.setDomStorageEnabled(true);

                //文字缩放
                settings.setTextZoom(110);


                //布局
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Pinned top-left, with x and y as left and top margins in pixels.
                layoutParams.setMargins(x, y, 0, 0);
                webView.setLayoutParams(layoutParams);


                if (webArray == null) {
                    webArray = new ArrayList();
                }

                // 判断是否可以返回
                boolean canBack = (boolean)params.getOrDefault("canBack",false);
                // Only views opened with canBack true can be closed by canBack. Other views must
                // be removed by id.
                if (canBack) {
                    if (canBackWebArray == null) {
                        canBackWebArray = new ArrayList();
                    }
                    canBackWebArray.add(webViewId);

                }

                // 添加 webview 到数组
                Map<String,Object> webMap = new HashMap<String,Object>();
                webMap.put("webView",webView);
                webMap.put("webViewId",webViewId);
                // The entry is registered before the page loads, so callbacks that arrive during
                // the load can find it.
                webArray.add(webMap);



                // 定时 清除 webview
                if (handlerArray == null) {
                    handlerArray = new ArrayList();
                }




                // Created on the UI thread, so the timeout runnable also runs there. Its entry
                // lets onPageFinished or rmWebView cancel it.
                Handler handler = new Handler();
                Map<String,Object> handlerMap = new HashMap<String,Object>();
                handlerMap.put("webView",handler);
                handlerMap.put("webViewId",webViewId);
                handlerArray.add(handlerMap);
                // 使用postDelayed实现延时操作,五秒后依然未加载完成就自动移除
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 5000 ms, a page still below 100 percent progress is treated as
                        // failed: loading stops, "outTime" is reported, and the view is removed
                        // without a reply.
                        if (webView != null && webView.getProgress() < 100) {
                            webView.stopLoading();
                            JSONObject result = new JSONObject();
                            result.put("data", "onReceivedError");
                            result.put("error", "outTime");
                            result.put("webViewId", webViewId);

                            sendJSMsg(result,webViewId);

                            // Removing the view here also cancels this handler's entry, so the
                            // timeout cannot fire twice.
                            rmWebView(webViewId,null);
                            // The flag is cleared even if the URL lacks "showad". The fragment is
                            // only told when this view's own URL was an ad page and a fragment
                            // instance exists.
                            if (isShowAd) {
                                isShowAd = false;
                                if (url.contains("showad") && NewMediaFragment.getCurrentInstance() != null) {
                                    NewMediaFragment.getCurrentInstance().webViewError(webViewId);
                                }
                            }
                        }
                    }
                }, 5000);

                // 可以设置任意 webview 的初始属性
                webView.setTag(webViewId);
                // The numeric id stored as the view tag is how the client callbacks below report
                // events without a lookup.
                webView.setFitsSystemWindows(false);
                webView.setClipToPadding(false);
                // 不要求用户交互，就可以播放
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                //设置支持javaScript脚本
                webView.getSettings().setJavaScriptEnabled(true);
                // Exposes JsBradge to page scripts as the global name SJCallback.
                webView.addJavascriptInterface(new JsBradge(), "SJCallback");
                //自定义webviewClient
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);


                        //在这里说明加载失败
                        JSONObject result = new JSONObject();
                        result.put("data", "onReceivedError");
                        // Page errors are reported but never remove the view. Only the timeout
                        // does that.
                        sendJSMsg(result,(int)view.getTag());
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        super.onReceivedSslError(view, handler, error);

                        JSONObject result = new JSONObject();
                        result.put("data", "onReceivedSslError");
                        sendJSMsg(result,(int)view.getTag());
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);

                        JSONObject result = new JSONObject();
                        result.put("data", "onReceivedHttpError");
                        sendJSMsg(result,(int)view.getTag());
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);

                        JSONObject result = new JSONObject();
                        result.put("data", "onPageStarted");
                        sendJSMsg(result, (int)view.getTag());
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Finishing the load cancels and drops this view's timeout. A page that
                        // finishes later than five seconds will already have been removed.
                        if (handlerArray.size() > 0) {
                            int handlerIndex = 0;
                            for (int i = 0; i < handlerArray.size(); i++) {
                                if ((Integer) ((Map)handlerArray.get(i)).get("webViewId") == webViewId) {
                                    handlerIndex = i;
                                    break;
                                }else {
                                    handlerIndex = -1;
                                }
                            }

                            if (handlerIndex != -1) {
                                Handler handler = (Handler)((Map)handlerArray.get(handlerIndex)).get("webView");
                                handler.removeCallbacksAndMessages(null);
                                handlerArray.remove(handlerIndex);
                            }

                        }

                        JSONObject result = new JSONObject();
                        result.put("data", "onPageFinished");
                        result.put("webViewId",view.getTag());
                        sendJSMsg(result, (int)view.getTag());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        System.out.println("链接:" + view.getUrl());
                        System.out.println("跳转链接:" + url);

                        // Payment links are handed to the WeChat app when it is installed, and a
                        // toast is shown otherwise. Every other URL is loaded in this same view.
                        if (url.startsWith("weixin://wap/pay?")) {

                            IWXAPI iwxapi = WXAPIFactory.createWXAPI(SJActivity.getCurrentContext(), "");
                            if (iwxapi.isWXAppInstalled()) {  //判断是否安装微信客户端
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                SJActivity.getCurrentContext().startActivity(intent);
                            } else {
                                Toast.makeText(SJActivity.getCurrentContext(), "未安装微信 无法完成支付！", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            view.loadUrl(url);
                        }
                        // Always returning true means the WebView never handles navigation itself.
                        // Every link goes through the branch above.
                        return true;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // Requests whose URL contains that host string bypass the cache
                        // interceptor and use the default loading. All other requests go through
                        // WebViewCacheInterceptorInst.
                        if (request.getUrl().toString().contains("baidu.com")) {
                            return super.shouldInterceptRequest(view, request);

                        }else {
                            // The result comes straight from WebViewCacheInterceptorInst. A null
                            // response lets the WebView fetch the request normally.
                            return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
                        }
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        if (url.contains("baidu.com")) {
                            return super.shouldInterceptRequest(view, url);
                        }else {
                            return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
                        }
                    }

                });

                webView.loadUrl(url);
                // With a transparent background, only the page content covers the layout beneath
                // it.
                webView.setBackgroundColor(Color.TRANSPARENT);
                if (webView.getBackground() != null) {
                    webView.getBackground().setAlpha(0);
                }

                // Added last, after all settings and the client are set, so the view appears
                // already loading.
                contentView.addView(webView);

            }
        });

        // The returned object, rather than a callback, carries the new id the caller needs for
        // every later call.
        JSONObject result = new JSONObject();
        result.put("data", "addWebView");


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("msg", result);
        jsonObject.put("webViewId",webViewId);

        return jsonObject;
    }

    /**
     * Wraps an event in the standard envelope with the view id and sends it to the registered
     * callback. It does nothing before jsCallback has been called.
     */
    private static void sendJSMsg(JSONObject msg,int webViewId) {
        if (myJSCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("status", true);
            ret.put("msg", msg);
            ret.put("webViewId",webViewId);
            ret.put("data","");
            SJActivity.callBack(myJSCallback, ret);
        }
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 10 dp at density
     * 1.5 gives 15.5, which becomes 15.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale=context.getResources().getDisplayMetrics().density;
        return (int) (dpValue*scale+0.5f);
    }

    //开放给js调用的方法  要加注解
    public static class JsBradge {

        /**
         * Called from page script on a WebView background thread. It parses the argument as JSON
         * and forwards it as msg to the registered callback.
         */
        @JavascriptInterface
        public void onCallback(final String params) {

            if (myJSCallback != null) {
                // Input that is not valid JSON makes parseObject throw inside the bridge call, and
                // nothing is forwarded.
                JSONObject tmp = JSON.parseObject(params);
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                ret.put("msg", tmp);
                SJActivity.callBack(myJSCallback, ret);
            }
        }

        /**
         * Posts to the UI thread because bridge calls arrive off it. It closes the current
         * NewMediaFragment when one exists.
         */
        @JavascriptInterface
        public void onCloseEldeTor() {

            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NewMediaFragment.getCurrentInstance() != null) {
                        NewMediaFragment.getCurrentInstance().closeVC();
                    }


                }
            });

        }
    }
}
