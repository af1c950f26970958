// Stand-in for the Pangle short-drama content SDK (not served by any registry): ad events inside the
// drama widgets; callers override only some of them.
package com.bytedance.sdk.dp;

import java.util.Map;

public abstract class IDPAdListener {
    public void onDPAdRequest(Map<String, Object> extraInfo) {
    }

    public void onDPAdRequestSuccess(Map<String, Object> extraInfo) {
    }

    public void onDPAdRequestFail(int code, String msg, Map<String, Object> extraInfo) {
    }

    public void onDPAdFillFail(Map<String, Object> extraInfo) {
    }

    public void onDPAdShow(Map<String, Object> extraInfo) {
    }

    public void onDPAdPlayStart(Map<String, Object> extraInfo) {
    }

    public void onDPAdPlayPause(Map<String, Object> extraInfo) {
    }

    public void onDPAdPlayContinue(Map<String, Object> extraInfo) {
    }

    public void onDPAdPlayComplete(Map<String, Object> extraInfo) {
    }

    public void onDPAdClicked(Map<String, Object> extraInfo) {
    }

    public void onRewardVerify(Map<String, Object> extraInfo) {
    }

    public void onSkippedVideo(Map<String, Object> extraInfo) {
    }
}
