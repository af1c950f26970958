// Stand-in for the Kuaishou (快手联盟) ad SDK (not served by any registry).
package com.kwad.sdk.core.webview;

import android.content.Context;
import android.webkit.WebView;

public class KsAdWebView extends WebView {
    public KsAdWebView(Context context) {
        super(context);
    }
}
