package com.mitario.duanjumodule.video;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.user.UserInfo;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 短剧视频播放界面：页面选择、播放/暂停控制、VIP/付费解锁逻辑。
 */
public class NewMediaFragment extends DialogFragment {
/**
 * --PagerAdapter--
 */
//ViewPage2
    public ViewPager2 mViewPager2;
    private boolean isIap=false;//false广告走免广告次数，true自研走K币或付费

    private boolean isDragging = false;
    private int pendingPosition = -1;

    private Handler pageSelectHandler;
    private Runnable pageSelectRunnable;

    private int mCurrentPosition = -1; // 用于记录前一个页面位置

    private boolean isNoAdFlag = false;

    private int currentVideoId = 0;  // 默认值为0
    private int shenHeMode = 0;  // 默认值为0
/**
 * 详情信息
 */
    private NewVideoInfo mVideoInfo;        // 当前短剧信息
    private org.json.JSONArray mEpisodeList;// 当前短剧全部集数

    public static JSONObject myOptions; // 播放选项参数
    private int startIndex;//界面传递起始集数

    public NewVideoAdapter newVideoAdapter;
    public Context mContext;

    private FrameLayout rootView;
    private TextView countdownSecondsText;
    private LinearLayout countdownContainer;

    /**
     * 设置ViewPager2位置，并延迟处理页面选择逻辑
     */
    public void setCurrentItem(int position, boolean smoothScroll) {
        Log.i("NewMediaFragment", "setCurrentItem 设置ViewPager2位置: " + position + "，切换到第" + (position + 1) + "集");
        if (mViewPager2 == null || newVideoAdapter == null) {
            Log.e("NewMediaFragment", "setCurrentItem: ViewPager2或Adapter未初始化");
            return;
        }
        if (position < 0 || position >= newVideoAdapter.getItemCount()) {
            Log.e("NewMediaFragment", "setCurrentItem: 无效的position: " + position);
            return;
        }

        // 目标位置已创建ViewHolder时，先刷新状态并隐藏VIP锁
        RecyclerView.ViewHolder targetViewHolder = ((RecyclerView) mViewPager2.getChildAt(0)).findViewHolderForAdapterPosition(position);
        if (targetViewHolder instanceof NewVideoAdapter.VideoViewHolder) {
            NewVideoAdapter.VideoViewHolder videoViewHolder = (NewVideoAdapter.VideoViewHolder) targetViewHolder;
            videoViewHolder.updateUIStatus();
            videoViewHolder.hideVipLock();
        }

        mViewPager2.setCurrentItem(position, smoothScroll);
        Log.e("NewMediaFragment", "setCurrentItem: 设置位置完成，准备处理页面选择逻辑, position=" + position + ", animate=" + smoothScroll);

        // 动画切换时等待更久，确保切换完成
        new Handler().postDelayed(() -> {
            Log.e("NewMediaFragment", "setCurrentItem: 开始处理页面选择逻辑");
            handlePageSelection(position);
        }, smoothScroll ? 1500 : 100);
    }

    //滑动VIewPage
    private void initViewPage2() {
        Log.i("NewMediaFragment", "initViewPage2 initViewPager2 初始化视频滑动控件");
        List<NewVideoInfo> videoDataList = extractVideoData(mEpisodeList);
        mViewPager2 = rootView.findViewById(R.id.viewpager2);
        if (mViewPager2 == null) {
            Log.e("NewMediaFragment", "initViewPage2 ViewPager2未找到，请检查布局文件");
            return;
        }
        // 设置ViewPager2
        mViewPager2.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        mViewPager2.setOffscreenPageLimit(1);

        try {
            // 获取 RecyclerView，用于控制滚动
            RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
            if (recyclerView != null) {
                // 关闭ItemView缓存
                recyclerView.setItemViewCacheSize(0);
                // 限制回收池大小
                recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 2);

                // 添加滚动控制
                recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        // 检查倒计时容器的显示状态和文本内容
                        if(countdownContainer != null && countdownContainer.getVisibility() == View.VISIBLE
                                && countdownSecondsText != null
                                && !countdownSecondsText.getText().toString().equals("上滑继续观看")) {

                            // 只在DOWN事件时显示提示，避免重复显示
                            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                                // 显示提示Toast
                                UIUtils.showToast(mContext, "倒计时结束后可滑动");
                            }

                            // 拦截事件，阻止滚动
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "initViewPage2 设置滚动模式失败", e);
        }

