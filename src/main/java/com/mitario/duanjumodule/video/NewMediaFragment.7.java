package com.mitario.duanjumodule.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.SJWebViewManager;
import com.mitario.duanjumodule.ads.NewSJRewardVideoAd;
import com.mitario.duanjumodule.ads.RewardAdLoadingDialog;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class NewMediaFragment extends DialogFragment {

    public Context mContext;
    public ViewPager2 mViewPager2;
    public NewVideoAdapter newVideoAdapter;

    // 当前播放位置
    private int mCurrentPosition = -1;

    // 上下文和布局
    private Activity mActivity;
    private RelativeLayout contentView;

    // 推荐剧集列表
    private final ArrayList<NewVideoInfo> mCommandVideoList = new ArrayList<>();

    // 集数到位置的映射
    private Map<Integer, Integer> episodeToPositionMap = new HashMap<>();
    // 激励广告位ID
    private String rewardAdCodeId = "";

    // 当前视频ID
    private int currentVideoId = 0;

    // 配置参数
    private int shenHeMode = 0;              // 审核模式
    private boolean isOpenLongPlaySpeed = false;  // 长播速开关
    private float longPlaySpeed = 2.0f;      // 长播速度
    private boolean showFiliNum;

    public int getShenHeMode() {
        return shenHeMode;
    }

    private NewVideoExitDialog mNewVideoExitDialog;

    // Banner广告的延迟重载任务
    private final List<Handler> bannerReloadHandlers;
    private final List<Runnable> bannerReloadRunnables;
    private org.json.JSONArray mEpisodeList;

    private boolean mIsFirstBackPress = false;

    private RewardAdLoadingDialog mRewardAdLoadingDialog;

    // 免广告倒计时容器
    private LinearLayout countdownContainer;

    private NewVideoInfo mVideoInfo;

    // 一键登录开关
    private int openOnekeyLogin;

    // 无Banner时的VIP容器
    private LinearLayout noBannerVipContainer;

    // 底部广告区域
    private FrameLayout bannerView;

    /**
     * 用户随机看一部其他的剧，这样来更换剧集
     */
    public void randomAnotherVideo() {
        // Picks a different recommended series at random and switches to it; does nothing when the
        // recommendation list is empty or holds only the series now playing.
        Log.i("NewMediaFragment", "randomAnotherVideo \u968f\u673a\u5207\u6362\u4e00\u90e8\u5267");

        // 检查推荐剧集列表有效性
        if (mCommandVideoList.isEmpty()) {
            Log.e("NewMediaFragment", "randomAnotherVideo: \u968f\u673a\u5267\u96c6\u5217\u8868\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5207\u6362");
            return;
        }

        // 推荐列表只有当前剧集时不切换
        if (mCommandVideoList.size() == 1 && mCommandVideoList.get(0).getVideoId() == currentVideoId) {
            Log.i("NewMediaFragment", "randomAnotherVideo: \u63a8\u8350\u5217\u8868\u53ea\u6709\u5f53\u524d\u6b63\u5728\u64ad\u653e\u7684\u5267\u96c6\uff0c\u4e0d\u8fdb\u884c\u5207\u6362");
            return;
        }

        // 增加多次尝试机制，确保找到不同的剧集
        int maxAttempts = 3;  // 最大尝试次数
        int attempts = 0;
        NewVideoInfo selectedVideo = null;

        // 先尝试随机找多次，不用去识别到底有几个剧集
        while (attempts < maxAttempts) {
            // At most three random draws, so with few candidates the draw can keep landing on the
            // current series or on one whose isPlay() is false; the list size is never counted
            // first.
            Random random = new Random();
            int randomIndex = random.nextInt(mCommandVideoList.size());
            selectedVideo = mCommandVideoList.get(randomIndex);
            attempts++;

            // 如果找到不同的剧集且可播放，就使用它
            if (selectedVideo.getVideoId() != currentVideoId && selectedVideo.isPlay()) {
                break;
            }
        }

        // 如果多次尝试仍然找不到不同的剧集，顺序选择下一个
        if (selectedVideo != null && selectedVideo.getVideoId() == currentVideoId && mCommandVideoList.size() > 1) {
            // Sequential fallback applies only when the last draw is still the current series; a
            // different but unplayable draw is not replaced here.
            Log.i("NewMediaFragment", "randomAnotherVideo: \u591a\u6b21\u968f\u673a\u4ecd\u9009\u5230\u5f53\u524d\u5267\u96c6\uff0c\u5c1d\u8bd5\u987a\u5e8f\u9009\u62e9");
            // 找到当前剧集的位置
            int currentIndex = -1;
            for (int i = 0; i < mCommandVideoList.size(); i++) {
                if (mCommandVideoList.get(i).getVideoId() == currentVideoId) {
                    currentIndex = i;
                    break;
                }
            }

            // 选择下一个剧集
            if (currentIndex != -1) {
                // Wraps to the first entry, e.g. with 4 entries and the current series at index 3,
                // nextIndex = (3 + 1) % 4 = 0.
                int nextIndex = (currentIndex + 1) % mCommandVideoList.size();
                selectedVideo = mCommandVideoList.get(nextIndex);
            }
        }

        // 检查是否仍为当前剧集
        if (selectedVideo.getVideoId() == currentVideoId) {
            // 最坏情况，如果仍然找不到不同的剧集，显示提示并继续播放当前剧集
            Log.w("NewMediaFragment", "randomAnotherVideo: \u65e0\u6cd5\u627e\u5230\u4e0d\u540c\u7684\u5267\u96c6\uff0c\u5c06\u7ee7\u7eed\u64ad\u653e\u5f53\u524d\u5267\u96c6");
        }

        // By this point selectedVideo is non-null because the loop ran at least once on a
        // non-empty list; it may still equal the current series, which the log marks.
        Log.i("NewMediaFragment", "randomAnotherVideo: \u968f\u673a\u9009\u62e9\u5267\u96c6ID=" + selectedVideo.getVideoId() + ", \u6807\u9898=" + selectedVideo.getTitle() +
                (selectedVideo.getVideoId() == currentVideoId ? " (\u4e0e\u5f53\u524d\u5267\u96c6\u76f8\u540c)" : ""));

        // 切换到选中的视频
        showOtherVideo(selectedVideo.getVideoId()); // 用户在播放中切换剧集
    }

    /**
     * 获取当前视频信息
     *
     * @return 当前视频信息对象
     */
    public NewVideoInfo getCurrentVideoInfo() {
        return mVideoInfo;
    }

    public void setBuyOutVideo() {
        ArrayList<Integer> unlockedEpisodes = new ArrayList<>();
        // A single -1 entry is the marker stored for a bought-out series, in place of a list of
        // individual unlocked episode numbers.
        unlockedEpisodes.add(-1);
        mVideoInfo.setUnlockedEpisodes(unlockedEpisodes);
    }

    public void setCurrentVideoCollect(boolean isCollect) {
        mVideoInfo.setCollected(isCollect);
    }

    public boolean getShowFiliNum(){
        return showFiliNum;
    }

    public boolean getOpenLongPlaySpeed() {
        return isOpenLongPlaySpeed;
    }

    public float getLongPlaySpeed() {
        return longPlaySpeed;
    }

    public int getOpenOnekeyLogin() {
        return openOnekeyLogin;
    }

    private void setFullscreen(Dialog dialog) {
        // Lays content out behind the status and navigation bars; IMMERSIVE_STICKY lets swiped-in
        // bars hide again on their own.
        Objects.requireNonNull(dialog.getWindow()).getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setNavigationStatusColor(dialog);
    }

    private void setNavigationStatusColor(Dialog dialog) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the transparent bar colors below to
        // take effect.
        Objects.requireNonNull(dialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    private void setAndroidNativeLightStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * 在内容布局中添加WebView
     *
     * @param activity   调用方Activity
     * @param configJson WebView配置JSON
     * @param url        WebView加载的URL地址
     * @return SJWebViewManager返回的结果
     */
    public JSONObject addWebView(Activity activity, JSONObject configJson, String url) {
        boolean isPreload = false;
        // Always passes isPreload = false and uses mActivity, not the activity argument, so the
        // WebView is added to contentView of the fragment's own activity.
        return SJWebViewManager.addWebView(isPreload, mActivity, contentView, configJson, url);
    }

    /**
     * 控制Banner区域VIP按钮显示/隐藏
     *
     * @param isOpen 是否显示VIP按钮
     */
    public void showBannerVipBtn(boolean isOpen) {
        Log.i("NewMediaFragment", "showBannerVipBtn \u63a7\u5236Banner\u533a\u57dfVIP\u6309\u94ae\u663e\u793a/\u9690\u85cf\uff1a" + isOpen);
    }

    /**
     * 控制Banner区域提示显示/隐藏
     */
    public void showBannerNoTip(boolean isMustTip) {
        Log.i("NewMediaFragment", "showBannerNoTip \u63a7\u5236Banner\u533a\u57df\u63d0\u793a\u663e\u793a/\u9690\u85cf\uff1a" + isMustTip);
    }

    public void webViewError(int code) {
        Log.e("NewMediaFragment", "webViewError \u4ea7\u751f\u4e86\u9519\u8bef \u89e3\u9501\u6309\u94ae \u9690\u85cf");
    }

    /**
     * VIP支付成功后清理所有广告的专用方法
     * 当VIP支付成功后调用，确保清除所有类型的广告
     * @param pagePosition 为1时同时清理Banner广告
     */
    public void cleanAdsAfterVipPayment(int pagePosition) {
        Log.i("NewMediaFragment", "cleanAdsAfterVipPayment: VIP\u652f\u4ed8\u6210\u529f\uff0c\u6e05\u7406\u6240\u6709\u5e7f\u544a");

        try {
            // 1. 清理Banner广告资源
            if(pagePosition ==1) {
                if (bannerView != null) {
                    if (bannerView.getVisibility() == View.VISIBLE) {
                        bannerView.setVisibility(View.GONE);
                        // Views are removed only if the banner was visible; a banner already
                        // hidden keeps its child views.
                        bannerView.removeAllViews();
                    }
                }
                if (noBannerVipContainer != null) {
                    if (noBannerVipContainer.getVisibility() == View.VISIBLE) {
                        noBannerVipContainer.setVisibility(View.GONE);
                    }
                }
                // 清除所有Banner广告的延迟重载任务
                for (int i = 0; i < bannerReloadHandlers.size(); i++) {
                    Handler handler = bannerReloadHandlers.get(i);
                    Runnable runnable = bannerReloadRunnables.get(i);
                    if (handler != null && runnable != null) {
                        handler.removeCallbacks(runnable);
                        Log.i("NewMediaFragment", "cleanAdsAfterVipPayment: \u6e05\u9664Banner\u5e7f\u544a\u5ef6\u8fdf\u91cd\u8f7d\u4efb\u52a1");
                    }
                }
                // Clearing both lists after removing callbacks keeps the pairing valid for reloads
                // registered later.
                bannerReloadHandlers.clear();
                bannerReloadRunnables.clear();
            }
            // 2. 清理倒计时容器
            if (countdownContainer != null) {
                if (countdownContainer.getVisibility() == View.VISIBLE) {
                    countdownContainer.setVisibility(View.GONE);
                }
            }

            // 3. 停止倒计时任务
            clearCountdownTask();

            // 4. 解除ViewPager滑动锁定
            lockViewPagerScroll(false);

            // 5. 刷新视频列表，移除所有广告类型的视频项
            refreshVideoListWithoutAds();

            Log.i("NewMediaFragment", "cleanAdsAfterVipPayment: \u5e7f\u544a\u6e05\u7406\u5b8c\u6210");

        } catch (Exception e) {
            Log.e("NewMediaFragment", "cleanAdsAfterVipPayment: \u6e05\u7406\u5e7f\u544a\u51fa\u9519", e);
        }
    }

    /**
     * 清理广告后，刷新视频列表
     */
    public void refreshVideoListWithoutAds() {
        // Rebuilds the pager with ad items filtered out and tries to keep the user on the same
        // episode; returns at once if adapter or pager is not ready.
        if (newVideoAdapter == null || mViewPager2 == null) return;

        try {
            int currentPosition = mViewPager2.getCurrentItem();
            Log.i("NewMediaFragment", "refreshVideoListWithoutAds: currentPosition = " + currentPosition + ", itemCount = " + newVideoAdapter.getItemCount());
            // 记录当前播放的视频信息
            NewVideoInfo currentVideoInfo = null;

            // A currentPosition outside the adapter range leaves currentVideoInfo null, so no
            // position is restored after the rebuild.
            if (currentPosition >= 0 && currentPosition < newVideoAdapter.getItemCount()) {
                currentVideoInfo = newVideoAdapter.getVideoInfoAt(currentPosition);

                Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u5f53\u524d\u89c6\u9891\u4fe1\u606f = " + (currentVideoInfo != null ? currentVideoInfo.toString() : "null"));

                // 如果当前视频为空或是广告，则跳转到下一个有效视频
                if (currentVideoInfo == null || currentVideoInfo.isAd()) {

                    Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u5f53\u524d\u89c6\u9891\u662f\u5e7f\u544a\uff0c\u5c1d\u8bd5\u67e5\u627e\u6700\u8fd1\u7684\u6709\u6548\u89c6\u9891");

                    // 查找最近的有效视频
                    boolean foundValidVideo = false;
                    // The search bound is the series' total episode count, not the adapter item
                    // count; getVideoInfoAt is relied on to return null past the end instead of
                    // throwing.
                    for (int i = currentPosition; i < mVideoInfo.getTotalEpisodeNumber(); i++) {
                        NewVideoInfo nextVideo = newVideoAdapter.getVideoInfoAt(i);
                        if (nextVideo != null && !nextVideo.isAd()) {
                            currentVideoInfo = nextVideo;
                            foundValidVideo = true;
                            break;
                        }
                    }

                    if (!foundValidVideo) {
                        // 没有找到有效视频
                        currentVideoInfo = null;
                    }
                } else {
                    Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u5f53\u524d\u89c6\u9891\u4e0d\u662f\u5e7f\u544a\uff0c\u8bb0\u5f55\u5f53\u524d\u89c6\u9891\u4fe1\u606f");
                }
            }

            // 创建新的视频列表（过滤所有类型的广告）
            List<NewVideoInfo> newVideoList = new ArrayList<>();
            for (int i = 0; i < newVideoAdapter.getItemCount(); i++) {
                NewVideoInfo videoInfo = newVideoAdapter.getVideoInfoAt(i);
                if (videoInfo != null && !videoInfo.isAd()) {
                    // 添加所有非广告类型的视频
                    newVideoList.add(videoInfo);
                }
            }

            // 更新集数到位置的映射
            episodeToPositionMap.clear();
            for (int i = 0; i < newVideoList.size(); i++) {
                episodeToPositionMap.put(newVideoList.get(i).getEpisodeNumber(), i);
            }
            // 释放所有活跃播放器
            newVideoAdapter.pauseAllPlayers();
            Log.i("NewMediaFragment", "refreshVideoListWithoutAds: releaseAllPlayers \u91ca\u653e\u89c6\u9891\u64ad\u653e\u5668\u8d44\u6e90");
            newVideoAdapter.releaseAllPlayers();
            // 设置新列表到适配器
            newVideoAdapter = new NewVideoAdapter(newVideoList);
            newVideoAdapter.setFragment(this);
            newVideoAdapter.setViewPager2(mViewPager2);
            mViewPager2.setAdapter(newVideoAdapter);
            // 恢复播放位置
            if (currentVideoInfo != null) {
                // 找到当前视频在新列表中的位置
                int newPosition = getPositionForEpisode(currentVideoInfo.getEpisodeNumber());
                Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u6062\u590d\u64ad\u653e\u4f4d\u7f6e\uff0c\u5f53\u524d\u96c6\u6570=" +
                        currentVideoInfo.getEpisodeNumber() + ", \u65b0\u4f4d\u7f6e=" + newPosition);
                if (newPosition >= 0 && newPosition < newVideoList.size()) {
                    mViewPager2.setCurrentItem(newPosition, false); // 不使用平滑滚动
                    // 延迟更新播放状态
                    new Handler().postDelayed(() -> handlePageSelection(newPosition), 200);
                }
            } else {
                Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u65e0\u6cd5\u6062\u590d\u64ad\u653e\u4f4d\u7f6e\uff0c\u5f53\u524d\u89c6\u9891\u4fe1\u606f\u4e3anull");
            }

            Log.i("NewMediaFragment", "refreshVideoListWithoutAds: \u89c6\u9891\u5217\u8868\u5237\u65b0\u5b8c\u6210\uff0c\u79fb\u9664\u4e86\u6240\u6709\u5e7f\u544a\u9879");

        } catch (Exception e) {
            Log.e("NewMediaFragment", "refreshVideoListWithoutAds: \u5237\u65b0\u89c6\u9891\u5217\u8868\u51fa\u9519", e);
        }
    }

    public void ShowExitDialog() {
        Log.i("NewMediaFragment", "ShowExitDialog \u663e\u793a\u9000\u51fa\u786e\u8ba4\u5bf9\u8bdd\u6846");
        // Resets the back-press flag so the next back press after the dialog is counted afresh.
        mIsFirstBackPress = false;
        // 准备随机分集信息
        List<NewVideoInfo> randomEpisodes = new ArrayList<>();
        if (!mCommandVideoList.isEmpty()) {
            // 复制列表以避免修改原始列表
            List<NewVideoInfo> candidateVideoList = new ArrayList<>(mCommandVideoList);

            // 移除当前正在播放的剧集
            candidateVideoList.removeIf(video -> video.getVideoId() == currentVideoId);

            // 限制推荐列表最多3个
            int maxRecommend = 3;
            int recommendCount = Math.min(candidateVideoList.size(), maxRecommend);

            if (recommendCount > 0) {
                // 随机推荐，不排序
                Random random = new Random();
                // Draws without replacement, so up to three distinct series; e.g. 5 candidates
                // give 3, 2 candidates give 2.
                while (randomEpisodes.size() < maxRecommend && !candidateVideoList.isEmpty()) {
                    int randomIndex = random.nextInt(candidateVideoList.size());
                    NewVideoInfo selectedVideo = candidateVideoList.get(randomIndex);
                    randomEpisodes.add(selectedVideo);
                    candidateVideoList.remove(randomIndex);
                }
            }
        }

        // 如果对话框尚未初始化，则初始化
        if (mNewVideoExitDialog == null) {
            // The dialog is created only once; later calls reuse it with the recommendations
            // chosen the first time, so newly drawn randomEpisodes are ignored until
            // closeExitDialog nulls the field.
            mNewVideoExitDialog = new NewVideoExitDialog(mContext, randomEpisodes);
        }
        if (mNewVideoExitDialog.isShowing()) {
            // Dismissing before show re-shows an already open dialog rather than stacking a second
            // one.
            mNewVideoExitDialog.dismiss();
        }

        // 显示对话框
        mNewVideoExitDialog.show();
    }

    private void closeExitDialog() {
        if (this.mNewVideoExitDialog != null && this.mNewVideoExitDialog.isShowing()) {
            this.mNewVideoExitDialog.dismiss();
            // 将对话框引用置为null，以便下次调用时重新创建
            this.mNewVideoExitDialog = null;
        }
    }

    /**
     * 支付完成后刷新视频播放器状态
     */
    public void PayCompleteVIP() {
        // 重新处理当前页面的视频，确保UI状态更新
        handlePageSelection(mCurrentPosition);
    }

    public void PayCompleteKCoin() {
        // 重新处理当前页面的视频，确保UI状态更新
        handlePageSelection(mCurrentPosition);
    }

    public void PayCompleteBuyOut() {
        // 重新处理当前页面的视频，确保UI状态更新
        handlePageSelection(mCurrentPosition);
    }

    /**
     * 支付失败，显示广告解锁提示面板
     */
    public void payFailAndShowAdUnlock() {
        try {
            // 直接使用mViewPager2显示广告解锁面板，不重新初始化视频列表
            if (mViewPager2 == null) {
                Log.e("NewMediaFragment", "payFailAndShowAdUnlock: mViewPager2\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u663e\u793a\u5e7f\u544a\u89e3\u9501\u63d0\u793a");
                return;
            }
            
            // 获取RecyclerView
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            // 获取当前显示的ViewHolder
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(mCurrentPosition);
            if (viewHolder instanceof NewVideoAdapter.VideoViewHolder) {
                // 显示广告解锁提示面板
                ((NewVideoAdapter.VideoViewHolder) viewHolder).showAdUnlockPanel();
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "payFailAndShowAdUnlock: \u663e\u793a\u5e7f\u544a\u89e3\u9501\u63d0\u793a\u5931\u8d25", e);
        }
    }

    /**
     * 重新初始化剧集列表，恢复广告项
     * @param targetEpisodeNumber 目标剧集的集数
     */
    private void reInitEpisodesWithAds(int targetEpisodeNumber) {
        Log.i("NewMediaFragment", "reInitEpisodesWithAds: \u91cd\u65b0\u521d\u59cb\u5316\u5267\u96c6\u5217\u8868\uff0c\u6062\u590d\u5e7f\u544a\uff0c\u76ee\u6807\u96c6\u6570: " + targetEpisodeNumber);
        
        try {
            // 1. 释放视频播放器资源
            if (newVideoAdapter != null) {
                // 释放所有活跃播放器
                newVideoAdapter.pauseAllPlayers();
                Log.i("NewMediaFragment", "reInitEpisodesWithAds: releaseAllPlayers \u91ca\u653e\u89c6\u9891\u64ad\u653e\u5668\u8d44\u6e90");
                newVideoAdapter.releaseAllPlayers();
            }
            
            // 2. 清除集数到位置的映射
            episodeToPositionMap.clear();
            
            // 3. 提取原始视频数据（包含广告）
            List<NewVideoInfo> newVideoList = extractVideoData(mEpisodeList);
            
            // 4. 重新设置适配器和ViewPager
            newVideoAdapter = new NewVideoAdapter(newVideoList);
            newVideoAdapter.setFragment(this);
            newVideoAdapter.setViewPager2(mViewPager2);
            mViewPager2.setAdapter(newVideoAdapter);
            
            // 5. 计算目标位置
            int targetPosition = getPositionForEpisode(targetEpisodeNumber);
            
            Log.i("NewMediaFragment", "reInitEpisodesWithAds: \u76ee\u6807\u96c6\u6570: " + targetEpisodeNumber + ", \u5bf9\u5e94\u65b0\u4f4d\u7f6e: " + targetPosition + ", \u603b\u9879\u76ee\u6570: " + newVideoList.size());
            
            // 6. 跳转到目标位置并初始化
            if (targetPosition >= 0 && targetPosition < newVideoList.size()) {
                mViewPager2.setCurrentItem(targetPosition, false); // 不使用平滑滚动
                new Handler().postDelayed(() -> handlePageSelection(targetPosition), 200);
            } else {
                // 如果找不到目标位置，使用默认位置
                Log.e("NewMediaFragment", "reInitEpisodesWithAds: \u65e0\u6cd5\u627e\u5230\u76ee\u6807\u4f4d\u7f6e\uff0c\u4f7f\u7528\u9ed8\u8ba4\u4f4d\u7f6e0");
                mViewPager2.setCurrentItem(0, false);
                new Handler().postDelayed(() -> handlePageSelection(0), 200);
            }
            
        } catch (Exception e) {
            Log.e("NewMediaFragment", "reInitEpisodesWithAds: \u91cd\u65b0\u521d\u59cb\u5316\u89c6\u9891\u5217\u8868\u5931\u8d25", e);
        }
    }
    private void showRewardAdLoadingDialog() {
        if (mContext == null || getActivity() == null) {
            Log.e("NewMediaFragment", "showRewardAdLoadingDialog: \u4e0a\u4e0b\u6587\u65e0\u6548\uff0c\u65e0\u6cd5\u663e\u793a\u6fc0\u52b1\u5e7f\u544a");
            return;
        }
        try {
            // 显示加载中对话框
            if (mRewardAdLoadingDialog == null) {
                mRewardAdLoadingDialog = new RewardAdLoadingDialog(mContext);
            }
            // Skips showing while the activity is finishing, since a dialog cannot be attached to
            // a window that is going away.
            if (!mRewardAdLoadingDialog.isShowing() && !getActivity().isFinishing()) {
                mRewardAdLoadingDialog.show();
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "showRewardAdLoadingDialog \u663e\u793a\u6fc0\u52b1\u5e7f\u544a\u52a0\u8f7d\u5bf9\u8bdd\u6846\u5931\u8d25", e);
        }
    }

    private void hideRewardAdLoadingDialog() {
        if (mContext == null || getActivity() == null) {
            Log.e("NewMediaFragment", "hideRewardAdLoadingDialog: \u4e0a\u4e0b\u6587\u65e0\u6548\uff0c\u65e0\u6cd5\u663e\u793a\u6fc0\u52b1\u5e7f\u544a");
            return;
        }
        try {
            // 隐藏加载中对话框
            if (mRewardAdLoadingDialog != null && mRewardAdLoadingDialog.isShowing()) {
                mRewardAdLoadingDialog.dismiss();
            }
            if (newVideoAdapter != null) {
                // Clearing the adapter's pay dialog flag here lets a pay dialog open again once
                // the ad flow has ended.
                newVideoAdapter.ResetPayDialogFlag(); // 通知适配器重置支付对话框标志
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "hideRewardAdLoadingDialog \u9690\u85cf\u6fc0\u52b1\u5e7f\u544a\u52a0\u8f7d\u5bf9\u8bdd\u6846\u5931\u8d25", e);
        }
    }

    public void showRewardAd() {
        if (mContext == null || getActivity() == null) {
            Log.e("NewMediaFragment", "showRewardAd: \u4e0a\u4e0b\u6587\u65e0\u6548\uff0c\u65e0\u6cd5\u663e\u793a\u6fc0\u52b1\u5e7f\u544a");
            return;
        }

        // 在显示广告前进行内存清理
        if (newVideoAdapter != null && mViewPager2 != null) {
            // centerPosition is read but not passed on; recycleDistantViewHolders takes no
            // argument.
            int centerPosition = mViewPager2.getCurrentItem();

            // 执行内存回收，清理远离当前位置的ViewHolder
            recycleDistantViewHolders();

            Log.i("NewMediaFragment", "showRewardAd: \u663e\u793a\u6fc0\u52b1\u5e7f\u544a\u524d\uff0c\u5f3a\u5236\u8fdb\u884c\u5783\u573e\u56de\u6536");
            // System.gc() is only a request; the VM may ignore it.
            System.gc();
            // 记录当前内存使用情况
            UIUtils.logMemoryUsage("NewMediaFragment", "\u663e\u793a\u6fc0\u52b1\u5e7f\u544a\u524d\u6e05\u7406\u5185\u5b58");
        }

        // The loading dialog is shown before the ad call and is expected to be hidden by
        // hideRewardAdLoadingDialog once the ad flow reports back.
        showRewardAdLoadingDialog();

        JSONObject configJson = new JSONObject();
        configJson.put("codeId", rewardAdCodeId);
        // The ad is shown on SJActivity's current context, not on mContext, with the configured ad
        // slot ID under "codeId".
        NewSJRewardVideoAd.showRewardVideoAd(SJActivity.getCurrentContext(), configJson, null);
    }
}
