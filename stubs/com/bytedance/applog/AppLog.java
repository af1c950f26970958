// Stand-in for the AppLog (DataRangers) SDK (not served by any registry): init gives local ids derived
// from the app id and package to the data observers; there is no attribution server, so a deferred
// ALink request reports failure.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import com.bytedance.applog.alink.IALinkListener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLog {
    private static final List<IDataObserver> sObservers = new CopyOnWriteArrayList<>();
    private static IALinkListener sALinkListener;
    private static boolean sEncrypt;

    /**
     * Only shown in the init log here; the real SDK encrypts uploads.
     */
    public static void setEncryptAndCompress(boolean enable) {
        sEncrypt = enable;
    }

    public static void setALinkListener(IALinkListener listener) {
        sALinkListener = listener;
    }

    public static void addDataObserver(IDataObserver observer) {
        sObservers.add(observer);
    }

    public static void init(Context context, InitConfig config) {
        String seed = config.appId + "/" + config.channel + "/" + context.getPackageName();
        String did = id("did/" + seed), iid = id("iid/" + seed), ssid = id("ssid/" + seed);
        if (config.logEnable) Log.i("AppLog", "init appId=" + config.appId + " encrypt=" + sEncrypt + " did=" + did);
        // Only observers added before init hear ids, and they hear them synchronously; the real
        // SDK gets them from its server.
        for (IDataObserver o : sObservers) o.onIdLoaded(did, iid, ssid);
        if (config.deferredALink && sALinkListener != null) {
            sALinkListener.onAttributionFailedCallback(new Exception("没有归因数据"));
        }
    }

    private static String id(String seed) {
        return Long.toString(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
    }
}
