// Stand-in for the Ocean Engine AppConvert SDK (not served by any registry): init collects the ids
// through the app's callbacks and records the launch event locally (there is no conversion server).
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    public void init(Context context, BDConvertConfig config, Activity activity) {
        String oaid = config.enableOAID && config.oaidCallback != null ? config.oaidCallback.get() : null;
        String androidId = config.androidIdCallback != null ? config.androidIdCallback.get() : null;
        // Logging is this stub's only effect; the real SDK sends the launch event whatever the log
        // setting.
        if (config.enableLog) {
            Log.i("BDConvert", "init " + context.getPackageName() + " oaid=" + oaid + " androidId=" + androidId
                    + (config.autoSendLaunchEvent ? " launch=" + activity : ""));
        }
    }
}
