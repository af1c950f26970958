// Stand-in for the Pangle short-drama content SDK (not served by any registry): draw-feed events.
package com.bytedance.sdk.dp;

import java.util.List;
import java.util.Map;

public interface IDPDrawListener {
    void onDPRequestStart(Map<String, Object> extraInfo);

    void onDPRequestSuccess(List<Map<String, Object>> result);

    void onDPRequestFail(int code, String msg, Map<String, Object> extraInfo);

    void onDPRefreshFinish();

    void onDPPageChange(int position, Map<String, Object> extraInfo);

    void onDPVideoPlay(Map<String, Object> extraInfo);

    void onDPVideoPause(Map<String, Object> extraInfo);

    void onDPVideoContinue(Map<String, Object> extraInfo);

    void onDPVideoCompletion(Map<String, Object> extraInfo);

    void onDPVideoOver(Map<String, Object> extraInfo);

    void onDPClose();

    void onDPClickAvatar(Map<String, Object> extraInfo);

    void onDPClickAuthorName(Map<String, Object> extraInfo);

    void onDPClickComment(Map<String, Object> extraInfo);

    void onDPClickLike(boolean like, Map<String, Object> extraInfo);

    void onDPClickShare(Map<String, Object> extraInfo);
}
