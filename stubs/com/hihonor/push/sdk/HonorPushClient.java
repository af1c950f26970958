// Stand-in for the Honor push SDK (not served by any registry): supported on Honor devices; the push token is derived from the package.
package com.hihonor.push.sdk;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void init(Context context, boolean autoInit) {
        this.context = context.getApplicationContext();
    }

    /**
     * This stub calls back before returning; the Honor push SDK delivers the token asynchronously.
     */
    public void getPushToken(HonorPushCallback<String> callback) {
        if (context == null) {
            callback.onFailure(8001000, "HonorPushClient 未初始化");
            return;
        }
        byte[] seed = ("honor/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8);
        callback.onSuccess("honor" + UUID.nameUUIDFromBytes(seed).toString().replace("-", ""));
    }
}
