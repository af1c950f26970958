/*
 * Lazily created singleton that opens `ShareDialog` with options from an H5 caller and reports the
 * chosen share type back through `SJActivity.callBack`. `openShare` records the video id, current
 * index and episode id, refreshes the activity and context, shows the dialog with the same options
 * object as its share info, and attaches a listener. On a click, the listener calls `callbackH5`,
 * which adds the stored ids to the data and wraps it in a fixed `openShare`/`shareClick` envelope.
 */
package com.mitario.duanjumodule.share;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton. Activity and context are read again on each share, so the dialog uses the activity
 * that is current at that time.
 */
public class ShareManager {
    private Activity mActivity = SJActivity.getCurrentActivity();
    private Context mContext = SJActivity.getCurrentContext();
    private int mCurrentVideoId;
    private int mCurrentIndex;
    /**
     * Kept separately from `mCurrentIndex`. The dialog receives only `currentIndex`, while the
     * callback reports all three values.
     */
    private int mEpisodeId;

    private static volatile ShareManager instance;
    /**
     * Double-checked locking; the field is `volatile` so that another thread never sees a partly
     * built instance.
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * `getIntValue` turns a missing key into 0, so any absent id is stored and reported as 0.
     */
    public void openShare(JSONObject opt) {
        int videoId = opt.getIntValue("videoId");
        int currentIndex = opt.getIntValue("currentIndex");
        int episodeId = opt.getIntValue("episodeId");

        mCurrentVideoId = videoId;
        mCurrentIndex = currentIndex;
        mEpisodeId = episodeId;
        mActivity = SJActivity.getCurrentActivity();
        mContext = SJActivity.getCurrentContext();

        for (Map.Entry<String, Object> entry : opt.entrySet()) {
            Log.i("ShareManager", "分享参数: " + entry.getKey() + " = " + entry.getValue());
        }

        ShareDialog shareDialog = new ShareDialog(mContext, videoId, currentIndex);
        shareDialog.setShareInfo(opt);
        shareDialog.show();

        // The ids passed to `onShare` are only logged. `callbackH5` reports the fields stored by
        // the latest `openShare` instead.
        shareDialog.setShareListener(new ShareDialog.ShareListener() {
            @Override
            public void onShare(String shareType, int videoId, int episodeIndex) {
                Log.i("ShareManager", "分享事件: 类型=" + shareType + ", 视频ID=" + videoId + ", 集数=" + episodeIndex);
                HashMap<String, Object> params = new HashMap<>();
                params.put("shareType", shareType);
                callbackH5(params);
            }
        });
    }

    /**
     * Adds three keys to the caller's map itself, then sends code 0 with that map as data. For
     * example, a friend click sends data `{shareType=friend, currentIndex, episodeId, videoId}`.
     */
    public void callbackH5(Map<String, Object> params) {
        params.put("currentIndex", mCurrentIndex);
        params.put("episodeId", mEpisodeId);
        params.put("videoId", mCurrentVideoId);

        Log.i("LoginManager", "callbackH5 回调H5: " + params.toString());

        JSONObject object = new JSONObject();
        object.put("code", 0);
        object.put("type", "openShare");
        object.put("func", "shareClick");
        object.put("data", params);
        object.put("msg", "分享成功");
        SJActivity.callBack("openShare", object);
    }
}
