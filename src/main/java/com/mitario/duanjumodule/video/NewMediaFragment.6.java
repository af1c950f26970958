package com.mitario.duanjumodule.video;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.ads.SJBannerAd;
import com.mitario.duanjumodule.share.ShareDialog;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewMediaFragment extends DialogFragment {
    public static JSONObject myOptions;
    public NewVideoAdapter newVideoAdapter;
    public ViewPager2 mViewPager2;
    public Context mContext;

    private NewVideoInfo mVideoInfo;

    // 分享相关
    private ShareDialog mShareDialog;

    // 评论相关
    private CommentDialog mCommentDialog;

    private Handler uiHandler;
    private Runnable uiHideRunnable;
    private int uiHideTime = 5000;

    // 视频观看时长统计相关
    private Handler playStatisticsHandler;
    private Runnable playStatisticsRunnable;

    private FrameLayout bannerView;

    private JSONObject mBannerAdConfig;

    // banner广告重新加载的Handler和Runnable列表
    private final List<Handler> bannerReloadHandlers;
    private final List<Runnable> bannerReloadRunnables;

    // 无banner时显示的VIP充值提示容器
    private LinearLayout noBannerVipContainer;
    private Boolean qsnMode = false;

    private boolean mIsOpenCountdown = false;

    private int mCountDownTime = 5;

    /**
     * banner广告关闭后隐藏banner，并在8秒后尝试重新加载
     */
    public void bannerAdClosed() {
        hideBannerAdIfNeeded();
        // When shenHeMode is 1 the recharge prompt stays hidden after the banner closes.
        if (noBannerVipContainer != null && shenHeMode != 1) {
            noBannerVipContainer.setVisibility(View.VISIBLE);
        }
        Handler handler = new Handler();
        Runnable reloadRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i("NewMediaFragment", "bannerAdClosed: 8秒后重新加载banner广告");
                boolean isVip = getIsVip();
                if (!isVip && !qsnMode) {
                    // The runnable can fire after the fragment has been dismissed; a fragment that
                    // is not added or has no activity must not load an ad into a detached view.
                    if (!isAdded() || isDetached() || isRemoving() || getActivity() == null) {
                        Log.i("NewMediaFragment", "bannerAdClosed: Fragment已销毁，取消加载banner广告");
                        return;
                    }
                    if (bannerView != null && mBannerAdConfig != null) {
                        if (noBannerVipContainer != null) {
                            noBannerVipContainer.setVisibility(View.GONE);
                        }
                        // Runs 8 seconds after the close, when the pager may have moved, so the
                        // episode is read fresh from the current page rather than captured when
                        // the banner was closed.
                        int currentPosition = mViewPager2.getCurrentItem();
                        NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
                        if (videoInfo == null) {
                            Log.w("NewMediaFragment", "bannerAdClosed: 当前位置视频信息为空，取消Banner广告加载");
                            return;
                        }
                        int episodeNumber = videoInfo.getEpisodeNumber();
                        int bannerAdIndex = mBannerAdConfig.getIntValue("banner_ad_indexs");
                        // The banner only comes back from the episode number given by
                        // "banner_ad_indexs" onward. If that key is absent, getIntValue yields 0,
                        // so any episode number of 0 or more passes.
                        if (episodeNumber < bannerAdIndex) {
                            Log.i("NewMediaFragment", "bannerAdClosed: 当前集数 " + episodeNumber + " 小于配置的 " + bannerAdIndex + "，不重新加载banner广告");
                            return;
                        }
                        bannerView.setVisibility(View.VISIBLE);
                        SJBannerAd.showBannerAd(SJActivity.getCurrentContext(), mBannerAdConfig, "openDramaDetailVC", bannerView);
                        Log.i("NewMediaFragment", "bannerAdClosed: 已重新加载banner广告");
                    }
                } else {
                    // VIP and youth mode both take this branch: neither the banner nor the
                    // recharge prompt is shown, even if another path made them visible during the
                    // delay.
                    if (noBannerVipContainer != null && noBannerVipContainer.getVisibility() != View.GONE) {
                        Log.i("NewMediaFragment", "bannerAdClosed 当前用户是VIP，隐藏充值提示 isVip: " + isVip + ", 青少年模式: " + qsnMode);
                        noBannerVipContainer.setVisibility(View.GONE);
                    }
                    if (bannerView != null && bannerView.getVisibility() != View.GONE) {
                        Log.i("NewMediaFragment", "bannerAdClosed 当前用户是VIP，隐藏banner广告");
                        bannerView.setVisibility(View.GONE);
                    }
                }
            }
        };
        // Each close adds a new Handler and Runnable and nothing here removes them, so the lists
        // grow by one per close. Whoever clears pending reloads must cancel every pair, because
        // several closes in a row schedule several reloads.
        bannerReloadRunnables.add(reloadRunnable);
        bannerReloadHandlers.add(handler);
        handler.postDelayed(reloadRunnable, 8000);
        Log.i("NewMediaFragment", "bannerAdClosed: 已安排8秒后重新加载banner广告");
    }

    public boolean isOpenCountdown() {
        return mIsOpenCountdown;
    }

    public int getCountdownTime() {
        return mCountDownTime;
    }

    private int currentVideoId = 0;
    private int shenHeMode = 0;
    private int autoCollectIdx = 0;
    private float playRate = 1f;

    private JSONArray playRateArray;
    public float getPlayRate() {
        return playRate;
    }

    public void setPlayRate(float playRate) {
        this.playRate = playRate;
        Map<String,Object> extInfo = new HashMap<>();
        extInfo.put("playRate",this.playRate);
        callbackWeb(0,"myVideo","clickPlayRate",extInfo,"");
    }

    public JSONArray getPlayRateArray(){
        return playRateArray;
    }

    public void hideBannerAdIfNeeded() {
        if (bannerView != null && bannerView.getVisibility() == View.VISIBLE) {
            Log.i("NewMediaFragment", "hideBannerAdIfNeeded 信息流广告显示，隐藏banner广告");
            bannerView.setVisibility(View.GONE);
        }
    }

    private int getCurrentEpisodeIdx(){
        int currentPosition = mViewPager2.getCurrentItem();
        NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
        if(videoInfo!=null){
            if(!videoInfo.isAd()){
                return videoInfo.getEpisodeNumber();
            }
        }
        if (currentPosition > 0) {
            videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition - 1);
            if (videoInfo!=null && !videoInfo.isAd()) {
                return videoInfo.getEpisodeNumber();
            }
        }
        // The lookup falls back in a fixed order: the current page, then the page before it, then
        // the page after it, skipping ad pages. An ad placed between episodes therefore reports a
        // neighbouring episode. When all three are missing or ads, it returns 1, so callers always
        // get a positive episode number even for a list of ads.
        if (currentPosition + 1 < newVideoAdapter.getItemCount()) {
            videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition + 1);
            if (videoInfo!=null && !videoInfo.isAd()) {
                return videoInfo.getEpisodeNumber();
            }
        }
        Log.w("NewMediaFragment", "getCurrentEpisodeNumber: 无法确定当前集数，使用默认值1");
        return 1;
    }

    public NewVideoInfo getCurrentEpisodeInfo(){
        // 获取当前播放的视频索引
        int currentPosition = mViewPager2.getCurrentItem();
        // 从adapter中获取对应的视频信息
        NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
        if (videoInfo!=null && !videoInfo.isAd()){
            return videoInfo;
        }
        if (currentPosition > 0) {
            videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition - 1);
            if (videoInfo!=null && !videoInfo.isAd()) {
                return videoInfo;
            }
        }
        if (currentPosition + 1 < newVideoAdapter.getItemCount()) {
            videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition + 1);
            if (videoInfo!=null && !videoInfo.isAd()) {
                return videoInfo;
            }
        }
        // Same search order as getCurrentEpisodeIdx, but the caller gets null instead of a
        // default, so callers must handle null.
        Log.w("NewMediaFragment", "getCurrentEpisodeInfo: 无法确定当前集数，返回null");
        return null;
    }

    //region=================================================================================================初始化

    /**
     * 初始化UI自动隐藏功能
     */
    private void initAutoHideUI() {
        Log.i("NewMediaFragment", "initAutoHideUI 初始化UI自动隐藏功能");
        uiHandler = new Handler();

        uiHideRunnable = () -> {
            // The delayed hide may fire after the fragment is removed; isAdded guards the pager
            // access inside hideUI.
            if (isAdded()) {
                hideUI();
            }
        };

        // 添加触摸事件监听器
        mViewPager2.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showUI();
                resetAutoHideTimer();
            }
            return false;
        });

        // 初始启动自动隐藏计时器
        showUI();
        resetAutoHideTimer();
    }

    /**
     * 判断当前UI是否处于隐藏状态
     * @return true-表示UI已隐藏，false-表示UI显示中
     */
    private boolean isUIHidden() {
        try {
            // 获取当前播放的视频索引
            int currentPosition = mViewPager2.getCurrentItem();
            // 获取RecyclerView
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // 获取对应位置的ViewHolder
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                NewVideoAdapter.VideoViewHolder videoHolder = (NewVideoAdapter.VideoViewHolder) viewHolder;
                // 检查底部信息层和右侧操作按钮层的可见性
                if (videoHolder.bottomInfo != null && videoHolder.bottomInfo.getVisibility() != View.VISIBLE) {
                    return true;
                }
                if (videoHolder.rightActions != null && videoHolder.rightActions.getVisibility() != View.VISIBLE) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "isUIHidden检查失败", e);
        }
        return false;
    }

    /**
     * 重置自动隐藏计时器
     */
    public void resetAutoHideTimer() {
        if (uiHandler != null && uiHideRunnable != null) {
            uiHandler.removeCallbacks(uiHideRunnable);
            // 检查当前视频是否为广告
            int currentPosition = mViewPager2.getCurrentItem();
            NewVideoInfo currentVideoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
            // Ad pages never get a hide timer: the callback was removed just above and is not
            // re-posted, so the UI stays visible while an ad is showing. A null item is treated
            // the same way.
            if (currentVideoInfo != null && !currentVideoInfo.isAd()) {
                uiHandler.postDelayed(uiHideRunnable, uiHideTime);
                Log.i("NewMediaFragment", "resetAutoHideTimer 重置UI隐藏计时器，" + (uiHideTime / 1000) + "秒后隐藏");
            }
        }
    }

    /**
     * 显示UI
     */
    public void showUI() {
        if (isAdded()) {
            // 获取当前播放的视频索引
            int currentPosition = mViewPager2.getCurrentItem();
            // 获取RecyclerView
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // 获取对应位置的ViewHolder
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            // 显示当前视图的UI元素
            try {
                if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                    ((NewVideoAdapter.VideoViewHolder) viewHolder).showAllInfoUI(false);
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "showUI error", e);
            }
        }
    }

    /**
     * 隐藏UI
     */
    private void hideUI() {
        if (isAdded()) {
            // 获取当前播放的视频索引
            int currentPosition = mViewPager2.getCurrentItem();
            // 获取RecyclerView
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // 获取对应位置的ViewHolder
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            // 隐藏当前视图的UI元素
            Log.i("NewMediaFragment", "hideUI 当前ViewHolder: " + viewHolder);
            try {
                if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                    ((NewVideoAdapter.VideoViewHolder) viewHolder).hideAllInfoUI();
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "hideUI error", e);
            }
        }
    }

    /**
     * 打开分享对话框
     */
    public void openShare() {
        Log.i("NewMediaFragment", "openShare 打开分享对话框");
        // The shared template is cloned so that adding title, thumb and id changes only this
        // dialog's copy, not the static myOptions. contentUrl is read before it is overwritten,
        // and "&id=" assumes the template URL already contains a query string.
        JSONObject info = myOptions.getJSONObject("shareInfo").clone();
        String contentUrl = info.getString("contentUrl");
        info.put("title",mVideoInfo.getTitle());
        info.put("description",mVideoInfo.getDescription());
        info.put("thumb",mVideoInfo.getCoverImageUrl()+"~tplv-mi5lmem2zc-crop:400:400.image");
        info.put("contentUrl",contentUrl+"&id="+currentVideoId);
        Log.i("NewMediaFragment", "openShare 分享信息: " + info.toString());
        if(mShareDialog==null){
            // The dialog is built once with the video id and episode known at that moment. Later
            // opens reuse it, and only the share info is refreshed, until closeShare drops it.
            mShareDialog = new ShareDialog(mContext,currentVideoId,getCurrentEpisodeIdx());
        }
        if(mShareDialog.isShowing()){
            mShareDialog.dismiss();
        }
        mShareDialog.setShareInfo(info);
        mShareDialog.show();
        // The listener is set after show(), so it is replaced on every open and each share reports
        // once per event.
        mShareDialog.setShareListener(new ShareDialog.ShareListener() {
            @Override
            public void onShare(String shareType, int id,int num) {
                Log.i("NewMediaFragment", "分享事件: 类型=" + shareType + ", 视频ID=" + id + ", 集数=" + num);
                Map<String,Object> extInfo = new HashMap<>();
                extInfo.put("shareType",shareType);
                callbackWeb(0,"myVideo","shareClick",extInfo,"视频分享");
            }
        });
    }

    private void closeShare() {
        if(mShareDialog!=null&&mShareDialog.isShowing()){
            mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

    /**
     * 打开评论对话框
     */
    public void openComment() {
        Log.i("NewMediaFragment", "openComment 打开评论对话框");
        if(mCommentDialog==null){
            // The comment dialog keeps the video info it was created with until closeComment sets
            // it to null; reopening without closing reuses the same info.
            mCommentDialog = new CommentDialog(mContext,getCurrentVideoInfo());
        }
        if(mCommentDialog.isShowing()){
            mCommentDialog.dismiss();
        }
        mCommentDialog.show();
    }

    public void closeComment(){
        if(mCommentDialog!=null&&mCommentDialog.isShowing()){
            mCommentDialog.dismiss();
            mCommentDialog = null;
        }
    }

    /**
     * 关闭视频播放器VC
     */
    public void closeVC() {
        Log.i("NewMediaFragment", "closeVC 关闭视频播放器");
        try {
            // 暂停当前播放的视频
            pausePlay();
            // 清理Handler
            if (uiHandler != null && uiHideRunnable != null) {
                uiHandler.removeCallbacks(uiHideRunnable);
            }
            clearCountdownTask();
            // 释放所有播放器资源
            if (newVideoAdapter != null) {
                Log.i("NewMediaFragment", "closeVC: releaseAllPlayers 释放视频播放器资源");
                newVideoAdapter.releaseAllPlayers();
            }
            // 清除屏幕常亮模式
            if (getActivity() != null && getActivity().getWindow() != null) {
                getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.i("NewMediaFragment", "closeVC: 清除屏幕常亮模式");
            }
            this.dismiss();
        } catch (Exception e) {
            Log.e("NewMediaFragment", "closeVC 关闭视频播放器失败", e);
            // 即使出错也要关闭Fragment
            this.dismiss();
        }
    }

    /**
     * 设置是否正在进行对外分享，目前只记录日志
     */
    public void setIsOutsideSharing(boolean isSharing) {
        Log.i("NewMediaFragment", "setIsOutsideSharing 设置是否处理特殊操作: " + isSharing);
    }

    /**
     * 初始化视频观看时长统计功能
     */
    private void initPlayStatistics() {
        Log.i("NewMediaFragment", "initPlayStatistics 初始化视频观看时长统计");
        playStatisticsHandler = new Handler();
        // 每隔5秒回调一次，记录当前视频的观看时长
        playStatisticsRunnable = new Runnable() {
            @Override
            public void run() {
                // 获取当前播放的视频索引
                int currentPosition = mViewPager2.getCurrentItem();
                NewVideoInfo currentVideoInfo= newVideoAdapter.getVideoInfoAt(currentPosition);
                if (currentVideoInfo!=null && !currentVideoInfo.isAd()) {
                    Map<String,Object> extInfo = new HashMap<>();
                    // Each tick reports a fixed 5 seconds to match the 5 s repost interval below.
                    // Ad pages are skipped, but the loop keeps rescheduling itself until
                    // stopPlayStatistics removes it.
                    extInfo.put("time",5);
                    callbackWeb(0,"myVideo","playStatistics",extInfo,"增加观看时长");
                }
                // 重新设置下一次回调
                playStatisticsHandler.postDelayed(this, 5000); // 5秒
            }
        };
    }

    /**
     * 开始视频观看时长统计
     */
    public void startPlayStatistics() {
        if (playStatisticsHandler != null && playStatisticsRunnable != null) {
            // Removing first means repeated starts never stack two loops; the first report comes a
            // full 5 seconds after the start.
            stopPlayStatistics(); // 先停止之前的
            playStatisticsHandler.postDelayed(playStatisticsRunnable, 5000); // 5秒后开始
        }
    }

    /**
     * 停止视频观看时长统计
     */
    public void stopPlayStatistics() {
        if (playStatisticsHandler != null && playStatisticsRunnable != null) {
            playStatisticsHandler.removeCallbacks(playStatisticsRunnable);
        }
    }

    private final Set<Integer> watchedEpisodes;
    private int watchedEpisodeCount = 0;


    /**
     * 检查是否需要自动追剧
     */
    private void checkAutoCollect(int currentEpisode) {
        // Auto-collect is off when autoCollectIdx is 0 or below, or when the drama is already
        // collected. Each episode counts once, because repeats are filtered through the
        // watchedEpisodes set. For example, with autoCollectIdx 3, watching episodes 1, 2, 2 and 5
        // triggers collection on episode 5.
        if (autoCollectIdx > 0 && !mVideoInfo.isCollected()) {
            if (!watchedEpisodes.contains(currentEpisode)) {
                watchedEpisodes.add(currentEpisode);
                watchedEpisodeCount++;

                // The check uses >= rather than ==, so every new episode after the threshold calls
                // updateCollectionUI again until isCollected() becomes true.
                if (watchedEpisodeCount >= autoCollectIdx) {
                    updateCollectionUI();
                }
            } else {
                Log.i("NewMediaFragment", "checkAutoCollect: 当前集数" + currentEpisode + "已观看过，跳过自动追剧");
            }
        } else {
            Log.e("NewMediaFragment", "checkAutoCollect: 不执行自动追剧，autoCollectIdx=" + autoCollectIdx + ", 已追剧=" + mVideoInfo.isCollected());
        }
    }

    /**
     * 更新追剧UI
     */
    public void updateCollectionUI() {
        try {
            int currentPosition = mViewPager2.getCurrentItem();
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            if (recyclerView != null) {
                RecyclerView.ViewHolder viewHolder =
                        recyclerView.findViewHolderForAdapterPosition(currentPosition);
                // Only a video page's holder can collect; if the current page is an ad or not yet
                // laid out, nothing happens and no retry is made.
                if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                    NewVideoAdapter.VideoViewHolder videoHolder = (NewVideoAdapter.VideoViewHolder) viewHolder;
                    // 调用 VideoViewHolder 中的 collectVideo 方法
                    videoHolder.collectVideo();
                }
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "updateCollectionUI: 更新追剧UI失败", e);
        }
    }

}
