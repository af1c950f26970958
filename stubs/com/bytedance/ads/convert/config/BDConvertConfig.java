// Stand-in for the Ocean Engine AppConvert SDK (not served by any registry): init options.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    /** Supplies an id (OAID or ANDROID_ID) when the SDK asks for it. */
    public interface IdCallback {
        String get();
    }

    public boolean autoSendLaunchEvent;
    public boolean enableLog;
    public boolean playSessionEnable;
    public boolean enableOAID;
    public IdCallback oaidCallback;
    public IdCallback androidIdCallback;

    public void setAutoSendLaunchEvent(boolean enable) {
        autoSendLaunchEvent = enable;
    }

    public void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    /**
     * Stored only; this stub's init never reads it, so no play-session reporting happens.
     */
    public void setPlaySessionEnable(boolean enable) {
        playSessionEnable = enable;
    }

    public void setEnableOAID(boolean enable) {
        enableOAID = enable;
    }

    public void setCustomOaidCallback(IdCallback callback) {
        oaidCallback = callback;
    }

    public void setCustomAndroidIDCallback(IdCallback callback) {
        androidIdCallback = callback;
    }
}
