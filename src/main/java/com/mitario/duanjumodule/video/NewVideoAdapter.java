/*
 * Feeds a vertical pager with two kinds of pages built from one shared list of NewVideoInfo items.
 * Items whose isAd() is true get an AdViewHolder that loads and shows a feed ad; all others get a
 * VideoViewHolder that wraps an ExoPlayer playing the item's URL as an HLS stream. Players are
 * cached in playerArray by adapter position, and bound video holders are kept in viewHolderMap
 * under the same position, so adapter-level playVideo, pauseCurrentVideo and
 * removeOtherHolderPlayer reach a page only through the holder last bound there. playingPosition
 * records the page last started, and the adapter pauses it before starting another. setFragment
 * must run before the first holder is created, because holder construction reads fragment
 * settings, while releaseAllPlayers and clearAllData tear everything down by stopping and
 * releasing players before the maps are emptied.
 */
package com.mitario.duanjumodule.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.danikula.videocache.HttpProxyCacheServer;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.eventManager.OrientationEventManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.alibaba.fastjson.JSONArray;
import com.mitario.duanjumodule.antiShakeClick.AntiShakeClickHelper;
import android.net.Uri;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import com.mitario.duanjumodule.utils.UIUtils;
import android.view.MotionEvent;
import androidx.media3.ui.AspectRatioFrameLayout;
import java.util.Locale;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import com.bumptech.glide.Glide;
import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.text.Spannable;
import android.text.TextPaint;
import com.mitario.duanjumodule.ads.NewSJFeedAd2;
import com.mitario.duanjumodule.user.UserManager;
import android.view.Gravity;
import com.alibaba.fastjson.JSONObject;
import java.util.Objects;

/**
 * Adapter for a vertically paged list of video and ad items. Handles view creation and binding,
 * recycling and release of players, and lookup helpers for items and positions.
 */
