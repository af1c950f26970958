// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): privacy switches with the SDK's defaults.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

public abstract class TTCustomController {
    public boolean isCanUseWifiState() { return true; }

    public boolean alist() { return true; }

    public boolean isCanUsePhoneState() { return true; }

    public String getMacAddress() { return null; }

    public boolean isCanUseWriteExternal() { return true; }

    public String getDevOaid() { return null; }

    public boolean isCanUseAndroidId() { return true; }

    public String getAndroidId() { return null; }

    public MediationPrivacyConfig getMediationPrivacyConfig() { return null; }

    public boolean isCanUsePermissionRecordAudio() { return true; }
}
