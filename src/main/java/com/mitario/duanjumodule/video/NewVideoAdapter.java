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

/**
 * Adapter for a vertically paged list of video and ad items. Handles view creation and binding,
 * recycling and release of players, and lookup helpers for items and positions.
 */
public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {
    private static final String TAG = "NewVideoAdapter";
    // 视图类型
    private static final int VIEW_TYPE_VIDEO = 0;
    private static final int VIEW_TYPE_AD = 1;

    public SparseArray<ExoPlayer> playerArray = new SparseArray<>();
    private int playingPosition = -1; // 当前播放位置
    private boolean isPayDialogShowing = false;
    private final Handler adLoadHandler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> adLoadRunnable = new SparseArray<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper()); // UI线程Handler

    // 视频数据列表 - 存储视频信息的对象列表
    private final List<NewVideoInfo> videoInfoList;

    // 屏幕宽度配置 - 用于适配视频显示
    private int mScreenWidthWithPortrait = 0; // 竖屏时的屏幕宽度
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
        this.videoInfoList = videoInfoList;
        // 获取当前NewMediaFragment实例
        NewMediaFragment currentInstance = NewMediaFragment.getCurrentInstance();
        // The adapter can only be built while NewMediaFragment holds a current instance that has a
        // context; otherwise construction throws.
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

    public HttpProxyCacheServer getProxy() {
        if (mHttpProxyCacheServer == null) {
            mHttpProxyCacheServer = newProxy();
        }
        return mHttpProxyCacheServer;
    }

    private HttpProxyCacheServer newProxy() {
        // The cache is built lazily on first use from the current activity's application context,
        // with at most 1 GiB and 20 files under filesDir/videoCache/.
        return new HttpProxyCacheServer.Builder(SJActivity.getCurrentContext().getApplicationContext())
                .maxCacheSize(1024 * 1024 * 1024)//最大运行缓存容量，1G
                .maxCacheFilesCount(20)//最大运行缓存文件数
                .fileNameGenerator(new VideoFileNameGenerator())//缓存名字
                .cacheDirectory(new File(SJActivity.getCurrentContext().getFilesDir() + "/videoCache/"))//自定义的缓存路径
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        NewVideoInfo videoInfo = videoInfoList.get(position);
        return videoInfo.isAd() ? VIEW_TYPE_AD : VIEW_TYPE_VIDEO;
    }

    @NonNull
    @Override
    public NewBaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.i(TAG, "onBindViewHolder: viewType-" + viewType);
        if (viewType == VIEW_TYPE_AD) {
            // 创建广告布局
            View adView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_ad_item, parent, false);
            return new AdViewHolder(adView);
        } else {
            // 创建普通视频布局
            View videoView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_video_item, parent, false);
            // The listener returns false, so touches still reach the child views and the
            // ViewPager2 swipe handling.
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

        if (holder instanceof AdViewHolder) {
            // Items flagged isAd must be NewAdVideoInfo instances; any other type throws a
            // ClassCastException here.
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
            position = holder.getLayoutPosition();
            Log.w(TAG + "释放解绑", "onViewRecycled: 使用 LayoutPosition=" + position);
        }

        // 在主线程执行回收操作
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Recycling may be reported off the main thread; the work is re-posted to the main
            // looper because the holder map and the players are only touched there. This path
            // returns early, so super.onViewRecycled is not called for it.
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
        // Any exception during release is logged and swallowed so that a failing player cannot
        // break RecyclerView's recycling pass.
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
                VideoViewHolder removedHolder = viewHolderMap.remove(position);
                if (removedHolder != null) {
                    Log.d(TAG + "释放解绑", "removeFromRecycle: 移除ViewHolder映射，位置=" + position);
                }
            }

            // 在主线程延迟释放播放器
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // 安全地释放播放器
                if (holder != null) {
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
            VideoViewHolder holder = viewHolderMap.get(currentPosition);
            if (holder == null) {
                Log.w(TAG, "removeOtherHolderPlayer: ViewHolder不存在，位置: " + currentPosition);
                return;
            }

            try {
                Log.i(TAG, "removeOtherHolderPlayer: 开始释放播放器，位置: " + currentPosition);
                holder.safeReleasePlayer(); // 安全释放播放器资源
                // The mapping is dropped only after the release succeeds; if safeReleasePlayer
                // throws, the entry stays and a later call will try again.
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
        return position >= 0 && position < getItemCount();
    }

    /**
     * 获取指定位置的视频信息 - 供外部调用以获取特定位置的视频数据
     *
     * @param position 视频位置
     * @return 视频信息对象，如果位置无效则返回null
     */
    public NewVideoInfo getVideoInfoAt(int position) {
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
        // Playback is refused once the fragment is detached or no longer added, so a late
        // page-change callback cannot start a player after the screen has gone.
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
        if (currentHolder != null) {
            // 检查ViewHolder是否仍然有效（未被回收）
            if (currentHolder.itemView.getParent() != null) {
                // 再次验证当前ViewHolder的位置是否匹配
                int currentHolderPosition = currentHolder.getBindingAdapterPosition();
                // NO_POSITION is accepted because the binding position is briefly unknown during
                // layout or data changes; any other mismatch means the holder now shows a
                // different item.
                if (currentHolderPosition == position || currentHolderPosition == RecyclerView.NO_POSITION) {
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

    public int getPlayingPosition() {
        return playingPosition;
    }
    /**
     * 暂停当前播放视频 - 确保播放互斥性
     */
    public void pauseCurrentVideo() {
        Log.i(TAG, "pauseCurrentVideo: 暂停当前正在播放的视频，位置: " + playingPosition);
        // A value of -1 or an unmapped position yields null here and is logged, not thrown.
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
        if (mContext == null) {
            Log.e(TAG, "getScreenWidthInDp: mContext为空，返回默认值");
            // Falls back to 360 dp when no context or metrics are available. Example: widthPixels
            // 1080 at density 3.0 gives 360 dp.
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
        this.fragment = fragment;
    }

    /**
     * 清空适配器的所有数据、缓存和状态 - 完全重置适配器
     */
    public void clearAllData() {
        Log.i(TAG, "clearAllData: 开始清空适配器数据");
        try {
            // 释放视频播放器资源
            Log.i(TAG, "clearAllData: releaseAllPlayers 释放视频播放器资源");
            // Players are released before the list is cleared so that holder cleanup still runs
            // against the bound items.
            releaseAllPlayers();
            // 清空视频数据列表
            if (videoInfoList != null) {
                videoInfoList.clear();
            }
            // 清理ViewHolder监听器
            for (VideoViewHolder holder : viewHolderMap.values()) {
                if (holder != null) {
                    try {
                        // Listeners are unregistered before the map is cleared, because the map
                        // holds the only references this adapter keeps to them.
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
            isPayDialogShowing = false;
            // Dropping the fragment makes every later playVideo call return early until
            // setFragment is called again.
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
            // Only players reporting isPlaying are paused here; paused or idle ones go straight to
            // the release loop.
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
                // Relies on the RecyclerView being ViewPager2's first child; the cast throws
                // otherwise, and the exception is caught below.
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
            // This blocks the calling thread, normally the main thread, for 50 ms so that surfaces
            // can detach before the players are released.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // 4. 释放所有播放器
        for (int i = 0; i < playerArray.size(); i++) {
            ExoPlayer player = playerArray.valueAt(i);
            if (player  != null) {
                try {
                    // The order is stop, clear the surface, clear the items, then release; release
                    // is last because the player cannot be used after it.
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
            // The map is cleared only after every entry has been released, since clearing it first
            // would lose the references needed for release.
            playerArray.clear();
            viewHolderMap.clear();
            playingPosition = -1;
        } catch (Exception e) {
            Log.e(TAG, "releaseAllPlayers: 清理集合失败", e);
        }
        try {
            // Listeners for all holders are removed here, including any registered outside this
            // adapter's map.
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
        this.mViewPager2 = viewPager2;
    }
}
