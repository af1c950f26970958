/*
 * Bottom-anchored dialog with two share buttons, friend (`session`) and circle (`timeline`), that
 * pass a webpage share to `UzWx`. The video id and episode index come from the constructor, and
 * the share content comes from a JSON object given through `setShareInfo`, which must be set
 * before a button is pressed. Each click marks the current `NewMediaFragment` as outside-sharing,
 * notifies the optional listener, builds the share payload and dismisses. `dismiss` undoes that
 * state.
 */
package com.mitario.duanjumodule.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.video.NewMediaFragment;
import com.mitario.kwxshare.uzWx.UzWx;

public class ShareDialog extends Dialog {
    private Context mContext;
    private int mVideoId;
    private int mEpisodeIdx;
    /**
     * Holds the very object passed to `setShareInfo`, which `ShareManager` passes in as its `opt`.
     * Because `dismiss` clears it, that caller's object is emptied once the dialog closes.
     */
    private JSONObject mShareInfo;
    private ShareListener mShareListener;

    public ShareDialog(Context context, int videoId, int episodeIdx) {
        super(context);
        this.mContext = context;
        this.mVideoId = videoId;
        this.mEpisodeIdx = episodeIdx;
        Log.d("ShareDialog", "短剧ID: " + mVideoId + ", 在第 " + mEpisodeIdx + " 集拉起了分享");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ShareDialog", "onCreate: " + mVideoId + ", " + mEpisodeIdx);

        super.onCreate(savedInstanceState);

        // The layout must be set before the `findViewById` calls below, or they would find no
        // buttons.
        setContentView(R.layout.dialog_share);

        Window window = getWindow();
        if (window != null) {
            // 设置显示位置
            window.setGravity(Gravity.BOTTOM);
            // 设置背景透明
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 宽度铺满屏幕，高度自适应
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // The listener runs before `dismiss`, which is required because `dismiss` sets
        // `mShareListener` to null. `shareSession` must also run first, since `dismiss` clears
        // `mShareInfo`.
        findViewById(R.id.btn_share_friend).setOnClickListener(v -> {
            Log.i("ShareDialog", "onCreate: 点击分享到好友");
            
            // 标记外部分享开始
            if (NewMediaFragment.getCurrentInstance()!= null) {
                NewMediaFragment.getCurrentInstance().setIsOutsideSharing(true);
            }

            if (mShareListener != null) {
                mShareListener.onShare("friend", mVideoId, mEpisodeIdx);
            }
            shareSession();
            dismiss();
        });
        findViewById(R.id.btn_share_circle).setOnClickListener(v -> {
            Log.i("ShareDialog", "onCreate: 点击分享到朋友圈");

            if (NewMediaFragment.getCurrentInstance()!= null) {
                NewMediaFragment.getCurrentInstance().setIsOutsideSharing(true);
            }

            if (mShareListener != null) {
                mShareListener.onShare("circle", mVideoId, mEpisodeIdx);
            }
            shareTimeline();

            dismiss();
        });
        findViewById(R.id.btn_dialog_share_close).setOnClickListener(v -> dismiss());
    }

    @Override
    public void dismiss() {
        try {
            Log.i("ShareDialog", "dismiss: 注销微信分享广播接收器");
            mShareListener = null;
            
            // 标记外部分享结束
            if (NewMediaFragment.getCurrentInstance()!= null) {
                NewMediaFragment.getCurrentInstance().setIsOutsideSharing(false);
            }
            
            if (mShareInfo != null) {
                mShareInfo.clear();
            }
            UzWx.unregisterReceiver();
        } catch (Exception ex) {
            Log.e("ShareDialog", "dismiss: 注销广播接收器失败", ex);
        }
        super.dismiss();
    }
    public void setShareInfo(JSONObject shareInfo) {
        this.mShareInfo = shareInfo;
    }

    /*******************************************     分享到聊天会话     ************************************/
    private void shareSession() {
        JSONObject shareData = new JSONObject();
        shareData.put("scene", "session");
        shareData.put("title", mShareInfo.getString("title"));
        shareData.put("text", "");
        shareData.put("description", mShareInfo.getString("description"));
        shareData.put("thumb", mShareInfo.getString("thumb"));
        shareData.put("contentUrl", mShareInfo.getString("contentUrl"));

        int useTail = mShareInfo.getIntValue("useTail");
        Log.d("ShareDialog", "shareSession 分享给好友 是否使用尾巴: " + useTail);
        
        Log.i("ShareDialog", "shareSession: 分享数据: " + shareData.toJSONString());
        // 分享到聊天会话
        UzWx.shareWebpageUseTail(useTail, shareData, "shareSessionCallback");
    }
    /*******************************************     分享到朋友圈     ************************************/
    private void shareTimeline() {
        JSONObject shareData = new JSONObject();
        shareData.put("scene", "timeline");
        shareData.put("title", mShareInfo.getString("title"));
        shareData.put("text", "");
        shareData.put("description", mShareInfo.getString("description"));
        shareData.put("thumb", mShareInfo.getString("thumb"));
        shareData.put("contentUrl", mShareInfo.getString("contentUrl"));


        int useTail = mShareInfo.getIntValue("useTail");
        Log.d("ShareDialog", "shareTimeline 分享朋友圈 是否使用尾巴: " + useTail);
        
        // 分享到朋友圈
        UzWx.shareWebpageUseTail(useTail, shareData, "shareSessionCallback");
    }
    /**
     * `shareType` is `"friend"` or `"circle"`, depending on the button that was clicked.
     */
    public interface ShareListener {
        void onShare(String shareType, int videoId, int episodeIdx);
    }
    public void setShareListener(ShareListener listener) {
        mShareListener = listener;
    }

}
