// Stand-in for the AppLog (DataRangers) SDK (not served by any registry): init options.
package com.bytedance.applog;

public class InitConfig {
    final String appId;
    final String channel;
    /**
     * uriConfig, autoStart and autoTrack are stored but never read by this stub's init.
     */
    int uriConfig;
    boolean logEnable;
    boolean autoStart;
    boolean autoTrack = true;
    boolean deferredALink;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAutoTrackEnabled(boolean enable) {
        autoTrack = enable;
    }

    public void enableDeferredALink() {
        deferredALink = true;
    }
}
