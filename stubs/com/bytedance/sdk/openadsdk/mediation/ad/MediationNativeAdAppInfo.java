// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): the app behind a download ad.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationNativeAdAppInfo {
    private String appName, authorName, versionName;

    public String getAppName() { return appName; }

    public void setAppName(String v) { appName = v; }

    public String getAuthorName() { return authorName; }

    public String getVersionName() { return versionName; }
}
