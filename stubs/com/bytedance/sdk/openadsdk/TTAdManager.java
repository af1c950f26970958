// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry).
package com.bytedance.sdk.openadsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    // The stand-in needs no device permission; it only reports which of the SDK's optional ones are missing.
    public void requestPermissionIfNecessary(Context context) {
        for (String p : new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) Log.i("TTAdManager", "未授予权限: " + p);
        }
    }
}
