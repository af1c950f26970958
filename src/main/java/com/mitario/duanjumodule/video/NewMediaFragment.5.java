package com.mitario.duanjumodule.video;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.ads.NewSJInterstitialAd2;
import com.mitario.duanjumodule.ads.SJBannerAd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMediaFragment extends DialogFragment {

    private static final String TAG = "NewMediaFragment";

    public NewVideoAdapter newVideoAdapter;

    /**
     * 倒计时时间
     */
    private int mCountDownTime = 5;
    private ArrayList<Integer> mIsLikeHistory = new ArrayList<>();

    private JSONObject mPauseAdConfig;         // 自定义插屏广告配置

    public static JSONObject myOptions;

    /**
     * 记录各集数到列表位置的映射关系
     */
    private Map<Integer, Integer> episodeToPositionMap = new HashMap<>();

    private NewSJInterstitialAd2 mInterstitialAd;

    // 倒计时相关的字段
    private LinearLayout countdownContainer;
    private TextView countdownSecondsText;
    private Handler countdownHandler;
    private Runnable countdownRunnable;

    public ViewPager2 mViewPager2;

    private boolean isInterstitialAdLoaded = false;


    private boolean mOpenPauseAd = false;

    private NewVideoInfo mVideoInfo;

    /**
     * Builds the pager list from the episode array, sets like state from mIsLikeHistory, and fills
     * episodeToPositionMap. Any parse failure is logged, and whatever list was built up to that
     * point is returned.
     */
    private List<NewVideoInfo> extractVideoData(org.json.JSONArray jsonArray) {
        List<NewVideoInfo> videoList = new ArrayList<>();
        // 用于记录广告插入点的集数索引
        List<Integer> adPositions = new ArrayList<>();

        // 保存推荐广告的配置信息，以便后续使用
        String adCodeId = "";
        boolean openPlayAd = false;
        int adInterval = 3; // 广告间隔
        int adStart = 5; // 开始广告的集数
        boolean isRemoveAdAfterUnlock = true;

        try {
            android.util.Log.i(TAG, "extractVideoData 当前剧集列表数据" + jsonArray.toString());
            // 检查是否需要添加广告
            boolean isMemberDrama = mVideoInfo.isMemberDrama();
            boolean isNoAdTime = getIsNoAdTime();

            // VIP status, a no-ad period, a member drama, shenHeMode 1 or qsnMode each switch off
            // feed ads entirely. Only the no-ad period also sets isNoAdFlag.
            if (getIsVip() || isNoAdTime || isMemberDrama || shenHeMode == 1 || qsnMode) {
                // 如果是会员或者是会员剧，完全禁用视频流广告
                if (isNoAdTime) {
                    isNoAdFlag = true;
                }
                android.util.Log.i(TAG, "当前用户是VIP，禁用信息流广告");
                openPlayAd = false;
            } else {
                if (myOptions.containsKey("feed_ad")) {
                    // 获取推荐广告配置，但不立即添加到列表
                    JSONObject feedAdConfig = myOptions.getJSONObject("feed_ad");
                    openPlayAd = feedAdConfig.getIntValue("open_feed_ad") == 1;
                    mIsOpenCountdown = feedAdConfig.getBooleanValue("isOpenCountdown");
                    mCountDownTime = feedAdConfig.getIntValue("countDownTime");
                    adCodeId = feedAdConfig.getString("codeId");

                    // getString returns null when "codeId" is absent, so isEmpty throws here. The
                    // catch then returns an empty list.
                    if (!adCodeId.isEmpty()) {
                        adInterval = feedAdConfig.getIntValue("feed_ad_indexs");
                        if (feedAdConfig.containsKey("feed_ad_start")) {
                            adStart = feedAdConfig.getIntValue("feed_ad_start");
                        }
                        if (feedAdConfig.containsKey("feed_ad_remove")) {
                            isRemoveAdAfterUnlock = feedAdConfig.getIntValue("feed_ad_remove") == 1;
                        }
                    } else {
                        adCodeId = "";
                        openPlayAd = false;
                    }
                } else {
                    adCodeId = "";
                    openPlayAd = false;
                }
            }

            // 获取总集数
            int totalEpisodes = jsonArray.length();

            // 首先处理所有剧集数据
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject item = jsonArray.getJSONObject(i);
                // 从集数数据中直接获取集数，而不是使用索引
                int episodeNumber = item.optInt("sort", 1); // 默认第一集

                NewVideoInfo videoInfo = new NewVideoInfo();
                videoInfo.setVideoUrl(item.optString("url", ""));
                videoInfo.setEpisodeId(item.optInt("id", 0));
                videoInfo.setLikeNum(item.optInt("likedNum", 0));
                videoInfo.setShareNum(item.optInt("shareNum", 0));
                videoInfo.setCollectNum(item.optInt("collectNum", 0));
                videoInfo.setUnlockNeedKCoin(item.optInt("price", 100));

                // 设置为从1开始的实际集数
                videoInfo.setEpisodeNumber(episodeNumber);

                // 检查当前集是否在收藏列表中,如果在收藏列表中，设置为已收藏

                if (mIsLikeHistory.contains(episodeNumber)) {
                    videoInfo.setLiked(true);
                } else {
                    videoInfo.setLiked(false);
                }
                videoInfo.setSupportLandscape(mVideoInfo.isSupportLandscape());
                videoList.add(videoInfo);

                // 添加到映射表中
                episodeToPositionMap.put(episodeNumber, videoList.size() - 1);

                // 判断是否是广告插入点
                // 确保至少有一集视频在广告前面，且广告不是最后一项
                if (openPlayAd && episodeNumber >= adStart && (episodeNumber - adStart) % adInterval == 0) {
                    // 确保不是最后一个位置
                    if (episodeNumber < totalEpisodes) {
                        // The size after adding this episode is the index directly after it, so
                        // the ad lands right behind the episode.
                        adPositions.add(videoList.size()); // 记录广告应插入的位置
                    }
                }
            }

            // 如果需要显示广告，从后向前添加广告
            if (openPlayAd) {
                // 创建一个临时的映射表，用于存储更新后的映射
                Map<Integer, Integer> updatedMap = new HashMap<>();

                // 从后向前插入广告位置，这样不会影响前面已计算好的位置
                for (int i = adPositions.size() - 1; i >= 0; i--) {
                    int position = adPositions.get(i);
                    // 防御性编程：确认插入位置有效
                    if (isRemoveAdAfterUnlock) {
                        // With removal after unlock enabled, an ad already sitting at this index
                        // is not doubled.
                        if (position < videoList.size() && videoList.get(position).isAd()) {
                            continue; // 如果当前位置已经是广告，则跳过
                        }
                    }
                    NewAdVideoInfo adInfo = new NewAdVideoInfo();
                    adInfo.setAdCodeId(adCodeId);
                    // Ads are inserted from the last recorded position backwards, so positions
                    // recorded earlier in the list stay valid. For example, with adStart 5 and
                    // adInterval 3 in a 10-episode list, ads go after episodes 5 and 8. The ad at
                    // list index 8 goes in first, then the ad at index 5, and neither insert
                    // shifts the other's target.
                    videoList.add(position, adInfo);

                    // 更新映射表，将位置信息加1
                    for (Map.Entry<Integer, Integer> entry : episodeToPositionMap.entrySet()) {
                        int episodeNum = entry.getKey();
                        int originalPos = entry.getValue();
                        if (originalPos >= position) {
                            updatedMap.put(episodeNum, originalPos + 1);
                        } else {
                            updatedMap.put(episodeNum, originalPos);
                        }
                    }
                    // 替换旧的映射表
                    episodeToPositionMap = updatedMap;
                    // 为下一次迭代准备新的映射表
                    updatedMap = new HashMap<>(episodeToPositionMap);
                }
            }

            android.util.Log.i(TAG, "视频总数: " + videoList.size());
        } catch (Exception e) {
            android.util.Log.e(TAG, "解析myOptions失败", e);
        }

        return videoList;
    }


    /**
     * 检查并控制Banner广告显示
     * 根据集数配置决定是否显示Banner广告
     */
    private void checkAndControlBannerAd(int currentPosition) {
        // 如果审核中，不处理Banner广告
        if (shenHeMode == 1) {
            Log.i(TAG, "checkAndControlBannerAd 当前审核中，不显示Banner广告");
            return;
        }

        boolean isVip = getIsVip();

        if (isVip || qsnMode) {
            if (bannerView != null && bannerView.getVisibility() != View.GONE) {
                Log.i(TAG, "checkAndControlBannerAd 当前用户是VIP，隐藏banner广告 isVip: " + isVip + ", 青少年模式: " + qsnMode);
                bannerView.setVisibility(View.GONE);
            }
            return;
        }

        if (mBannerAdConfig == null || bannerView == null) {
            return;
        }

        // 检查是否开启了Banner广告
        int openBanner = mBannerAdConfig.getIntValue("open_banner");
        String codeId = mBannerAdConfig.getString("codeId");

        // A missing codeId gives null here, and isEmpty then throws.
        if (openBanner != 1 || codeId.isEmpty()) {
            // 如果关闭了Banner广告，确保隐藏
            if (bannerView.getVisibility() != View.GONE) {
                Log.i(TAG, "checkAndControlBannerAd banner广告配置为关闭状态，隐藏banner广告");
                bannerView.setVisibility(View.GONE);
            }
            return;
        }

        // 获取当前视频信息
        NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);
        if (videoInfo == null || videoInfo.isAd()) {
            return;
        }

        // 获取当前集数
        int currentEpisode = videoInfo.getEpisodeNumber();

        // 从配置中读取开始显示的集数索引
        int bannerStartIndex = mBannerAdConfig.getIntValue("banner_ad_indexs");

        Log.i(TAG, "checkAndControlBannerAd 检查banner广告显示: " +
                "当前集数=" + currentEpisode + ", 限制集数=" + bannerStartIndex);

        // 判断是否应该显示Banner广告
        if (currentEpisode >= bannerStartIndex) {
            // 当前集数大于等于配置的限制集数，显示Banner广告
            if (bannerView.getVisibility() != View.VISIBLE) {
                Log.i(TAG, "checkAndControlBannerAd 当前集数 " + currentEpisode + " 大于等于 " + bannerStartIndex + "，显示banner广告");
                bannerView.setVisibility(View.VISIBLE);

                // 加载Banner广告
                SJBannerAd.showBannerAd(SJActivity.getCurrentContext(), mBannerAdConfig, "openDramaDetailVC", bannerView);

            } else {
                Log.i(TAG, "checkAndControlBannerAd banner广告已经显示，无需重复显示");
            }
        } else {
            // 当前集数小于配置的限制集数，隐藏Banner广告
            if (bannerView.getVisibility() != View.GONE) {
                Log.i(TAG, "checkAndControlBannerAd 当前集数 " + currentEpisode + " 小于 " + bannerStartIndex + "，隐藏banner广告");
                bannerView.setVisibility(View.GONE);
            } else {
                Log.i(TAG, "checkAndControlBannerAd banner广告已经隐藏，无需重复隐藏");
            }
        }
    }

    /**
     * 根据集数获取对应的列表位置
     *
     * @param episodeId 集数
     * @return 对应的列表位置，如果找不到则返回一个安全的默认值
     */
    public int getPositionForEpisode(int episodeId) {
        // 首先从映射表中查找精确位置
        if (episodeToPositionMap != null && episodeToPositionMap.containsKey(episodeId)) {
            // The map already holds positions shifted for inserted ads, so this is the real
            // adapter index.
            int actualPosition = episodeToPositionMap.get(episodeId);
            android.util.Log.i(TAG, "getPositionForEpisode: 集数 " + episodeId + " 对应位置 " + actualPosition);
            return actualPosition;
        }

        // 如果映射表中没有，尝试通过遍历查找
        if (newVideoAdapter != null) {
            for (int i = 0; i < newVideoAdapter.getItemCount(); i++) {
                NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(i);
                if (videoInfo != null && !videoInfo.isAd() && videoInfo.getEpisodeNumber() == episodeId) {
                    android.util.Log.i(TAG, "getPositionForEpisode: 通过查找，集数 " + episodeId + " 对应位置 " + i);
                    // A scan hit is cached so later lookups for the same episode skip the scan.
                    episodeToPositionMap.put(episodeId, i); // 更新映射表
                    return i;
                }
            }
        }

        // 如果都找不到，回退到按集数估算位置
        android.util.Log.w(TAG, "getPositionForEpisode: 找不到集数 " + episodeId + " 的匹配位置，使用估算值");
        // The last fallback assumes no ads come before the episode, so it can point too early once
        // ads are inserted. Episode 0 or below maps to position 0.
        return Math.max(0, episodeId - 1); // 默认第一集在位置0
    }


    /**
     * 带指定秒数的显示倒计时UI
     *
     * @param seconds 倒计时秒数
     */
    public void showCountdownWithTime(int seconds) {
        if (countdownContainer == null || countdownSecondsText == null || shenHeMode == 1) {
            android.util.Log.e(TAG, "showCountdownWithTime 倒计时UI未初始化");
            return;
        }

        android.util.Log.i(TAG, "showCountdownWithTime 显示倒计时: " + seconds + "秒");

        // 直接显示容器，不需要动画效果
        if (countdownContainer.getVisibility() != View.VISIBLE) {
            countdownContainer.setVisibility(View.VISIBLE);
        }

        // The pager stays locked until the runnable finishes. Clearing the task without unlocking
        // leaves swiping disabled.
        lockViewPagerScroll(true);
        // 清除可能存在的旧Runnable
        clearCountdownTask();

        // 创建新的Handler
        countdownHandler = new Handler();

        // The count is kept in a one-element array so the anonymous runnable can change it.
        final int[] remainingSeconds = new int[]{seconds};

        // 创建新的Runnable
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (remainingSeconds[0] > 1) {
                    remainingSeconds[0]--;
                    updateCountdownText(remainingSeconds[0]);
                    countdownHandler.postDelayed(this, 1000); // 每秒更新一次
                } else {
                    // 倒计时结束
                    if (countdownSecondsText != null) {
                        countdownSecondsText.setText("上滑继续观看");
                    }
                    lockViewPagerScroll(false);
                    android.util.Log.i(TAG, "倒计时结束，更新文本并解锁滑动");
                }
            }
        };

        // 立即开始倒计时
        countdownHandler.post(countdownRunnable);
    }

    /**
     * 清除倒计时任务
     */
    private void clearCountdownTask() {
        if (countdownHandler != null && countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
            android.util.Log.i(TAG, "clearCountdownTask 清除倒计时任务");
        }
    }

    /**
     * 更新倒计时文本
     */
    private void updateCountdownText(int seconds) {
        android.util.Log.i(TAG, "updateCountdownText 更新倒计时文本: 剩余秒数 = " + seconds);

        // The text is skipped once the fragment is detached, but the runnable still reschedules
        // until it ends.
        if (countdownSecondsText == null || !isAdded()) {
            return;
        }

        // 使用try-catch防止可能的异常导致Runnable停止
        try {
            countdownSecondsText.setText(seconds + "秒 上滑继续观看");
        } catch (Exception e) {
            android.util.Log.e(TAG, "更新倒计时文本失败", e);
        }
    }

    /**
     * 锁定或解锁ViewPager2滑动
     * 在播放广告时禁止用户上滑
     *
     * @param lock true表示锁定滑动，false表示解锁滑动
     */
    public void lockViewPagerScroll(boolean lock) {
        android.util.Log.i(TAG, "lockViewPagerScroll 锁定ViewPager2滑动: " + lock);
        if (mViewPager2 != null) {
            try {
                boolean canScroll = !lock;
                mViewPager2.setUserInputEnabled(canScroll);
            } catch (Exception e) {
                android.util.Log.e(TAG, "设置ViewPager2滑动状态失败", e);
            }
        }
    }

    public void pausePlay() {
        android.util.Log.i(TAG, "pausePlay 暂停视频播放");
        if (mViewPager2 == null || newVideoAdapter == null) {
            android.util.Log.e(TAG, "pausePlay 视图或适配器为空，无法暂停");
            return;
        }

        try {
            int currentPosition = mViewPager2.getCurrentItem();
            // ViewPager2 keeps its RecyclerView as child 0, which is the only way to reach the
            // current view holder.
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            if (recyclerView != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
                if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                    NewVideoAdapter.VideoViewHolder videoViewHolder = (NewVideoAdapter.VideoViewHolder) viewHolder;
                    videoViewHolder.pauseVideo(); // 调用VideoViewHolder的pauseVideo方法暂停视频
                } else {
                    android.util.Log.w(TAG, "pausePlay 当前ViewHolder不是VideoViewHolder类型");
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "pausePlay 暂停视频失败", e);
        }
    }

    public void showDialogAd() {
        android.util.Log.i(TAG, "showDialogAd 显示自定义插屏广告");
        if (shenHeMode == 1) {
            android.util.Log.i(TAG, "showDialogAd 当前审核中，不显示插屏广告");
            return;
        }

        if (mPauseAdConfig == null || !mOpenPauseAd) {
            android.util.Log.e(TAG, "showDialogAd 当前自定义插屏广告配置为空或关闭状态，不显示插屏广告");
            return;
        }
        // The interstitial is shown only after it is marked loaded. Otherwise this call does
        // nothing.
        if (mInterstitialAd != null && isInterstitialAdLoaded) {
            mInterstitialAd.showInterstitialAd();
        } else {
            android.util.Log.i(TAG, "showDialogAd 插屏广告未加载或已被销毁，尝试重新加载");

        }
    }

    private FrameLayout bannerView;

    private JSONObject mBannerAdConfig;


    private int shenHeMode = 0;

    // 青少年模式状态
    private Boolean qsnMode = false;


    // 是否开启倒计时
    private boolean mIsOpenCountdown = false;

    private boolean isNoAdFlag = false; // 标记是否处于免广告状态

    // 跟踪Banner广告加载失败的重试次数，使用Map存储每个位置的重试次数
    private final Map<Integer, Integer> bannerReloadAttempts = new HashMap<>();

    // 存储Banner广告重新加载的Handler和Runnable，以便在回调时可以取消和清理
    private final List<Handler> bannerReloadHandlers = new ArrayList<>();
    private final List<Runnable> bannerReloadRunnables = new ArrayList<>();

    /**
     * Retries a failed banner after 3 seconds, at most 5 times for each pager position. The counts
     * are never reset here, so a position that used up its retries stays without reloads.
     */
    public void bannerAdLoadError() {
        hideBannerAdIfNeeded();
        // 获取当前位置，用于记录重试次数
        int currentPosition = mViewPager2.getCurrentItem();
        int retryCount = 0;
        if (bannerReloadAttempts.containsKey(currentPosition)) {
            retryCount = bannerReloadAttempts.get(currentPosition);
        }

        retryCount++;
        bannerReloadAttempts.put(currentPosition, retryCount);

        // This check runs after the increment, so the 6th failure at a position stops the retries.
        // That gives 5 reloads in total.
        if (retryCount > 5) {
            android.util.Log.i(TAG, "bannerAdLoadError: 已达到最大重试次数(5)，不再重新加载banner广告");
            return;
        }

        android.util.Log.i(TAG, "bannerAdLoadError: 第" + retryCount + "次尝试重新加载banner广告（最多5次）");
        Handler bannerReloadHandler = new Handler();
        Runnable bannerReloadRunnable = new Runnable() {
            @Override
            public void run() {
                android.util.Log.i(TAG, "bannerAdLoadError: 3秒后重新加载banner广告");
                // 检查是否为VIP用户
                boolean isVip = getIsVip();

                if (isVip || qsnMode) {
                    if (bannerView != null && bannerView.getVisibility() != View.GONE) {
                        android.util.Log.i(TAG, "bannerAdLoadError 当前用户是VIP，隐藏banner广告 isVip: " + isVip + ", 青少年模式: " + qsnMode);
                        bannerView.setVisibility(View.GONE);
                    }
                    return;
                }

                // 确认Fragment仍然可用
                if (!isAdded() || isDetached() || isRemoving() || getActivity() == null) {
                    android.util.Log.i(TAG, "bannerAdLoadError: Fragment已销毁，取消加载banner广告");
                    return;
                }

                // 重新加载banner广告
                if (bannerView != null && mBannerAdConfig != null) {
                    // 获取当前集数信息
                    int currentPos = mViewPager2.getCurrentItem();
                    NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(currentPos);
                    if (videoInfo == null) {
                        android.util.Log.w(TAG, "bannerAdLoadError: 当前位置视频信息为空，取消Banner广告加载");
                        return;
                    }
                    // 获取当前集数
                    int currentEpisode = videoInfo.getEpisodeNumber();

                    // 从配置中读取开始显示的集数索引
                    int bannerStartIndex = mBannerAdConfig.getIntValue("banner_ad_indexs");

                    // 检查当前集数是否满足显示条件
                    if (currentEpisode < bannerStartIndex) {
                        android.util.Log.i(TAG, "bannerAdLoadError: 当前集数 " + currentEpisode +
                                " 小于配置的 " + bannerStartIndex + "，不重新加载banner广告");
                        return;
                    }

                    bannerView.setVisibility(View.VISIBLE);
                    SJBannerAd.showBannerAd(SJActivity.getCurrentContext(), mBannerAdConfig, "openDramaDetailVC", bannerView);
                    android.util.Log.i(TAG, "bannerAdLoadError: 已重新加载banner广告");
                }
            }
        };

        // 保存Handler和Runnable引用以便后续可以取消
        bannerReloadHandlers.add(bannerReloadHandler);
        bannerReloadRunnables.add(bannerReloadRunnable);

        bannerReloadHandler.postDelayed(bannerReloadRunnable, 3000);
    }

}
