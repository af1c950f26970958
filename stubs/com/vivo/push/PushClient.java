// Stand-in for the vivo push SDK (not served by any registry): supported on vivo devices; after initialize (which needs
// the privacy statement agreed) the switch turns on and the regId is derived from the package.
package com.vivo.push;

import android.content.Context;
import android.os.Build;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushClient {
    private static PushClient sInstance;
    private final Context context;
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null) sInstance = new PushClient(context);
        return sInstance;
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize(PushConfig config) throws VivoPushException {
        if (!config.agreePrivacyStatement) throw new VivoPushException("未同意隐私协议");
        initialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(initialized ? 0 : 1);
    }

    public void setTopic(String topic, IPushActionListener listener) {
        listener.onStateChanged(initialized && !topic.isEmpty() ? 0 : 1);
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (!initialized) {
            listener.onFail(1);
            return;
        }
        byte[] seed = ("vivo/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8);
        listener.onSuccess("vivo" + UUID.nameUUIDFromBytes(seed).toString().replace("-", ""));
    }
}
