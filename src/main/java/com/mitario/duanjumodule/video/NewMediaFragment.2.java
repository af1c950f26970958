package com.mitario.duanjumodule.video;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.ads.RewardAdLoadingDialog;
import com.mitario.duanjumodule.ads.SJBannerAd;
import com.mitario.duanjumodule.eventManager.OrientationEventManager;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.user.UserInfo;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewMediaFragment extends DialogFragment {

    public static JSONObject myOptions;
    private final ArrayList<NewVideoInfo> mCommandVideoList = new ArrayList<>();

    // 上下文和视图
    public Context mContext;
    public ViewPager2 mViewPager2;

    // 数据相关
    private int currentVideoId = 0;
    private NewVideoInfo mVideoInfo;
    private org.json.JSONArray mEpisodeList;
    private ArrayList<Integer> mIsLikeHistory;
    private Map<Integer, Integer> episodeToPositionMap = new HashMap<>();

    // 状态相关
    private boolean isIap = false;
    private int mCurrentPosition = -1;
    private int shenHeMode = 0;
    private long vipEndTime;
    private long noAdTime;
    private int startIndex;


    public NewVideoAdapter newVideoAdapter;
    private RewardAdLoadingDialog mRewardAdLoadingDialog;
    private FrameLayout bannerView;
    private LinearLayout countdownContainer;

    // 观看记录
    private final Set<Integer> watchedEpisodes = new HashSet<>();
    private int watchedEpisodeCount = 0;
    private Handler pageSelectHandler;
    private Runnable pageSelectRunnable;
    private boolean isPayDialogShowing = false;
    private long lastPayDialogShowTime = 0;
    private final List<Handler> bannerReloadHandlers = new ArrayList<>();
    private final List<Runnable> bannerReloadRunnables = new ArrayList<>();
    private final Map<Integer, Integer> bannerReloadAttempts = new HashMap<>();

    private boolean isLandscapeMode;
    private Handler uiHandler;
    private Runnable uiHideRunnable;
    /**
     * 标记是否从其他视频切换过来
     */
    private boolean fromOtherVideo;
    private Handler playStatisticsHandler;
    private Runnable playStatisticsRunnable;

    public void showOtherVideo(int videoId) {
        Log.i("NewMediaFragment", "showOtherVideo 准备观看其他剧: " + videoId);

        // 检查视频ID是否与当前相同，如果相同则不需要切换
        if (videoId == this.currentVideoId) {
            Log.w("NewMediaFragment", "showOtherVideo 视频ID相同，无需切换: " + videoId);
            return;
        }
        
        // 先清除页面选择的延迟任务
        if (pageSelectHandler != null && pageSelectRunnable != null) {
            pageSelectHandler.removeCallbacks(pageSelectRunnable);
            pageSelectRunnable = null;
        }
        
        // 重置当前位置
        this.mCurrentPosition = 0;
        
        // 1. 清除各种状态
        this.isPayDialogShowing = false;
        this.lastPayDialogShowTime = 0;

        // 2. 清除倒计时任务
        Log.i("NewMediaFragment", "onDestroy: 清除倒计时任务");
        clearCountdownTask();
        lockViewPagerScroll(false);

        // 3. 暂停所有播放器
        if (newVideoAdapter != null) {
            newVideoAdapter.pauseAllPlayers();
        }

        // 4. 停止播放统计
        stopPlayStatistics();
        if (playStatisticsHandler != null && playStatisticsRunnable != null) {
            playStatisticsHandler.removeCallbacks(playStatisticsRunnable);
            playStatisticsHandler = null;
            playStatisticsRunnable = null;
        }

        // 5. 清除数据
        mCommandVideoList.clear();
        episodeToPositionMap.clear();
        watchedEpisodes.clear();
        watchedEpisodeCount = 0;

        // 6. 释放播放器资源
        if (newVideoAdapter != null) {
            Log.i("NewMediaFragment", "showOtherVideo: releaseAllPlayers 释放视频播放器资源");
            
            // 立即释放所有可见ViewHolder的播放器
            try {
                if (mViewPager2 != null) {
                    // ViewPager2 keeps its pages in an inner RecyclerView at child 0. Players in
                    // views that are still attached are cleared here one by one before
                    // releaseAllPlayers, because the adapter is dropped right after.
                    RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
                    if (recyclerView != null) {
                        // 遍历所有可见的ViewHolder，立即释放播放器
                        for (int i = 0; i < recyclerView.getChildCount(); i++) {
                            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                            if (holder instanceof NewVideoAdapter.VideoViewHolder) {
                                NewVideoAdapter.VideoViewHolder videoHolder = (NewVideoAdapter.VideoViewHolder) holder;
                                Log.i("NewMediaFragment", "showOtherVideo: 立即释放ViewHolder[" + i + "]的播放器");
                                videoHolder.clearPlayer();
                            } else if (holder instanceof NewVideoAdapter.AdViewHolder) {
                                NewVideoAdapter.AdViewHolder adHolder = (NewVideoAdapter.AdViewHolder) holder;
                                adHolder.clearPlayer();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "showOtherVideo: 释放可见ViewHolder失败", e);
            }
            
            newVideoAdapter.releaseAllPlayers();
            newVideoAdapter.clearAllData();
            newVideoAdapter = null;
        }

        // 7. 关闭ViewPager适配器
        if (mViewPager2 != null) {
            try {
                // The adapter is detached from both the pager and the inner RecyclerView, and the
                // recycled pool is cleared, so no old holder is reused for the new drama's pages.
                mViewPager2.setAdapter(null); // 清除适配器
                RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
                if (recyclerView != null) {
                    recyclerView.setAdapter(null);
                    // 清除回收池中的视图
                    recyclerView.getRecycledViewPool().clear();
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "showOtherVideo: 清除ViewPager2失败", e);
            }
        }

        // 8. 释放广告资源
        // 释放加载对话框
        if (mRewardAdLoadingDialog != null) {
            try {
                if (mRewardAdLoadingDialog.isShowing()) {
                    mRewardAdLoadingDialog.dismiss();
                }
            } catch (Exception e) {
                Log.e("NewMediaFragment", "释放加载对话框失败", e);
            }
            mRewardAdLoadingDialog = null;
        }

        // 释放广告视图相关资源
        if (bannerView != null) {
            try {
                // 清除bannerView中的所有子视图
                bannerView.removeAllViews();
                
                // 调用SJBannerAd的destroy方法释放资源
                SJBannerAd.destroy();
                
                Log.i("NewMediaFragment", "onDestroy: 释放Banner广告资源");
            } catch (Exception e) {
                Log.e("NewMediaFragment", "释放Banner广告资源失败", e);
            }
            bannerView = null;
        }
        
        // 清除所有延迟的广告加载任务
        for (int i = 0; i < bannerReloadHandlers.size(); i++) {
            Handler handler = bannerReloadHandlers.get(i);
            Runnable runnable = bannerReloadRunnables.get(i);
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
        bannerReloadHandlers.clear();
        bannerReloadRunnables.clear();
        bannerReloadAttempts.clear();

        // 清除单例管理器中的监听器
        OrientationEventManager.getInstance().clearAllListeners();

        // 9. 重置状态
        closePayDialog();
        closeComment();
        closeShare();
        closeExitDialog();
        // The watch records were already cleared in step 5. They are cleared again after the
        // dialogs close.
        watchedEpisodeCount = 0;
        watchedEpisodes.clear();
        mEpisodeList = null;
        
        //10. 移除UI消息
        if (uiHandler != null && uiHideRunnable != null) {
            uiHandler.removeCallbacks(uiHideRunnable);
        }

        // 11. 强制垃圾回收
        Log.i("NewMediaFragment", "showOtherVideo: 强制垃圾回收");
        System.gc();

        // 延迟一段时间再次执行GC，确保资源释放
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.gc();

        // Runs after the reset above and before the new id is stored, so the countdown row of the
        // old drama is hidden while the new one loads; when shenHeMode is 1 the container is left
        // as it is.
        if (countdownContainer != null && shenHeMode != 1) {
            countdownContainer.setVisibility(View.INVISIBLE);
        }
        // 清除旧剧的倒计时任务
        clearCountdownTask();

        this.currentVideoId = videoId;
        this.startIndex = 1;

        // 设置标记，表示是从其他视频切换过来的
        fromOtherVideo = true;

        // 根据视频ID获取开始播放集数
        new Handler().postDelayed(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("videoId", currentVideoId);
            UIUtils.callbackH5ListenerWithResult("getPlayIndexByVideoId", params, "获取当前短剧最大集数", (result) -> {
                try {
                    // A null, empty or literal "null" reply, or one that is not an integer, falls
                    // back to episode 1. For example, a reply of "7" makes startIndex 7, and "abc"
                    // makes it 1.
                    if (result != null && !result.isEmpty() && !"null".equals(result)) {
                        startIndex = Integer.parseInt(result);
                    } else {
                        startIndex = 1;
                    }
                } catch (NumberFormatException e) {
                    startIndex = 1;
                }
                Log.i("NewMediaFragment", "showOtherVideo 设置开始播放集数: " + startIndex);
                UserManager.getInstance(mContext).getUserInfoFromH5((userInfo1) -> UserManager.getInstance(mContext).getCollectListFromH5(currentVideoId, (isCollected) -> UserManager.getInstance(mContext).getLikedListFromH5(currentVideoId, (likedArray) -> {
                    mIsLikeHistory = likedArray;
                    initVideo(isCollected);
                })));
            });
        }, 300);

        Log.i("NewMediaFragment", "showOtherVideo 观看其他剧初始化完成: " + currentVideoId);
    }

    private void initVideo(boolean isCollected) {
        Log.i("NewMediaFragment", "initVideo 初始化短剧基本信息");

        // A currentVideoId of zero or below stops the whole load chain here, so no request is sent
        // and the UI is never built.
        if (currentVideoId <= 0) {
            Log.e("NewMediaFragment", "initVideo 当前视频ID无效: " + currentVideoId);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(currentVideoId));

        AppServer.get("web/video/info", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {

                Log.i("NewMediaFragment", "initVideo 成功获取短剧信息: " + result.toString());

                try {
                    int code = result.getInt("code");

                    if (code == 0) {
                        org.json.JSONObject data = result.getJSONObject("data");

                        if (mVideoInfo != null) {
                            mVideoInfo = null;
                        }
                        
                        mVideoInfo = new NewVideoInfo();
                        mVideoInfo.setVideoId(currentVideoId);
                        mVideoInfo.setTitle(data.getString("name"));
                        mVideoInfo.setCoverImageUrl(data.getString("cover"));
                        mVideoInfo.setTotalEpisodeNumber(data.getInt("episodeNum"));
                        mVideoInfo.setDefaultUnlockEpisode(data.getInt("defaultUnlockEpisode"));
                        mVideoInfo.setDescription(data.getString("introduce"));
                        mVideoInfo.setCategoryName(data.getString("categoryName"));
                        mVideoInfo.setType(data.getInt("type"));
                        mVideoInfo.setIsEnd(data.getInt("isEnd") == 1);
                        mVideoInfo.setCollected(isCollected);
                        mVideoInfo.setFiliNum(data.getString("filiNum"));  
                        mVideoInfo.setSubscript(data.getInt("subscript")); 
                        mVideoInfo.setDisableAdUnlock(data.getInt("disableAdUnlock"));
                        
                        // isPlay缺省时默认为true
                        mVideoInfo.setIsPlay(!data.has("isPlay") || data.getBoolean("isPlay"));

                        // 设置横屏标志
                        boolean isHorizontal = data.getInt("displayType") == 1;
                        mVideoInfo.setSupportLandscape(isHorizontal);

                        // 如果当前在横屏模式但视频不支持横屏，立即切换回竖屏
                        if (isLandscapeMode && !isHorizontal) {
                            boolean switched = switchToLandscapeMode(false);
                            if (!switched) {
                                OrientationEventManager.getInstance().notifyOrientationChanged(false);
                            }
                        }

                        // 设置标签
                        if (data.has("tags") && !data.isNull("tags")) {
                            mVideoInfo.setTags(data.getJSONArray("tags"));
                        }

                        // The load runs in a fixed order. Basic info comes first, then unlock
                        // info, then the recommend list and episodes, then user, ad and UI setup.
                        // Each step reads mVideoInfo, which is set only here.
                        initVideoUnlock();
                    } else {
                        Log.e("NewMediaFragment", "initVideo 获取短剧信息错误: " + result);
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "initVideo 数据解析失败", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("NewMediaFragment", "initVideo 获取短剧信息失败: " + error);
                // Only a network error on the info request closes the dialog. A non-zero code or a
                // parse failure is only logged, and the fragment stays open with nothing loaded.
                dismiss();
            }
        });
    }

    private void initVideoUnlock() {
        UserInfo userInfo = UserManager.getInstance(mContext).getUserInfo();

        Map<String, String> params = new HashMap<>();
        params.put("videoId", String.valueOf(currentVideoId));
        // getUserInfo() is called without a null check, so user info must already be loaded. The
        // showOtherVideo chain makes sure of this by calling getUserInfoFromH5 first.
        params.put("data", userInfo.getData());
        params.put("uuid", userInfo.getUuid());

        AppServer.get("web/video/getEpisodeUnlock", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                Log.i("NewMediaFragment", "initVideoUnlock 成功获取解锁信息: " + result.toString());

                try {
                    int code = result.getInt("code");

                    if (code == 0) {
                        org.json.JSONObject data = result.getJSONObject("data");
                        ArrayList<Integer> unlockEpisodes = new ArrayList<>();

                        // When the server sends no unlock list, episodes 1 up to, but not
                        // including, defaultUnlockEpisode count as unlocked. For example, a value
                        // of 4 unlocks 1, 2 and 3, and a value of 1 or less unlocks none.
                        if (data.has("unlock") && !data.isNull("unlock")) {
                            org.json.JSONArray unlockArray = data.getJSONArray("unlock");

                            for (int i = 0; i < unlockArray.length(); i++) {
                                unlockEpisodes.add(unlockArray.getInt(i));
                            }

                            mVideoInfo.setUnlockedEpisodes(unlockEpisodes);
                            Log.i("NewMediaFragment", "initVideoUnlock 解锁集数: " + unlockEpisodes);
                        } else {
                            for (int i = 1; i < mVideoInfo.getDefaultUnlockEpisode(); i++) {
                                unlockEpisodes.add(i);
                            }
                            mVideoInfo.setUnlockedEpisodes(unlockEpisodes);
                            Log.i("NewMediaFragment", "initVideoUnlock 没有解锁集数");
                        }
                        // The recommend request is asynchronous. initEpisodes does not wait for
                        // it, so mCommandVideoList may still be empty when the UI is first built.
                        initRecommendVideoList();
                        // 继续初始化剧集列表
                        initEpisodes();
                    } else {
                        Log.e("NewMediaFragment", "initVideoUnlock 获取短剧信息错误: " + result);
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "initVideoUnlock 数据解析失败", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("NewMediaFragment", "initVideoUnlock 获取短剧信息失败: " + error);
            }
        });
    }

    private void initEpisodes() {
        Map<String, String> params = new HashMap<>();
        params.put("videoId", String.valueOf(currentVideoId));
        params.put("page", "1");
        // pageSize is set to the total episode count, so page 1 returns the whole episode list in
        // one request.
        params.put("pageSize", String.valueOf(mVideoInfo.getTotalEpisodeNumber()));

        AppServer.get("web/video/episode", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                Log.i("NewMediaFragment", "initEpisodes 成功剧集列表信息: " + result.toString());

                try {
                    int code = result.getInt("code");
                    if (code == 0) {
                        org.json.JSONObject data = result.getJSONObject("data");
                        // mEpisodeList must be set before initUser, initAd and initUI run, because
                        // they build the pages from it.
                        mEpisodeList = data.getJSONArray("list");
                        initUser();
                        initAd();
                        initUI();
                    } else {
                        Log.e("NewMediaFragment", "initEpisodes 获取剧集列表错误: " + result);
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "initEpisodes 数据解析失败", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("NewMediaFragment", "initEpisodes 获取剧集列表失败: " + error);
            }
        });

    }

    private void initUser() {
        // myOptions is static and is read here without a null check, so it must be set before
        // episodes finish loading. A missing key reads as 0.
        vipEndTime = myOptions.getLongValue("vipEndTime");
        noAdTime = myOptions.getLongValue("noAdTime");
    }
    /**
     * This adds to mCommandVideoList and never clears it itself. showOtherVideo clears the list
     * before the next load, so entries from the previous drama do not remain.
     */
    private void initRecommendVideoList() {
        Map<String, String> params = new HashMap<>();
        params.put("videoId", String.valueOf(mVideoInfo.getVideoId()));        
        // The params map is built first, but when shenHeMode is 1 no request is sent and the
        // recommend list stays empty.
        if(shenHeMode == 1){
            return;
        }
        AppServer.get("web/video/recommendCategoryVideo", null, params, new AppServer.RequestCallback() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                Log.i("NewMediaFragment", "initRecommandVideoList 成功获取推荐短剧: " + result.toString());

                try {
                    int code = result.getInt("code");
                    if (code == 0) {
                        org.json.JSONArray data = result.getJSONArray("data");

                        for (int i = 0; i < data.length(); i++) {
                            org.json.JSONObject item = data.getJSONObject(i);

                            NewVideoInfo videoInfo = new NewVideoInfo();
                            videoInfo.setVideoId(item.getInt("id"));
                            videoInfo.setTitle(item.getString("name"));
                            videoInfo.setCoverImageUrl(item.getString("cover"));
                            videoInfo.setTotalEpisodeNumber(item.getInt("episodeNum"));
                            videoInfo.setDefaultUnlockEpisode(item.getInt("defaultUnlockEpisode"));
                            videoInfo.setDescription(item.getString("introduce"));
                            videoInfo.setCategoryName(item.getString("categoryName"));
                            videoInfo.setType(item.getInt("type"));
                            videoInfo.setIsEnd(item.getInt("isEnd") == 1);
                            videoInfo.setFiliNum(item.getString("filiNum"));  
                            videoInfo.setSubscript(item.getInt("subscript")); 
                            
                            // isPlay缺省时默认为true
                            videoInfo.setIsPlay(!item.has("isPlay") || item.getBoolean("isPlay"));

                            // 设置横屏标志
                            boolean isHorizontal = item.getInt("displayType") == 1;
                            videoInfo.setSupportLandscape(isHorizontal);

                            // 设置标签
                            if (item.has("tags") && !item.isNull("tags")) {
                                videoInfo.setTags(item.getJSONArray("tags"));
                            }

                            mCommandVideoList.add(videoInfo);
                        }
                    }
                } catch (Exception e) {
                    Log.e("NewMediaFragment", "initRecommandVideoList 数据解析失败", e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("NewMediaFragment", "initRecommandVideoList 获取推荐短剧失败: " + error);
            }
        });
    }
    /**
     * This returns the live list, not a copy, so callers see items as the async response adds
     * them.
     */
    public ArrayList<NewVideoInfo> getCommandVideoList() {
        return mCommandVideoList;
    }
    public boolean getIsVip() {
        return UIUtils.isVIP(vipEndTime);
    }
    
    public boolean getIsNoAdTime() {
        // isIap being true turns off the no-ad period even when noAdTime has not passed yet. VIP
        // status is checked separately through vipEndTime.
        return !isIap && UIUtils.isVIP(noAdTime);
    }
    
    /**
     * This updates only the local end time. The toast, with mode 1, is shown only when showToast
     * is true.
     */
    public void setVipEndTime(long vipEndTime, boolean showToast) {
        Log.i("NewMediaFragment", "setVipEndTime 设置VIP到期时间: " + vipEndTime);
        this.vipEndTime = vipEndTime;
        if(showToast){
            UIUtils.showVipToast(mContext, "尊贵的会员，已经为您跳过全剧广告", 1);
        }
    }
    
    public long getVipEndTime() {
        return vipEndTime;
    }
}