public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {
    private static final String TAG = "NewVideoAdapter";
    // 视图类型
    private static final int VIEW_TYPE_VIDEO = 0;
    /**
     * Returned by getItemViewType when the item's isAd() is true; onCreateViewHolder then inflates
     * the ad layout and onBindViewHolder casts the item to NewAdVideoInfo.
     */
    private static final int VIEW_TYPE_AD = 1;

    /**
     * Players keyed by adapter position. initializePlayer reuses the entry at its position when
     * one exists and writes its player back there; cleanupPlayerReferences, clearPlayer and
     * reinitializePlayer remove by position, and pauseAllPlayers and releaseAllPlayers walk every
     * entry. The field is public, so code outside this class can also read or change it.
     */
    public SparseArray<ExoPlayer> playerArray = new SparseArray<>();
    /**
     * -1 means no page has been started since the last reset. VideoViewHolder.playVideo sets it to
     * that holder's mPosition, and releaseAllPlayers and clearAllData reset it to -1.
     * pauseCurrentVideo looks the holder up by this value, so at -1 it finds nothing and only
     * logs. Pausing does not reset it.
     */
    private int playingPosition = -1; // 当前播放位置
    /**
     * Shared by every video page: the unlock buttons set it to true before opening a pay dialog or
     * reward ad and ignore further clicks while it is true. It is cleared by ResetPayDialogFlag,
     * by hideVipLock when it hides a visible lock panel, and by clearAllData.
     */
    private boolean isPayDialogShowing = false;
    /**
     * releaseAllPlayers removes each runnable held in adLoadRunnable from this handler before
     * clearing that array; the ad holders post their own delayed work on their own mAdLoadHandler.
     */
    private final Handler adLoadHandler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> adLoadRunnable = new SparseArray<>();
    /**
     * Main-thread handler shared by every VideoViewHolder for its seek-bar refresh loop and its
     * delayed layout changes, and by both holder types to move orientation events onto the main
     * thread. Because it is shared, removeCallbacks with one holder's updateProgressAction cancels
     * only that holder's refresh.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()); // UI线程Handler

    // 视频数据列表 - 存储视频信息的对象列表
    private final List<NewVideoInfo> videoInfoList;

    // 屏幕宽度配置 - 用于适配视频显示
    private int mScreenWidthWithPortrait = 0; // 竖屏时的屏幕宽度
    /**
     * Filled lazily by resizeVideoInPortraitMode the first time a landscape-capable video is laid
     * out in portrait, as the smaller and the larger of the display's pixel dimensions, so the
     * values come out right even if first computed while the screen is rotated. Once both are
     * non-zero they are not recomputed.
     */
    private int mScreenHeightWithPortrait = 0; // 竖屏时的屏幕高度

    // ViewPager2实例 - 用于获取当前可见的视图
    private ViewPager2 mViewPager2;

    // 存储所有VideoViewHolder的映射关系，便于统一管理
    private final Map<Integer, VideoViewHolder> viewHolderMap = new HashMap<>();

    // 上下文对象 - 用于访问资源和系统服务
    private final Context mContext;

    // Fragment引用 - 用于判断页面是否仍然有效
    private NewMediaFragment fragment;

    /**
     * 构造函数 - 初始化适配器
     *
     * @param videoInfoList 视频数据列表
     */
    public NewVideoAdapter(List<NewVideoInfo> videoInfoList) {
        // The list is stored by reference, not copied, so the adapter and the code that passed it
        // in see the same items; clearAllData empties it in place.
        this.videoInfoList = videoInfoList;
        // 获取当前NewMediaFragment实例
        NewMediaFragment currentInstance = NewMediaFragment.getCurrentInstance();
        // The Context is taken from the fragment's static current instance, so the adapter cannot
        // be constructed while no instance exists or its mContext is null; both cases throw
        // IllegalStateException.
        if (currentInstance == null) {
            throw new IllegalStateException("NewMediaFragment实例不可用");
        }
        if (currentInstance.mContext == null) {
            throw new IllegalStateException("NewMediaFragment的Context不可用");
        }
        this.mContext = currentInstance.mContext;
    }

    /**
     * 代理服务器缓存
     */
    private HttpProxyCacheServer mHttpProxyCacheServer;

    /**
     * Creates the proxy cache server on the first call and returns that same instance on every
     * later call.
     */
    public HttpProxyCacheServer getProxy() {
        if (mHttpProxyCacheServer == null) {
            mHttpProxyCacheServer = newProxy();
        }
        return mHttpProxyCacheServer;
    }

    /**
     * Builds the proxy with a total limit of 1 GiB (1024 * 1024 * 1024 bytes) and at most 20
     * files, names cache files with VideoFileNameGenerator and stores them in a videoCache folder
     * under the app's files directory. It takes its context from SJActivity.getCurrentContext()
     * rather than from mContext.
     */
    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer.Builder(SJActivity.getCurrentContext().getApplicationContext())
                .maxCacheSize(1024 * 1024 * 1024)//最大运行缓存容量，1G
                .maxCacheFilesCount(20)//最大运行缓存文件数
                .fileNameGenerator(new VideoFileNameGenerator())//缓存名字
                .cacheDirectory(new File(SJActivity.getCurrentContext().getFilesDir() + "/videoCache/"))//自定义的缓存路径
                .build();
    }

    /**
     * Chooses the holder type from the item's isAd(); onBindViewHolder relies on this to cast ad
     * items to NewAdVideoInfo, so an item reporting isAd() must be of that type.
     */
    @Override
    public int getItemViewType(int position) {
        NewVideoInfo videoInfo = videoInfoList.get(position);
        return videoInfo.isAd() ? VIEW_TYPE_AD : VIEW_TYPE_VIDEO;
    }

    @NonNull
    @Override
    public NewBaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.i(TAG, "onBindViewHolder: viewType-" + viewType);
        // Ad pages get the ad layout; any other viewType value, not just VIEW_TYPE_VIDEO, falls
        // through to the video layout.
        if (viewType == VIEW_TYPE_AD) {
            // 创建广告布局
            View adView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_ad_item, parent, false);
            return new AdViewHolder(adView);
        } else {
            // 创建普通视频布局
            View videoView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_video_item, parent, false);
            // Returning false leaves each touch unconsumed, so the view's own touch handling and
            // its children still receive the event.
            videoView.setOnTouchListener((v, event) -> {
                // 返回false不消费触摸事件
                return false;
            });
            return new VideoViewHolder(videoView);
        }
    }

    /**
     * 绑定ViewHolder - 将数据与视图绑定
     *
     * @param holder   视图持有者
     * @param position 数据位置
     */
    @Override
    public void onBindViewHolder(@NonNull NewBaseViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder: position-" + position);
        NewVideoInfo videoInfo = videoInfoList.get(position);

        // Dispatches by holder class rather than by the item; the cast to NewAdVideoInfo assumes
        // the holder was created from getItemViewType for this same item.
        if (holder instanceof AdViewHolder) {
            bindAdViewHolder((AdViewHolder) holder, position, (NewAdVideoInfo) videoInfo);
        } else {
            bindVideoViewHolder((VideoViewHolder) holder, position, videoInfo);
        }
    }

    /**
     * 视图回收 - 当ViewHolder被ViewPager2回收时调用
     *
     * @param holder 即将被回收的视图持有者
     */
    @Override
    public void onViewRecycled(@NonNull NewBaseViewHolder holder) {
        // 获取ViewHolder对应的数据位置
        int position = holder.getBindingAdapterPosition(); // 使用bindingAdapterPosition更准确
        Log.i(TAG + "释放解绑", "onViewRecycled: position-" + position);

        // 如果 bindingAdapterPosition 无效，使用 getLayoutPosition()
        if (position == RecyclerView.NO_POSITION) {
            // Fallback for holders that no longer have a binding position: the last layout
            // position is used so the viewHolderMap entry can still be found. If this is also
            // NO_POSITION (-1), removeFromRecycle skips the map but still schedules the player
            // release.
            position = holder.getLayoutPosition();
            Log.w(TAG + "释放解绑", "onViewRecycled: 使用 LayoutPosition=" + position);
        }

        // 在主线程执行回收操作
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the cleanup is posted to the main looper and this path returns
            // without calling super.onViewRecycled; on the main thread the super call and the
            // cleanup run directly, in that order.
            Log.w(TAG + "释放解绑", "onViewRecycled: 不在主线程，延迟执行回收");
            int finalPosition = position;
            new Handler(Looper.getMainLooper()).post(() -> {
                safeRecycleViewHolder(holder, finalPosition);
            });
            return;
        }

        // 确保在主线程调用父类方法
        super.onViewRecycled(holder);
        
        // 注意：即使position无效，也要尝试释放，因为可能包含播放器资源
        safeRecycleViewHolder(holder, position);
    }
    
    /**
     * 安全地回收ViewHolder，捕获回收过程中的异常
     */
    private void safeRecycleViewHolder(@NonNull NewBaseViewHolder holder, int position) {
        // Wraps the per-type cleanup so an exception thrown while releasing one holder is logged
        // instead of escaping into RecyclerView's recycling.
        try {
            // 处理不同类型的ViewHolder
            if (holder instanceof VideoViewHolder) {
                removeFromRecycle((VideoViewHolder) holder, position);
            } else if (holder instanceof AdViewHolder) {
                removeAdFromRecycle((AdViewHolder) holder, position);
            }
        } catch (Exception e) {
            Log.e(TAG + "释放解绑", "safeRecycleViewHolder: 安全回收失败，position=" + position, e);
        }
    }

    /**
     * 视频视图回收
     */
    private void removeFromRecycle(VideoViewHolder holder, int position) {
        Log.i(TAG + "释放解绑", "removeFromRecycle: 开始安全回收，位置=" + position);

        try {
            // 检查ViewHolder是否有效
            if (holder == null) {
                Log.w(TAG + "释放解绑", "removeFromRecycle: ViewHolder为空，跳过回收");
                return;
            }

            // 移除VideoViewHolder映射
            if (position >= 0 && position != RecyclerView.NO_POSITION) {
                // The map entry is removed only for a non-negative position, so later
                // adapter-level playVideo or pauseCurrentVideo calls for that position no longer
                // reach this recycled holder.
                VideoViewHolder removedHolder = viewHolderMap.remove(position);
                if (removedHolder != null) {
                    Log.d(TAG + "释放解绑", "removeFromRecycle: 移除ViewHolder映射，位置=" + position);
                }
            }

            // 在主线程延迟释放播放器
            final ExoPlayer playerToRelease = holder.exoPlayer;
            // The player is released 50 ms later on the main looper, and only if the holder still
            // holds the same player it had when recycled. If the holder was rebound in between and
            // initializePlayer gave it a different player, that newer player is left alone.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // 安全地释放播放器（仅当ViewHolder仍持有回收时的播放器）
                if (holder != null && holder.exoPlayer == playerToRelease) {
                    try {
                        holder.safeReleasePlayer();
                    } catch (Exception e) {
                        Log.e(TAG + "释放解绑", "removeFromRecycle: 延迟释放播放器失败", e);
                    }
                }
            }, 50);

        } catch (Exception e) {
            Log.e(TAG + "释放解绑", "removeFromRecycle: 回收过程异常，位置=" + position, e);
        }
    }

    /**
     * 广告视图回收
     */
    private void removeAdFromRecycle(AdViewHolder holder, int adPosition) {
        // 回收时停止播放并释放资源
        holder.clearPlayer();
    }

    /**
     * 释放指定位置ViewHolder的播放器并移除其映射
     *
     * @param currentPosition 要释放播放器的位置
     */
    public void removeOtherHolderPlayer(int currentPosition) {
        // 验证位置有效性
        if (!isPositionValid(currentPosition)) {
            Log.e(TAG, "removeOtherHolder: 位置无效: " + currentPosition);
            return;
        }

        // 释放该位置已缓存的ViewHolder的播放器
        if (viewHolderMap.containsKey(currentPosition) && viewHolderMap.get(currentPosition) != null) {
            // Releases the player of the holder bound at exactly this position. The map entry is
            // dropped only when safeReleasePlayer returns without throwing; if it throws, the
            // entry stays and the error is logged.
            VideoViewHolder holder = viewHolderMap.get(currentPosition);
            if (holder == null) {
                Log.w(TAG, "removeOtherHolderPlayer: ViewHolder不存在，位置: " + currentPosition);
                return;
            }

            try {
                Log.i(TAG, "removeOtherHolderPlayer: 开始释放播放器，位置: " + currentPosition);
                // safeReleasePlayer also removes this holder's entry from playerArray, so after a
                // normal return neither map refers to this position.
                holder.safeReleasePlayer(); // 安全释放播放器资源
                viewHolderMap.remove(currentPosition); // 从映射中移除
            } catch (Exception e) {
                Log.e(TAG, "视图回收时释放播放器失败", e);
            }
        }
    }

    /**
     * 绑定广告视图
     * @param adHolder 广告视图持有者
     * @param position 数据位置
     * @param adInfo 广告信息
     */
    private void bindAdViewHolder(AdViewHolder adHolder, int position, NewAdVideoInfo adInfo) {
        Log.i(TAG, "绑定广告视图，位置: " + position);
        // Ad holders are not stored in viewHolderMap, so the adapter-level playVideo,
        // pauseCurrentVideo and removeOtherHolderPlayer never reach them; ad display goes through
        // showFeedAd instead.
        adHolder.bind(adInfo, position);
    }

    /**
     * 绑定视频视图 - 负责视图数据绑定的核心逻辑
     *
     * @param holder    视频视图持有者
     * @param position  数据位置
     * @param videoInfo 视频信息对象
     */
    private void bindVideoViewHolder(VideoViewHolder holder, int position, NewVideoInfo videoInfo) {
        // The holder is recorded under its position before binding, replacing whatever holder was
        // stored there; adapter-level playback calls find the page only through this map.
        Log.i(TAG, "bindVideoViewHolder 绑定视频视图，位置: " + position);

        // 存储ViewHolder映射关系，便于后续管理
        viewHolderMap.put(position, holder);

        // 委托给ViewHolder自己绑定
        holder.bind(videoInfo, position);
    }

    /**
     * 暂停所有播放器 - 用于页面暂停时停止所有视频播放
     */
    public void pauseAllPlayers() {
        // Pauses every cached player, including those of pages that are off screen. Button states
        // are not touched here; they follow through each player's onIsPlayingChanged listener.
        // playingPosition is left unchanged.
        Log.i(TAG, "pauseAllPlayers: 暂停所有播放器");
        // 遍历所有播放器并暂停
        for (int i = 0; i < playerArray.size(); i++) {
            ExoPlayer player = playerArray.valueAt(i);
            if (player  != null) {
                try {
                    player.pause();
                } catch (Exception e) {
                    Log.e(TAG, "暂停播放器失败", e);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return videoInfoList.size();
    }

    // 位置有效性验证方法
    private boolean isPositionValid(int position) {
        // Valid range is 0 to size - 1; with an empty list every position fails, so playVideo,
        // getVideoInfoAt and removeOtherHolderPlayer do nothing.
        return position >= 0 && position < getItemCount();
    }

    /**
     * 获取指定位置的视频信息 - 供外部调用以获取特定位置的视频数据
     *
     * @param position 视频位置
     * @return 视频信息对象，如果位置无效则返回null
     */
    public NewVideoInfo getVideoInfoAt(int position) {
        // Returns null instead of throwing for positions outside the list, logging the position
        // and the current item count.
        if (isPositionValid(position)) {
            return videoInfoList.get(position);
        }
        Log.w(TAG, "getVideoInfoAt: 位置无效: " + position + ", 总数: " + getItemCount());
        return null;
    }

    /**
     * 播放视频 - 核心播放控制方法
     *
     * @param position 要播放的视频位置
     */
    public void playVideo(int position) {
        Log.d(TAG, "playVideo 播放视频，位置: " + position + ", playerMap大小: " + playerArray.size());
        // Playback is refused once the fragment is missing, detached or no longer added, which
        // also covers the time after clearAllData has nulled it.
        if (fragment == null || fragment.isDetached() || !fragment.isAdded()) {
            Log.w(TAG, "playVideo: Fragment已失效，取消播放");
            return;
        }

        // 验证位置有效性
        if (!isPositionValid(position)) {
            Log.e(TAG, "playVideo 位置无效: " + position);
            return;
        }

        // 先暂停当前正在播放的视频，确保播放互斥性
        pauseCurrentVideo();

        // 获取对应位置的ViewHolder并开始播放
        VideoViewHolder currentHolder = viewHolderMap.get(position);
        // The holder must still be attached (its itemView has a parent) and either still bound to
        // this position or already unbound (NO_POSITION). An attached holder that has been rebound
        // to another position is skipped, so the wrong episode is not started.
        if (currentHolder != null) {
            // 检查ViewHolder是否仍然有效（未被回收）
            if (currentHolder.itemView.getParent() != null) {
                // 再次验证当前ViewHolder的位置是否匹配
                int currentHolderPosition = currentHolder.getBindingAdapterPosition();
                if (currentHolderPosition == position || currentHolderPosition == RecyclerView.NO_POSITION) {
                    // VideoViewHolder.playVideo sets playingPosition to its own mPosition, which
                    // the next pauseCurrentVideo uses to find the page to stop.
                    currentHolder.playVideo(); // 开始播放视频
                } else {
                    Log.w(TAG, "playVideo: ViewHolder位置不匹配，期望: " + position + ", 实际: " + currentHolderPosition);
                }
            } else {
                Log.w(TAG, "playVideo: ViewHolder已无效，位置: " + position);
            }
        } else {
            Log.e(TAG, "ViewHolder为空，位置: " + position);
        }
    }

    /**
     * -1 when nothing has been started since the last reset; otherwise the position of the page
     * last started through VideoViewHolder.playVideo.
     */
    public int getPlayingPosition() {
        return playingPosition;
    }
    /**
     * 暂停当前播放视频 - 确保播放互斥性
     */
    public void pauseCurrentVideo() {
        Log.i(TAG, "pauseCurrentVideo: 暂停当前正在播放的视频，位置: " + playingPosition);
        // Pauses only the holder stored for playingPosition. When playingPosition is -1 or its
        // holder has been removed from the map, nothing is paused and an error is logged.
        VideoViewHolder holder = viewHolderMap.get(playingPosition);
        if (holder != null) {
            Log.i(TAG, "停止播放视频，位置: " + playingPosition);
            holder.pauseVideo();
        }else {
            Log.e(TAG, "停止播放视频，ViewHolder为空，位置: " + playingPosition);
        }
    }

    /**
     * 获取屏幕宽度(dp单位) - 用于视频适配计算
     *
     * @return 屏幕宽度(dp)
     */
    private int getScreenWidthInDp() {
        // Converts pixels to dp by dividing by density, truncating the result; for example 1080 px
        // at density 3.0 gives 360 dp. Falls back to 360 when the context is null or the metrics
        // throw. getDescription picks its cut length from this value.
        if (mContext == null) {
            Log.e(TAG, "getScreenWidthInDp: mContext为空，返回默认值");
            return 360;
        }
        try {
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            return (int) (displayMetrics.widthPixels / displayMetrics.density);
        } catch (Exception e) {
            Log.e(TAG, "getScreenWidthInDp: 获取屏幕宽度失败", e);
            return 360; // 返回默认值
        }
    }

    /**
     * 设置Fragment引用
     *
     * @param fragment NewMediaFragment实例
     */
    public void setFragment(NewMediaFragment fragment) {
        // Must be set before any VideoViewHolder is created: the holder constructor's intClick
        // reads the share, comment and IAP settings from the fragment without a null check.
        this.fragment = fragment;
    }

    /**
     * 清空适配器的所有数据、缓存和状态 - 完全重置适配器
     */
    public void clearAllData() {
        // Tears everything down in order: players are released first, then the list is emptied in
        // place, orientation listeners are dropped, the maps and flags are reset, and the fragment
        // and pager references are nulled. No notify call to the RecyclerView is made here.
        Log.i(TAG, "clearAllData: 开始清空适配器数据");
        try {
            // 释放视频播放器资源
            Log.i(TAG, "clearAllData: releaseAllPlayers 释放视频播放器资源");
            releaseAllPlayers();
            // 清空视频数据列表
            if (videoInfoList != null) {
                videoInfoList.clear();
            }
            // 清理ViewHolder监听器
            for (VideoViewHolder holder : viewHolderMap.values()) {
                if (holder != null) {
                    try {
                        OrientationEventManager.getInstance().unregisterListener(holder);
                    } catch (Exception e) {
                        Log.e(TAG, "取消ViewHolder监听器注册失败", e);
                    }
                }
            }
            // 清空ViewHolder映射表
            viewHolderMap.clear();

            // 清空播放器映射
            if (playerArray != null) {
                playerArray.clear();
            }

            // 清空广告加载任务
            adLoadRunnable.clear();

            // 重置状态
            playingPosition = -1;
            // Nulling the fragment makes later playVideo, showFeedAd and auto-advance calls return
            // early until setFragment is called again.
            isPayDialogShowing = false;
            fragment = null;
            mViewPager2 = null;
            Log.i(TAG, "clearAllData: 适配器数据清空完成");
        } catch (Exception e) {
            Log.e(TAG, "clearAllData: 清空数据时发生异常", e);
        }
    }

    /**
     * 释放所有播放器 - 防止内存泄漏和资源浪费，确保所有播放器资源被正确释放
     */
    public void releaseAllPlayers() {
        // Runs the teardown in a fixed order on the calling thread: cancel pending ad runnables,
        // pause playing players, clear each attached holder, wait 50 ms, then stop, detach, clear
        // and release every player still in playerArray, and finally empty the maps and the
        // orientation listeners. The Thread.sleep blocks whichever thread calls this method.
        Log.i(TAG, "releaseAllPlayers: 释放所有播放器");
        // 1. 先移除所有待执行的Handler回调，防止内存泄漏
        for (int i = 0; i < adLoadRunnable.size(); i++) {
            Runnable runnable = adLoadRunnable.valueAt(i);
            if (runnable != null) {
                adLoadHandler.removeCallbacks(runnable);
            }
        }
        adLoadRunnable.clear();

        // 2. 先暂停所有正在播放的播放器，不受异常影响
        for (int i = 0; i < playerArray.size(); i++) {
            ExoPlayer player = playerArray.valueAt(i);
            // Only players that report isPlaying() are paused here; paused, buffering or idle
            // players go straight to the release loop below.
            if (player  != null && player.isPlaying()) {
                try {
                    player.pause();
                } catch (Exception e) {
                    Log.e(TAG, "暂停播放器失败", e);
                }
            }
        }
        // 3. 遍历清理所有ViewHolder的播放器，确保在清空列表前执行
        try {
            if (mViewPager2 != null) {
                // ViewPager2 hosts its pages in a RecyclerView as its first child, so walking that
                // view's children reaches only holders attached right now. Each holder's
                // clearPlayer removes its own entry from playerArray, which leaves the release
                // loop below with the players of pages that were not attached.
                RecyclerView recyclerView = (RecyclerView) mViewPager2.getChildAt(0); // 获取RecyclerView
                if (recyclerView != null) {
                    // 使用RecyclerView的getChildCount()而不是adapter的getItemCount()，确保只处理实际显示的视图
                    int childCount = recyclerView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View childView = recyclerView.getChildAt(i);
                        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                        if (viewHolder instanceof VideoViewHolder) {
                            VideoViewHolder videoHolder = (VideoViewHolder) viewHolder;
                            videoHolder.clearPlayer(); // 调用ViewHolder清理方法
                        } else if (viewHolder instanceof AdViewHolder) {
                            AdViewHolder adHolder = (AdViewHolder) viewHolder;
                            adHolder.clearPlayer(); // 调用ViewHolder清理方法
                        } else {
                            Log.w(TAG, "releaseAllPlayers: 未知的ViewHolder类型，位置: " + i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "清理ViewHolder失败", e);
        }
        // 3.1 给系统一点时间让Surface解绑完成
        try {
            // Pauses 50 ms after the attached holders were cleared and before the remaining
            // players are released; the sleep blocks the calling thread, and an interrupt is
            // restored rather than swallowed.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // 4. 释放所有播放器
        for (int i = 0; i < playerArray.size(); i++) {
            ExoPlayer player = playerArray.valueAt(i);
            if (player  != null) {
                try {
                    // Per player the order is stop, detach the video surface, drop the media
                    // items, then release; an exception on one player is logged and the loop moves
                    // on to the next one.
                    player.stop();                 // 1. 先停止播放逻辑
                    player.clearVideoSurface();    // 2. 显式解绑 Surface，释放图形资源
                    player.clearMediaItems(); // 清除播放器媒体项
                    player.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放播放器失败", e);
                }
            }
        }

        // 5. 清空集合 - 确保所有引用被正确清理，防止内存泄漏
        try {
            // Cleared after the release loop, so the indices walked by the loops above stay
            // stable; playingPosition returns to -1 so pauseCurrentVideo finds no page afterwards.
            playerArray.clear();
            viewHolderMap.clear();
            playingPosition = -1;
        } catch (Exception e) {
            Log.e(TAG, "releaseAllPlayers: 清理集合失败", e);
        }
        try {
            // Caught separately so a failure here is logged without affecting the cleanup already
            // done above.
            OrientationEventManager.getInstance().clearAllListeners();
        } catch (Exception e) {
            Log.e(TAG, "releaseAllPlayers: 清除横竖屏监听器失败", e);
        }

        // 6. 提示GC进行垃圾回收
        System.gc();

        Log.i(TAG, "releaseAllPlayers: 播放器资源释放完成");
    }

    /**
     * 设置ViewPager2实例
     *
     * @param viewPager2 ViewPager2实例
     */
    public void setViewPager2(ViewPager2 viewPager2) {
        // Needed by releaseAllPlayers to reach attached holders, by the ended-playback
        // auto-advance, and by the ad holder's autoMoveNext and autoMovePrev, which all return
        // early or skip work while it is null.
        this.mViewPager2 = viewPager2;
    }

    // 显示信息流广告
    public void showFeedAd(AdViewHolder holder, int position, String adCode) {
        // Entry point for the ad page at position. VIP users, no-ad periods and member dramas skip
        // the ad through autoMoveNext, which moves forward one page without animation if the ad
        // page is still current. Otherwise the holder's playVideo shows the ad when it has loaded,
        // or moves in the direction given by adCode when it has not.
        Log.i("NewVideoAdapter", "showFeedAd 加载广告，位置: " + position);
        if (fragment == null) {
            Log.e("NewVideoAdapter", "showFeedAd 显示广告错误");
            return;
        }

        // 获取当前视频信息
        NewVideoInfo currentVideo = fragment.getCurrentVideoInfo();
        // The member-drama check reads the fragment's current video info, not the ad item at
        // position; a null current video would throw here before any other check runs.
        boolean isMemberDrama = currentVideo.isMemberDrama();
        // 检查当前用户是否VIP
        if (fragment.getIsVip() || fragment.getIsNoAdTime() || isMemberDrama) {
            Log.i("NewVideoAdapter", "showFeedAd 当前用户是VIP或内容是会员剧，不显示信息流广告");
            // 不显示广告，直接自动滑动到下一个视频
            holder.autoMoveNext();
            return;
        }

        //检查 位置
        if (position < 0 || position >= getItemCount()) {
            Log.e("NewVideoAdapter", "showFeedAd 位置不合法，无法加载广告: " + position);
            return;
        }

        // adCode is compared with "next" and "prev" inside playVideo to pick the direction to move
        // when no ad has loaded; any other value leaves the pager where it is.
        holder.playVideo(adCode);
    }

    // 重置支付弹窗显示标志
    public void ResetPayDialogFlag() {
        // Clears the shared flag so the unlock buttons on every page accept clicks again.
        isPayDialogShowing = false;
    }

    /**
     * 普通视频视图持有者
     */
    class VideoViewHolder extends NewBaseViewHolder implements OrientationChangeListener {
        /**
         * Views are looked up once in the constructor. clearPlayer later nulls part of them
         * through clearUIReferences, after which the methods that check a view for null skip the
         * work for that view.
         */
        FrameLayout videoContainer;
        PlayerView playerView;
        ImageView ivCover;
        ImageView btnPlay;
        ImageView btnPause;
        ImageView btnBack;
        TextView tvTitle;
        TextView tvCollectText;
        TextView tvDesc;
        TextView tvSpeed;
        TextView episodeListBtn;
        TextView filiNumText;
        SeekBar playSeekBar;
        ImageView ivLike;
        ImageView ivCollect;
        LinearLayout buttonSpeed;
        ImageView ivLoading;

        private Animation loadingAnimation;
        LinearLayout speedUpHint;
        TextView speedUpHintText;

        /**
         * Tapped to reveal the controls or toggle playback, and long-pressed for a temporary
         * speed-up; its bottom margin is 60 dp in portrait and 0 in landscape.
         */
        FrameLayout playerContainer; // 播放器容器

        RelativeLayout bottomInfo; // 底部信息区域
        LinearLayout rightActions;  // 右侧操作按钮区域

        LinearLayout btnFullscreen;  //全屏按钮

        LinearLayout topBar;  //顶部区域
        LinearLayout playbackControls;  //底部播放控件

        LinearLayout likeButton;  //点赞
        LinearLayout collectButton;  //收藏
        LinearLayout shareButton;  //分享
        LinearLayout commentButton;  //评论

        //收费锁定信息流概览界面
        FrameLayout payLockContainer;  //收费锁定容器
        // 按收费的布局
        LinearLayout payLockContainerIAP;  //按收费的容器
        TextView tvPriceInfoIAP;  //按收费的价格信息
        Button btnUnlockPayIAP;  //按收费的付费按钮
        Button btnUnlockAdIAP;  //按收费的广告按钮
        // 按广告收费的布局
        LinearLayout payLockContainerIAA;  //按广告收费的容器
        Button vipLockButtonIAA;  //按广告收费的付费按钮
        TextView vipLockTitleIAA;  //按广告收费的title
        //付费解锁容器
        FrameLayout payAdUnlockContainer;  //付费解锁容器
        ImageView adUnlockCover;  //付费解锁片头封面
        ImageView adUnlockClose;  //付费解锁关闭按钮
        Button btnWatchAdUnlock;  //付费解锁观看广告按钮


        //视频横屏时容器
        LinearLayout landscapeContainer;  //横屏播放器容器
        // 横屏控件
        LinearLayout landscapeTopControls;  // 横屏顶部控制栏
        LinearLayout landscapebBottomControls;  // 横屏底部控制栏
        // 横屏控件
        ImageView btnBackLandscape;   // 横屏返回按钮
        ImageView btnPlayLandscape;  // 横屏播放/暂停按钮
        ImageView btnPlayNextLandscape; // 下一集按钮
        TextView tvTitleLandscape;          // 横屏标题
        TextView btnSpeedLandscape;   // 横屏倍速按钮
        TextView btnEpisodeLandscape; // 横屏选集按钮

        //横屏加速提示
        LinearLayout landscapeSpeedUpHint;  // 横屏加速提示容器
        TextView landscapeSpeedUpHintText;  // 横屏加速提示文本

        // 播放器相关
        private ExoPlayer exoPlayer;
        /**
         * Set when the player reaches STATE_READY and reset whenever the player is released.
         * updateSeekBar does nothing until it is true, and playVideo starts the progress loop only
         * when it is true.
         */
        private boolean isPlayerReady = false;

        private NewVideoInfo mVideoInfo;

        /**
         * Adapter position given at bind time. It is the key into playerArray, the value written
         * to playingPosition and part of the anti-shake click ids; unlike
         * getBindingAdapterPosition it keeps its value after the holder is unbound.
         */
        private int mPosition;

        // VIP解锁面板状态
        private boolean vipLockPanelShowing = false;

        /**
         * Dialogs are created anew on each click and kept in these fields so clearPlayer can
         * dismiss whichever of them is still showing.
         */
        EpisodeDialog mEpisodeDialog;

        EpisodeLandscapeDialog mEpisodeLandscapeDialog;

        PlayRateDialog mPlayRateDialog;
        // 进度更新任务
        private final Runnable updateProgressAction;

        /**
         * Builds the page's views, registers the holder with the orientation manager, wires click
         * and touch handlers and creates the seek-bar refresh runnable. Registration happens once
         * per holder, and clearPlayer is the place in this class that unregisters it again.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);

            // 初始化控件
            videoContainer = itemView.findViewById(R.id.video_container);
            playerView = itemView.findViewById(R.id.video_view);
            ivCover = itemView.findViewById(R.id.iv_cover);
            btnPlay = itemView.findViewById(R.id.btn_play);
            btnPause = itemView.findViewById(R.id.btn_pause);
            btnBack = itemView.findViewById(R.id.btn_back);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvCollectText = itemView.findViewById(R.id.iv_collect_text);
            tvDesc = itemView.findViewById(R.id.tv_desc);
            tvSpeed = itemView.findViewById(R.id.tv_speed);
            episodeListBtn = itemView.findViewById(R.id.btn_episode_list);
            filiNumText = itemView.findViewById(R.id.tv_fili_num);
            playSeekBar = itemView.findViewById(R.id.playSeekBar);
            ivLike = itemView.findViewById(R.id.iv_like);
            ivCollect = itemView.findViewById(R.id.iv_collect);
            buttonSpeed = itemView.findViewById(R.id.btn_speed);
            ivLoading = itemView.findViewById(R.id.iv_loading);
            // 初始化  旋转动画
            loadingAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.rotate_loading);
            speedUpHint = itemView.findViewById(R.id.speed_up_hint);
            speedUpHintText = itemView.findViewById(R.id.speed_up_hint_text);

            playerContainer = itemView.findViewById(R.id.player_container);
            bottomInfo = itemView.findViewById(R.id.bottom_info);
            rightActions = itemView.findViewById(R.id.right_actions);
            btnFullscreen = itemView.findViewById(R.id.btn_fullscreen);
            topBar = itemView.findViewById(R.id.top_bar);
            playbackControls = itemView.findViewById(R.id.playback_controls);
            likeButton = itemView.findViewById(R.id.btn_like);
            collectButton = itemView.findViewById(R.id.btn_collect);
            shareButton = itemView.findViewById(R.id.btn_share);
            commentButton = itemView.findViewById(R.id.btn_comment);

            payLockContainer = itemView.findViewById(R.id.pay_lock_container);
            payLockContainerIAP = itemView.findViewById(R.id.pay_lock_container_iap);
            tvPriceInfoIAP = itemView.findViewById(R.id.tv_price_info_iap);
            btnUnlockPayIAP = itemView.findViewById(R.id.btn_unlock_pay_iap);
            btnUnlockAdIAP = itemView.findViewById(R.id.btn_unlock_ad_iap);
            payLockContainerIAA = itemView.findViewById(R.id.pay_lock_container_iaa);
            vipLockButtonIAA = itemView.findViewById(R.id.btn_unlock_vip_iaa);
            vipLockTitleIAA = itemView.findViewById(R.id.tv_vip_title_iaa);
            payAdUnlockContainer = itemView.findViewById(R.id.pay_ad_unlock_container);

            adUnlockCover = itemView.findViewById(R.id.iv_unlock_cover);
            adUnlockClose = itemView.findViewById(R.id.btn_unlock_close);
            btnWatchAdUnlock = itemView.findViewById(R.id.btn_watch_ad_unlock);

            // 初始化横屏控件
            landscapeContainer = itemView.findViewById(R.id.landscape_ui_container);
            landscapeTopControls = itemView.findViewById(R.id.landscape_top_controls);
            landscapebBottomControls = itemView.findViewById(R.id.landscape_bottom_controls);
            btnBackLandscape = itemView.findViewById(R.id.btn_back_landscape);
            btnPlayLandscape = itemView.findViewById(R.id.btn_play_landscape);
            btnPlayNextLandscape = itemView.findViewById(R.id.btn_next_landscape);
            tvTitleLandscape = itemView.findViewById(R.id.tv_title_landscape);
            btnSpeedLandscape = itemView.findViewById(R.id.btn_speed_landscape);
            btnEpisodeLandscape = itemView.findViewById(R.id.btn_episode_landscape);
            landscapeSpeedUpHint = itemView.findViewById(R.id.landscape_speed_up_hint);
            landscapeSpeedUpHintText = itemView.findViewById(R.id.landscape_speed_up_hint_text);

            // 注册横竖屏监听
            OrientationEventManager.getInstance().registerListener(this);

            // Click wiring reads fragment settings such as long-press speed, share, comment and
            // IAP at construction, so a holder keeps the choices made when it was created even if
            // those settings change later and the holder is recycled to another page.
            intClick();

            // 设置触摸事件拦截
            setupTouchInterception();

            // A method reference created once, so stopProgressUpdate can cancel exactly the
            // runnable that updateSeekBar reposts on the shared handler.
            updateProgressAction = this::updateSeekBar;
        }

        // 实现横竖屏监听的回调
        @Override
        public void onOrientationChanged(boolean isLandscape) {
            // 确保在主线程执行
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Orientation events can arrive on any thread; layout work is posted to the shared
                // main-thread handler when the caller is not on the main looper, and runs directly
                // otherwise.
                uiHandler.post(() -> handleOrientationChange(isLandscape));
            } else {
                handleOrientationChange(isLandscape);
            }
        }

        // 绑定数据
        public void bind(NewVideoInfo videoInfo, int position) {
            // Order matters: updateUIStatus fills the texts from mVideoInfo, hideVipLock clears a
            // lock left from the item this holder showed before, and initializePlayer then sizes
            // the views and attaches a player. Because hideVipLock runs first, initPlayerSize
            // inside initializePlayer sees vipLockPanelShowing as false and keeps the lock hidden.
            mVideoInfo = videoInfo;
            mPosition = position;

            // 更新UI状态
            updateUIStatus();

            // 隐藏VIP锁定面板
            hideVipLock();

            // 初始化播放器
            initializePlayer(position);
        }
        // 设置触摸事件拦截
        private void setupTouchInterception() {
            // Both lock overlays consume every touch by returning true, so touches stop at the
            // overlay instead of reaching the player container and buttons beneath it.
            if (payLockContainer != null) {
                payLockContainer.setOnTouchListener((v, event) -> {
                    // 不做任何处理，只拦截触摸事件
                    Log.d("NewVideoAdapter", "payLockContainer 拦截触摸事件: " + event.getAction());
                    return true;
                });
            }

            if (payAdUnlockContainer != null) {
                payAdUnlockContainer.setOnTouchListener((v, event) -> {
                    // 不做任何处理，只拦截触摸事件
                    Log.d("NewVideoAdapter", "payAdUnlockContainer 拦截触摸事件: " + event.getAction());
                    return true;
                });
            }
        }

        private void intClick() {
            // Tap logic: when the controls are hidden and the video is playing, the first tap only
            // reveals the controls with the centre pause icon and restarts the auto-hide timer.
            // Otherwise the tap toggles playback, and a tap that leaves the video paused also asks
            // the fragment to show its dialog ad.
            playerContainer.setOnClickListener(v -> {
                Log.i("NewVideoAdapter", "播放器容器被点击，位置: " + getBindingAdapterPosition());

                boolean isUIVisible = isUIVisible();
                boolean isPaused = isPaused();

                // 如果UI未显示且未暂停，则只显示UI
                if (!isUIVisible && !isPaused) {
                    Log.i("NewVideoAdapter", "playerContainer点击: UI已隐藏，显示UI");
                    showAllInfoUI(true);

                    // 重置自动隐藏计时器
                    if (fragment != null) {
                        fragment.resetAutoHideTimer();
                    }
                    return;
                }

                // UI正在显示，执行暂停/播放逻辑
                Log.i("NewVideoAdapter", "playerContainer点击: UI正在显示，暂停播放");
                togglePlayPause();
                if (fragment != null && isPaused()) {
                    fragment.showDialogAd();
                }
            });
            // 长按播放器容器触发倍速
            if (fragment != null && fragment.getOpenLongPlaySpeed()) {
                // Attached only when the fragment exists and getOpenLongPlaySpeed() is true at
                // construction time. Returning true consumes the long press, so the container's
                // click listener does not also fire when the finger lifts.
                playerContainer.setOnLongClickListener(v -> {
                    Log.i("NewVideoAdapter", "播放器容器被长按，位置: " + getBindingAdapterPosition());
                    // 长按触发倍速播放
                    handleLongPressSpeedUp();
                    return true; // 消费事件，避免触发其他点击/长按
                });
            }

            btnPlay.setOnClickListener(v -> {
                Log.i("NewVideoAdapter", "播放按钮被点击，位置: " + getBindingAdapterPosition());
                togglePlayPause();
            });
            // The first back press can show a retention dialog, except when getShenHeMode() is 1;
            // in every other case the fragment is dismissed directly.
            btnBack.setOnClickListener(v -> {
                if (fragment != null) {
                    if (fragment.GetIsFirstBackPress() && fragment.getShenHeMode() != 1) {
                        fragment.ShowExitDialog(); // 先弹挽留对话框
                    } else {
                        fragment.dismiss(); // 直接退出
                    }
                }
            });
            // The chosen rate is stored on the fragment, which initializePlayer and playVideo read
            // for every page, and is applied to this page's player at once; the speed labels are
            // refreshed from the stored rate.
            buttonSpeed.setOnClickListener(v -> {
                if (fragment != null && mContext != null) {
                    JSONArray playRateArray = fragment.getPlayRateArray();
                    float currentPlayRate = fragment.getPlayRate();

                    // 1. 创建PlayRateDialog
                    mPlayRateDialog = new PlayRateDialog(mContext, currentPlayRate, playRateArray, false);

                    // 2. 关闭之前可能显示的Dialog
                    if (mPlayRateDialog.isShowing()) {
                        mPlayRateDialog.dismiss();
                    }

                    // 3. 设置监听器
                    mPlayRateDialog.setOnPlayRateSelectedListener(new PlayRateDialog.OnPlayRateSelectedListener() {
                        @Override
                        public void onPlayRateSelected(float playRate) {
                            if (fragment != null) {
                                fragment.setPlayRate(playRate);
                            }
                            // 4. 更新显示
                            updatePlaybackSpeedDisplay();
                            exoPlayer.setPlaybackSpeed(playRate);
                        }
                    });

                    // 5. 显示Dialog
                    mPlayRateDialog.show();
                }
            });

            // The like state lives in ivLike's tag as a Boolean, with a missing tag counted as not
            // liked. The icon flips immediately; the item's liked flag and the web callback are
            // updated only while the holder still has a binding position.
            likeButton.setOnClickListener(v -> {
                boolean currentLikeState = ivLike.getTag() != null && (boolean) ivLike.getTag();
                if (currentLikeState) {
                    ivLike.setImageResource(R.mipmap.playable_like);
                    ivLike.setTag(false);
                } else {
                    ivLike.setImageResource(R.mipmap.playable_like_click);
                    ivLike.setTag(true);
                }

                int position = getBindingAdapterPosition();
                NewVideoInfo videoInfo = null;
                if (position != RecyclerView.NO_POSITION) {
                    // The item is looked up through the fragment's newVideoAdapter field rather
                    // than through this adapter instance directly.
                    videoInfo = fragment.newVideoAdapter.getVideoInfoAt(position);
                    if (videoInfo != null) {
                        videoInfo.setLiked(!currentLikeState);
                        Log.i("NewVideoAdapter", "点赞状态更新: 集数=" + videoInfo.getEpisodeNumber() +
                                ", 点赞=" + !currentLikeState);
                    }
                    Map<String, Object> params = new HashMap<>();
                    params.put("isLiked", !currentLikeState);
                    fragment.callbackWeb(0, "myVideo", "clickLike", params, "点赞");
                }
            });

            collectButton.setOnClickListener(v -> collectVideo());

            btnFullscreen.setOnClickListener(v -> switchToLandscape());

            // Share and comment buttons are hidden or wired once, here; nothing in this class
            // makes a hidden one visible again.
            if (!fragment.IsOpenWxShare()) {
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setOnClickListener(v -> {
                    Log.i("NewVideoAdapter", "分享按钮被点击");
                    fragment.openShare(); // 调用分享方法
                });
            }
            if (fragment.getShenHeMode() == 1 || !fragment.IsOpenComment()) {
                commentButton.setVisibility(View.GONE);
            } else {
                commentButton.setOnClickListener(v -> fragment.openComment());
            }

            // Opens the episode dialog in mode 2 for the episode at the holder's current binding
            // position; tapping the description text below opens the same dialog in mode 1.
            episodeListBtn.setOnClickListener(v -> {
                int currentPos = getBindingAdapterPosition();
                int episodeNumber = fragment.newVideoAdapter.getVideoInfoAt(currentPos).getEpisodeNumber();
                Log.i("NewVideoAdapter", "选集按钮被点击，位置: " + episodeNumber);
                mEpisodeDialog = new EpisodeDialog(mContext, episodeNumber, 2);
                if (mEpisodeDialog.isShowing()) {
                    mEpisodeDialog.dismiss();
                }
                mEpisodeDialog.show();
            });

            tvDesc.setOnClickListener(v -> {
                int currentPos = getBindingAdapterPosition();
                int episodeNumber = fragment.newVideoAdapter.getVideoInfoAt(currentPos).getEpisodeNumber();
                Log.i("NewVideoAdapter", "介绍文本被点击，位置: " + episodeNumber);
                mEpisodeDialog = new EpisodeDialog(mContext, episodeNumber, 1);
                if (mEpisodeDialog.isShowing()) {
                    mEpisodeDialog.dismiss();
                }
                mEpisodeDialog.show();
            });

            // In IAP mode the pay, reward-ad and ad-unlock-panel buttons get handlers; otherwise
            // the IAA VIP button does. Each handler checks and sets the shared isPayDialogShowing
            // flag, so one open dialog blocks unlock clicks on every page, and switches back to
            // portrait first when the fragment is in landscape.
            if (fragment.getIsIap()) {    //判断是否是IAP版本
                btnUnlockPayIAP.setOnClickListener(v -> {
                    if (isPayDialogShowing) {
                        Log.i("NewVideoAdapter", "showVipLock: 支付对话框已在显示，忽略重复点击");
                        return;
                    }
                    Log.i("NewVideoAdapter", "showVipLock VIP解锁按钮被点击，位置: " + getBindingAdapterPosition());
                    isPayDialogShowing = true;
                    if (fragment != null) {
                        if (fragment.isLandscapeMode()) {
                            Log.i("NewVideoAdapter", "showVipLock: 当前是横屏模式，切换到竖屏");
                            switchToPortrait();
                        }
                        // 显示对应的弹窗
                        fragment.showPayDialog();
                    }
                });
                btnUnlockAdIAP.setOnClickListener(v -> {
                    if (isPayDialogShowing) {
                        Log.i("NewVideoAdapter", "showVipLock: 支付对话框已在显示，忽略重复点击");
                        return;
                    }
                    Log.i("NewVideoAdapter", "showVipLock VIP解锁按钮被点击，位置: " + getBindingAdapterPosition());
                    isPayDialogShowing = true;
                    if (fragment != null) {
                        if (fragment.isLandscapeMode()) {
                            Log.i("NewVideoAdapter", "showVipLock: 当前是横屏模式，切换到竖屏");
                            switchToPortrait();
                        }
                        fragment.showRewardAd();
                    }
                });

                btnWatchAdUnlock.setOnClickListener(v -> {
                    if (isPayDialogShowing) {
                        Log.i("NewVideoAdapter", "showVipLock: 支付对话框已在显示，忽略重复点击");
                        return;
                    }
                    Log.i("NewVideoAdapter", "showVipLock VIP解锁按钮被点击，位置: " + getBindingAdapterPosition());
                    isPayDialogShowing = true;
                    if (fragment != null) {
                        if (fragment.isLandscapeMode()) {
                            Log.i("NewVideoAdapter", "showVipLock: 当前是横屏模式，切换到竖屏");
                            switchToPortrait();
                        }
                        fragment.showRewardAd();
                    }

                });

                // Closing the ad-unlock panel re-enables pager swiping, undoing the lock that
                // showAdUnlockPanel applied when it showed the panel.
                adUnlockClose.setOnClickListener(v -> {
                    if (payAdUnlockContainer != null &&
                            payAdUnlockContainer.getVisibility() == View.VISIBLE) {
                        Log.i("NewVideoAdapter", "广告解锁关闭按钮被点击，位置: " + getBindingAdapterPosition());
                        payAdUnlockContainer.setVisibility(View.GONE);
                        // 解锁滑动
                        if (fragment != null) {
                            fragment.lockViewPagerScroll(false);
                        }
                    }
                });
            } else {
                vipLockButtonIAA.setOnClickListener(v -> {
                    if (isPayDialogShowing) {
                        Log.i("NewVideoAdapter", "showVipLock: 支付对话框已在显示，忽略重复点击");
                        return;
                    }
                    Log.i("NewVideoAdapter", "showVipLock VIP解锁按钮被点击，位置: " + getBindingAdapterPosition());
                    isPayDialogShowing = true;
                    if (fragment != null) {
                        if (fragment.isLandscapeMode()) {
                            Log.i("NewVideoAdapter", "showVipLock: 当前是横屏模式，切换到竖屏");
                            switchToPortrait();
                        }
                        // 显示对应的弹窗
                        fragment.showPayDialog();
                    }
                });
            }


            // 设置横屏模式下的按钮点击事件
            // 设置横屏返回按钮点击事件
            btnBackLandscape.setOnClickListener(v -> {
                Log.i("NewVideoAdapter", "横屏返回按钮被点击");
                // 切换到竖屏
                switchToPortrait();
            });

            // 设置横屏播放按钮点击事件
            btnPlayLandscape.setOnClickListener(v -> {
                Log.i("NewVideoAdapter", "横屏播放按钮被点击");
                togglePlayPause(); // 使用通用播放/暂停逻辑
            });

            // 设置横屏下一集按钮点击事件
            btnPlayNextLandscape.setOnClickListener(v -> {
                Log.i("NewVideoAdapter", "横屏下一集按钮被点击");
                // On the last page the fragment picks another video instead of moving the pager;
                // when the holder has no binding position or there is no fragment, nothing
                // happens.
                int currentPos = getBindingAdapterPosition();
                if (currentPos != RecyclerView.NO_POSITION && fragment != null) {
                    // 切换到下一集（滑动ViewPager）
                    int nextPos = currentPos + 1;
                    if (nextPos < getItemCount()) {
                        Log.i("NewVideoAdapter", "横屏下一集，位置: " + nextPos);
                        fragment.setCurrentItem(nextPos, true);
                    } else {
                        // 已经是最后一集，随机切换另一部视频
                        fragment.randomAnotherVideo();
                    }
                }
            });

            // 设置横屏倍速按钮点击事件
            btnSpeedLandscape.setOnClickListener(v -> {
                // 防抖检查
                String safeViewId = "btnSpeedLandscape_" + mPosition;
                // The throttle key includes mPosition, so each page is throttled on its own;
                // clearPlayer removes both landscape keys for this position.
                if (!AntiShakeClickHelper.canClick(safeViewId)) {
                    Log.w("NewVideoAdapter", "横屏倍速按钮点击过于频繁，已拦截");
                    return;
                }
                if (fragment != null && mContext != null) {
                    JSONArray playRateArray = fragment.getPlayRateArray();
                    float currentPlayRate = fragment.getPlayRate();

                    // 创建并显示倍速选择Dialog
                    mPlayRateDialog = new PlayRateDialog(mContext, currentPlayRate, playRateArray, true);

                    if (mPlayRateDialog.isShowing()) {
                        mPlayRateDialog.dismiss();
                    }
                    mPlayRateDialog.setOnPlayRateSelectedListener(new PlayRateDialog.OnPlayRateSelectedListener() {
                        @Override
                        public void onPlayRateSelected(float playRate) {
                            if (fragment != null) {
                                fragment.setPlayRate(playRate);
                            }
                            // 更新显示
                            updatePlaybackSpeedDisplay();
                            exoPlayer.setPlaybackSpeed(playRate);
                        }
                    });
                    mPlayRateDialog.show();
                }
            });

            btnEpisodeLandscape.setOnClickListener(v -> {
                // 安全点击检查
                String safeViewId = "btnEpisodeLandscape_" + mPosition;
                if (!AntiShakeClickHelper.canClick(safeViewId)) {
                    Log.w("NewVideoAdapter", "btnEpisodeLandscape 横屏选集按钮点击过于频繁，已拦截");
                    return;
                }
                int currentPos = getBindingAdapterPosition();
                int episodeNumber = fragment.newVideoAdapter.getVideoInfoAt(currentPos).getEpisodeNumber();
                Log.i("NewVideoAdapter", "介绍文本被点击，位置: " + episodeNumber);
                mEpisodeLandscapeDialog = new EpisodeLandscapeDialog(mContext, episodeNumber);
                if (mEpisodeLandscapeDialog.isShowing()) {
                    mEpisodeLandscapeDialog.dismiss();
                }
                mEpisodeLandscapeDialog.show();
            });
        }

        /**
         * Builds or reuses this page's player: sizes the views, takes the cached player for
         * position or builds a new one, attaches it to playerView unless UIUtils.isAndroid13() is
         * true (then playVideo attaches it), sets a media source for the URL, adds a state
         * listener, prepares, applies the fragment's play rate and stores the player back in
         * playerArray. A null or empty URL returns before any of this, leaving exoPlayer as it
         * was.
         */
        private void initializePlayer(int position) {
            // 检查视频URL是否有效
            if (mVideoInfo.getVideoUrl() == null || mVideoInfo.getVideoUrl().isEmpty()) {
                Log.e("NewVideoAdapter", "视频URL为空: " + mVideoInfo.getTitle());
                return;
            }

            initPlayerSize();

            // 如果存在则获取
            if (playerArray.get(position) != null) {
                // Reuse is keyed by position, so a holder rebound to a position whose player is
                // still cached picks up that player instead of building another.
                exoPlayer = playerArray.get(position);
            } else {
                // 如果不存在则创建新的
                exoPlayer = new ExoPlayer.Builder(mContext).build();
            }

            // Android 13 不在此处绑定播放器
            if (!UIUtils.isAndroid13()){
                playerView.setPlayer(exoPlayer);
            }


            // 1. 准备数据源
            String videoUrl = mVideoInfo.getVideoUrl();
            Log.i("NewVideoAdapter", "initializePlayer: 正在初始化播放器，视频URL: " + videoUrl);

            // Every URL is loaded through HlsMediaSource on top of a DefaultDataSource, which
            // resolves http, file and other common URI schemes.
            DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(mContext);
            Uri uri = Uri.parse(videoUrl);
            final MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));

            // 显示加载动画
            showLoading();

            // 2. 给播放器添加事件监听器
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    // Errors are logged by category and the spinner is hidden; nothing here
                    // retries the load or rebuilds the player.
                    hideLoading(); // 隐藏加载动画

                    try {
                        // 播放器错误处理
                        Log.e("NewVideoAdapter", "播放出错 播放器错误类型: " + error.errorCode+", 消息: " + error.getMessage());

                        switch (error.errorCode) {
                            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                                Log.e("NewVideoAdapter", "播放出错 网络连接失败");
                                break;
                            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                                Log.e("NewVideoAdapter", "播放出错 网络连接超时");
                                break;
                            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                                Log.e("NewVideoAdapter", "播放出错 视频文件未找到");
                                break;
                            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                                Log.e("NewVideoAdapter", "播放出错 视频文件格式错误");
                                break;
                            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                                Log.e("NewVideoAdapter", "播放出错 视频清单文件格式错误");
                                break;
                            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                                Log.e("NewVideoAdapter", "播放出错 解码器初始化失败");
                                break;
                            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
                                Log.e("NewVideoAdapter", "播放出错 解码器查询失败");
                                break;
                            default:
                                Log.e("NewVideoAdapter", "播放出错 未知播放错误: " + error.errorCode);
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("NewVideoAdapter", "播放出错 处理播放器错误时发生异常", e);
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // 播放完毕时进行下一集，最后一集时随机切一部剧
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            Log.d("NewVideoAdapter", "播放器状态: 空闲");
                            hideLoading(); // 隐藏加载动画
                            break;
                        case Player.STATE_BUFFERING:
                            Log.d("NewVideoAdapter", "播放器状态: 缓冲中");
                            // 显示加载动画 缓冲
                            showLoading();
                            break;
                        case Player.STATE_READY:
                            Log.d("NewVideoAdapter", "播放器状态: 准备就绪");
                            hideLoading(); // 隐藏加载动画
                            // 当播放器准备好时检查是否有续播时间
                            int continueTime = fragment.getContinueTime();
                            // The resume position applies only to page 0 and only when
                            // getContinueTime() is above 0. Seconds become milliseconds, so 95
                            // becomes 95000 ms, and the fragment's value is cleared so a later
                            // READY does not seek again.
                            if (continueTime > 0 && position == 0) {
                                // 将续播时间从秒转换为毫秒
                                long continuePositionMs = continueTime * 1000L;
                                Log.i("NewVideoAdapter", "createExoPlayer: 播放器准备完成，设置续播位置: " + continuePositionMs + "ms");
                                exoPlayer.seekTo(continuePositionMs);
                                fragment.clearContinueTime(); // 清除续播时间
                            }
                            // 标记播放器已准备完成
                            isPlayerReady = true;
                            // READY can arrive again after each rebuffer; startProgressUpdate
                            // cancels any queued refresh before starting, so repeated READY states
                            // do not stack refresh loops.
                            startProgressUpdate();
                            break;
                        case Player.STATE_ENDED:
                            Log.d("NewVideoAdapter", "播放器状态: 播放结束");
                            hideLoading(); // 隐藏加载动画
                            stopProgressUpdate();
                            // 通知web端本集播放结束
                            HashMap<String, Object> params = new HashMap<>();
                            // The web side is told about each finished episode before the
                            // auto-advance decision is made.
                            fragment.callbackWeb(0, "myVideo",
                                    "playDoneEpisode", params, "播放结束");

                            // 当前视频播放结束，检查是否有下一个视频
                            int nextPosition = mPosition + 1;
                            // Auto-advance waits 200 ms and then acts only if the fragment and
                            // pager still exist and this holder's mPosition is still the
                            // fragment's current position, so a user who swiped away meanwhile is
                            // not moved again. The finished player is rewound to 0 and paused
                            // before the pager moves.
                            if (nextPosition < getItemCount()) {
                                // 有下一个视频，先暂停当前视频，然后切换
                                new Handler().postDelayed(() -> {
                                    try {
                                        // 检查fragment是否仍然有效
                                        if (fragment == null || mViewPager2 == null ||
                                                fragment.isDetached() ||
                                                mPosition != fragment.getCurrentPosition()) {
                                            return;
                                        }

                                        Log.i("NewVideoAdapter", "视频播放完毕，自动切换到下一集: " + nextPosition);

                                        // 进度条拖动到最左侧
                                        playSeekBar.setProgress(0);
                                        // 将播放位置重置到开头
                                        exoPlayer.seekTo(0L);
                                        // 暂停当前视频
                                        exoPlayer.pause();
                                        // 显示播放按钮
                                        btnPlay.setVisibility(View.VISIBLE);
                                        // 隐藏暂停按钮
                                        if (btnPause != null && btnPause.getVisibility() == View.VISIBLE) {
                                            btnPause.setVisibility(View.GONE);
                                        }

                                        // 停止进度条更新
                                        stopProgressUpdate();

                                        // 切换到下一个视频
                                        fragment.setCurrentItem(nextPosition, true);
                                    } catch (Exception e) {
                                        Log.e("NewVideoAdapter", "自动切换到下一集时发生异常: " + e.getMessage());
                                    }
                                }, 200); // 延迟200ms
                            } else {
                                // 已经是最后一集，不再自动切换
                                Log.i("NewVideoAdapter", "已经是最后一集，不再自动切换，随机切一部剧");
                                // On the last page another video is picked only if this page is
                                // still the fragment's current position.
                                if (fragment != null && mPosition == fragment.getCurrentPosition()) {
                                    fragment.randomAnotherVideo();
                                }
                            }
                            break;
                    }
                }

                /**
                 * 播放状态变化时更新按钮、进度条和观影统计
                 */
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Drives the UI from the player's real state, so buttons stay right whether
                    // playback changed through a tap, through pauseAllPlayers or inside the
                    // player. Both branches call showAllInfoUI(false), revealing the controls
                    // without the centre pause icon; the playing branch also restarts the
                    // auto-hide timer and the play statistics, while the paused branch stops the
                    // statistics.
                    Log.d("NewVideoAdapter", "当前播放器 播放状态: " + isPlaying + ", 位置: " + position);

                    // 更新播放按钮状态
                    if (btnPlay != null) {
                        btnPlay.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

                        // 未播放时隐藏暂停按钮
                        if (!isPlaying && btnPause != null && btnPause.getVisibility() == View.VISIBLE) {
                            btnPause.setVisibility(View.GONE);
                        }
                    }

                    // 根据播放状态控制进度条更新
                    if (isPlaying) {
                        startProgressUpdate();

                        // 重置自动隐藏计时器
                        if (fragment != null) {
                            showAllInfoUI(false);
                            fragment.resetAutoHideTimer();
                            // 开启观影统计
                            fragment.startPlayStatistics();
                        }


                    } else {
                        stopProgressUpdate();

                        if (fragment != null) {
                            showAllInfoUI(false);
                            // 停止观影统计
                            fragment.stopPlayStatistics();
                        }

                    }

                    // 更新横屏模式的播放按钮
                    updateLandscapePlayBtn(isPlaying);
                }
            });

            // 3. 加载源并准备播放
            exoPlayer.setMediaSource(mediaSource);
            // prepare starts loading at once, so each bound page with a URL begins buffering even
            // before playVideo is called for it.
            exoPlayer.prepare();

            // 读取播放倍速
            float playSpeed = fragment.getPlayRate();
            // 设置倍数
            exoPlayer.setPlaybackSpeed(playSpeed);

            // 将播放器加入数组中
            playerArray.put(position, exoPlayer);


            // 添加进度条监听器
            playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // User drags map the 0 to 100 bar straight onto time as duration * progress /
                    // 100; for example 40 on a 90000 ms video seeks to 36000 ms. Updates made by
                    // updateSeekBar have fromUser false and are ignored, and idle players or
                    // durations not above 0 are skipped.
                    if (fromUser) { // 只响应用户的操作，不是程序触发的
                        // 检查播放器是否有效
                        if (exoPlayer == null) {
                            Log.w("NewVideoAdapter", "onProgressChanged: 播放器为空，忽略进度条操作");
                            return;
                        }
                        
                        // 检查播放器状态
                        try {
                            int playbackState = exoPlayer.getPlaybackState();
                            if (playbackState == Player.STATE_IDLE) {
                                Log.w("NewVideoAdapter", "onProgressChanged: 播放器处于空闲状态，忽略进度条操作");
                                return;
                            }
                            
                            long duration = exoPlayer.getDuration();
                            if (duration > 0) {
                                // 计算新的播放位置
                                long newPosition = (duration * progress) / 100;
                                
                                exoPlayer.seekTo(newPosition);
                                Log.d("NewVideoAdapter", "onProgressChanged: 拖动进度条到 " + progress + "%, 位置: " + newPosition + "ms");
                            }
                        } catch (IllegalStateException e) {
                            Log.e("NewVideoAdapter", "onProgressChanged: 播放器状态异常", e);
                        } catch (Exception e) {
                            Log.e("NewVideoAdapter", "onProgressChanged: 更新播放位置失败", e);
                        }
                    }
                }

                // The refresh loop stops while the thumb is held, so updateSeekBar does not move
                // the bar under the finger, and resumes on release only if the player is still
                // playing.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // 用户开始拖动进度条，暂停进度更新
                    stopProgressUpdate();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // 用户停止拖动进度条，恢复进度更新
                    if (exoPlayer != null && exoPlayer.isPlaying()) {
                        startProgressUpdate();
                    }
                }
            });

        }

        /**
         * 重新初始化播放器
         */
        private void reinitializePlayer() {
            // Discards a broken player and builds a fresh one at mPosition: unbind it from the
            // view, stop, clear, release, remove it from playerArray, then rerun initializePlayer.
            // playVideo calls this when play() throws IllegalStateException; the new player is
            // prepared here but not started.
            Log.i("NewVideoAdapter", "reinitializePlayer: 重新初始化播放器，位置: " + mPosition);
            
            try {
                // 检查fragment是否仍然有效
                if (fragment == null || fragment.isDetached() || !fragment.isAdded()) {
                    Log.w("NewVideoAdapter", "reinitializePlayer: Fragment已失效，取消重新初始化");
                    return;
                }
                
                // 释放当前播放器
                if (exoPlayer != null) {
                    try {
                        // 先清除UI绑定
                        if (playerView != null) {
                            playerView.setPlayer(null);
                        }
                        // 停止并释放播放器
                        exoPlayer.stop();
                        exoPlayer.clearMediaItems();
                        exoPlayer.release();
                    } catch (Exception e) {
                        Log.e("NewVideoAdapter", "释放旧播放器失败", e);
                    }
                    exoPlayer = null;
                    isPlayerReady = false;
                }
                
                // 从缓存中移除旧播放器
                playerArray.remove(mPosition);
                
                // 重新初始化播放器
                initializePlayer(mPosition);
                
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "重新初始化播放器失败", e);
            }
        }



        /**
         * Applies the layout for the fragment's current orientation: in landscape the portrait UI
         * is hidden, the landscape UI shown and the video and lock buttons resized, and in
         * portrait the reverse. It then re-applies vipLockPanelShowing, so a lock shown before a
         * rotation is still shown after it.
         */
        private void initPlayerSize(){
            // 首先检查当前是否为横屏模式
            boolean isLandscapeMode = fragment.isLandscapeMode();
            if (isLandscapeMode) {
                hideUIForPortrait();
                showUIForLandscape();
                resizeVideoInLandscapeMode();
                resizeLockPanelInLandscapeMode();
            } else {
                showUIForPortrait();
                hideUIForLandscape();
                resizeVideoInPortraitMode();
                resizeLockPanelInPortraitMode();
            }

            if (vipLockPanelShowing){
                showVipLock();
            }else {
                hideVipLock();
            }
        }



        /**
         * 显示加载动画
         */
        public void showLoading() {
            // The animation starts only when the spinner was not already visible, so repeated
            // BUFFERING states do not restart it; the play and pause buttons are hidden either
            // way.
            if (ivLoading != null && ivLoading.getVisibility() != View.VISIBLE) {
                ivLoading.setVisibility(View.VISIBLE);
                ivLoading.startAnimation(loadingAnimation);
                Log.i("VideoViewHolder", "showLoading: 显示加载动画");
            }
            // 隐藏播放和暂停按钮
            if (btnPlay != null && btnPlay.getVisibility() == View.VISIBLE) {
                btnPlay.setVisibility(View.GONE);
            }
            if (btnPause != null && btnPause.getVisibility() == View.VISIBLE) {
                btnPause.setVisibility(View.GONE);
            }
        }

        /**
         * 隐藏加载动画
         */
        public void hideLoading() {
            // Mirrors showLoading, but does not bring the play button back; that happens through
            // onIsPlayingChanged or pauseVideo.
            if (ivLoading != null && ivLoading.getVisibility() == View.VISIBLE) {
                ivLoading.clearAnimation();
                ivLoading.setVisibility(View.GONE);
                Log.i("VideoViewHolder", "hideLoading: 隐藏加载动画");
            }
        }



        /**
         * Marks this page as playingPosition before any check below can return, so the adapter
         * targets it on the next pauseCurrentVideo even when a lock panel blocks playback. It
         * builds the player if missing, attaches it to the view when UIUtils.isAndroid13() is
         * true, syncs the speed with the fragment, shows the spinner until READY and calls play();
         * an IllegalStateException from play() rebuilds the player instead of playing.
         */
        public void playVideo() {
            if (fragment == null || fragment.isDetached() || !fragment.isAdded()) {
                Log.w("NewVideoAdapter", "playVideo: Fragment已失效，取消播放");
                return;
            }
            playingPosition = mPosition;
            if (exoPlayer == null) {
                Log.e("NewVideoAdapter", "playVideo 播放器未初始化，无法播放视频");
                initializePlayer(mPosition);
            }
            // Because && binds tighter than ||, this reads as vipLockPanelShowing, or else a
            // non-null lock container that is currently visible.
            if (vipLockPanelShowing || payLockContainer != null && payLockContainer.getVisibility() == View.VISIBLE) {
                Log.i("NewVideoAdapter", "togglePlayPause: VIP解锁面板正在显示，忽略播放点击");
                return;
            }
            try {
                Player currentPlayer = playerView.getPlayer();
                if (UIUtils.isAndroid13() && (currentPlayer == null || currentPlayer != exoPlayer)) {
                    playerView.setPlayer(exoPlayer);
                }
                Log.i("NewVideoAdapter", "playVideo 播放视频，位置: " + mPosition);
                float fragmentSpeed = fragment.getPlayRate();
                float playerSpeed = exoPlayer.getPlaybackParameters().speed;
                // Compares with a tolerance instead of exact float equality: fragment 1.5 against
                // player 1.5 is left alone, while 1.25 against 1.0 is applied to the player.
                if (Math.abs(fragmentSpeed - playerSpeed) > 0.01f) {
                    Log.i("NewVideoAdapter", "playVideo: 播放速度不同，当前: " + playerSpeed + ", 目标: " + fragmentSpeed);
                    exoPlayer.setPlaybackSpeed(fragmentSpeed);
                }
                if (exoPlayer.getPlaybackState() != Player.STATE_READY) {
                    showLoading();
                }
                try {
                    exoPlayer.play();
                } catch (IllegalStateException e) {
                    Log.e("NewVideoAdapter", "playVideo: 播放器状态异常，可能线程已死亡", e);
                    reinitializePlayer();
                    return;
                }
                if (isPlayerReady) {
                    startProgressUpdate();
                }
                if (btnPlay != null) {
                    btnPlay.setVisibility(View.GONE);
                }
            } catch (IllegalStateException e) {
                Log.e("NewVideoAdapter", "playVideo: 播放器状态异常", e);
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "playVideo: 播放失败", e);
            }
        }



        /**
         * Fades in the control set for the current orientation over 500 ms, touching only views
         * not already visible. In portrait the count text appears only when getShowFiliNum() is
         * true, and showCenterPause also shows the centre pause icon while hiding the play button.
         * Revealed views animate from their current alpha, which hideAllInfoUI left at 0.
         */
        public void showAllInfoUI(boolean showCenterPause) {
            if (fragment == null) {
                Log.e("NewVideoAdapter", "showAllUI: fragment为空，无法显示UI");
                return;
            }
            try {
                if (fragment.isLandscapeMode()) {
                    if (landscapeTopControls != null && landscapeTopControls.getVisibility() != View.VISIBLE) {
                        landscapeTopControls.setVisibility(View.VISIBLE);
                        landscapeTopControls.animate().alpha(1f).setDuration(500).start();
                    }
                    if (landscapebBottomControls != null && landscapebBottomControls.getVisibility() != View.VISIBLE) {
                        landscapebBottomControls.setVisibility(View.VISIBLE);
                        landscapebBottomControls.animate().alpha(1f).setDuration(500).start();
                    }
                    if (playbackControls != null && playbackControls.getVisibility() != View.VISIBLE) {
                        playbackControls.setVisibility(View.VISIBLE);
                        playbackControls.animate().alpha(1f).setDuration(500).start();
                    }
                } else {
                    if (bottomInfo != null && bottomInfo.getVisibility() != View.VISIBLE) {
                        bottomInfo.setVisibility(View.VISIBLE);
                        bottomInfo.animate().alpha(1f).setDuration(500).start();
                    }
                    if (rightActions != null && rightActions.getVisibility() != View.VISIBLE) {
                        rightActions.setVisibility(View.VISIBLE);
                        rightActions.animate().alpha(1f).setDuration(500).start();
                    } if (buttonSpeed != null && buttonSpeed.getVisibility() != View.VISIBLE) {
                        buttonSpeed.setVisibility(View.VISIBLE);
                        buttonSpeed.animate().alpha(1f).setDuration(500).start();
                    }
                    if (playbackControls != null && playbackControls.getVisibility() != View.VISIBLE) {
                        playbackControls.setVisibility(View.VISIBLE);
                        playbackControls.animate().alpha(1f).setDuration(500).start();
                    }
                    if (filiNumText != null) {
                        if (fragment.getShowFiliNum() && filiNumText.getVisibility() != View.VISIBLE) {
                            filiNumText.setVisibility(View.VISIBLE);
                            filiNumText.animate().alpha(1f).setDuration(500).start();
                        }
                    }
                    if (showCenterPause) {
                        if (btnPause != null && btnPause.getVisibility() != View.VISIBLE) {
                            btnPause.setVisibility(View.VISIBLE);
                            btnPause.setAlpha(0f);
                            btnPause.animate().alpha(1f).setDuration(500).start();
                            if (btnPlay != null) btnPlay.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "showAllUI: 显示UI时发生异常", e);
            }
        }

        /**
         * Fades each visible control to alpha 0 over 200 ms and sets it GONE in the end action, so
         * isUIVisible keeps reporting true until the fade finishes. The alpha stays at 0
         * afterwards, which is why showAllInfoUI animates it back to 1.
         */
        public void hideAllInfoUI() {
            if (fragment == null) {
                Log.e("NewVideoAdapter", "showAllUI: fragment为空，无法显示UI");
                return;
            }
            try {
                if (fragment.isLandscapeMode()) {
                    if (landscapeTopControls != null && landscapeTopControls.getVisibility() == View.VISIBLE) {
                        landscapeTopControls.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            if (landscapeTopControls != null) landscapeTopControls.setVisibility(View.GONE);
                        }).start();
                    }
                    if (landscapebBottomControls != null && landscapebBottomControls.getVisibility() == View.VISIBLE) {
                        landscapebBottomControls.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            if (landscapebBottomControls != null)
                                landscapebBottomControls.setVisibility(View.GONE);
                        }).start();
                    }
                    if (playbackControls != null && playbackControls.getVisibility() == View.VISIBLE) {
                        playbackControls.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            if (playbackControls != null) playbackControls.setVisibility(View.GONE);
                        }).start();
                    }
                } else {
                    if (bottomInfo != null && bottomInfo.getVisibility() == View.VISIBLE) {
                        bottomInfo.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            if (bottomInfo != null) bottomInfo.setVisibility(View.GONE);
                        }).start();
                    }
                    if (rightActions != null && rightActions.getVisibility() == View.VISIBLE) {
                        rightActions.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            if (rightActions != null) rightActions.setVisibility(View.GONE);
                        }).start();
                    }
                    if (buttonSpeed != null && buttonSpeed.getVisibility() == View.VISIBLE) {
                        buttonSpeed.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            if (buttonSpeed != null) buttonSpeed.setVisibility(View.GONE);
                        }).start();
                    }
                    if (playbackControls != null && playbackControls.getVisibility() == View.VISIBLE) {
                        playbackControls.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            if (playbackControls != null) playbackControls.setVisibility(View.GONE);
                        }).start();
                    }
                    if (filiNumText != null) {
                        if(fragment.getShowFiliNum() && filiNumText.getVisibility() == View.VISIBLE){
                            filiNumText.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                                if (filiNumText != null) filiNumText.setVisibility(View.GONE);
                            }).start();
                        }
                    }
                    if (btnPause != null && btnPause.getVisibility() == View.VISIBLE) {
                        btnPause.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                            if (btnPause != null) btnPause.setVisibility(View.GONE);
                        }).start();
                    }
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "hideAllUI: 隐藏UI时发生异常", e);
            }
        }


        // 检查UI是否可见
        private boolean isUIVisible() {
            // One visible control is enough to count as visible; the portrait set is bottom info,
            // right actions, speed button and playback controls, and the landscape set is top bar,
            // bottom bar and playback controls. A missing fragment or an exception reports hidden.
            if (fragment == null) {
                Log.e("NewVideoAdapter", "isUIVisible: fragment为空，无法显示UI");
                return false;
            }
            try {
                if (fragment.isLandscapeMode()) {
                    boolean topVisible = landscapeTopControls != null && landscapeTopControls.getVisibility() == View.VISIBLE;
                    boolean bottomVisible = landscapebBottomControls != null && landscapebBottomControls.getVisibility() == View.VISIBLE;
                    boolean centerVisible = playbackControls != null && playbackControls.getVisibility() == View.VISIBLE;
                    boolean isVisible = topVisible || bottomVisible || centerVisible;
                    Log.d("NewVideoAdapter", "isUIVisible: top=" + topVisible + ", bottom=" + bottomVisible +
                            ", playbackControls=" + centerVisible + ", result=" + isVisible);
                    return isVisible;
                } else {
                    boolean bottomInfoVisible = bottomInfo != null && bottomInfo.getVisibility() == View.VISIBLE;
                    boolean rightActionsVisible = rightActions != null && rightActions.getVisibility() == View.VISIBLE;
                    boolean buttonSpeedVisible = buttonSpeed != null && buttonSpeed.getVisibility() == View.VISIBLE;
                    boolean playbackControlsVisible = playbackControls != null && playbackControls.getVisibility() == View.VISIBLE;
                    boolean isVisible = bottomInfoVisible || rightActionsVisible || buttonSpeedVisible || playbackControlsVisible;
                    Log.d("NewVideoAdapter", "isUIVisible: bottom=" + bottomInfoVisible + ", rightActions=" + rightActionsVisible +
                            ", buttonSpeed=" + buttonSpeedVisible + ", playbackControls=" + playbackControlsVisible +
                            ", result=" + isVisible);
                    return isVisible;
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "isUIVisible: 检查UI状态失败", e);
                return false;
            }
        }

        // 开始进度更新
        private void startProgressUpdate() {
            // Cancels any queued refresh and then runs one at once; updateSeekBar re-queues itself
            // every 200 ms while the player is playing, so at most one refresh per holder is
            // pending.
            Log.d("NewVideoAdapter", "开始进度更新，位置: " + mPosition);
            stopProgressUpdate();
            updateSeekBar();
        }

        // 停止进度更新
        private void stopProgressUpdate() {
            if (updateProgressAction != null) {
                uiHandler.removeCallbacks(updateProgressAction);
            }
        }

        // 更新进度条
        private void updateSeekBar() {
            // Progress is a percentage clamped to 0..100; for example 45000 ms into 180000 ms
            // gives 25. The loop ends by itself once isPlaying() turns false and does not start
            // before isPlayerReady is set.
            if (exoPlayer == null || !isPlayerReady || playSeekBar == null) {
                return;
            }
            try {
                long duration = exoPlayer.getDuration();
                long currentPosition = exoPlayer.getCurrentPosition();
                if (duration > 0) {
                    int progress = (int) (currentPosition * 100 / duration);
                    playSeekBar.setProgress(Math.max(0, Math.min(100, progress)));
                }
                if (exoPlayer.isPlaying()) {
                    uiHandler.postDelayed(updateProgressAction, 200);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "更新进度条失败: " + e.getMessage());
            }
        }

        // 处理长按倍速播放
        private void handleLongPressSpeedUp() {
            // Remembers the speed in effect before the press, starts playback if paused, switches
            // to the fragment's long-press speed (2.0 if that call throws), shows the hint and
            // installs a touch listener that restores the remembered speed when the finger lifts
            // or the gesture is cancelled. Locked pages and pages without a player ignore the
            // press.
            if (exoPlayer == null) {
                Log.w("NewVideoAdapter", "handleLongPressSpeedUp: 播放器为空，无法进行倍速播放");
                return;
            }
            // 检查是否有VIP解锁面板正在显示
            if (vipLockPanelShowing || (payLockContainer != null && payLockContainer.getVisibility() == View.VISIBLE)) {
                Log.i("NewVideoAdapter", "handleLongPressSpeedUp: VIP解锁面板正在显示，忽略长按事件");
                return;
            }
            try {
                float currentSpeed = exoPlayer.getPlaybackParameters().speed;
                if (!exoPlayer.isPlaying()) {
                    Log.i("NewVideoAdapter", "handleLongPressSpeedUp: 当前播放器未在播放状态，开始播放");
                    exoPlayer.play();
                    if (btnPlay != null) btnPlay.setVisibility(View.GONE);
                } else {
                    Log.i("NewVideoAdapter", "handleLongPressSpeedUp: 当前播放器正在播放，继续使用当前速度");
                }
                float speed = 2.0f;
                try {
                    speed = fragment.getLongPlaySpeed();
                } catch (Exception e) {
                    Log.e("NewVideoAdapter", "handleLongPressSpeedUp: 获取长按播放速度失败，使用默认2.0X", e);
                }
                exoPlayer.setPlaybackSpeed(speed);
                Log.i("NewVideoAdapter", "长按开始：切换到" + speed + "速播放，位置: " + getBindingAdapterPosition());
                showSpeedUpHint(true, speed);
                setupLongPressReleaseListener(currentSpeed);
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "handleLongPressSpeedUp: 设置倍速播放失败", e);
            }
        }


    /**
     * 设置长按释放监听器，手指抬起或取消时恢复原始播放速度
     */
    private void setupLongPressReleaseListener(float originalSpeed) {
        // 在播放器容器上监听触摸事件
        playerContainer.setOnTouchListener((v, event) -> {
            // Returning false lets the touch continue to the click and long-click handling. The
            // listener removes itself after one UP or CANCEL, so the next long press installs a
            // fresh one carrying its own original speed.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                try {
                    // 恢复原始播放速度
                    restoreOriginalSpeed(originalSpeed);
                    // 清除监听器
                    playerContainer.setOnTouchListener(null);
                } catch (NullPointerException e) {
                    Log.e("NewVideoAdapter", "setupLongPressReleaseListener: 触摸事件处理失败", e);
                }
            }
            return false; // 不消费事件，让其他处理器继续处理
        });
    }
    
    /**
     * 恢复原始播放速度并隐藏倍速提示
     */
    private void restoreOriginalSpeed(float originalSpeed) {
        // Restores the speed captured when the press began, not the fragment's current rate, and
        // then hides both hints.
        if (exoPlayer == null) {
            Log.w("NewVideoAdapter", "restoreOriginalSpeed: 播放器为空");
            return;
        }

        try {
            // 恢复原始播放速度
            exoPlayer.setPlaybackSpeed(originalSpeed);
            Log.i("NewVideoAdapter", "长按结束：恢复播放速度为 " + originalSpeed + "X，位置: " + getBindingAdapterPosition());

            // 隐藏倍速提示
            showSpeedUpHint(false, originalSpeed);

        } catch (Exception e) {
            Log.e("NewVideoAdapter", "restoreOriginalSpeed: 恢复播放速度失败", e);
        }
    }

    /**
     * 显示或隐藏倍速播放提示
     * @param show 是否显示提示
     * @param speed 播放速度
     */
    private void showSpeedUpHint(boolean show, float speed) {
        // One hint shows at a time: the landscape one when the fragment is in landscape, the
        // portrait one otherwise, and the other is faded out. The speed is printed with one
        // decimal in the default locale, so 2.0f appears as 2.0 followed by the fixed suffix.
        if (show) {
            // 根据当前 Fragment 的横屏状态决定显示哪个提示控件
            LinearLayout targetHint;
            TextView targetHintText;
            if (fragment != null && fragment.isLandscapeMode()) {
                // 横屏模式：显示 landscapeSpeedUpHint
                targetHint = landscapeSpeedUpHint;
                targetHintText = landscapeSpeedUpHintText;
                // 竖屏提示控件隐藏
                hideSpeedUpHintControl(speedUpHint);
                // 更新横屏提示内容

                targetHintText.setText(String.format(Locale.getDefault(), "%.1f倍速 播放中", speed));
                Log.i("NewVideoAdapter", "showSpeedUpHint: 横屏模式，显示 landscapeSpeedUpHint");
            } else {
                // 竖屏模式：显示 speedUpHint，隐藏横屏提示
                targetHint = speedUpHint;
                hideSpeedUpHintControl(landscapeSpeedUpHint);
                // 更新竖屏提示内容
                speedUpHintText.setText(String.format(Locale.getDefault(), "%.1f倍速 播放中", speed));
                Log.i("NewVideoAdapter", "showSpeedUpHint: 竖屏模式，显示 speedUpHint");
            }
            showSpeedUpHintControl(targetHint);
        } else {
            // 隐藏时，同时隐藏两个提示所在的控件
            Log.i("NewVideoAdapter", "showSpeedUpHint: 隐藏所有倍速播放提示");
            hideSpeedUpHintControl(speedUpHint);
            hideSpeedUpHintControl(landscapeSpeedUpHint);
        }
    }
    
    /**
     * 显示倍速提示控件
     */
    private void showSpeedUpHintControl(LinearLayout hint) {
        // Starts from alpha 0 each time, so showing an already visible hint restarts its fade-in.
        if (hint == null) return;
        
        hint.setVisibility(View.VISIBLE);
        hint.setAlpha(0f);
        hint.animate()
            .alpha(1f)
            .setDuration(200)
            .start();
    }
    
    /**
     * 隐藏倍速提示控件
     */
    private void hideSpeedUpHintControl(LinearLayout hint) {
        // Hints already GONE are skipped, so calling this for both hints has no effect on one that
        // is not showing.
        if (hint == null || hint.getVisibility() == View.GONE) return;
        
        hint.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction(() -> hint.setVisibility(View.GONE))
            .start();
    }
        
        // 重设横屏时视频尺寸
        public void resizeVideoInLandscapeMode() {
            // 添加空值检查，防止空指针异常
            if (playerContainer != null) {
                // In landscape the container's portrait bottom margin is set to 0 so the video can
                // reach the bottom edge.
                ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
                if (containerParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) containerParams;
                    marginParams.bottomMargin = 0;
                    playerContainer.setLayoutParams(marginParams);
                }
            }
            // Takes mScreenSize[1] as the container width and mScreenSize[0] as its height,
            // removes the player's margins and lets it fill the container, with
            // RESIZE_MODE_FIXED_HEIGHT so the picture is scaled to the height.
            int[] screenSize = fragment.mScreenSize;
            int widthPx = screenSize[1];
            int heightPx = screenSize[0];
            videoContainer.getLayoutParams().width = widthPx;
            videoContainer.getLayoutParams().height = heightPx;
            videoContainer.requestLayout();
            // 调整 PlayerView 尺寸
            ViewGroup.LayoutParams params = playerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                marginParams.topMargin = 0;
                marginParams.bottomMargin = 0;
                marginParams.leftMargin = 0;
                marginParams.rightMargin = 0;
            }
            playerView.requestLayout();
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        }
        
        // 重设竖屏时视频尺寸
        public void resizeVideoInPortraitMode() {
            // 添加空值检查，防止空指针异常
            if (playerContainer != null) {
                // Portrait keeps a 60 dp bottom margin under the player container, converted to
                // pixels with UIUtils.dpToPx.
                ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
                if (containerParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) containerParams;
                    marginParams.bottomMargin = UIUtils.dpToPx(mContext, 60);
                    playerContainer.setLayoutParams(marginParams);
                }
            }
            
            // Landscape-capable videos get a centred 16:9 box: width is the short screen side,
            // height is width * 9 / 16 and the top margin is (long side - height) / 2. On a 1080 x
            // 2400 screen that is 1080 x 607 with an 896 px top margin, and the fullscreen button
            // sits 12 dp below the box. Other videos fill the container and the fullscreen button
            // is hidden.
            if (mVideoInfo.isSupportLandscape()) {
                // 支持横屏：根容器高度为竖屏屏幕高度
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

                // 计算屏幕尺寸
                if (mScreenWidthWithPortrait == 0 || mScreenHeightWithPortrait == 0) {
                    mScreenWidthWithPortrait = Math.min(dm.widthPixels, dm.heightPixels); 
                    mScreenHeightWithPortrait = Math.max(dm.widthPixels, dm.heightPixels);
                }
                
                // 设置根容器尺寸
                ViewGroup.LayoutParams containerParams = videoContainer.getLayoutParams();
                containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                containerParams.height = mScreenHeightWithPortrait;
                videoContainer.setLayoutParams(containerParams);
                
                // 计算 16:9 视频播放区域
                float videoRatio = 9f / 16f;
                int videoPlayerWidth = mScreenWidthWithPortrait;
                int videoPlayerHeight = (int) (videoPlayerWidth * videoRatio);
                
                // 计算视频播放器的topMargin使其垂直居中
                int videoTopMargin = (mScreenHeightWithPortrait - videoPlayerHeight) / 2;
                
                // 设置PlayerView尺寸和位置
                if (playerView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams playerParams = (ViewGroup.MarginLayoutParams) playerView.getLayoutParams();
                    playerParams.width = videoPlayerWidth;
                    playerParams.height = videoPlayerHeight;
                    playerParams.topMargin = videoTopMargin;
                    playerParams.bottomMargin = 0;
                    playerView.setLayoutParams(playerParams);
                }
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);

                // 显示全屏按钮，并调整其位置到视频播放区域下方
                if (btnFullscreen.getVisibility() == View.GONE) {
                    btnFullscreen.setVisibility(View.VISIBLE);
                }
                // The cast requires btnFullscreen's parent to be a FrameLayout, since the gravity
                // and top margin are set through FrameLayout.LayoutParams.
                FrameLayout.LayoutParams btnParams = (FrameLayout.LayoutParams) btnFullscreen.getLayoutParams();
                btnParams.topMargin = videoTopMargin + videoPlayerHeight + UIUtils.dpToPx(mContext, 12);
                btnParams.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP;
                btnFullscreen.setLayoutParams(btnParams);
                
            } else {
                // 不支持横屏：恢复PlayerView到原始状态
                ViewGroup.LayoutParams playerParams = playerView.getLayoutParams();
                playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                playerView.setLayoutParams(playerParams);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);

                // 隐藏全屏按钮
                if (btnFullscreen.getVisibility() == View.VISIBLE) {
                    btnFullscreen.setVisibility(View.GONE);
                }
            }
        }

        // 根据当前屏幕方向重设解锁面板尺寸
        private void resizeLockPanelInLandscapeMode() {
             // Widens the side margins of both IAP buttons to 230 dp in landscape; the portrait
             // variant below sets them back to 49 dp. The IAA button is not changed by either.
             if (btnUnlockPayIAP != null) {
                 ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btnUnlockPayIAP.getLayoutParams();
                 // 横屏时加大按钮左右间距
                 params.leftMargin = UIUtils.dpToPx(mContext, 230);
                 params.rightMargin = UIUtils.dpToPx(mContext, 230);
                 btnUnlockPayIAP.setLayoutParams(params);
             }
             if (btnUnlockAdIAP != null) {
                 ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btnUnlockAdIAP.getLayoutParams();
                 // 横屏时加大按钮左右间距
                 params.leftMargin = UIUtils.dpToPx(mContext, 230);
                 params.rightMargin = UIUtils.dpToPx(mContext, 230);
                 btnUnlockAdIAP.setLayoutParams(params);
             }
        }
        private void resizeLockPanelInPortraitMode() {
            if (btnUnlockPayIAP != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btnUnlockPayIAP.getLayoutParams();
                // 竖屏时调整按钮左右间距
                params.leftMargin = UIUtils.dpToPx(mContext, 49);
                params.rightMargin = UIUtils.dpToPx(mContext, 49);
                btnUnlockPayIAP.setLayoutParams(params);
            }
            if (btnUnlockAdIAP != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btnUnlockAdIAP.getLayoutParams();
                // 竖屏时调整按钮左右间距
                params.leftMargin = UIUtils.dpToPx(mContext, 49);
                params.rightMargin = UIUtils.dpToPx(mContext, 49);
                btnUnlockAdIAP.setLayoutParams(params);
            }

        }

        /**
         * 安全释放播放器：在主线程停止并释放，最后清理引用
         */
        public void safeReleasePlayer() {
            // Stops the refresh loop, runs stopPlayerSafely on the main thread (posting it and
            // sleeping 50 ms when called from another thread), and runs cleanupPlayerReferences in
            // finally whatever happens, which unbinds the view and drops the playerArray entry at
            // mPosition.
            Log.d("NewVideoAdapter释放解绑", "safeReleasePlayer: 开始释放播放器，位置: " + mPosition);
            
            // 停止进度条更新
            stopProgressUpdate();
            
            if (exoPlayer != null) {
                try {
                    Log.d("NewVideoAdapter释放解绑", "safeReleasePlayer: 释放ExoPlayer，位置: " + mPosition);
                    
                    // 检查播放器状态
                    int playerState = exoPlayer.getPlaybackState();
                    // A player already in IDLE (for example after an error) is still stopped
                    // and released below.
                    if (playerState == Player.STATE_IDLE) {
                        Log.w("NewVideoAdapter释放解绑", "safeReleasePlayer: ExoPlayer已处于IDLE状态");
                    }
                    // 在主线程中安全释放
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        // 已在主线程，直接执行
                        stopPlayerSafely();
                    } else {
                        // 不在主线程，切换到主线程执行
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                stopPlayerSafely();
                            } catch (Exception e) {
                                Log.e("NewVideoAdapter释放解绑", "safeReleasePlayer: 主线程中停止播放器失败", e);
                            }
                        });
                        
                        // 等待一小段时间让主线程操作完成
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    
                } catch (IllegalStateException e) {
                    Log.e("NewVideoAdapter释放解绑", "safeReleasePlayer: ExoPlayer线程已死亡，跳过stop操作", e);
                } catch (Exception e) {
                    Log.e("NewVideoAdapter释放解绑", "safeReleasePlayer: 释放ExoPlayer失败，位置: " + mPosition, e);
                } finally {
                    // 无论如何都清理引用
                    cleanupPlayerReferences();
                }
            } else {
                Log.d("NewVideoAdapter释放解绑", "safeReleasePlayer: ExoPlayer已为空，位置: " + mPosition);
                cleanupPlayerReferences();
            }
        }
        
        // 停止视频操作
        private void stopPlayerSafely() {
            // Order is clear media, stop, detach the surface, release. If any step throws
            // IllegalStateException, release is attempted once more on its own; other exceptions
            // are only logged. exoPlayer is not nulled here; cleanupPlayerReferences does that.
            if (exoPlayer == null) {
                Log.i("NewVideoAdapter释放解绑", "stopPlayerSafely: 播放器已为空，跳过停止操作");
                return;
            }
            
            try {
                // 检查Looper是否为主线程
                if (exoPlayer.getApplicationLooper() != null &&
                        exoPlayer.getApplicationLooper() != Looper.getMainLooper()) {
                    // A player tied to another application looper only produces a warning; the
                    // calls below still run on the current thread.
                    Log.w("NewVideoAdapter释放解绑", "stopPlayerSafely: 播放器不在主线程，可能不安全");
                }
                // 清空媒体项并停止，再释放播放器
                exoPlayer.clearMediaItems();
                exoPlayer.stop();
                exoPlayer.setVideoSurface(null); // 从播放器分离Surface
                exoPlayer.clearVideoSurface(); // 清除视频Surface
                exoPlayer.release(); // 释放ExoPlayer
                
            } catch (IllegalStateException e) {
                Log.e("NewVideoAdapter释放解绑", "stopPlayerSafely: 播放器状态异常，强制释放", e);
                // 即使state异常，也尝试释放资源
                try {
                    exoPlayer.release();
                } catch (Exception releaseException) {
                    Log.e("NewVideoAdapter释放解绑", "stopPlayerSafely: 强制释放也失败", releaseException);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter释放解绑", "stopPlayerSafely: 停止播放器时发生未知错误", e);
            }
        }
        
        /**
         * 清理播放器引用
         */
        private void cleanupPlayerReferences() {
            // Unbinds the view, drops the holder's player reference, resets isPlayerReady and
            // removes playerArray[mPosition]; entries at other positions are untouched. A negative
            // mPosition skips the array, and System.gc() is only a hint to the runtime.
            try {
                // 清空PlayerView的引用
                if (playerView != null) {
                    playerView.setPlayer(null);
                }
                
                // 清空exoPlayer引用
                exoPlayer = null;
                isPlayerReady = false;
                
                // 从playerArray中移除
                if (mPosition >= 0) {
                    playerArray.remove(mPosition);
                    Log.d("NewVideoAdapter释放解绑", "cleanupPlayerReferences: 从playerArray中移除位置: " + mPosition);
                }
                
                // 建议系统回收内存
                System.gc();
                
                Log.d("NewVideoAdapter释放解绑", "cleanupPlayerReferences: 播放器引用清理完成，位置: " + mPosition);
                
            } catch (Exception e) {
                Log.e("NewVideoAdapter释放解绑", "cleanupPlayerReferences: 清理播放器引用失败", e);
            }
        }

        /**
         * Full teardown called from releaseAllPlayers: unregister orientation events, stop the
         * refresh loop, unbind and release the player, forget the item, null part of the view
         * fields and dismiss open dialogs. The anti-shake keys for this mPosition are cleared so a
         * later page at the same position is not throttled.
         */
        public void clearPlayer() {
            try {
                // 首先取消注册方向监听器
                android.util.Log.d("NewVideoAdapter", "VideoViewHolder[" + mPosition + "] 开始安全释放播放器");
                OrientationEventManager.getInstance().unregisterListener(this);

                // 停止进度更新
                stopProgressUpdate();

                // 移除所有待处理的回调
                if (updateProgressAction != null) {
                    uiHandler.removeCallbacks(updateProgressAction);
                }

                // 清除ExoPlayer与PlayerView的绑定
                if (playerView != null) {
                    playerView.setPlayer(null);
                }

                // 安全地释放ExoPlayer资源
                if (exoPlayer != null) {
                    try {
                        exoPlayer.stop();
                        exoPlayer.clearVideoSurface();
                        exoPlayer.clearMediaItems();
                        exoPlayer.release();
                    } catch (Exception e) {
                        Log.e("NewVideoAdapter", "释放ExoPlayer失败", e);
                    }
                    exoPlayer = null;
                    isPlayerReady = false;
                }

                // 从数组中移除播放器引用
                if (mPosition >= 0) {
                    playerArray.remove(mPosition);
                }

                // 清空数据引用
                mVideoInfo = null;

                // 清理UI引用
                clearUIReferences();

                // 关闭所有Dialog
                if (mPlayRateDialog != null && mPlayRateDialog.isShowing()) {
                    // Dialogs that are not showing keep their references; only the ones currently
                    // showing are dismissed and nulled.
                    mPlayRateDialog.dismiss();
                    mPlayRateDialog = null;
                }

                if (mEpisodeLandscapeDialog != null && mEpisodeLandscapeDialog.isShowing()) {
                    mEpisodeLandscapeDialog.dismiss();
                    mEpisodeLandscapeDialog = null;
                }

                if (mEpisodeDialog != null && mEpisodeDialog.isShowing()) {
                    mEpisodeDialog.dismiss();
                    mEpisodeDialog = null;
                }

                // 清理防抖点击记录
                AntiShakeClickHelper.clearClickRecord("btnEpisodeLandscape_" + mPosition);
                AntiShakeClickHelper.clearClickRecord("btnSpeedLandscape_" + mPosition);

                android.util.Log.d("NewVideoAdapter", "VideoViewHolder[" + mPosition + "] 安全释放播放器完成");
            } catch (Exception e) {
                Log.e("VideoViewHolder", "安全释放播放器失败", e);
            }
        }

        /**
         * 清理UI组件引用
         */
        private void clearUIReferences() {
            // 清理PlayerView引用
            playerView = null;

            // 清理容器引用
            videoContainer = null;
            // Part of the view fields are nulled here; btnPause, tvSpeed, playbackControls,
            // bottomInfo, rightActions and the IAP buttons among others keep their references, so
            // null checks on those still find the views.
            playerContainer = null;

            // 清理竖屏模式下的UI组件引用
            ivCover = null;
            btnPlay = null;
            btnBack = null;
            tvTitle = null;
            tvDesc = null;
            playSeekBar = null;

            // 清理横屏模式及解锁面板的UI组件引用
            landscapeContainer = null;
            btnBackLandscape = null;
            btnPlayLandscape = null;
            btnPlayNextLandscape = null;
            tvTitleLandscape = null;
            btnSpeedLandscape = null;
            btnEpisodeLandscape = null;
            payLockContainer = null;
            payAdUnlockContainer = null;
            adUnlockCover = null;
            adUnlockClose = null;
            btnWatchAdUnlock = null;
        }



        /**
         * 显示VIP解锁面板
         */
        public void showVipLock() {
            // Sets vipLockPanelShowing first, so initPlayerSize re-shows the lock after a
            // rotation, then reveals the container if hidden. In IAP mode the reward-ad button is
            // hidden when rewards are off or the current drama disables ad unlock and the button
            // is still visible; otherwise its text comes from generateUnlockButtonText. Playback
            // is paused and the play button hidden even when the panel was already up.
            if (fragment == null) {
                android.util.Log.e("NewVideoAdapter", "showVipLock: fragment为空，无法显示解锁提示");
                return;
            }

            NewVideoInfo newVideoInfo = fragment.getCurrentVideoInfo();
            if (payLockContainer == null) {
                android.util.Log.e("NewVideoAdapter", "showVipLock: payLockContainer为空，无法显示解锁提示");
                return;
            }

            vipLockPanelShowing = true;

            if (payLockContainer.getVisibility() != View.VISIBLE) {
                android.util.Log.i("NewVideoAdapter", "showVipLock: 显示VIP解锁提示");
                payLockContainer.setVisibility(View.VISIBLE);
                if ((fragment.getIsIap())) {
                    if ((!fragment.GetIsOpenRewardAd() || newVideoInfo.isDisableAdUnlock()) && btnUnlockAdIAP.getVisibility() == View.VISIBLE) {
                        btnUnlockAdIAP.setVisibility(View.GONE);
                    } else {
                        // 生成广告解锁按钮文本
                        String unlockText = generateUnlockButtonText(fragment.GetRewardAdUnlockType(), fragment.GetRewardAdUnlockNumber());
                        btnUnlockAdIAP.setText(unlockText);
                    }
                }

            } else {
                Log.e("NewVideoAdapter", "showVipLock: VIP解锁面板已经显示，无需重复显示");
            }
            pauseVideo();

            btnPlay.setVisibility(View.GONE);
        }

        /**
         * 隐藏VIP解锁面板
         */
        public void hideVipLock() {

            // Clears vipLockPanelShowing, and when the lock container was visible also resets the
            // shared pay flag. A visible ad-unlock panel is closed as well and pager swiping is
            // re-enabled.
            vipLockPanelShowing = false;

            // 隐藏VIP解锁面板
            if (payLockContainer != null && payLockContainer.getVisibility() == View.VISIBLE) {
                ResetPayDialogFlag();
                android.util.Log.i("NewVideoAdapter", "hideVipLock: 隐藏VIP解锁提示");
                payLockContainer.setVisibility(View.GONE);
            } else {
                Log.e("NewVideoAdapter", "hideVipLock: VIP解锁面板已经隐藏，无需重复隐藏");
            }

            // 隐藏广告解锁面板
            if (payAdUnlockContainer != null && payAdUnlockContainer.getVisibility() == View.VISIBLE) {
                android.util.Log.i("NewVideoAdapter", "hideVipLock: 隐藏广告解锁面板");
                payAdUnlockContainer.setVisibility(View.GONE);

                // 恢复ViewPager滑动
                if (fragment != null) {
                    fragment.lockViewPagerScroll(false);
                }
            } else {
                Log.e("NewVideoAdapter", "hideVipLock: 广告解锁面板已经隐藏，无需重复隐藏");
            }
        }

        /**
         * 显示广告解锁面板
         */
        public void showAdUnlockPanel() {
            // Shows the ad-unlock overlay only when rewards are on, the current drama allows ad
            // unlock, the fragment is in IAP mode and the panel is not already up. It sets the
            // button text, loads the cover into adUnlockCover with a placeholder and error image,
            // and locks pager swiping until the close button or hideVipLock unlocks it.
            if (payAdUnlockContainer == null) {
                android.util.Log.e("NewVideoAdapter", "showAdUnlockPanel: adUnlockCover为空，无法显示广告解锁面板");
                return;
            }

            NewVideoInfo newVideoInfo = fragment.getCurrentVideoInfo();
            // 如果广告解锁未开启
            if (!fragment.GetIsOpenRewardAd() || newVideoInfo.isDisableAdUnlock()) {
                android.util.Log.e("NewVideoAdapter", "showAdUnlockPanel: 广告解锁未开启或当前剧禁用广告解锁");
                return;
            }

            // 检查当前剧的内购设置
            if (!fragment.getIsIap()) {
                android.util.Log.e("NewVideoAdapter", "showAdUnlockPanel: 当前为内购模式，无法使用广告解锁");
                if ((payAdUnlockContainer.getVisibility() != View.VISIBLE)) {
                    payAdUnlockContainer.setVisibility(View.GONE);
                }
                return;
            }

            if (payAdUnlockContainer.getVisibility() == View.VISIBLE) {
                android.util.Log.e("NewVideoAdapter", "showAdUnlockPanel: 广告解锁面板已经显示，无需重复显示");
                return;
            }

            payAdUnlockContainer.setVisibility(View.VISIBLE);
            String unlockText = generateUnlockButtonText(fragment.GetRewardAdUnlockType(), fragment.GetRewardAdUnlockNumber());
            btnWatchAdUnlock.setText(unlockText);
            String url =  newVideoInfo.getCoverImageUrl() + "~tplv-mi5lmem2zc-cover:416:554.image";
            Glide.with(mContext)
                    .load(url)
                    .placeholder(R.mipmap.noimg)
                    .error(R.mipmap.noimg)
                    .into(adUnlockCover);
            // 禁用ViewPager滑动
            if (fragment != null) {
                fragment.lockViewPagerScroll(true);
            }
        }

        /**
         * Mixes two sources: title, collect state, description, count text and lock title come
         * from fragment.getCurrentVideoInfo(), while the episode number and like state come from
         * this page's mVideoInfo. The count text is filled when getShowFiliNum() is true or
         * getShenHeMode() is 1, and cleared otherwise.
         */
        public void updateUIStatus(){

            NewVideoInfo newVideoInfo = fragment.getCurrentVideoInfo();

            String title = newVideoInfo.getTitle();
            String combinedTitle = title + "·" + "第" + mVideoInfo.getEpisodeNumber() + "集";
            // 横屏模式集数显示
            tvTitleLandscape.setText(combinedTitle);
            if (mVideoInfo.isLiked()) {
                ivLike.setImageResource(R.mipmap.playable_like_click);
                ivLike.setTag(true);
            } else {
                ivLike.setImageResource(R.mipmap.playable_like);
                ivLike.setTag(false);
            }
            if (newVideoInfo.isCollected()) {
                ivCollect.setImageResource(R.mipmap.playable_collect_click);
                ivCollect.setTag(true);
            } else {
                ivCollect.setImageResource(R.mipmap.playable_collect);
                ivCollect.setTag(false);
            }

            tvTitle.setText(title);

            // 剧集数与简介
            tvDesc.setText(getDescription(mVideoInfo, newVideoInfo));

            updatePlaybackSpeedDisplay();

            if(fragment.getShowFiliNum() || fragment.getShenHeMode() == 1)
            {
                filiNumText.setText(newVideoInfo.getFiliNum());
            }
            else
            {
                filiNumText.setText("");
            }

            setVipLockTitle(newVideoInfo);
        }

        /**
         * Falls back from the binding position to the layout position and then to the stored
         * mPosition, so togglePlayPause still acts while a rebind or layout pass is pending; it
         * returns a negative value only when all three are negative.
         */
        private int getSafeAdapterPosition() {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                // 备用方案1：使用LayoutPosition
                position = getLayoutPosition();
                if (position == RecyclerView.NO_POSITION) {
                    // 备用方案2：使用当前视频索引
                    position = mPosition;
                }
            }
            return position;
        }

        /**
         * Builds the episode and total-episode text, then, when the drama has a description, a
         * separator and the description cut to a width-based length with an ellipsis, then a
         * two-character label. Limits by dp width: up to 320 gives 19 characters, 321 to 360 gives
         * 24, 361 to 480 gives 26, wider gives 31; at 360 dp a 30-character description keeps 24
         * characters plus "...".
         */
        private CharSequence getDescription(NewVideoInfo episodeInfo, NewVideoInfo newVideoInfo) {
            StringBuilder descriptionBuilder = new StringBuilder();

            String mediaInfo = "第" + episodeInfo.getEpisodeNumber() + "集·全" + newVideoInfo.getTotalEpisodeNumber() + "集";
            descriptionBuilder.append(mediaInfo);
            String description = newVideoInfo.getDescription();
            if (description != null && !description.isEmpty()) {
                descriptionBuilder.append(" | ");
                // 获取屏幕宽度（以dp为单位），需要根据实际屏幕宽度返回对应的字符最大长度
                int screenWidthDp = getScreenWidthInDp();
                int maxLength;

                if (screenWidthDp <= 320) { // 320dp 以下
                    maxLength = 19; // 字符最大长度
                } else if (screenWidthDp <= 360) {     // 321dp - 360dp
                    maxLength = 24; // 字符最大长度
                } else if (screenWidthDp <= 480) {     // 361dp - 480dp
                    maxLength = 26; // 字符最大长度
                } else {                                   // 481dp 以上
                    maxLength = 31; // 字符最大长度
                }
                // 根据屏幕宽度设置字符最大长度
                if (description.length() > maxLength) {
                    descriptionBuilder.append(description.substring(0, maxLength)).append("...");
                } else {
                    descriptionBuilder.append(description);
                }
            }

            descriptionBuilder.append(" ").append("展开");

            // 创建SpannableString并设置颜色
            SpannableString spannableString = new SpannableString(descriptionBuilder.toString());

            // 设置第一个颜色（白色），从0到mediaInfo的长度
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFFFF")), 0, mediaInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 如果有描述，从mediaInfo长度开始（包括分隔符" | "）设置半透明白色
            if (description != null && !description.isEmpty()) {
                // The second span covers everything after the episode text, including the
                // separator, description and final label; the third span then recolours the last
                // two characters, which are the appended label.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#CCFFFFFF")), mediaInfo.length(), descriptionBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // 设置"展开"两个字的颜色（白色）
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFFFF")),
                    descriptionBuilder.length() - 2, descriptionBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }

        /**
         * 更新播放倍速显示
         */
        private void updatePlaybackSpeedDisplay() {
            // Shows a fixed label at exactly 1.0 and otherwise the rate with an X suffix, so 1.5f
            // becomes 1.5X and 2.0f becomes 2.0X; both the portrait and landscape labels are
            // updated.
            float playRate = fragment.getPlayRate();
            String playRateText = playRate == 1.0f ? "倍速" : playRate + "X";
            // 竖屏模式倍速显示
            if (tvSpeed != null) {
                tvSpeed.setText(playRateText);
            }
            // 横屏模式倍速显示
            if (btnSpeedLandscape != null) {
                btnSpeedLandscape.setText(playRateText);
            }
        }

        /**
         * Plays or pauses according to the player's isPlaying(), so a player that is still
         * buffering counts as not playing and a tap sends it to playVideo. Nothing happens while
         * the holder has no player.
         */
        public void togglePlayPause() {
            int currentPosition = getSafeAdapterPosition();
            if (currentPosition < 0) {
                Log.w("NewVideoAdapter", "togglePlayPause: 位置无效，无法操作");
                return;
            }

            if (exoPlayer != null) {
                if (exoPlayer.isPlaying()) {
                    pauseVideo();
                } else {
                    playVideo();
                }
            }
        }

        /**
         * A missing player counts as paused, which makes the container tap go to togglePlayPause
         * instead of only revealing the controls.
         */
        boolean isPaused() {
            if (exoPlayer == null) {
                android.util.Log.e("VideoRecommendAdapter", "isPaused 播放器未初始化，无法判断暂停状态");
                return true;
            }
            return !exoPlayer.isPlaying();
        }

        /**
         * Updates the landscape icon at once instead of waiting for onIsPlayingChanged, and shows
         * the play button even when pause() threw.
         */
        public void pauseVideo() {
            if (exoPlayer == null) {
                android.util.Log.e("VideoRecommendAdapter", "pauseVideo 播放器未初始化，无法暂停视频");
                return;
            }

            try {
                exoPlayer.pause();
                updateLandscapePlayBtn(false);
            } catch (Exception e) {
                android.util.Log.e("NewVideoAdapter", "暂停视频失败: " + e.getMessage());
            }

            btnPlay.setVisibility(View.VISIBLE);
            if (btnPause != null && btnPause.getVisibility() == View.VISIBLE) {
                btnPause.setVisibility(View.GONE);
            }
        }

        /**
         * The collect state lives in ivCollect's tag as a Boolean, with a missing tag meaning not
         * collected. The icon, label and toast flip locally first, then the new state is passed to
         * the fragment and reported to the web side.
         */
        public void collectVideo() {

            Log.i("NewVideoAdapter", "collectVideo: 追剧视频，位置: " + getBindingAdapterPosition());

            boolean isCollect = ivCollect.getTag() != null && (Boolean) ivCollect.getTag();

            String toastMsg;
            String collectText;
            if (isCollect) {
                ivCollect.setImageResource(R.mipmap.playable_collect);
                ivCollect.setTag(false);
                collectText = "追剧";
                toastMsg = "取消追剧";
            } else {
                ivCollect.setImageResource(R.mipmap.playable_collect_click);
                ivCollect.setTag(true);
                collectText = "已追剧";
                toastMsg = "已追剧";
            }
            tvCollectText.setText(collectText);
            UIUtils.showToast(mContext, toastMsg);

            fragment.setCurrentVideoCollect(!isCollect);

            // 调用回调
            Map<String, Object> data = new HashMap<>();
            data.put("isCollect", !isCollect);
            fragment.callbackWeb(0, "myVideo", "collect", data, "追剧成功");
        }
        
        /**
         * Type 0 and unknown types give the default text. Type 1 names the range that starts at
         * this page's episode, with end = min(current + singleSize - 1, total): episode 5, size 3,
         * total 20 gives 5-7; episode 19, size 3 gives 19-20; a range of one gives the
         * single-episode text. Unbound holders, missing items and a current episode above the
         * total fall back to the default.
         */
        private String generateUnlockButtonText(int currentUnlockType, int singleSize) {
            // 默认显示
            String defaultText = "看视频免费解锁剧集";
            
            switch (currentUnlockType) {
                case 0:
                    return defaultText;
                
                case 1:
                    // 显示当前剧集起的解锁范围
                    int bindingAdapterPosition = getBindingAdapterPosition();
                    
                    // 检查ViewHolder位置是否有效
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                        return defaultText;
                    }
                    
                    // 检查该位置是否有视频信息
                    NewVideoInfo videoInfo = getVideoInfoAt(bindingAdapterPosition);
                    if (videoInfo == null) {
                        return defaultText;
                    }
                    
                    // 获取当前集和总集数
                    int currentEpisode = videoInfo.getEpisodeNumber();
                    int totalEpisodes = fragment.getCurrentVideoInfo().getTotalEpisodeNumber();
                    
                    // 计算解锁范围的结束集数
                    int endEpisode = Math.min(currentEpisode + singleSize - 1, totalEpisodes);
                    
                    // 检查当前集是否有效
                    if (currentEpisode > totalEpisodes) {
                        return defaultText;
                    }
                    
                    // 根据情况生成文本
                    if (currentEpisode == endEpisode) {
                        // 单集或范围集数为1
                        return "看视频免费解锁第" + currentEpisode + "集";
                    } else {
                        // 多集解锁
                        return "看视频免费解锁" + currentEpisode + "-" + endEpisode + "集";
                    }
                
                default:
                    // 其他情况显示默认文本
                    return defaultText;
            }
        }
        
        public void setVipLockTitle(NewVideoInfo videoInfo) {
            if (fragment == null) {
                Log.e("NewVideoAdapter", "setVipLockTitle: fragment为空，无法设置解锁标题");
                return;
            }
            // Shows either the IAP or the IAA variant of the lock panel according to getIsIap()
            // and fills the title of the variant shown.
            boolean isIap = fragment.getIsIap();
            if (isIap) {
                payLockContainerIAP.setVisibility(View.VISIBLE);
                payLockContainerIAA.setVisibility(View.GONE);
                setVipLockTitleIAP();
            } else {
                payLockContainerIAP.setVisibility(View.GONE);
                payLockContainerIAA.setVisibility(View.VISIBLE);
                setVipLockTitleIAA();
            }
        }

        /**
         * Price and balance digits are located by searching the text: the price with indexOf, the
         * first match, and the balance with lastIndexOf, the last match. With price 30 and balance
         * 300, indexOf finds 30 in the price slot and lastIndexOf finds 300 near the end, so
         * neither lands on the other number.
         */
        void setVipLockTitleIAP() {
            if (tvPriceInfoIAP == null) {
                Log.e("NewVideoAdapter", "setVipLockTitle: tvPriceInfo为空，无法设置颜色");
                return;
            }
            int unlockCost = mVideoInfo.getUnlockNeedKCoin();
            int userBalance = UserManager.getInstance(mContext).getUserInfo().getKCoin();
            
            String fullText = "本集价格: " + unlockCost + " K币 账户余额: " + userBalance + " K币";
            
            SpannableString spannableString = new SpannableString(fullText);
            
            int costStartIndex = fullText.indexOf(String.valueOf(unlockCost));
            int costEndIndex = costStartIndex + String.valueOf(unlockCost).length();
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFB4443")), 
                  costStartIndex, costEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            int balanceStartIndex = fullText.lastIndexOf(String.valueOf(userBalance));
            int balanceEndIndex = balanceStartIndex + String.valueOf(userBalance).length();
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFB4443")), 
                  balanceStartIndex, balanceEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            tvPriceInfoIAP.setText(spannableString);
        }
        
        /**
         * Paints the title with a horizontal gradient spanning the measured text width; the
         * gradient is sized to the text present when this method runs.
         */
        void setVipLockTitleIAA() {
            // 获取TextView的TextPaint对象
            TextPaint textPaint = vipLockTitleIAA.getPaint();
            // 测量文字的宽度
            float textWidth = textPaint.measureText(vipLockTitleIAA.getText().toString());
            // 创建线性渐变Shader
            LinearGradient shader = new LinearGradient(0, 0, textWidth, 0,
                  new int[]{Color.parseColor("#FFFFEAB9"), Color.parseColor("#FFDBA04D")},
                  null, Shader.TileMode.CLAMP);
            // 设置Shader到TextPaint对象上
            textPaint.setShader(shader);
        }
        
        // 更新横屏播放按钮状态
        private void updateLandscapePlayBtn(boolean isPlaying) {
            // Shows the pause icon while playing and the play icon otherwise; a nulled landscape
            // button is skipped.
            if (btnPlayLandscape != null) {
                if (isPlaying) {
                    btnPlayLandscape.setImageResource(R.mipmap.pause2);
                } else {
                    btnPlayLandscape.setImageResource(R.mipmap.play2);
                }
            }
        }
        
        // 切换到横屏模式 - 使用统一的方法调用
        private void switchToLandscape() {
            // Broadcasts the change to the registered listeners only when the fragment reports
            // that the switch to landscape succeeded.
            if (fragment != null) {
                // 调用统一的横屏切换方法
                boolean success = fragment.switchToLandscapeMode(true);
                if (success) {
                    // 通过事件管理器通知状态变化
                    com.mitario.duanjumodule.eventManager.OrientationEventManager.getInstance().notifyOrientationChanged(true);
                }
            }
        }
        
        // 切换到竖屏模式 - 使用统一的方法调用
        private void switchToPortrait() {
            // Here the broadcast happens when switchToLandscapeMode(false) returns false; the ad
            // holder's switchToPortrait uses the same test.
            if (fragment == null) {
                Log.e("NewVideoAdapter", "switchToPortrait: fragment为空，无法切换到竖屏模式");
                return;
            }
            // 调用统一的竖屏切换方法
            boolean success = fragment.switchToLandscapeMode(false);
            if (!success) {
                // 通过事件管理器通知状态变化
                com.mitario.duanjumodule.eventManager.OrientationEventManager.getInstance().notifyOrientationChanged(false);
            }
        }
        
        /**
         * 处理横竖屏状态变化
         */
        private void handleOrientationChange(boolean isLandscape) {
            // Ignores holders with no item, which includes holders already cleared by clearPlayer.
            // Otherwise it reruns initPlayerSize, which reads the fragment's orientation rather
            // than the isLandscape argument.
            try {
                Log.i("NewVideoAdapter", "VideoViewHolder[" + mPosition + "] 收到横竖屏切换事件: " + (isLandscape ? "横屏" : "竖屏"));
                
                // 检查视频信息是否为空
                if (mVideoInfo == null) {
                    Log.w("NewVideoAdapter", "VideoViewHolder[" + mPosition + "] 视频信息为空，忽略横竖屏切换");
                    return;
                }

                // 根据横竖屏状态调整UI
                initPlayerSize();
                
                Log.d("NewVideoAdapter", "VideoViewHolder[" + mPosition + "] 横竖屏UI调整完成");
                
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "VideoViewHolder[" + mPosition + "] 处理横竖屏切换失败", e);
            }
        }
        
        // 横屏时隐藏竖屏UI元素
        public void hideUIForPortrait() {
            // 隐藏横竖屏切换按钮
            if (bottomInfo != null && btnFullscreen.getVisibility() != View.GONE) {
                btnFullscreen.setVisibility(View.GONE);
            }
            // 隐藏底部信息
            if (bottomInfo != null && bottomInfo.getVisibility() != View.GONE) {
                bottomInfo.setVisibility(View.GONE);
            }
            // 隐藏右侧操作列表
            if (rightActions != null && rightActions.getVisibility() != View.GONE) {
                rightActions.setVisibility(View.GONE);
            }
            // 隐藏顶部栏
            if (topBar != null && topBar.getVisibility() != View.GONE) {
                topBar.setVisibility(View.GONE);
            }
            // 隐藏分集数量文字
            if (filiNumText != null && filiNumText.getVisibility() != View.GONE) {
                filiNumText.setVisibility(View.GONE);
            }
            // 隐藏长按加速提示
            if (speedUpHint != null && speedUpHint.getVisibility() != View.GONE) {
                speedUpHint.setVisibility(View.GONE);
            }
        }
        
        // 竖屏时显示竖屏UI元素
        public void showUIForPortrait() {
            // 显示横竖屏切换按钮
            if (bottomInfo != null && btnFullscreen.getVisibility() != View.VISIBLE) {
                btnFullscreen.setVisibility(View.VISIBLE);
            }
            // 显示底部信息
            if (bottomInfo != null && bottomInfo.getVisibility() != View.VISIBLE) {
                bottomInfo.setVisibility(View.VISIBLE);
            }
            // 显示右侧操作列表
            if (rightActions != null && rightActions.getVisibility() != View.VISIBLE) {
                rightActions.setVisibility(View.VISIBLE);
            }
            // 显示顶部栏
            if (topBar != null && topBar.getVisibility() != View.VISIBLE) {
                topBar.setVisibility(View.VISIBLE);
            }
        }
        
        // 横屏时显示横屏UI元素
        public void showUIForLandscape() {
            // 显示横屏布局容器
            if (landscapeContainer != null && landscapeContainer.getVisibility() != View.VISIBLE) {
                // The container's visibility changes now; the 72 dp bottom and 48 dp side margins
                // for the playback controls, the 4 dp seek track on API 29 and later, and the 8 dp
                // thumb are applied 50 ms later on the shared handler.
                landscapeContainer.setVisibility(View.VISIBLE);
            }
            // 设置播放控件
            uiHandler.postDelayed(() -> {
                if (playbackControls != null) {
                    // 设置边距参数：距离底部72dp，左右边距48dp
                    ViewGroup.LayoutParams params = playbackControls.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                        // 设置底部距离72dp
                        marginParams.bottomMargin = UIUtils.dpToPx(mContext, 72);
                        // 设置左右边距48dp
                        marginParams.setMarginStart(UIUtils.dpToPx(mContext, 48));
                        marginParams.setMarginEnd(UIUtils.dpToPx(mContext, 48));
                        playbackControls.setLayoutParams(marginParams);
                    }
                    // 显示
                    if (playbackControls.getVisibility() != View.VISIBLE) {
                        playbackControls.setVisibility(View.VISIBLE);
                    }
                }

                if (playSeekBar != null) {
                    // 设置SeekBar的高度：轨道高度使用setMaxHeight/setMinHeight（API 29+）
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        playSeekBar.setMaxHeight(UIUtils.dpToPx(mContext, 4));
                        playSeekBar.setMinHeight(UIUtils.dpToPx(mContext, 4));
                    }
                    
                    // 设置自定义thumb，8dp大小
                    playSeekBar.setThumb(mContext.getResources().getDrawable(R.drawable.custom_seekbar_thumb8dp));
                }
            }, 50);
        }
        
        // 竖屏时隐藏横屏UI元素
        public void hideUIForLandscape() {
            // 隐藏横屏布局容器
            if (landscapeContainer != null && landscapeContainer.getVisibility() != View.GONE) {
                // The portrait values, a 62 dp bottom margin, 16 dp sides, a 2 dp track on API 29
                // and later and the default thumb, are likewise applied 50 ms later on the shared
                // handler.
                landscapeContainer.setVisibility(View.GONE);
            }
            // 隐藏横屏长按加速提示
            if (landscapeSpeedUpHint != null && landscapeSpeedUpHint.getVisibility() != View.GONE) {
                landscapeSpeedUpHint.setVisibility(View.GONE);
            }

            // 设置播放控件边距，底部62dp，左右16dp
            uiHandler.postDelayed(() -> {
                if (playbackControls != null) {
                    // 设置边距参数：距离底部62dp，左右边距16dp
                    ViewGroup.LayoutParams params = playbackControls.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                        // 设置底部距离62dp
                        marginParams.bottomMargin = UIUtils.dpToPx(mContext, 62);
                        // 设置左右边距16dp
                        marginParams.setMarginStart(UIUtils.dpToPx(mContext, 16));
                        marginParams.setMarginEnd(UIUtils.dpToPx(mContext, 16));
                        playbackControls.setLayoutParams(marginParams);
                    }
                    // 显示
                    if (playbackControls.getVisibility() != View.VISIBLE) {
                        playbackControls.setVisibility(View.VISIBLE);
                    }
                }

                if (playSeekBar != null) {
                    // 设置SeekBar的高度：轨道高度使用setMaxHeight/setMinHeight（API 29+）
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        playSeekBar.setMaxHeight(UIUtils.dpToPx(mContext, 2));
                        playSeekBar.setMinHeight(UIUtils.dpToPx(mContext, 2));
                    }
                    
                    playSeekBar.setThumb(mContext.getResources().getDrawable(R.drawable.custom_seekbar_thumb));
                }
            }, 50);
        }
    }
    
    // 广告ViewHolder
    class AdViewHolder extends NewBaseViewHolder implements NewSJFeedAd2.OnAdCallbackListener, OrientationChangeListener {

        /**
         * Ad object created by initAd on each bind and destroyed in clearPlayer; reloadAd and the
         * retry runnable reuse whatever object is present when they run.
         */
        NewSJFeedAd2 newSJFeedAd2;
        /**
         * Handler for this holder's delayed ad work. clearPlayer nulls it; showAd and
         * handleOrientationChange create a new one when it is null, while reTryLoadAd skips
         * posting if it is null.
         */
        Handler mAdLoadHandler = new Handler(Looper.getMainLooper());
        Runnable mAdLoadRunnable;
        /**
         * Counts failed-load retries: reTryLoadAd reloads once, when the count reaches 1, and
         * gives up from 2 on. It is reset in the constructor, not by bind.
         */
        int tryIndex = 0;
        FrameLayout adContainerParent;
        FrameLayout adContainer;
        /**
         * Set by onAdLoadSuccess and cleared by onAdError and reloadAd; while it is false,
         * playVideo moves past the ad page instead of showing it.
         */
        boolean loadAdSuccess = false;

        private NewAdVideoInfo mAdInfo;
        private int mPosition;
        // 广告尺寸属性
        private float mAdWidth = 0;
        /**
         * Rendered ad size recorded from onAdRenderSuccess and written to the log during portrait
         * resizing.
         */
        private float mAdHeight = 0;
        // 加载广告时的横竖屏状态
        boolean adScreenTypeIsLandscape = false;
        LinearLayout topBar;
        ImageView btnBack;
        LinearLayout landscapeContainer;
        ImageView btnBackLandscape;

        /**
         * Finds the ad and chrome views, registers for orientation events, wires both back buttons
         * and starts the looping GIF in the loading image through Glide.
         */
        public AdViewHolder(View itemView) {
            super(itemView);
            // 广告容器的parent
            adContainerParent = itemView.findViewById(R.id.ad_container_parent);
            // 广告容器
            adContainer = itemView.findViewById(R.id.ad_container);
            
            // 顶部竖屏UI容器
            topBar = itemView.findViewById(R.id.top_bar);
            // 返回按钮
            btnBack = itemView.findViewById(R.id.btn_back);
            
            // 横屏容器
            landscapeContainer = itemView.findViewById(R.id.landscape_ui_container);
            // 横屏返回按钮
            btnBackLandscape = itemView.findViewById(R.id.btn_back_landscape);
            // 底部加载图
            ImageView loadingImage = itemView.findViewById(R.id.loading_image);

            tryIndex = 0;
            loadAdSuccess = false;

            // 注册OrientationEventManager监听器
            OrientationEventManager.getInstance().registerListener(this);
            // 点击事件
            intClick();
            // 加载加载图动画gif
            Glide.with(mContext)
                    .asGif()
                    .load(R.mipmap.loading4) // 加载 GIF 图片
                    .into(loadingImage);
        }

        /**
         * Records the orientation at load time so showAd can detect a rotation between loading and
         * showing, then creates and loads a new ad object for this item. updateUIStatus runs first
         * so no ad view from a previous item remains visible.
         */
        public void bind(NewAdVideoInfo adInfo, int position) {
            this.mAdInfo = adInfo;
            this.mPosition = position;

            updateUIStatus();

            // 记录广告创建时的横竖屏状态
            adScreenTypeIsLandscape = fragment.isLandscapeMode();

            // 加载广告
            initAd();
        }

        /**
         * Back behaves like the video page's back button; the landscape back button only returns
         * to portrait.
         */
        private void intClick() {
            // 返回按钮点击事件
            btnBack.setOnClickListener(v -> {
                // 退出视频播放界面
                if (fragment != null) {
                    // 首次退出弹窗
                    if(fragment.GetIsFirstBackPress() && fragment.getShenHeMode() != 1){
                        fragment.ShowExitDialog();
                    } else {
                        fragment.dismiss();
                    }
                }
            });
            // 横屏返回按钮点击事件：切换回竖屏
            btnBackLandscape.setOnClickListener(v -> {
                Log.i("NewVideoAdapter", "横屏返回按钮被点击");
                switchToPortrait();
            });
        }

        // 清空广告容器
        private void updateUIStatus() {
            // Empties the container so a recycled holder shows no ad view from its previous item
            // while the new ad loads.
            adContainer.removeAllViews();
        }

        /**
         * Ad pages toggle only the top bar and the landscape container and resize the ad
         * container; there are no player or lock views on this page.
         */
        private void initPlayerSize() {
            if (fragment == null) {
                Log.e("NewVideoAdapter", "initPlayerSize: fragment为空，无法初始化播放器尺寸");
                return;
            }
            // 根据横竖屏状态调整UI
            if (fragment.isLandscapeMode()) {
                // 横屏模式：隐藏竖屏UI，显示横屏UI
                hideUIForPortrait();
                showUIForLandscape();
                // 设置横屏布局
                resizeVideoInLandscapeMode();
            } else {
                // 竖屏模式：显示竖屏UI，隐藏横屏UI
                showUIForPortrait();
                hideUIForLandscape();
                // 设置竖屏布局
                resizeVideoInPortraitMode();
            }
        }

        // 初始化广告
        void initAd() {
            // 创建广告对象 并设置参数
            newSJFeedAd2 = new NewSJFeedAd2(mAdInfo.getAdCodeId(), (Activity)mContext);

            // 设置广告回调监听器
            newSJFeedAd2.setOnAdActionListener(this);

            // 加载广告
            newSJFeedAd2.loadAd();
        }

        // 重新加载广告
        void reloadAd() {
            // 重置广告加载状态
            loadAdSuccess = false;

            // Destroys the current ad and loads again on the same object. loadAdSuccess is reset
            // first so playVideo does not try to show the destroyed ad while the reload is in
            // progress, and the current orientation becomes the new load orientation.
            if (newSJFeedAd2 == null) {
                Log.e("NewVideoAdapter", "reloadAd: newSJFeedAd2为空，无法重新加载广告");
                return;
            }

            // 销毁之前的广告对象
            newSJFeedAd2.destroyAd();

            // 重新加载广告
            newSJFeedAd2.loadAd();

            // 更新横竖屏状态
            adScreenTypeIsLandscape = fragment.isLandscapeMode();
            
            Log.i("NewVideoAdapter", "reloadAd: 重新加载广告，位置: " + mPosition + ", 当前屏幕类型: " + (adScreenTypeIsLandscape ? "横屏" : "竖屏"));

        }

        /**
         * When the fragment's countdown is enabled, the countdown starts with the fragment's
         * configured time and the pager is locked; otherwise only a log line is written.
         */
        @Override
        public void onAdShown() {
            // 广告展示 需要显示倒计时并锁定滑动
            if (fragment != null && fragment.isOpenCountdown()) {
                fragment.showCountdownWithTime(fragment.getCountdownTime());
                fragment.lockViewPagerScroll(true);
            } else {
                Log.e("NewVideoAdapter", "showFeedAd 广告回调: 不显示倒计时");
            }
        }

        /**
         * A loaded ad is shown at once only if this page is the fragment's current position;
         * otherwise it waits until showFeedAd calls playVideo when the user reaches the page.
         */
        @Override
        public void onAdLoadSuccess() {
            if (fragment == null) {
                Log.e("NewVideoAdapter", "onAdLoadSuccess: fragment为空，无法处理广告加载成功");
                return;
            }
            loadAdSuccess = true;
            if (mPosition == fragment.getCurrentPosition()) {
                Log.i("NewVideoAdapter", "onAdLoadSuccess 广告加载成功，位置: " + mPosition);
                showAd();
            } else {
                Log.w("NewVideoAdapter", "onAdLoadSuccess 广告加载成功，但不是当前显示位置，位置: " + mPosition + ", 当前位置: " + fragment.getCurrentPosition());
            }
        }

        /**
         * Stores the rendered size and re-applies the layout for the current orientation.
         */
        @Override
        public void onAdRenderSuccess(View adView, float width, float height, boolean isLandScreen) {
            Log.i("NewVideoAdapter", "onAdRenderSuccess 广告渲染成功，位置: " + mPosition + ", 宽度: " + width + ", 高度: " + height);
            
            this.mAdWidth = width;
            this.mAdHeight = height;
            initPlayerSize();
        }

        /**
         * Forwards the ad's reported data object to the web side unchanged.
         */
        @Override
        public void onGetEcpmSuccess(JSONObject jsonObject) {
            fragment.callbackWeb(0, "myVideo", "getEcpm", jsonObject, "获取信息流广告收益");
        }

        /**
         * Each error clears loadAdSuccess and calls reTryLoadAd, which allows a single delayed
         * reload across the holder's lifetime.
         */
        @Override
        public void onAdError(int code, String message) {
            Log.e("NewVideoAdapter", "onAdError 广告加载失败，位置: " + mPosition + ", 错误码: " + code + ", 错误信息: " + message);
            loadAdSuccess = false;
            reTryLoadAd();
        }

        private void switchToPortrait() {
            if (fragment == null) {
                Log.e("NewVideoAdapter", "switchToPortrait: fragment为空，无法切换到竖屏模式");
                return;
            }

            if (!fragment.switchToLandscapeMode(false)) {
                OrientationEventManager.getInstance().notifyOrientationChanged(false);
            }
        }

        /**
         * If the ad never loaded, the page is skipped in the direction the caller passes: "next"
         * moves forward, "prev" moves back, and any other value stays. The moves happen only while
         * this ad page is the pager's current item.
         */
        public void playVideo(String type) {
            Log.i("NewVideoAdapter", "playVideo: 开始播放广告，位置: " + mPosition);
            
            if (!loadAdSuccess) {
                Log.e("NewVideoAdapter", "playVideo 广告加载失败，无法播放广告");
                if (Objects.equals(type, "next")) {
                    autoMoveNext();
                } else if (Objects.equals(type, "prev")) {
                    autoMovePrev();
                }
                return;
            }
            
            // 显示广告
            showAd();

        }

        /**
         * Clears the container and shows the ad for the current orientation. If the orientation
         * differs from the one recorded at load or last show, the show is delayed 300 ms with the
         * orientation captured now; otherwise it happens at once. Both paths re-apply the layout,
         * centre the container's foreground and record the shown orientation.
         */
        void showAd(){
            if (newSJFeedAd2 == null) {
                Log.i("NewVideoAdapter", "showFeedAd: 广告对象为空，无法显示广告, 位置: " + mPosition);
                return;
            }
            
            // 清除之前可能存在的广告视图
            adContainer.removeAllViews();
            
            boolean isLandscapeMode = fragment.isLandscapeMode();
            boolean needDelay = false;

            // 屏幕方向与上次展示时不同，延迟展示
            if (isLandscapeMode != adScreenTypeIsLandscape) {
                needDelay = true;
            }

            Log.i("NewVideoAdapter", "showFeedAd: 显示广告，位置: " + mPosition + ", 是否开启延迟: " + needDelay + ", 是否横屏: " + isLandscapeMode);
            if (needDelay) {
                if (mAdLoadHandler == null) {
                    mAdLoadHandler = new Handler(Looper.getMainLooper());
                    Log.w("NewVideoAdapter", "mAdLoadHandler为空，重新创建");
                }
                mAdLoadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("NewVideoAdapter", "showFeedAd 延迟显示广告，位置: " + mPosition + ", 是否横屏: " + isLandscapeMode);

                        initPlayerSize();
                        newSJFeedAd2.showFeedAd(adContainer,isLandscapeMode);
                        adContainer.setForegroundGravity(Gravity.CENTER);

                        adScreenTypeIsLandscape = isLandscapeMode;
                    }
                };
                if (mAdLoadHandler != null) {
                    mAdLoadHandler.postDelayed(mAdLoadRunnable, 300);
                }
            } else {
                
                initPlayerSize();
                
                newSJFeedAd2.showFeedAd(adContainer,isLandscapeMode);
                adContainer.setForegroundGravity(Gravity.CENTER);

                adScreenTypeIsLandscape = fragment.isLandscapeMode();
            }

        }

        /**
         * Destroys the ad, empties the container, sets mPosition to -1, cancels the pending
         * delayed runnable and nulls both the runnable and the handler; showAd and
         * handleOrientationChange create a new handler when needed, reTryLoadAd does not.
         */
        public void clearPlayer() {
            Log.i("NewVideoAdapter", "clearPlayer 清除广告播放器资源，位置: " + mPosition);
            
            if (newSJFeedAd2 != null) {
                newSJFeedAd2.destroyAd(); // 清除广告
                newSJFeedAd2 = null;
            }
            
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            
            mAdInfo = null;
            mPosition = -1;
            
            if (mAdLoadRunnable != null && mAdLoadHandler != null) {
                mAdLoadHandler.removeCallbacks(mAdLoadRunnable);
            }
            mAdLoadRunnable = null;
            mAdLoadHandler = null;
        }

        /**
         * Moves forward without animation, and only while the pager still shows this ad page, so
         * late callbacks for an ad the user has left do not move the user; on the last page it
         * stays put.
         */
        private void autoMoveNext() {
            if (fragment == null) {
                return;
            }
            
            if (mViewPager2 == null) {
                return;
            }
            
            if (mViewPager2.getCurrentItem() == mPosition) {
                int nextPosition = mPosition + 1;
                if (nextPosition < getItemCount()) {
                    Log.i("NewVideoAdapter", "autoMoveNext 信息流广告展示失败，自动切换到下一集: " + nextPosition);
                    fragment.setCurrentItem(nextPosition, false);
                } else {
                    Log.i("NewVideoAdapter", "autoMoveNext 信息流广告展示失败，但已经是最后一集");
                }
            }
        }

        /**
         * Mirror of autoMoveNext: moves back one page without animation while this ad page is
         * still current, and stays put on the first page.
         */
        private void autoMovePrev() {
            if (fragment == null) {
                return;
            }
            
            if (mViewPager2 == null) {
                return;
            }
            
            if (mViewPager2.getCurrentItem() == mPosition) {
                int prevPosition = mPosition - 1;
                if (prevPosition >= 0) {
                    Log.i("NewVideoAdapter", "autoMovePrev 信息流广告展示失败，自动切换到上一集: " + prevPosition);
                    fragment.setCurrentItem(prevPosition, false);
                } else {
                    Log.i("NewVideoAdapter", "autoMovePrev 信息流广告展示失败，但已经是第一集");
                }
            }
        }

        /**
         * The counter is incremented first, so the first failure (count 1) schedules one reload
         * 300 ms later and every later failure stops at the guard. The reload uses whatever ad
         * object is present when the runnable runs.
         */
        private void reTryLoadAd(){
            tryIndex ++;
            Log.i("NewVideoAdapter", "retryLoadAd 尝试加载广告，位置: " + mPosition + ", 尝试次数: " + tryIndex);
            
            if (tryIndex > 1) {
                Log.e("NewVideoAdapter", "retryLoadAd 广告加载失败，超过最大尝试次数，位置: " + mPosition);
                return;
            }

            try {
                mAdLoadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (newSJFeedAd2 == null) {
                            Log.e("NewVideoAdapter", "retryLoadAd 广告加载失败，newSJFeedAd2为空");
                            return;
                        }
                        newSJFeedAd2.loadAd();
                    }
                };
                if (mAdLoadHandler != null) {
                    mAdLoadHandler.postDelayed(mAdLoadRunnable, 300);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "retryLoadAd 异常: " + e.getMessage());
            }
            
        }

        @Override
        public void onOrientationChanged(boolean isLandscape) {
            // Orientation events can arrive on any thread; the shared main-thread handler moves
            // the work onto the main looper when needed.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // 不在主线程时切回主线程处理
                uiHandler.post(() -> handleOrientationChange(isLandscape));
            } else {
                handleOrientationChange(isLandscape);
            }
        }

        /**
         * Debounces rotation: each event cancels the pending runnable and schedules a new one 300
         * ms later, so a burst of events yields one reload. The reload destroys the current ad,
         * loads again and re-applies the layout; when loading succeeds, onAdLoadSuccess shows it
         * if this page is current.
         */
        private void handleOrientationChange(boolean isLandscape) {
            try {
                Log.i("NewVideoAdapter", "AdViewHolder[" + mPosition + "] 收到横竖屏切换事件: " + (isLandscape ? "横屏" : "竖屏"));
                
                // 使用防抖机制处理横竖屏切换
                if (mAdLoadHandler == null) {
                    mAdLoadHandler = new Handler(Looper.getMainLooper());
                }
                // 取消已有的Runnable，防止快速切换时队列冲突
                if (mAdLoadRunnable != null) {
                    mAdLoadHandler.removeCallbacks(mAdLoadRunnable);
                }
                // 延迟300ms重新加载广告
                mAdLoadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("NewVideoAdapter", "showFeedAd 延迟显示广告，位置: " + mPosition);
                        reloadAd();
                        initPlayerSize();

                    }
                };
                if (mAdLoadHandler != null) {
                    mAdLoadHandler.postDelayed(mAdLoadRunnable, 300);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "AdViewHolder[" + mPosition + "] 处理横竖屏切换失败", e);
            }
        }

        /**
         * 横屏状态下调整广告容器大小和位置
         */
        private void resizeVideoInLandscapeMode() {
            // Removes every margin from the container parent and lets the ad container fill it,
            // centred; exceptions while resizing are logged and leave the layout as it was.
            if (adContainer == null) {
                Log.e("NewVideoAdapter", "adjustAdContainerHeight: adContainer为空，无法调整高度");
                return;
            }
            
            try {
                // 获取当前屏幕数据
                int[] screenSize = fragment.mScreenSize;
                int screenHeight = screenSize[1];
                int screenWidth = screenSize[0];
                if (adContainerParent != null) {
                    ViewGroup.LayoutParams layoutParams = adContainerParent.getLayoutParams();

                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
                        mlp.topMargin = 0;
                        mlp.bottomMargin = 0;
                        mlp.leftMargin = 0;
                        mlp.rightMargin = 0;
                        adContainerParent.setLayoutParams(mlp);
                    }
                }

                // 获取广告内容的布局参数
                ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
                if (layoutParams != null) {
                    // 直接设置宽度高度为与父容器一致
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    adContainer.setLayoutParams(layoutParams);
                }
                
                // 设置内部内容的对齐方式，确保内容在容器中居中显示
                if (adContainer.getParent() instanceof FrameLayout) {
                    // A child of a FrameLayout carries FrameLayout.LayoutParams, so the cast
                    // matches the parent type and setting gravity to CENTER centres the ad inside
                    // its parent.
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) layoutParams;
                    if (contentParams == null) {
                        contentParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    contentParams.gravity = Gravity.CENTER;
                    adContainer.setLayoutParams(contentParams);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "调整横屏广告容器高度失败", e);
            }
        }

        /**
         * 竖屏状态下调整广告容器大小和位置
         */
        private void resizeVideoInPortraitMode() {
            // Same as the landscape resize, except the parent keeps its other margins and gets a
            // 60 dp bottom margin, matching the video page's portrait player container.
            if (adContainer == null) {
                Log.e("NewVideoAdapter", "adjustAdContainerHeight: adContainer为空，无法调整高度");
                return;
            }
            
            try {

                if (adContainerParent != null) {
                    ViewGroup.LayoutParams layoutParams = adContainerParent.getLayoutParams();

                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
                        // 设置底部边距为60dp
                        mlp.bottomMargin = UIUtils.dpToPx(mContext, 60);

                        adContainerParent.setLayoutParams(mlp);
                    }
                }
                // 获取当前屏幕数据
                int[] screenSize = fragment.mScreenSize;
                Log.i("NewVideoAdapter", "resizeVideoInPortraitMode: 当前屏幕宽度: " + screenSize[0] + ", 高度: " + screenSize[1]);
                
                // 打印当前广告宽高
                Log.i("NewVideoAdapter", "resizeVideoInPortraitMode: 当前广告尺寸: 宽度: " + mAdWidth + ", 高度: " + mAdHeight);
                
                // 获取广告内容的布局参数
                ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();

                if (layoutParams != null) {
                    // 直接设置宽度高度为与父容器一致
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    adContainer.setLayoutParams(layoutParams);
                }
                
                // 设置内部内容的对齐方式，确保内容在容器中居中显示
                if (adContainer.getParent() instanceof FrameLayout) {
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) layoutParams;
                    if (contentParams == null) {
                        contentParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    contentParams.gravity = Gravity.CENTER;
                    adContainer.setLayoutParams(contentParams);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "调整竖屏广告容器高度失败", e);
            }
        }

        /**
         * Ad pages keep only the top bar with its back button in portrait and the landscape
         * container in landscape; each toggle changes visibility only when it differs from the
         * target.
         */
        public void hideUIForPortrait() {
            if (topBar != null && topBar.getVisibility() != View.GONE) {
                topBar.setVisibility(View.GONE);
            }
        }

        public void showUIForPortrait() {
            if (topBar != null && topBar.getVisibility() != View.VISIBLE) {
                topBar.setVisibility(View.VISIBLE);
            }
        }
        public void showUIForLandscape() {
            if (landscapeContainer != null && landscapeContainer.getVisibility() != View.VISIBLE) {
                landscapeContainer.setVisibility(View.VISIBLE);
            }
        }
        public void hideUIForLandscape() {
            if (landscapeContainer != null && landscapeContainer.getVisibility() != View.GONE) {
                landscapeContainer.setVisibility(View.GONE);
            }
        }

    }
}
