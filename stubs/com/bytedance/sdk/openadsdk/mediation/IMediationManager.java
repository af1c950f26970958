// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry).
package com.bytedance.sdk.openadsdk.mediation;

import android.app.Activity;

import java.util.List;

public interface IMediationManager {
    void preload(Activity activity, List<IMediationPreloadRequestInfo> infos, int parallelNum, int requestIntervalS);
}
