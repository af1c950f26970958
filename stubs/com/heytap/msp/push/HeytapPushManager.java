// Stand-in for the OPPO (HeyTap) push SDK (not served by any registry): supported on OPPO / realme / OnePlus devices; register
// answers through the callback with a registerID derived from the app key and package.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class HeytapPushManager {
    public static boolean isSupportPush(Context context) {
        return Arrays.asList("oppo", "realme", "oneplus").contains(Build.MANUFACTURER.toLowerCase());
    }

    public static void init(Context context, boolean debug) {
    }

    /** The system permission dialog is not shown here. */
    public static void requestNotificationPermission() {
    }

    /**
     * This stub answers through the callback before returning, with no service call; the OPPO push
     * SDK reports onRegister later, asynchronously, and expects init to have run first.
     */
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        String pkg = context.getPackageName();
        if (appKey.isEmpty() || appSecret.isEmpty()) {
            callback.onError(-2, "appKey 或 appSecret 为空", pkg, "");
            return;
        }
        byte[] seed = (appKey + "/" + pkg).getBytes(StandardCharsets.UTF_8);
        callback.onRegister(0, "oppo" + UUID.nameUUIDFromBytes(seed).toString().replace("-", ""), pkg, "");
    }
}
