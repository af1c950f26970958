// Stand-in for the AppLog (DataRangers) SDK (not served by any registry): deep-link / attribution results.
package com.bytedance.applog.alink;

import java.util.Map;

public interface IALinkListener {
    void onALinkData(Map<String, String> routingInfo, Exception exception);

    void onAttributionData(Map<String, String> attribution, Exception exception);

    void onAttributionFailedCallback(Exception exception);
}
