// Stand-in for the Pangle short-drama content SDK (not served by any registry): drama-detail events.
package com.bytedance.sdk.dp;

import java.util.List;
import java.util.Map;

public interface IDPDramaListener {
    void onDPRequestStart(Map<String, Object> extraInfo);

    void onDPRequestSuccess(List<Map<String, Object>> list);

    void onDPRequestFail(int errorCode, String errorMsg, Map<String, Object> extraInfo);

    void onDPVideoPlay(Map<String, Object> extraInfo);

    void onDPVideoPause(Map<String, Object> extraInfo);

    void onDPVideoContinue(Map<String, Object> extraInfo);

    void onDPVideoCompletion(Map<String, Object> extraInfo);

    void onDPVideoOver(Map<String, Object> extraInfo);

    void onDPClose();

    void onDramaSwitch(Map<String, Object> extraInfo);

    void onDramaGalleryShow(Map<String, Object> extraInfo);

    void onDramaGalleryClick(Map<String, Object> extraInfo);

    void onRewardDialogShow(Map<String, Object> extraInfo);

    void onUnlockDialogAction(String action, Map<String, Object> extraInfo);
}