        // 设置适配器
        newVideoAdapter = new NewVideoAdapter(videoDataList);
        newVideoAdapter.setFragment(this);  // 设置Fragment引用
        newVideoAdapter.setViewPager2(mViewPager2);
        mViewPager2.setAdapter(newVideoAdapter);
        // 获取请求的起始index
        int startIndex = this.startIndex; // 默认使用界面传递的起始集数
        try {
            if (myOptions.containsKey("index")&&(myOptions.getIntValue("drama_id")==currentVideoId)) {
                int requestedIndex = myOptions.getIntValue("index");
                Log.i("NewMediaFragment", "initViewPage2 请求的起始index: " + requestedIndex);
                if (requestedIndex > 0) {
                    startIndex = requestedIndex;
                    Log.i("NewMediaFragment", "从第 " + requestedIndex + " 集开始播放");
                }
            }
        } catch (Exception e) {
            Log.e("NewMediaFragment", "解析起始index失败，使用默认值0", e);
        }

        // 在数据重新加载后恢复位置
        if (startIndex > 1) {
            // 使用 post 确保在 ViewPager2 布局完成后再设置位置
            final int finalIndex = startIndex; // 创建final变量供lambda使用

            mViewPager2.post(() -> {
                int positionToSet = getPositionForEpisode(finalIndex);
                setCurrentItem(positionToSet, false);
            });
        } else
        {
            mViewPager2.post(() -> {
                    handlePageSelection(0);

            });
        }

        // 添加页面变化监听
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            private static final long DEBOUNCE_TIME = 200; // 防抖时间

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.i("NewMediaFragment", "onPageSelected: position=" + position);

                // 取消之前的延迟处理
                if (pageSelectRunnable != null) {
                    pageSelectHandler.removeCallbacks(pageSelectRunnable);
                }

                // 防抖处理
                pageSelectRunnable = () -> {
                    // 检查位置是否已经改变
                    if (position == mViewPager2.getCurrentItem() &&
                            position != mCurrentPosition) {
                        Log.i("NewMediaFragment", "防抖后确认位置: " + position);
                        pendingPosition = position;
                        handleScrollIdle();
                    }
                };

