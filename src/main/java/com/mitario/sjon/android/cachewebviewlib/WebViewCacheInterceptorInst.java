/*
 * Global entry point for the disk cache. init builds the single WebViewCacheInterceptor. Until
 * init runs, every interceptRequest returns null and clearCache does nothing. The request overload
 * passes on only GET requests, handing their URL to the string overload.
 */
package com.mitario.sjon.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * 缓存拦截器的单例入口，未 init 时不拦截
 */
public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private WebViewCacheInterceptor mInterceptor;

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        // Calling init again replaces the interceptor, and the new one uses the same web_cache
        // directory.
        mInterceptor = new WebViewCacheInterceptor(builder);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        return mInterceptor == null ? null : mInterceptor.interceptRequest(url);
    }

    public void clearCache() {
        if (mInterceptor != null) {
            mInterceptor.clearCache();
        }
    }
}
