package com.mitario.duanjumodule.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;
import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.ads.NewSJInterstitialAd2;
import com.mitario.duanjumodule.recommend.DramaRecommendFragment;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMediaFragment extends DialogFragment {

    private static final String TAG = "NewMediaFragment";

    public static JSONObject myOptions;

    public ViewPager2 mViewPager2;

    public Context mContext;

    public NewVideoAdapter newVideoAdapter;

    private boolean isIap = false;
    
    private int mCurrentPosition = -1;

    private FrameLayout bottomLayout; // 底部布局容器

    private Activity mActivity;

    private NewSJInterstitialAd2 mInterstitialAd;

    private NewVideoInfo mVideoInfo;

    // 免广告结束时间戳（秒）
    private long noAdTime;

    // 激励广告奖励的免广告时长（分钟）
    private int rewardGetNoAdTime = 20;

    private boolean hasGetReward = false;

    private boolean isNoAdFlag = false;

    private boolean isInterstitialLandscape = false;

    private boolean isOpenRewardAd = false;

    private int rewardAdUnlockNumber = 0;

    // 0: 顺序解锁, 1: 跳集解锁
    private int rewardAdUnlockType = 1;

    private int currentVideoId = 0;

    private int continueTime;

    private boolean mIsFirstBackPress;

    private boolean mIsOpenComment;

    private boolean mIsOpenWxShare;

    private boolean mIsOpenWxPay;

    public void loadRewardAdError(JSONObject params){
        int code = params.getIntValue("code");
        String msg = params.getString("msg");
        Log.e(TAG, "loadRewardAdError 激励广告 SDK初始化失败，code："+code+"，msg："+msg);

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "loadRewardAdError: 上下文无效，无法显示激励广告");
            return;
        }

        hideRewardAdLoadingDialog();
    }

    public void loadRewardAdLoad(){
        Log.i(TAG, "loadRewardAdLoad 激励广告 加载激励视频广告成功");

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "loadRewardAdLoad: 上下文无效，无法显示激励广告");
            return;
        }

        hideRewardAdLoadingDialog();
    }

    public void getRewardAdEcpm(JSONObject params){
        Log.i(TAG, "getRewardAdEcpm 激励广告 获取激励广告收益");

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "loadRewardAdLoad: 上下文无效，无法显示激励广告");
            return;
        }

        callbackWeb(0,"myVideo","getEcpm",params,"获取激励广告收益");
    }

    public void onRewardAdAdShow(){
        Log.i(TAG, "onRewardAdAdShow 激励广告 激励视频广告展示");

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "onRewardAdAdShow: 上下文无效，无法显示激励广告");
            return;
        }

        hideRewardAdLoadingDialog();
    }

    public void onRewardAdAdClose(){
        Log.i(TAG, "onRewardAdAdClose 激励广告 激励视频广告关闭");

        // 检查Fragment是否仍然有效
        if (mContext == null || getActivity() == null) {
            Log.e(TAG, "onRewardAdAdClose: 上下文无效，无法显示激励广告");
            return;
        }

        // The reward flag is set only by onRewardAdVideoComplete or onRewardAdRewardVerify.
        // Closing before either fires grants nothing.
        if(!hasGetReward){
            Log.i(TAG, "onRewardAdAdClose 激励广告 没有领取奖励，关闭广告");
            return;
        }

        // The flag is cleared before granting, so the next ad starts unrewarded. In IAP mode a
        // reward unlocks episodes; otherwise it grants ad-free time.
        hasGetReward = false;

        if (isIap){
            adUnlockEpisode();
            return;
        }
        addNoAdTime();
    }

    /**
     * 广告激励解锁
     */
    void adUnlockEpisode(){
        // 获取当前剧集信息
        NewVideoInfo currentEpisodeInfo = getCurrentEpisodeInfo();
        if (currentEpisodeInfo == null) {
            Log.e(TAG, "unlockEpisodesWithRewardAd 当前剧集信息为空，无法解锁");
            return;
        }

        int currentEpisodeNumber = currentEpisodeInfo.getEpisodeNumber();
        int totalEpisodeNumber = mVideoInfo.getTotalEpisodeNumber();

        // 计算需要解锁的剧集列表
        List<Integer> episodesToUnlock = new ArrayList<>();

        // Any type other than 0 or 1 leaves the list empty, so the method returns without
        // unlocking.
        if (rewardAdUnlockType == 0) {
            // 顺序解锁模式：从当前最大已解锁集数的下一集开始解锁未解锁剧集
            Log.i(TAG, "unlockEpisodesWithRewardAd 顺序解锁模式，解锁集数: " + rewardAdUnlockNumber);
            
            // 获取当前最大已解锁集数
            ArrayList<Integer> unlockedEpisodes = mVideoInfo.getUnlockedEpisodes();
            // Starts at 0 so a list holding only non-positive numbers still yields 0. An empty or
            // null list falls back to the default unlock episode instead.
            int currentMaxUnlocked = 0;
            if (unlockedEpisodes != null && !unlockedEpisodes.isEmpty()) {
                for (int episodeNum : unlockedEpisodes) {
                    if (episodeNum > currentMaxUnlocked) {
                        currentMaxUnlocked = episodeNum;
                    }
                }
            } else {
                // 如果没有已解锁剧集，使用默认解锁集数
                currentMaxUnlocked = mVideoInfo.getDefaultUnlockEpisode();
            }
            
            Log.i(TAG, "unlockEpisodesWithRewardAd 当前最大已解锁集数: " + currentMaxUnlocked);
            
            // 从当前最大已解锁集数的下一集开始，逐个检查并解锁
            int unlockedCount = 0;
            int nextEpisodeToUnlock = currentMaxUnlocked + 1;
            
            // Sequential mode scans upward from the highest unlocked episode, skipping ones
            // already unlocked, until rewardAdUnlockNumber new episodes are collected or the last
            // episode is passed. E.g. max unlocked 5, 7 already unlocked, number 3, total 20: the
            // list is 6, 8, 9.
            while (unlockedCount < rewardAdUnlockNumber && nextEpisodeToUnlock <= totalEpisodeNumber) {
                // 检查当前集数是否已解锁
                if (!mVideoInfo.isEpisodeUnlocked(nextEpisodeToUnlock)) {
                    // 当前集数未解锁，添加到解锁列表
                    episodesToUnlock.add(nextEpisodeToUnlock);
                    unlockedCount++;
                    Log.i(TAG, "unlockEpisodesWithRewardAd 顺序解锁第" + nextEpisodeToUnlock + "集");
                } else {
                    Log.i(TAG, "unlockEpisodesWithRewardAd 第" + nextEpisodeToUnlock + "集已解锁，继续检查下一集");
                }
                
                // 移动到下一集
                nextEpisodeToUnlock++;
            }
            
            Log.i(TAG, "unlockEpisodesWithRewardAd 目标解锁" + rewardAdUnlockNumber + "集，实际准备解锁" + unlockedCount + "集");
        } else if (rewardAdUnlockType == 1) {
            // 跳集解锁模式：从当前剧集开始解锁
            Log.i(TAG, "unlockEpisodesWithRewardAd 跳集解锁模式，解锁集数: " + rewardAdUnlockNumber);

            // Jump mode counts from the episode being watched, itself included. Episodes past the
            // total or already unlocked are dropped, not replaced, so fewer than
            // rewardAdUnlockNumber may result. E.g. current 19, total 20, number 3: at most 19 and
            // 20.
            for (int i = 0; i < rewardAdUnlockNumber; i++) {
                int episodeToUnlock = currentEpisodeNumber + i;

                // 检查集数是否有效且未解锁
                if (episodeToUnlock <= totalEpisodeNumber && !mVideoInfo.isEpisodeUnlocked(episodeToUnlock)) {
                    episodesToUnlock.add(episodeToUnlock);
                }
            }
        }

        // Also reached when rewardAdUnlockNumber is 0 or negative. No toast and no page refresh
        // happen then.
        if (episodesToUnlock.isEmpty()) {
            Log.i(TAG, "unlockEpisodesWithRewardAd 没有需要解锁的剧集");
            return;
        }

        Log.i(TAG, "unlockEpisodesWithRewardAd 准备解锁集数: " + episodesToUnlock);

        // 批量解锁剧集
        for (int episodeNumber : episodesToUnlock) {
            // Each episode is passed false, and the page is refreshed once after the whole batch.
            unlockEpisode(episodeNumber, false);
        }

        // 显示解锁成功消息
        showUnlockSuccessMessage(episodesToUnlock);

        // 刷新当前页面以反映解锁状态
        handlePageSelection(mCurrentPosition);
    }

    /**
     * 显示解锁成功消息
     */
    private void showUnlockSuccessMessage(List<Integer> unlockedEpisodes) {
        String message;
        // The list is never empty here, because adUnlockEpisode returns early on an empty list.
        // With several entries the range shows only the first and last. Gaps left by skipped
        // episodes, such as 6, 8, 9, still read as 6-9.
        if (unlockedEpisodes.size() == 1) {
            message = "恭喜！成功解锁第" + unlockedEpisodes.get(0) + "集";
        } else {
            int firstEpisode = unlockedEpisodes.get(0);
            int lastEpisode = unlockedEpisodes.get(unlockedEpisodes.size() - 1);
            if (firstEpisode == lastEpisode) {
                message = "恭喜！成功解锁第" + firstEpisode + "集";
            } else {
                message = "恭喜！成功解锁第" + firstEpisode + "-" + lastEpisode + "集";
            }
        }

        final String finalMessage = message;
        
        // 确保在主线程中显示Toast，并添加异常处理
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                UIUtils.showToast(mContext, finalMessage);
            } catch (Exception e) {
                Log.e(TAG, "showUnlockSuccessMessage 显示Toast时发生异常", e);
            }
        });

        Log.i(TAG, "showUnlockSuccessMessage: " + message);
    }

    public void onRewardAdVideoComplete(){
        Log.i(TAG, "onRewardAdRewardVerify 激励广告 激励视频广告视频播放完成");
        // This and onRewardAdRewardVerify both set the same flag and skip if it is already set.
        // Whichever fires first wins, and one ad yields at most one reward at close.
        if(hasGetReward){
            Log.i(TAG, "onRewardAdRewardVerify 激励广告 已经领取过奖励，跳过");
            return;
        }
        hasGetReward = true;
    }

    public void onRewardAdVideoError(){
        Log.e(TAG, "onRewardAdVideoError 激励广告 激励视频广告视频播放错误");
    }

    public void onRewardAdRewardVerify(JSONObject params){
        Log.i(TAG, "onRewardAdRewardVerify 激励广告 激励视频广告奖励验证");
        if(hasGetReward){
            Log.i(TAG, "onRewardAdRewardVerify 激励广告 已经领取过奖励，跳过");
            return;
        }
        hasGetReward = true;
    }

    public boolean GetIsOpenRewardAd(){
        return isOpenRewardAd;
    }

    public int GetRewardAdUnlockNumber(){
        return rewardAdUnlockNumber;
    }

    public int GetRewardAdUnlockType(){
        return rewardAdUnlockType;
    }

    public boolean GetIsFirstBackPress(){
        return mIsFirstBackPress;
    }

    private void addNoAdTime(){
        JSONObject params = new JSONObject();
        params.put("addTime",rewardGetNoAdTime);
        // The web side is told the added minutes before the local end timestamp is updated.
        callbackWeb(0,"myVideo","addNoAdTime",params,"增加免广告时间");
        // Works in whole seconds. E.g. 20 minutes from now = 1700000000: 20 * 60 = 1200, so the
        // end is 1700001200.
        long currentTimestamp = System.currentTimeMillis()/1000;
        // The cast to long happens before the multiply, so the int minutes cannot overflow.
        long noAdTimeStamp = (long)rewardGetNoAdTime * 60;
        long noAdTimeEnd = currentTimestamp + noAdTimeStamp;
        Log.i(TAG, "addNoAdTime 增加免广告时间：" + rewardGetNoAdTime + "分钟，当前时间戳：" + currentTimestamp + "，免广告结束时间：" + noAdTimeEnd);
        noAdTime = noAdTimeEnd;
        isNoAdFlag = true;

        // 确保在主线程中显示Toast，并添加异常处理
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                UIUtils.showToast(mContext, "恭喜你获得"+rewardGetNoAdTime+"分钟免广告");
            } catch (Exception e) {
                Log.e(TAG, "addNoAdTime 显示Toast时发生异常", e);
            }
        });

        // Runs after noAdTime and isNoAdFlag are set, so ad cleanup sees the ad-free state.
        cleanAdsAfterVipPayment(2);
    }

    public boolean IsOpenWxShare(){
        return mIsOpenWxShare;
    }

    public boolean IsOpenComment(){
        return mIsOpenComment;
    }

    public boolean IsOpenWxPay(){
        return mIsOpenWxPay;
    }

    public int getContinueTime(){
        return continueTime;
    }

    public void clearContinueTime() {
        Log.i(TAG, "clearContinueTime: 清除续播时间");
        continueTime = 0;
    }

    public boolean getIsIap(){
        return isIap;
    }

    // 是否为横屏模式
    private boolean isLandscapeMode = false;

    /**
     * 设置当前是否为横屏模式
     */
    public void setLandscapeMode(boolean isLandscape) {
        this.isLandscapeMode = isLandscape;
    }

    /**
     * 是否为横屏模式
     */
    public boolean isLandscapeMode() {
        return isLandscapeMode;
    }

    /**
     * 切换横屏全屏模式
     * @param isLandscape true: 切换到横屏, false: 切换到竖屏
     */
    public boolean switchToLandscapeMode(boolean isLandscape) {
        // Only a request to go landscape is refused for an unsupported video. Going back to
        // portrait is always allowed. The return value is the mode actually in effect.
        if (!getCurrentVideoInfo().isSupportLandscape() && isLandscape){
            Log.e(TAG, "switchToLandscapeMode: 当前视频不支持横屏模式");
            return this.isLandscapeMode;
        }
        this.isLandscapeMode = isLandscape;
        if (isLandscape) {
            switchToLandscape();
        } else {
            switchToPortrait();
        }
        // The cached interstitial ad is tied to the orientation it was loaded for. When that
        // differs from the new mode, the ad is dropped and reloaded.
        if (isInterstitialLandscape != isLandscape) {
            mInterstitialAd = null;
            loadInterstitialAd();
        }
        return this.isLandscapeMode;
    }

    private void switchToLandscape(){
        if (getDialog() == null) {
            Log.e(TAG, "switchToLandscape: Dialog 是 空，无法切换到横屏模式");
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            Log.e(TAG, "switchToLandscape: Window 是 空，无法切换到横屏模式");
            return;
        }

        // 强制横屏 - 在Dialog模式下需要同时设置Activity
        // 设置全屏标志
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 在Dialog Fragment中，需要通过Activity来强制横屏
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // 设置沉浸式状态栏
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // 设置状态栏和导航栏透明
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // 隐藏底部布局
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void switchToPortrait() {
        if (getDialog() == null) {
            Log.e(TAG, "switchToLandscape: Dialog 是 空，无法切换到竖屏模式");
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            Log.e(TAG, "switchToLandscape: Window 是 空，无法切换到横屏模式");
            return;
        }

        // 竖屏
        // 清除全屏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 在Dialog Fragment中，需要通过Activity来强制竖屏
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 恢复竖屏
        Dialog dialog = getDialog();
        // The dialog was already checked for null above. The immersive flags set for landscape are
        // replaced with stable, light-status-bar flags.
        if (dialog != null) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            setFullscreen(dialog);
            setAndroidNativeLightStatusBar(mActivity);
        }

        // 显示底部布局
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取当前播放的位置
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * 通知Activity刷新收藏数据
     * 确保收藏状态在返回时能正确更新
     */
    private void notifyActivityRefreshCollectData() {
        try {
            // 判断当前是否存在DramaRecommendFragment实例
            if (DramaRecommendFragment.getCurrentInstance() != null){
                DramaRecommendFragment.getCurrentInstance().refreshCollectDataFromPlayPage();
            } else {
                Log.d(TAG, "notifyActivityRefreshCollectData: 当前Activity不是DramaRecommendActivity，无需刷新收藏数据");
            }
        } catch (Exception e) {
            Log.e(TAG, "notifyActivityRefreshCollectData: 通知Activity刷新失败", e);
        }
    }

    /**
     * 回收距离当前视频较远的ViewHolder，避免内存泄漏
     * 保留当前播放位置及其前后各1个视频，其余的进行内存回收
     */
    private void recycleDistantViewHolders() {
        if (newVideoAdapter == null || mViewPager2 == null) {
            return;
        }
        
        int currentPosition = mViewPager2.getCurrentItem();
        Log.i(TAG, "recycleDistantViewHolders: 当前位置=" + currentPosition + ", 开始回收远离的ViewHolder");
        
        try {
            // 计算保留范围
            int startPos = Math.max(0, currentPosition - 1);  // 保留前面1个
            // With an empty adapter this gives endPos -1. The loop below then runs zero times.
            int endPos = Math.min(newVideoAdapter.getItemCount() - 1, currentPosition + 1);  // 保留后面1个
            int itemCount = newVideoAdapter.getItemCount();
            
            Log.i(TAG, "recycleDistantViewHolders: 保留范围 [" + startPos + "-" + endPos + "]，总item数量=" + itemCount);
            
            // 遍历所有位置，回收距离较远的
            for (int i = 0; i < itemCount; i++) {
                if (i < startPos || i > endPos) {
                    newVideoAdapter.removeOtherHolderPlayer(i);
                }
            }
            
            // 清理内存：手动触发垃圾回收
            Log.i(TAG, "recycleDistantViewHolders: 回收远离的ViewHolder后，强制进行垃圾回收");
            // Only a hint to the VM. Collection is not guaranteed.
            System.gc();
            
            Log.i(TAG, "recycleDistantViewHolders: 回收完成，保留范围[" + startPos + "-" + endPos + "]");
        } catch (Exception e) {
            Log.e(TAG, "recycleDistantViewHolders: 回收ViewHolder失败", e);
        }
    }

    /**
     * 安全更新myOptions的方法
     * 防止空指针异常
     */
    public void safeUpdateMyOptions(String key, Object value) {
        try {
            // myOptions is static and shared by every instance. A null map is logged and the
            // update is skipped.
            if (myOptions != null) {
                myOptions.put(key, value);
                Log.d(TAG, "安全更新myOptions成功: " + key + "=" + value);
            } else {
                Log.w(TAG, "无法更新myOptions: myOptions=" + (myOptions != null));
            }
        } catch (Exception e) {
            Log.e(TAG, "更新myOptions失败: " + key + "=" + value, e);
        }
    }

    public void callbackWeb(int code, String type, String func, Map<String, Object> map, String msg){
        // A null map is replaced with a new one. A caller's map is filled in place, so its own
        // keys with the same names get overwritten.
        if (map == null){
            map = new HashMap<>();
        }
        NewVideoInfo newVideoInfo = getCurrentEpisodeInfo();
        if (newVideoInfo != null){
            map.put("currentIndex", newVideoInfo.getEpisodeNumber());
            map.put("episodeId", newVideoInfo.getEpisodeId());
        }else {
            map.put("currentIndex",1);
            map.put("episodeId", 0);
        }
        map.put("videoId", currentVideoId);
        // mVideoInfo is dereferenced without a null check, so it must be set before any callback.
        map.put("videoTitle",mVideoInfo.getTitle());
        map.put("total",mVideoInfo.getTotalEpisodeNumber());
        // A caller-supplied "video" entry is kept. Otherwise the whole video info is attached.
        if (!map.containsKey("video")){
            map.put("video",mVideoInfo);
        }
        Log.i(TAG, "callbackWeb 产生回调 code：" + code + "，type："+type+"，func：" + func + "，map：" + map + "，msg："+msg);
        UIUtils.callbackH5Listener(func,map, msg);
    }
}