                pageSelectHandler.postDelayed(pageSelectRunnable, DEBOUNCE_TIME);
            }
            //用于监听ViewPager2页面滚动状态变化
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                Log.i("NewMediaFragment", "initViewPage2 onPageScrollStateChanged = " + state);
                // 处理页面滚动状态变化
                // 1 正在被用户拖拽 初始化 = 状态 SCROLL_STATE_DRAGGING
                // 0 空闲状态 释放手指或滚动结束 = 状态 SCROLL_STATE_IDLE
                // 2 自动滚动 滚动过程中 SCROLL_STATE_SETTLING
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    isDragging = true;
                    showUI();
                    // 拖动时取消待处理的页面选择
                    if (pageSelectRunnable != null) {
                        pageSelectHandler.removeCallbacks(pageSelectRunnable);
                    }
                }
            }
        });
    }

    /**
     * 处理滚动停止后的逻辑
     */

    private void handleScrollIdle() {
        //处理滚动停止后的逻辑，确保当前位置有视频在播放
        if (pendingPosition == -1) return;

        int currentPending = pendingPosition;  // 保存当前值
        int currentPosition = mViewPager2.getCurrentItem();

        if (currentPending != currentPosition) {
            Log.w("NewMediaFragment", "handleScrollIdle: 位置已改变 pending=" + currentPending + ", current=" + currentPosition);
            pendingPosition = currentPosition;  // 使用最新位置
        }

        // 确保之前的播放器完全释放
        if (newVideoAdapter != null) {
            newVideoAdapter.pauseAllPlayers();
        }

        // 添加延迟确保ViewHolder已经准备就绪
        new Handler().postDelayed(() -> {
            if (pendingPosition != -1) {
                setCurrentItem(pendingPosition, false);
                // 清空pendingPosition，避免重复处理
                pendingPosition = -1;
            }
        }, 50);

        // 重置自动隐藏计时器
        resetAutoHideTimer();

    }

    /**
     *  用于处理ViewPager2页面选择的逻辑
     */
    private void handlePageSelection(int position) {
        Log.i("NewMediaFragment", "handlePageSelection 处理页面选择: " + position);

        // 根据position变化确定滑动方向
        String direction = (position < mCurrentPosition) ? "prev" : "next";
        mCurrentPosition = position;
        // 检查免广告时间是否过期
        if (!getIsNoAdTime() && isNoAdFlag) {
            Log.i("NewMediaFragment", "handlePageSelection 免广告时间已过期，重新初始化剧集列表");
            isNoAdFlag = false;

            NewVideoInfo current = getCurrentEpisodeInfo();
            if (current == null) {
                Log.e("NewMediaFragment", "handlePageSelection: 无法获取当前集数信息");
                return;
            }

            int currentEpisode = current.getEpisodeNumber();
            Log.i("NewMediaFragment", "handlePageSelection: 免广告时间已过期，当前播放集数: " + currentEpisode + "，准备重新初始化");

            pausePlay();
            reInitEpisodesWithAds(currentEpisode);
            return;
        }

        if (newVideoAdapter == null) {
            Log.e("NewMediaFragment", "handlePageSelection: Adapter未初始化");
            return;
        }

        // 暂停当前播放的视频
        if (newVideoAdapter.getPlayingPosition() != -1) {
            Log.i("NewMediaFragment", "handlePageSelection 暂停当前播放的视频: " + newVideoAdapter.getPlayingPosition());
            newVideoAdapter.pauseCurrentVideo();
        }
        // 检查ViewHolder是否已创建
        RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0);
        RecyclerView.ViewHolder currentViewHolder = recyclerView.findViewHolderForAdapterPosition(position);

        // 获取当前位置的视频信息
        NewVideoInfo currentVideo = newVideoAdapter.getVideoInfoAt(position);
        if (currentVideo == null) {
            Log.e("NewMediaFragment", "handlePageSelection: 无法获取当前位置的视频信息");
            return;
        }

        // 判断是否是广告
        if (currentVideo.isAd()) {
            Log.i("NewMediaFragment", "handlePageSelection 当前位置是广告，不播放视频");

            // 显示广告
            if (currentViewHolder instanceof NewVideoAdapter.AdViewHolder) {
                if (countdownSecondsText!=null && !countdownSecondsText.getText().toString().equals("上滑继续观看")){
                    countdownSecondsText.setText("");
                }

                newVideoAdapter.showFeedAd((NewVideoAdapter.AdViewHolder) currentViewHolder, position, direction);
            }

            // 调整UI状态-广告强制不隐藏控件
            if (countdownContainer!=null &&countdownContainer.getVisibility() == View.GONE){
                if ( countdownSecondsText!=null){ if(countdownSecondsText.getText().toString().equals("上滑继续观看")){
                    countdownContainer.setVisibility(View.VISIBLE);
                }}

            }
            // 广告页面暂停统计
            stopPlayStatistics();
        } else {
            // 播放视频
            // 调整UI状态-隐藏倒计时控件
            if (countdownContainer!=null && countdownContainer.getVisibility() == View.VISIBLE){
                countdownContainer.setVisibility(View.GONE);
            }

            newVideoAdapter.playVideo(position);
            Log.i("NewMediaFragment", "handlePageSelection 当前位置是视频，播放视频: " + position);

            // 检查是否需要解锁
            //currentVideo 是 NewVideoInfo类
            int episodeNumber = currentVideo.getEpisodeNumber();//currentVideo.getEpisodeNumber 当前集数
            if (currentViewHolder instanceof NewVideoAdapter.VideoViewHolder){
                //超出VIP部分处理
                NewVideoAdapter.VideoViewHolder videoViewHolder = (NewVideoAdapter.VideoViewHolder)currentViewHolder;

                if(isIap){
                    // IAP 模式的处理逻辑
                    if (mVideoInfo.isEpisodeUnlocked(episodeNumber) ||getIsVip() || shenHeMode == 1) {
                        // 已经解锁，或者是VIP用户，或者是审核模式，隐藏VIP锁
                        videoViewHolder.hideVipLock();
                        // 开始播放统计
                        startPlayStatistics();
                    } else {
                        // 尝试使用K币解锁
                        boolean unlocked = useCoinUnlock(currentVideo);

                        if (unlocked) {
                            // K币解锁成功，隐藏VIP锁
                            videoViewHolder.hideVipLock();
                            startPlayStatistics();
                        } else {
                            // K币不足，显示VIP锁
                            videoViewHolder.showVipLock();

                            // 弹出充值对话框
                            if (canShowPayDialog()) {
                                Log.i("NewMediaFragment", "handlePageSelection: 需要解锁，显示充值对话框");
                                showPayDialog();
                            } else {
                                Log.i("NewMediaFragment", "handlePageSelection: 需要解锁，但对话框已在显示或冷却中，跳过");
                            }

                            // VIP页面暂停统计
                            stopPlayStatistics();
                        }
                    }
                }
                else {
                    int defaultLockEpisode = mVideoInfo.getDefaultUnlockEpisode();
                    if (!mVideoInfo.isMemberDrama() || getIsVip() || episodeNumber < defaultLockEpisode ) {
                        // 已经解锁
                        videoViewHolder.hideVipLock();
                        // 开始播放统计
                        startPlayStatistics();
                    } else {
                        // 广告模式，需要VIP才能观看
                        videoViewHolder.showVipLock();
                        showPayDialog();
                        UIUtils.showToast(mContext, "当前集为VIP集，开通VIP继续观看");
                        stopPlayStatistics();
                    }
                }
            }else {
                startPlayStatistics();
            }
            checkAutoCollect(episodeNumber);
        }
        // 统一回调界面刷新信息
        Map<String, Object> emptyData = new HashMap<>();
        callbackWeb(0, "myVideo", "onDPVideoPlay", emptyData, "");
        //检查是否需要控制横幅广告
        checkAndControlBannerAd(position);

        // 显示UI并重置自动隐藏计时器
        showUI();
        resetAutoHideTimer();
    }

    private boolean useCoinUnlock(NewVideoInfo videoInfo) {
        UserManager userManager = UserManager.getInstance(mContext);
        UserInfo userInfo = userManager.getUserInfo();

        if (userInfo == null) {
            Log.e("NewMediaFragment", "useCoinUnlock 用户信息未找到，无法解锁");
            return false;
        }

        int episodeNumber = videoInfo.getEpisodeNumber();
        int userKCoin = userInfo.getKCoin();
        int requiredKCoin = videoInfo.getUnlockNeedKCoin();

        Log.i("NewMediaFragment", "useCoinUnlock 解锁第" + episodeNumber + "集, 当前K币: " +
                userKCoin + ", 解锁需要K币: " + requiredKCoin);

        // 检查K币是否足够
        if (userKCoin >= requiredKCoin) {
            // 扣除K币
            userManager.ChangeKCoin(-requiredKCoin);
            Log.i("NewMediaFragment", "useCoinUnlock K币解锁第" + episodeNumber + "集成功，扣除K币: " + requiredKCoin);

            // 记录解锁信息
            unlockEpisode(episodeNumber, true);

            // 回调通知前端K币解锁成功
            Map<String, Object> unlockData = new HashMap<>();
            unlockData.put("k_coin", requiredKCoin);
            callbackWeb(0, "myVideo", "unlockWithKCoin", unlockData, "");
            return true;
        } else {
            Log.w("NewMediaFragment", "useCoinUnlock K币不足，无法解锁第" + episodeNumber + "集");
            return false;
        }
    }

    private void unlockEpisode(int episodeNumber, boolean saveToCache) {
        mVideoInfo.addUnlockedEpisode(episodeNumber);//加入已解锁集数
    }
}
