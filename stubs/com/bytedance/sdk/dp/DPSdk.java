// Stand-in for the Pangle short-drama content SDK (not served by any registry): init reads the settings
// file from the app's assets, start reports the outcome, factory() answers from the shipped catalogue.
package com.bytedance.sdk.dp;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class DPSdk {
    public interface StartListener {
        void onStartComplete(boolean isSuccess, String errMsg);
    }

    private static String sError = "DPSdk.init 未调用";
    private static boolean sStarted;
    private static DPCatalogue sFactory;

    public static void init(Context context, String settingsFile, DPSdkConfig config) {
        // Only checks that the settings file opens; unlike the real SDK, its contents are never
        // parsed.
        try (InputStream in = context.getAssets().open(settingsFile)) {
            sError = null;
            if (config.debug) Log.d("DPSdk", "配置文件已读取: " + settingsFile);
        } catch (IOException e) {
            sError = "配置文件不存在: " + settingsFile;
        }
    }

    public static void start(StartListener listener) {
        sStarted = sError == null;
        listener.onStartComplete(sStarted, sStarted ? "" : sError);
    }

    public static boolean isStartSuccess() {
        return sStarted;
    }

    public static synchronized IDPWidgetFactory factory() {
        if (sFactory == null) sFactory = new DPCatalogue();
        return sFactory;
    }
}
