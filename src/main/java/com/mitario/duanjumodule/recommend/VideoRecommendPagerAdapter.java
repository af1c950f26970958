/*
 * Shows a list of recommended video episodes, one per item, each with its own ExoPlayer, a
 * two-part description, like and collect buttons, optional share, comment and ranking controls,
 * and a progress SeekBar. The host drives playback by position: playVideo(position) pauses the
 * item at currentPlayingPosition and plays the holder that viewHolderMap stores for the new
 * position. Each holder creates or reuses the player that playerMap stores under its bound
 * position. HLS URLs are fetched directly, and every other URL is played through one lazily built
 * HttpProxyCacheServer. Clicks are reported both to an OnVideoActionListener and, with the
 * episode's ids, to DramaRecommendFragment.CallbackWeb. setFragment has to be called before
 * holders are created, and releaseAllPlayers frees every bound player when the host is done.
 */
package com.mitario.duanjumodule.recommend;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.eldetor.zjjuzhou.R;
import com.eldetor.zjjuzhou.SJActivity;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewVideoInfo;
import com.mitario.duanjumodule.video.VideoFileNameGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps two position-keyed maps in step with RecyclerView binding. Entries are added in
 * onBindViewHolder and initializePlayer and removed in onViewRecycled and releasePlayer. A
 * position that is not currently bound therefore has no holder, and playVideo for it only logs an
 * error.
 */
public class VideoRecommendPagerAdapter extends RecyclerView.Adapter<VideoRecommendPagerAdapter.VideoViewHolder> {
    /**
     * The adapter's own copy of the data: setVideoList replaces its contents and addVideoList
     * appends to it. Keys in both position maps index into this list.
     */
    private final List<NewVideoInfo> videoList;
    private final Context mContext;
    /**
     * Created on the first getProxy call and shared by every holder, so all progressive videos go
     * through one local proxy and one cache directory.
     */
    private HttpProxyCacheServer mHttpProxyCacheServer;

    // 播放器管理
    private final Map<Integer, ExoPlayer> playerMap = new HashMap<>();
    /**
     * Together with playerMap above, maps each adapter position to the holder last bound there.
     * playVideo, stopCurrentVideo and refreshCurrentViewHolderUI find holders only through this
     * map, so they can reach only bound items.
     */
    private final Map<Integer, VideoViewHolder> viewHolderMap = new HashMap<>();
    /**
     * Position of the item last asked to play, or -1 when there is none. stopCurrentVideo pauses
     * the holder mapped at this position, and releaseAllPlayers resets it to -1.
     */
    private int currentPlayingPosition = -1;
    /**
     * Read in the holder constructor, in bind and in the title click. While it is null the share
     * and comment buttons are hidden, the badge and ranking row are hidden, and title clicks do
     * nothing.
     */
    private VideoRecommendFragment fragment;
    /**
     * Main-thread handler shared by all holders for progress ticks and posted UI work, so
     * releaseAllPlayers can cancel every pending message in one call.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    // 添加分享、评论、收藏回调接口
    public interface OnVideoActionListener {
        /**
         * Each callback receives the episode that was bound to the holder at the moment of the
         * click.
         */
        void onShareClick(NewVideoInfo videoInfo);

        void onCommentClick(NewVideoInfo videoInfo);

        /**
         * collected is the state after the toggle, not the state before it.
         */
        void onCollectClick(NewVideoInfo videoInfo, boolean collected);
    }

    /**
     * Optional. When it is null, share and comment clicks only log, and collect clicks still
     * update their own views but send no report to the listener.
     */
    private OnVideoActionListener mActionListener;


    /**
     * Starts with an empty list. The context is later used for players, dialogs, toasts and
     * display metrics.
     */
    public VideoRecommendPagerAdapter(Context context) {
        this.mContext = context;
        this.videoList = new ArrayList<>();
    }

    /**
     * Can be set or replaced at any time, because holders read the field when a click happens.
     */
    public void setOnVideoActionListener(OnVideoActionListener listener) {
        this.mActionListener = listener;
    }

    /**
     * Inflates one full item layout per holder. All view lookups and click wiring happen once, in
     * the VideoViewHolder constructor, not on each bind.
     */
    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_recommend_item, parent, false);
        return new VideoViewHolder(view);
    }

    /**
     * Records the holder under its position before binding, so playVideo can find it as soon as
     * the item is bound. The size check skips positions beyond the list.
     */
    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        Log.d("VideoRecommendAdapter", "onBindViewHolder 绑定数据，位置: " + position + ", 总数: " + videoList.size());
        if (position < videoList.size()) {
            NewVideoInfo videoInfo = videoList.get(position);
            // 在绑定时维护映射关系
            viewHolderMap.put(position, holder);
            holder.bind(videoInfo, position);
        }
    }

    /**
     * Uses the position saved by the last bind to drop the map entry. It then frees the holder's
     * player, its pending progress ticks and any open info dialog.
     */
    @Override
    public void onViewRecycled(@NonNull VideoViewHolder holder) {
        super.onViewRecycled(holder);
        Log.d("VideoRecommendAdapter", "onViewRecycled 回收ViewHolder");

        // 获取实际位置
        int position = holder.mPosition;

        // 从映射表中清理
        viewHolderMap.remove(position);

        // 释放播放器
        holder.releasePlayer();
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    // 设置视频列表
    public void setVideoList(List<NewVideoInfo> videoList) {
        // A null list empties the adapter, and notifyDataSetChanged rebinds every visible item.
        Log.d("VideoRecommendAdapter", "setVideoList 设置视频列表，数量: " + (videoList != null ? videoList.size() : 0));
        this.videoList.clear();
        if (videoList != null) {
            this.videoList.addAll(videoList);
        }
        notifyDataSetChanged();
    }

    /**
     * Must run before onCreateViewHolder, because the holder constructor reads this field only
     * once to decide whether the share and comment buttons are shown.
     */
    public void setFragment(VideoRecommendFragment videoRecommendFragment) {
        fragment = videoRecommendFragment;
    }

    // 追加视频列表
    public void addVideoList(List<NewVideoInfo> newVideoList) {
        // Null or empty input is ignored. For example, with 10 existing items and 5 new ones, an
        // insertion of 5 starting at position 10 is notified, and the existing items keep their
        // bindings.
        if (newVideoList != null && !newVideoList.isEmpty()) {
            int startPosition = videoList.size();
            videoList.addAll(newVideoList);
            notifyItemRangeInserted(startPosition, newVideoList.size());
            Log.d("VideoRecommendAdapter", "addVideoList 添加视频列表，新增: " + newVideoList.size() + ", 总数: " + videoList.size());
        }
    }

    // 播放指定位置的视频
    public void playVideo(int position) {
        // Works only for a position that is currently bound. The holder's player must already have
        // been prepared by initializePlayer during bind.
        Log.d("VideoRecommendAdapter", "playVideo 播放视频，位置: " + position + ", playerMap大小: " + playerMap.size());

        // 边界检查
        if (position < 0 || position >= videoList.size()) {
            Log.e("VideoRecommendAdapter", "playVideo 位置无效: " + position);
            return;
        }

        // 停止当前播放
        stopCurrentVideo();
        // The position is recorded before the URL check. An item with an empty URL therefore still
        // becomes the one that stopCurrentVideo targets next.
        currentPlayingPosition = position;

        // 获取目标视频信息
        NewVideoInfo targetVideo = videoList.get(position);

        // URL检查
        if (targetVideo.getVideoUrl() == null || targetVideo.getVideoUrl().isEmpty()) {
            Log.w("VideoRecommendAdapter", "视频URL为空: " + targetVideo.getTitle());
            return;
        }

        // 获取 ViewHolder 并播放
        VideoViewHolder holder = viewHolderMap.get(position);
        // A null holder means the item is not bound yet or was recycled, and nothing plays until
        // the host calls again.
        if (holder != null) {
            Log.d("VideoRecommendAdapter", "开始播放视频: " + targetVideo.getTitle());
            holder.playVideo();
        } else {
            Log.e("VideoRecommendAdapter", "ViewHolder为空，位置: " + position + ", 视频: " + targetVideo.getTitle());
        }
    }

    // 停止当前视频
    public void stopCurrentVideo() {
        // Pausing rather than releasing keeps the player and its buffered content in playerMap, so
        // the item can resume from the same point.
        if (currentPlayingPosition >= 0) {
            VideoViewHolder currentHolder = viewHolderMap.get(currentPlayingPosition);
            if (currentHolder != null) {
                Log.i("VideoRecommendAdapter", "停止播放视频，位置: " + currentPlayingPosition);
                currentHolder.pauseVideo();
            } else {
                Log.e("VideoRecommendAdapter", "停止播放视频，ViewHolder为空，位置: " + currentPlayingPosition);
            }
        }
    }

    // 释放所有播放器
    public void releaseAllPlayers() {
        // The log reports the size of playerMap, but players are released through the holders.
        // Each releasePlayer also removes its own playerMap entry.
        Log.i("VideoRecommendAdapter", "释放所有播放器资源，数量: " + playerMap.size());

        // 通过ViewHolder释放
        for (Map.Entry<Integer, VideoViewHolder> entry : viewHolderMap.entrySet()) {
            int position = entry.getKey();
            VideoViewHolder holder = entry.getValue();
            if (holder != null) {
                Log.d("VideoRecommendAdapter", "通过ViewHolder释放位置 " + position + " 的播放器");
                holder.releasePlayer();
            }
        }

        // Both maps are cleared afterwards, so no position keeps a released player or an old
        // holder.
        viewHolderMap.clear();
        playerMap.clear();
        currentPlayingPosition = -1;
        // Passing null drops every queued progress tick and posted action of all holders at once.
        uiHandler.removeCallbacksAndMessages(null);
        Log.i("VideoRecommendAdapter", "所有播放器资源释放完成");
    }

    /**
     * The parameter shadows the field of the same name. The method re-queries the like and collect
     * state for one bound item and logs when that position has no holder.
     */
    public void refreshCurrentViewHolderUI(int currentPlayingPosition) {
        VideoViewHolder holder = viewHolderMap.get(currentPlayingPosition);
        if (holder == null || currentPlayingPosition >= videoList.size()) {
            Log.w("VideoRecommendAdapter", "refreshCurrentViewHolderUI: ViewHolder不存在 - position: " + currentPlayingPosition);
            return;
        }
        holder.refreshVideoStatus();
    }

    /**
     * Holds the views of one item plus that item's player and description state. As an inner class
     * it reads the adapter's fragment, maps, handler, listener and context directly.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        PlayerView playerView;
        ImageView ivCover;
        ImageView btnPlay;
        TextView tvTitle;
        TextView badgeView;
        TextView tvCollectText;
        TextView tvDesc;
        TextView tvExpand;
        LinearLayout playAllBtn;
        TextView filiNumText;
        SeekBar playSeekBar;

        ImageView ivLike;
        ImageView ivCollect;
        RelativeLayout descContainer;
        FrameLayout playerContainer;
        FrameLayout recommendVideoContainer;
        RelativeLayout bottomInfo;
        LinearLayout rightActions;
        LinearLayout topBar;
        LinearLayout playbackControls;
        // 新增的控件
        LinearLayout likeButton;     // 点赞按钮容器
        LinearLayout collectButton;  // 收藏按钮容器
        LinearLayout shareButton;    // 分享按钮容器
        LinearLayout commentButton;  // 评论按钮容器
        LinearLayout rankingInfo;    // 排行榜信息容器
        ImageView ivRankIcon;        // 排行榜图标
        TextView tvRankText;         // 排行榜文字
        ImageView ivRankArrow;       // 排行榜箭头

        /**
         * The player for the bound position. initializePlayer takes it from playerMap or adds it
         * there, and releasePlayer sets it to null.
         */
        private ExoPlayer exoPlayer;
        private NewVideoInfo mVideoInfo;
        /**
         * Position passed to the last bind. It is the key into playerMap and is used by
         * onViewRecycled to clear viewHolderMap.
         */
        private int mPosition;
        /**
         * Set when the player reports STATE_READY and reset on release. updateSeekBar and
         * getCurrentPlayTimeInSeconds return early while it is false.
         */
        private boolean isPlayerReady = false;
        /**
         * True while tvDesc shows fullDescription, false while it shows the truncated text. Only
         * toggleDescriptionExpansion flips it.
         */
        boolean isDescExpanded = false;
        VideoRecommendVideoInfoDialog mVideoRecommendVideoInfoDialog;
        /**
         * The episode header plus the trimmed description, rebuilt by setupDescription on each
         * bind. The expand-button check measures this text.
         */
        String fullDescription = "";
        /**
         * The episode header, for example 第3集·全44集. Its length marks where the white span ends and
         * the dimmer span begins.
         */
        String firstPartText = "";
        // 添加防抖动相关变量
        private long lastClickTime = 0;
        /**
         * lastClickTime is shared by the comment, play-all and title clicks, so any of them within
         * 1000 ms of another accepted click is ignored.
         */
        private static final long COMMENT_CLICK_INTERVAL = 1000;


        /**
         * Wires all click handlers once. The handlers read mVideoInfo when clicked, so they always
         * act on the episode bound most recently.
         */
        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);

            // 初始化控件
            playerView = itemView.findViewById(R.id.recommend_video_view);
            ivCover = itemView.findViewById(R.id.recommend_iv_cover);
            btnPlay = itemView.findViewById(R.id.recommend_btn_play);
            tvTitle = itemView.findViewById(R.id.recommend_tv_title);
            badgeView = itemView.findViewById(R.id.recommend_tv_badge);
            tvCollectText = itemView.findViewById(R.id.recommend_iv_collect_text);
            tvDesc = itemView.findViewById(R.id.recommend_tv_desc);
            tvExpand = itemView.findViewById(R.id.recommend_tv_expand);
            playAllBtn = itemView.findViewById(R.id.recommend_btn_go_play_all);
            filiNumText = itemView.findViewById(R.id.recommend_tv_fili_num);

            playSeekBar = itemView.findViewById(R.id.recommend_play_seek_bar);

            ivLike = itemView.findViewById(R.id.recommend_iv_like);
            ivCollect = itemView.findViewById(R.id.recommend_iv_collect);

            descContainer = itemView.findViewById(R.id.recommend_tv_desc_container);
            playerContainer = itemView.findViewById(R.id.recommend_player_container);
            recommendVideoContainer = itemView.findViewById(R.id.recommend_video_container);
            bottomInfo = itemView.findViewById(R.id.recommend_bottom_info);
            rightActions = itemView.findViewById(R.id.recommend_right_actions);
            topBar = itemView.findViewById(R.id.recommend_top_bar);
            playbackControls = itemView.findViewById(R.id.recommend_playback_controls);

            // 新增控件初始化
            likeButton = itemView.findViewById(R.id.recommend_btn_like);
            collectButton = itemView.findViewById(R.id.recommend_btn_collect);
            shareButton = itemView.findViewById(R.id.recommend_btn_share);
            commentButton = itemView.findViewById(R.id.recommend_btn_comment);
            rankingInfo = itemView.findViewById(R.id.recommend_ranking_info);
            ivRankIcon = itemView.findViewById(R.id.recommend_iv_rank_icon);
            tvRankText = itemView.findViewById(R.id.recommend_tv_rank_text);
            ivRankArrow = itemView.findViewById(R.id.recommend_iv_rank_arrow);

            // Tapping the video area or the play icon both toggle playback, so a paused item can
            // be resumed from either.
            playerContainer.setOnClickListener((v) -> {
                Log.i("VideoRecommendAdapter", "播放器容器被点击，位置: " + getBindingAdapterPosition() + ", 视频标题: " + mVideoInfo.getTitle());
                togglePlayPause();
            });
            btnPlay.setOnClickListener((v) -> {
                Log.i("VideoRecommendAdapter", "播放按钮被点击，位置: " + getBindingAdapterPosition() + ", 视频标题: " + mVideoInfo.getTitle());
                togglePlayPause();
            });


            // 点赞按钮点击事件
            likeButton.setOnClickListener((v) -> clickLikeVideo());

            // 收藏按钮点击事件
            collectButton.setOnClickListener((v) -> collectVideo());

            // 分享按钮点击事件
            if (fragment != null && fragment.IsOpenWxShare()) {
                // Registered only when the fragment allows sharing. Otherwise the button stays
                // hidden for the lifetime of this holder, across every rebind.
                shareButton.setOnClickListener((v) -> {
                    Log.i("VideoRecommendAdapter", "分享按钮被点击" + getBindingAdapterPosition() + ", 视频标题: " + mVideoInfo.getTitle());
                    if (mActionListener != null && mVideoInfo != null) {
                        mActionListener.onShareClick(mVideoInfo);
                    } else {
                        Log.w("VideoRecommendAdapter", "ActionListener为空或视频信息为空");
                    }
                });
            } else {
                shareButton.setVisibility(View.GONE);
            }

            // 评论按钮点击事件
            if (fragment != null && !fragment.getShenHeMode() && fragment.IsOpenComment()) {
                // Shown only when the fragment is set, getShenHeMode() is false and comments are
                // enabled. The choice is fixed for this holder.
                commentButton.setOnClickListener((v) -> {
                    Log.i("VideoRecommendAdapter", "评论按钮被点击" + getBindingAdapterPosition() + ", 视频标题: " + mVideoInfo.getTitle());
                    // 防抖动检查
                    long currentTime = System.currentTimeMillis();
                    // Example: a click at 5000 ms after an accepted click at 4500 ms gives 500 <
                    // 1000 and is dropped. A click at 5600 ms passes and becomes the new
                    // lastClickTime.
                    if (currentTime - lastClickTime < COMMENT_CLICK_INTERVAL) {
                        Log.d("VideoRecommendAdapter", "评论按钮点击过于频繁，忽略本次点击");
                        return;
                    }
                    lastClickTime = currentTime;
                    if (mActionListener != null && mVideoInfo != null) {
                        mActionListener.onCommentClick(mVideoInfo);
                        // The video is paused only after the listener has been told about the
                        // click.
                        pauseVideo();
                    } else {
                        Log.w("VideoRecommendAdapter", "ActionListener为空或视频信息为空");
                    }
                });
            } else {
                commentButton.setVisibility(View.GONE);
            }

            // 看全集按钮点击事件
            playAllBtn.setOnClickListener((v) -> {
                // Stops progress ticks before the jump. goToPlayAllEpisodes then pauses the player
                // on a later main-loop turn.
                Log.i("VideoRecommendAdapter", "看全集按钮被点击，位置: " + getBindingAdapterPosition() + ", 视频标题: " + mVideoInfo.getTitle());
                // 防抖动检查
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < COMMENT_CLICK_INTERVAL) {
                    Log.d("VideoRecommendAdapter", "评论按钮点击过于频繁，忽略本次点击");
                    return;
                }
                lastClickTime = currentTime;
                stopProgressUpdate();
                goToPlayAllEpisodes(mVideoInfo, false);
            });

            tvTitle.setOnClickListener(v -> {
                // When the fragment is missing or getShenHeMode() is true, title clicks are
                // ignored completely and lastClickTime is not updated.
                if (fragment != null && !fragment.getShenHeMode()) {
                    Log.i("VideoRecommendAdapter", "短剧标题被点击，位置: " + getBindingAdapterPosition() + ", 视频标题: " + mVideoInfo.getTitle());
                    // 防抖动检查
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastClickTime < COMMENT_CLICK_INTERVAL) {
                        Log.d("VideoRecommendAdapter", "评论按钮点击过于频繁，忽略本次点击");
                        return;
                    }
                    lastClickTime = currentTime;
                    // Pauses first so the video does not keep playing under the info dialog.
                    pauseVideo();
                    showVideoInfoDialog();
                }
            });

            // 简介点击事件 - 展开/收起长简介
            descContainer.setOnClickListener(v -> {
                // Switches between the two-line text and the full text. toggleDescriptionExpansion
                // also swaps the tvExpand label.
                Log.i("VideoRecommendAdapter", "短剧介绍被点击，位置: " + getBindingAdapterPosition() + ", 视频标题: " + mVideoInfo.getTitle());
                toggleDescriptionExpansion();
            });

            // 排行榜区域点击事件
            rankingInfo.setOnClickListener(v -> Log.i("VideoRecommendAdapter", "榜单区域被点击，位置: " + getBindingAdapterPosition() + ", 视频标题: " + mVideoInfo.getTitle()));
        }

        /**
         * mVideoInfo and mPosition are set first because every helper below reads them.
         * initializePlayer runs last, so layout sizing and player reuse see the new episode and
         * position.
         */
        public void bind(NewVideoInfo videoInfo, int position) {
            this.mVideoInfo = videoInfo;
            this.mPosition = position;

            // 设置基本信息
            tvTitle.setText(UIUtils.truncateTitle(videoInfo.getTitle(), 12));

            filiNumText.setText(mVideoInfo.getFiliNum());

            // Rebuilds firstPartText and fullDescription from the new episode, then shows the
            // truncated form.
            setupDescription();

            // initLike and initCollect load state through UserManager callbacks, so the icons keep
            // their previous tags until those callbacks arrive.
            initLike();

            initCollect();
            // 设置角标徽章
            if (fragment != null && !fragment.getShenHeMode()) {
                int type = mVideoInfo.getType();
                int tag = mVideoInfo.getSubscript();
                String tagText = mVideoInfo.getSubscriptText();
                UIUtils.setBadgeType(badgeView, type, tag, tagText);
            } else {
                badgeView.setVisibility(View.GONE);
            }

            // 设置排行榜信息
            setupRankingInfo();

            // Creates or reuses the player for this position. Episodes without a URL get no new
            // player.
            initializePlayer(position);
        }

        /**
         * Called through refreshCurrentViewHolderUI. Before the first bind it returns without
         * doing anything.
         */
        public void refreshVideoStatus() {
            if (mVideoInfo == null) return;
            initCollect();
            initLike();
        }

        private void setupDescription() {
            // 第一部分：集数信息
            firstPartText = "第" + mVideoInfo.getEpisodeNumber() + "集·全" + mVideoInfo.getTotalEpisodeNumber() + "集";
            // Example: episode 3 of 44 with the description "  abc " gives fullDescription
            // 第3集·全44集 | abc. A blank or null description leaves only the header.
            String description = mVideoInfo.getDescription();

            // 如果有简介，添加到末尾
            if (description != null && !description.trim().isEmpty()) {
                // 格式：第44集·全44集 | 本剧讲述了...
                fullDescription = firstPartText + " | " + description.trim();
            } else {
                fullDescription = firstPartText;
            }

            // 初始状态显示截断文本
            displayTruncatedDescription();
        }

        /**
         * Renders getTruncatedDescription with the header in opaque white and the rest in
         * translucent white. It then checks whether the full text needs an expand button.
         */
        private void displayTruncatedDescription() {
            if (tvDesc == null) return;

            // 设置最大显示2行
            tvDesc.setMaxLines(2);
            // The two-line limit with an end ellipsis caps the height even when the character
            // estimate lets through more text than fits.
            tvDesc.setEllipsize(TextUtils.TruncateAt.END);

            String truncatedText = getTruncatedDescription();
            SpannableString spannableString = new SpannableString(truncatedText);

            // 使用纯白色显示第一部分
            ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFFFF"));
            // The span always runs from 0 to the header length. This is valid because
            // getTruncatedDescription always starts with firstPartText.
            spannableString.setSpan(whiteSpan, 0, firstPartText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 第二部分：使用白色80%透明度显示
            if (truncatedText.length() > firstPartText.length()) {
                // Skipped when only the header is shown, so no zero-length span is added.
                ForegroundColorSpan grayishSpan = new ForegroundColorSpan(Color.parseColor("#CCFFFFFF"));
                spannableString.setSpan(grayishSpan, firstPartText.length(), truncatedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tvDesc.setText(spannableString);

            // 检查是否需要显示展开按钮
            checkAndShowExpandButton();
        }

        // 生成截断的文本
        private String getTruncatedDescription() {
            // Estimates how many description characters fit from the screen width in dp, without
            // measuring text. With no description it returns the header alone.
            String description = mVideoInfo.getDescription();

            // 如果没有简介，直接返回第一部分
            if (description == null || description.trim().isEmpty()) {
                return firstPartText;
            }

            // 根据屏幕宽度动态调整字符数
            int screenWidthDp = getScreenWidthInDp();
            // Up to 320 dp gives 31, up to 360 gives 37, up to 480 gives 41, and anything wider
            // gives 44. A 393 dp screen therefore uses 41.
            int maxCharsOnFirstLine;

            // 根据屏幕宽度设置不同的字符数
            if (screenWidthDp <= 320) {          // 小屏手机
                maxCharsOnFirstLine = 31;
            } else if (screenWidthDp <= 360) {   // 标准手机
                maxCharsOnFirstLine = 37;
            } else if (screenWidthDp <= 480) {   // 大屏手机
                maxCharsOnFirstLine = 41;
            } else {                             // 平板或更大屏幕
                maxCharsOnFirstLine = 44;
            }

            // 构建完整文本用于对比
            String fullText = firstPartText + " | " + description;

            // 如果文本长度小于这个长度，就显示完整文本
            if (fullText.length() <= firstPartText.length() + maxCharsOnFirstLine + 3) {
                // The test adds the header length and the 3-character separator to both sides, so
                // the full text is kept whenever the description has at most maxCharsOnFirstLine
                // characters.
                return fullText;
            } else {
                // 只显示简介的开头部分，末尾加省略号
                int availableChars = maxCharsOnFirstLine - 3 - firstPartText.length() - 3; // 减去"..."和" | "的长度

                // Example with the 8-character header 第3集·全44集 and a budget of 41: 41 - 3 - 8 - 3
                // = 27, so a 60-character description shows its first 27 characters plus "...". If
                // the header uses up the budget, the result is zero or negative and only the
                // header plus "..." is shown.
                if (availableChars > 0) {
                    // 如果第一部分加上至少一两个字的简介都在一行内，显示这部分
                    int descLengthToShow = Math.min(availableChars, description.length());
                    // The min keeps substring within the description.
                    return firstPartText + " | " + description.substring(0, descLengthToShow) + "...";
                } else {
                    // 否则只显示第一部分和省略号
                    return firstPartText + "...";
                }
            }
        }

        // 检查是否需要展开按钮
        private void checkAndShowExpandButton() {
            if (tvDesc == null || tvExpand == null) return;

            // 使用post确保布局完成后再检查
            tvDesc.post(() -> {
                // Runs after tvDesc has a width. If measuring throws, the expand button is hidden
                // rather than left in its previous state.
                try {
                    // 保存当前文本
                    CharSequence currentText = tvDesc.getText();

                    // 临时设置为完整文本以测量行数
                    tvDesc.setText(fullDescription);
                    // With the full text and no line limit, getLineCount reports the true number
                    // of wrapped lines at the current width.
                    tvDesc.setMaxLines(Integer.MAX_VALUE); // 允许无限行

                    // 测量完整文本的行数
                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(tvDesc.getWidth(), View.MeasureSpec.EXACTLY);
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    // The width is forced to tvDesc's actual width with EXACTLY and the height is
                    // left UNSPECIFIED, so the wrapping matches what is on screen.
                    tvDesc.measure(widthMeasureSpec, heightMeasureSpec);
                    int totalLines = tvDesc.getLineCount();

                    // 恢复显示截断的文本
                    tvDesc.setText(currentText);
                    // Restores the spanned truncated text and the two-line limit, because the
                    // measurement replaced both.
                    tvDesc.setMaxLines(2);
                    tvDesc.setEllipsize(TextUtils.TruncateAt.END);

                    // 如果总行数大于2行，显示展开按钮
                    if (totalLines > 2) {
                        // More than two lines means the truncated view hides text, so the expand
                        // label is offered. With two lines or fewer it is hidden.
                        tvExpand.setVisibility(View.VISIBLE);
                        tvExpand.setText("展开");
                        Log.d("VideoRecommendAdapter", "显示展开按钮，总行数: " + totalLines);
                    } else {
                        tvExpand.setVisibility(View.GONE);
                        Log.d("VideoRecommendAdapter", "隐藏展开按钮，总行数: " + totalLines);
                    }

                } catch (Exception e) {
                    Log.e("VideoRecommendAdapter", "检查展开按钮失败", e);
                    // 出错时隐藏展开按钮
                    tvExpand.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Builds a new dialog on every call and wires its collect and other-drama callbacks back
         * into this holder. Nothing is shown when the episode or the context is missing.
         */
        private void showVideoInfoDialog() {
            if (mVideoInfo == null || mContext == null) {
                Log.e("VideoRecommendAdapter", "视频信息或Context为空，无法显示Dialog");
                return;
            }

            try {
                // 创建Dialog
                mVideoRecommendVideoInfoDialog = new VideoRecommendVideoInfoDialog(mContext, mVideoInfo);

                // Both callbacks post their work to the main handler, so it runs after the dialog
                // callback returns. collectVideo flips the state stored in the icon tag, and the
                // isCollect value from the dialog is only logged.
                mVideoRecommendVideoInfoDialog.setOnCollectActionListener(new VideoRecommendVideoInfoDialog.OnCollectActionListener() {
                    @Override
                    public void onCollectAction(NewVideoInfo video, boolean isCollect) {
                        Log.i("VideoRecommendAdapter", "Dialog追剧回调: " + video.getTitle() + ", 新状态: " + isCollect);
                        // 在主线程执行追剧按钮点击操作
                        uiHandler.post(() -> {
                            // 模拟点击当前视频的追剧按钮
                            collectVideo();
                        });
                    }

                    @Override
                    public void onClickOtherDrama(NewVideoInfo video) {
                        // Opens the other drama with its own episode info. continueTime becomes 0
                        // unless that drama's video id equals the bound one.
                        uiHandler.post(() -> {
                            goToPlayAllEpisodes(video, false);
                        });
                    }
                });

                if (mVideoRecommendVideoInfoDialog.isShowing()) {
                    mVideoRecommendVideoInfoDialog.dismiss();
                }
                // 显示Dialog
                mVideoRecommendVideoInfoDialog.show();

                Log.i("VideoRecommendAdapter", "显示视频信息Dialog: " + mVideoInfo.getTitle());
            } catch (Exception e) {
                Log.e("VideoRecommendAdapter", "显示视频信息Dialog失败", e);
            }
        }

        /**
         * Flips isDescExpanded and the label, and adds bottom padding only while the text is
         * expanded. Collapsing goes back through displayTruncatedDescription, which also re-runs
         * the expand check.
         */
        private void toggleDescriptionExpansion() {
            if (tvDesc == null || tvExpand == null) return;

            if (isDescExpanded) {
                // 收起：显示截断文本
                displayTruncatedDescription();
                tvExpand.setText("展开");
                isDescExpanded = false;

                // 重置paddingBottom
                tvDesc.setPadding(
                        tvDesc.getPaddingLeft(),
                        tvDesc.getPaddingTop(),
                        tvDesc.getPaddingRight(),
                        0
                );

                Log.i("VideoRecommendAdapter", "收起描述: " + mVideoInfo.getTitle());
            } else {
                // 展开：显示完整文本
                displayFullDescription();
                tvExpand.setText("收起");
                isDescExpanded = true;

                // 展开时增加paddingBottom
                int paddingBottomInDp = 18;
                float density = mContext.getResources().getDisplayMetrics().density;
                // Converts 18 dp to pixels with rounding. At density 2.75 this is 18 × 2.75 + 0.5
                // = 50.0, which gives 50 px.
                int paddingBottomInPx = (int) (paddingBottomInDp * density + 0.5f);
                tvDesc.setPadding(
                        tvDesc.getPaddingLeft(),
                        tvDesc.getPaddingTop(),
                        tvDesc.getPaddingRight(),
                        paddingBottomInPx
                );

                Log.i("VideoRecommendAdapter", "展开描述: " + mVideoInfo.getTitle());
            }
        }

        /**
         * Applies the same colouring as the truncated view to fullDescription, with up to 20
         * lines. Text beyond 20 lines is ellipsized.
         */
        private void displayFullDescription() {
            if (tvDesc == null) return;

            // 设置最大行数为20，允许显示多行
            tvDesc.setMaxLines(20);
            tvDesc.setEllipsize(TextUtils.TruncateAt.END);

            SpannableString spannableString = new SpannableString(fullDescription);
            ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFFFF"));
            spannableString.setSpan(whiteSpan, 0, firstPartText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (fullDescription.length() > firstPartText.length()) {
                ForegroundColorSpan grayishSpan = new ForegroundColorSpan(Color.parseColor("#CCFFFFFF"));
                spannableString.setSpan(grayishSpan, firstPartText.length(), fullDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tvDesc.setText(spannableString);
        }

        // 获取屏幕宽度（dp）
        private int getScreenWidthInDp() {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            float density = dm.density;
            // Divides the pixel width by the density and truncates. For example, 1080 px at
            // density 2.75 gives 392 dp.
            return (int) (dm.widthPixels / density);
        }

        // 设置排行榜信息
        private void setupRankingInfo() {
            // Shows the ranking row only when rankingType is above -1, rankingPosition is
            // positive, the fragment is set and getShenHeMode() is false. When the row is shown,
            // this click handler replaces the logging one set in the constructor.
            if (mVideoInfo == null || rankingInfo == null) return;

            int rankType = mVideoInfo.getRankingType();
            int rankPosition = mVideoInfo.getRankingPosition();
            if (rankType > -1 && rankPosition > 0 && fragment != null && !fragment.getShenHeMode()) {
                rankingInfo.setVisibility(View.VISIBLE);
                String rankText = getRankingText();
                tvRankText.setText(rankText);

                // 设置排行图标
                int iconResId = getRankingIcon(rankType);
                ivRankIcon.setImageResource(iconResId);

                // 设置点击事件（查看排行榜）
                rankingInfo.setOnClickListener(v -> {
                    // A click reports toRank with the rank type, and callbackWebAndClose then asks
                    // the fragment to finish the activity.
                    Map<String, Object> map = new HashMap<>();
                    map.put("rankType", rankType);
                    callbackWebAndClose(mVideoInfo, "toRank", map, "查看排行榜 " + mVideoInfo.getTitle());
                });
                Log.i("VideoRecommendAdapter", "显示榜单信息: " + rankText + ", 视频: " + mVideoInfo.getTitle());
            } else {
                rankingInfo.setVisibility(View.GONE);
                Log.d("VideoRecommendAdapter", "隐藏榜单信息, 视频: " + mVideoInfo.getTitle());
            }
        }

        // 获取排行榜文本
        private String getRankingText() {
            // Joins the ranking name and position, so position 3 ends in TOP3.
            return mVideoInfo.getRankingNameType() + " TOP" + mVideoInfo.getRankingPosition();
        }

        // 根据排行类型获取对应的图标资源ID
        private int getRankingIcon(int rankType) {
            // Every rankType, including unknown values, maps to the same rank_icon_1 resource.
            switch (rankType) {
                case 0:
                    return R.mipmap.rank_icon_1;
                case 1:
                    return R.mipmap.rank_icon_1;
                case 2:
                    return R.mipmap.rank_icon_1;
                default:
                    return R.mipmap.rank_icon_1;
            }
        }


        /**
         * Returns early without touching playerMap when the URL is empty. Otherwise it sizes the
         * view, then either reuses the player stored for this position or builds, wires and
         * prepares a new one.
         */
        private void initializePlayer(int position) {
            // URL检查
            if (mVideoInfo.getVideoUrl() == null || mVideoInfo.getVideoUrl().isEmpty()) {
                Log.e("VideoRecommendAdapter", "视频URL为空: " + mVideoInfo.getTitle());
                return;
            }

            // Runs before the reuse check, so the view still gets the layout for the current
            // episode's orientation when a player is reused.
            initPlayerSize();
            // 检查是否已存在播放器
            if (playerMap.containsKey(position)) {
                // 复用播放器
                exoPlayer = playerMap.get(position);

                // When UIUtils.isAndroid13() is true the view is not attached here. playVideo
                // attaches it on the first play instead.
                if (!UIUtils.isAndroid13() && playerView.getPlayer() != exoPlayer) {
                    playerView.setPlayer(exoPlayer);
                }
                // A reused player keeps the media source and listeners from when it was created.
                // Only the view attachment is refreshed.
                return;
            }

            // 创建新的播放器
            exoPlayer = new ExoPlayer.Builder(mContext).build();
            // Stored before preparing, so a later bind at the same position reuses this instance
            // instead of creating another.
            playerMap.put(position, exoPlayer);

            if (playerView.getPlayer() != exoPlayer) {
                if (!UIUtils.isAndroid13()) {
                    playerView.setPlayer(exoPlayer);
                }
                // The built-in controller is turned off. The tap handlers and playSeekBar drive
                // playback instead.
                playerView.setUseController(false);
            }

            // 判断视频类型
            String videoUrl = mVideoInfo.getVideoUrl();
            BaseMediaSource mediaSource;

            // 创建数据源工厂
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(mContext);

            // Any URL containing "m3u8" is treated as HLS and fetched directly. All other URLs are
            // routed through the caching proxy.
            if (videoUrl.contains("m3u8")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(videoUrl)));
            } else {
                // getProxyUrl returns a URL served by the local proxy, which lets content
                // downloaded earlier come from the cache directory.
                HttpProxyCacheServer httpProxyCacheServer = getProxy();
                String proxyUrl = httpProxyCacheServer.getProxyUrl(videoUrl);
                Uri proxyUri = Uri.parse(proxyUrl);
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(proxyUri));
            }

            // 设置播放器监听
            exoPlayer.addListener(new Player.Listener() {
                // READY hides the cover and play icon and starts progress ticks. ENDED stops the
                // ticks and reports goPlayComplete through goToPlayAllEpisodes.
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        isPlayerReady = true;
                        if (ivCover != null) {
                            ivCover.setVisibility(View.GONE);
                        }
                        if (btnPlay != null) {
                            btnPlay.setVisibility(View.GONE);
                        }
                        startProgressUpdate();
                    } else if (state == Player.STATE_ENDED) {
                        // 视频播放结束
                        Log.i("VideoRecommendAdapter", "视频播放结束，准备跳转到看全集页面: " + mVideoInfo.getTitle());
                        // 停止进度更新
                        stopProgressUpdate();
                        // 跳转到看全集页面
                        goToPlayAllEpisodes(mVideoInfo, true);
                    }
                }

                // Keeps the play icon and progress ticks in step with actual playback, including
                // pauses that other code starts on the player.
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    Log.d("VideoRecommendAdapter", "播放状态: " + isPlaying + ", 位置: " + position);
                    if (btnPlay != null) {
                        btnPlay.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
                    }
                    if (isPlaying) {
                        startProgressUpdate();
                    } else {
                        stopProgressUpdate();
                    }
                }
            });

            // 准备播放
            exoPlayer.setMediaSource(mediaSource);
            // prepare starts loading at bind time, so media is buffered before playVideo is
            // called. Playback itself starts only through play().
            exoPlayer.prepare();

            // 进度条拖动监听
            playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only drags by the user seek. Example: dragging to 50 on a 120000 ms video seeks
                // to 50 × 120000 / 100 = 60000 ms.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && exoPlayer != null) {
                        long seekTime = (progress * exoPlayer.getDuration()) / 100;
                        exoPlayer.seekTo(seekTime);
                    }
                }

                // Ticks stop during the drag, so updateSeekBar does not move the thumb under the
                // finger.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    stopProgressUpdate();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Ticks resume only if the player is playing. A paused video keeps the dragged
                    // position on the bar.
                    if (exoPlayer != null && exoPlayer.isPlaying()) {
                        startProgressUpdate();
                    }
                }
            });
        }

        /**
         * Chooses the layout from isSupportLandscape. Landscape episodes get a 16:9 box centred in
         * a full-height container, and all others fill the container.
         */
        private void initPlayerSize() {
            // 获取屏幕尺寸
            DisplayMetrics metrics =
                    mContext.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            // 判断视频的宽高比
            boolean isLandscapeVideo = mVideoInfo.isSupportLandscape();

            if (isLandscapeVideo) {
                // 宽屏视频在竖屏模式下的处理
                // 1. 容器尺寸：占满整个屏幕（保持背景效果）
                ViewGroup.LayoutParams containerLayoutParams =
                        recommendVideoContainer.getLayoutParams();
                containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The container height is set to the screen height in pixels rather than
                // MATCH_PARENT, so the centring math below uses the same value.
                containerLayoutParams.height = screenHeight;
                recommendVideoContainer.setLayoutParams(containerLayoutParams);

                // 2. 视频尺寸：宽屏比例，居中显示
                // 计算16:9比例下的高度
                int videoHeight = (int) (screenWidth * 9f / 16f);

                // 计算垂直居中位置
                int topMargin = (screenHeight - videoHeight) / 2;

                // 设置PlayerView的MarginLayoutParams
                if (playerView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    // Example for a 1080 × 2400 px screen: the height is 1080 × 9 / 16 = 607 after
                    // truncation, and the top margin is (2400 - 607) / 2 = 896.
                    ViewGroup.MarginLayoutParams playerParams =
                            (ViewGroup.MarginLayoutParams) playerView.getLayoutParams();
                    playerParams.width = screenWidth;
                    playerParams.height = videoHeight;
                    playerParams.topMargin = topMargin;
                    playerParams.bottomMargin = 0;
                    playerView.setLayoutParams(playerParams);
                }

                // 3. 填充模式：固定宽度
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                // Returns here so the portrait sizing below does not overwrite these params.
                return;
            }

            // 竖屏视频：容器和播放器都占满屏幕
            ViewGroup.LayoutParams containerLayoutParams =
                    recommendVideoContainer.getLayoutParams();
            // Clears any landscape sizing this recycled holder kept from a previous bind.
            containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            recommendVideoContainer.setLayoutParams(containerLayoutParams);

            if (playerView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams playerParams =
                        (ViewGroup.MarginLayoutParams) playerView.getLayoutParams();
                playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                playerParams.topMargin = 0;
                playerParams.bottomMargin = 0;
                playerView.setLayoutParams(playerParams);
            }

            // 填充模式：固定高度
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        }

        /**
         * Does nothing until a player exists.
         */
        private void togglePlayPause() {
            if (exoPlayer != null) {
                if (exoPlayer.isPlaying()) {
                    pauseVideo();
                } else {
                    playVideo();
                }
            }
        }

        /**
         * On the UIUtils.isAndroid13() path, attaches the view just before playing. Progress ticks
         * start here only once READY has been seen; before that, the READY callback starts them.
         * The play icon is hidden at once.
         */
        public void playVideo() {
            if (exoPlayer == null) {
                Log.e("VideoRecommendAdapter", "playVideo 播放器未初始化，无法播放视频");
                return;
            }

            Player currentPlayer = playerView.getPlayer();
            if (UIUtils.isAndroid13() && (currentPlayer == null || currentPlayer != exoPlayer)) {
                playerView.setPlayer(exoPlayer);
            }

            exoPlayer.play();

            if (isPlayerReady) {
                startProgressUpdate();
            }
            if (btnPlay != null) {
                btnPlay.setVisibility(View.GONE);
            }
        }

        /**
         * Pauses playback, stops ticks and shows the play icon. The player and its position are
         * kept.
         */
        public void pauseVideo() {
            if (exoPlayer == null) {
                Log.e("VideoRecommendAdapter", "pauseVideo 播放器未初始化，无法暂停视频");
                return;
            }

            exoPlayer.pause();
            stopProgressUpdate();
            if (btnPlay != null) {
                btnPlay.setVisibility(View.VISIBLE);
            }
        }

        /**
         * One Runnable per holder, so removeCallbacks cancels exactly this holder's pending tick.
         */
        private final Runnable updateProgressAction = new Runnable() {
            @Override
            public void run() {
                updateSeekBar();
            }
        };

        /**
         * Removing any pending tick first keeps at most one tick chain per holder, even when both
         * the READY and isPlaying callbacks start updates.
         */
        private void startProgressUpdate() {
            Log.d("VideoRecommendAdapter", "开始进度更新，位置: " + mPosition);
            stopProgressUpdate();
            updateSeekBar();
        }

        private void stopProgressUpdate() {
            if (updateProgressAction != null) {
                uiHandler.removeCallbacks(updateProgressAction);
            }
        }

        // 点赞
        private void clickLikeVideo() {
            // The liked state is read from the icon's tag, which initLike or a previous click set.
            // A missing tag counts as not liked.
            boolean isLiked = ivLike.getTag() != null && (boolean) ivLike.getTag();
            if (isLiked) {
                ivLike.setImageResource(R.mipmap.playable_like);
                ivLike.setTag(false);
            } else {
                ivLike.setImageResource(R.mipmap.playable_like_click);
                ivLike.setTag(true);
            }
            // Updates the icon, the model and the web side with the new state. Likes make no
            // listener call.
            mVideoInfo.setLiked(!isLiked);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("isLiked", !isLiked);
            callbackWeb(mVideoInfo, "clickLike", map, "点赞状态切换，视频标题: " + mVideoInfo.getTitle());
        }

        /**
         * Asks UserManager for the liked episode numbers of this video. The episode counts as
         * liked when its number appears in the list, and the UI update is posted to the main
         * thread.
         */
        private void initLike() {
            UserManager.getInstance(mContext).getLikedListFromH5(mVideoInfo.getVideoId(), likedList -> {
                // 切换到主线程更新UI
                uiHandler.post(() -> {
                    boolean isLiked = false;
                    if (likedList != null && !likedList.isEmpty()) {
                        int currentEpisodeNumber = mVideoInfo.getEpisodeNumber();

                        // 由于现在是List<Integer>，需要处理对象类型可能存在的null值
                        for (Integer episodeNumber : likedList) {
                            // Null entries are skipped so unboxing cannot throw. The comparison
                            // unboxes the entry to an int.
                            if (episodeNumber != null && episodeNumber == currentEpisodeNumber) {
                                isLiked = true;
                                break;
                            }
                        }
                    }

                    // 更新视频对象的点赞状态
                    mVideoInfo.setLiked(isLiked);

                    if (isLiked) {
                        ivLike.setImageResource(R.mipmap.playable_like_click);
                        ivLike.setTag(true);
                        Log.i("VideoRecommendAdapter", "设置点赞状态: 已点赞，集数: " + mVideoInfo.getEpisodeNumber());
                    } else {
                        ivLike.setImageResource(R.mipmap.playable_like);
                        ivLike.setTag(false);
                        Log.i("VideoRecommendAdapter", "设置点赞状态: 未点赞，集数: " + mVideoInfo.getEpisodeNumber());
                    }
                });
            });
        }

        // 追剧
        private void collectVideo() {
            // Uses the same tag-based toggle as likes. The order is icon and label, toast, model,
            // listener, then the web callback.
            Log.i("NewVideoAdapter", "collectVideo: 追剧视频，位置: " + getBindingAdapterPosition());
            boolean isCollected = ivCollect.getTag() != null && (boolean) ivCollect.getTag();
            boolean newCollectState = !isCollected;
            String newCollectText;
            String toastMessage;

            if (isCollected) {
                // 当前已收藏，改为未收藏
                ivCollect.setImageResource(R.mipmap.playable_collect);
                ivCollect.setTag(false);
                newCollectText = "追剧";
                toastMessage = "取消追剧";
            } else {
                // 当前未收藏，改为已收藏
                ivCollect.setImageResource(R.mipmap.playable_collect_click);
                ivCollect.setTag(true);
                newCollectText = "已追剧";
                toastMessage = "已追剧";
            }

            tvCollectText.setText(newCollectText);
            UIUtils.showToast(mContext, toastMessage);

            mVideoInfo.setCollected(newCollectState);
            // 发送收藏状态改变事件到主页面
            if (mActionListener != null && mVideoInfo != null) {
                // The listener receives the state after the change.
                mActionListener.onCollectClick(mVideoInfo, newCollectState);
            }
            // 发送收藏状态改变事件到H5
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("isCollect", newCollectState);
            callbackWeb(mVideoInfo, "collect", map, "追剧状态切换，视频标题: " + mVideoInfo.getTitle());
        }

        /**
         * Applies the collected flag reported by UserManager inside the callback. Icon, tag and
         * label are set together, so collectVideo later toggles from the matching state.
         */
        private void initCollect() {
            UserManager.getInstance(mContext).getCollectListFromH5(mVideoInfo.getVideoId(), collected -> {
                mVideoInfo.setCollected(collected);
                if (collected) {
                    ivCollect.setImageResource(R.mipmap.playable_collect_click);
                    ivCollect.setTag(true);
                    tvCollectText.setText("已追剧");
                } else {
                    ivCollect.setImageResource(R.mipmap.playable_collect);
                    ivCollect.setTag(false);
                    tvCollectText.setText("追剧");
                }
            });
        }


        /**
         * Returns quietly until READY has been seen. While playing, it reposts itself every 200
         * ms, and the chain ends once playback stops.
         */
        private void updateSeekBar() {
            if (exoPlayer == null || !isPlayerReady || playSeekBar == null) {
                return;
            }

            try {
                long duration = exoPlayer.getDuration();
                long currentPosition = exoPlayer.getCurrentPosition();

                if (duration > 0) {
                    // Example: 30000 ms of 120000 ms gives 30000 × 100 / 120000 = 25. The clamp
                    // keeps the value in 0..100, and a non-positive duration leaves the bar
                    // unchanged.
                    int progress = (int) ((currentPosition * 100) / duration);
                    playSeekBar.setProgress(Math.max(0, Math.min(100, progress)));
                }

                // 继续更新
                if (exoPlayer.isPlaying()) {
                    uiHandler.postDelayed(updateProgressAction, 200);
                }
            } catch (Exception e) {
                Log.e("VideoRecommendAdapter", "更新进度条失败: " + e.getMessage());
            }
        }

        /**
         * Returns whole seconds played, for example 65 for 65432 ms. It returns 0 when there is no
         * ready player or the read throws.
         */
        private int getCurrentPlayTimeInSeconds() {
            try {

                if (exoPlayer == null || !isPlayerReady) {
                    Log.w("VideoRecommendAdapter", "getCurrentPlayTimeInSeconds 播放器未准备好，返回0秒");
                    return 0;
                }

                // 获取当前播放位置（毫秒）
                long currentPositionMs = exoPlayer.getCurrentPosition();

                // 转换为秒
                int currentPositionSeconds = (int) (currentPositionMs / 1000);

                // 确保返回值不小于0
                return Math.max(0, currentPositionSeconds);
            } catch (Exception e) {
                Log.e("VideoRecommendAdapter", "getCurrentPlayTimeInSeconds 获取播放进度失败", e);
                return 0;
            }
        }

        /**
         * The work is posted to the main handler. A completed episode sends goPlayComplete;
         * otherwise goPlay is sent with continueTime. In both cases the video is paused
         * afterwards.
         */
        private void goToPlayAllEpisodes(NewVideoInfo video, boolean isPlayComplete) {
            Log.i("VideoRecommendAdapter", "goToPlayAllEpisodes 跳转到看全集页面: " + video.getTitle());
            uiHandler.post(() -> {
                try {
                    Map<String, Object> param = new HashMap<>();
                    if (isPlayComplete) {
                        // 播放完成，执行跳转到播放完成
                        callbackWeb(video, "goPlayComplete", param, "播放完成，去看剧" + video.getTitle());
                    } else {
                        // Resumes from the current second only for the episode bound here. Another
                        // drama, such as one picked in the dialog, starts at 0.
                        if (video.getVideoId() == mVideoInfo.getVideoId()) {
                            param.put("continueTime", getCurrentPlayTimeInSeconds());
                        } else {
                            param.put("continueTime", 0);
                        }
                        callbackWeb(video, "goPlay", param, "看全集" + video.getTitle());
                    }
                    pauseVideo();
                    Log.i("VideoRecommendAdapter", "成功调用跳转方法: " + video.getTitle());
                } catch (Exception e) {
                    Log.e("VideoRecommendAdapter", "跳转到看全集页面失败", e);
                }
            });
        }

        /**
         * Adds videoId, episodeId, currentIndex and, unless the caller already supplied one, the
         * episode object to param. It then forwards param to the current DramaRecommendFragment
         * with the fixed arguments 0 and "menu".
         */
        private void callbackWeb(NewVideoInfo videoInfo, String type, Map<String, Object> param, String toastText) {
            DramaRecommendFragment instance = DramaRecommendFragment.getCurrentInstance();
            param.put("videoId", videoInfo.getVideoId());
            param.put("episodeId", videoInfo.getEpisodeId());
            param.put("currentIndex", videoInfo.getEpisodeNumber());
            if (!param.containsKey("video")) {
                param.put("video", videoInfo);
            }
            // param is changed in place, and each caller here passes a fresh map.
            instance.CallbackWeb(0, "menu", type, param, toastText);
        }

        /**
         * Sends the same payload as callbackWeb, then calls FinishActivity(false) on the same
         * fragment instance.
         */
        private void callbackWebAndClose(NewVideoInfo videoInfo, String type, Map<String, Object> param, String toastText) {
            DramaRecommendFragment instance = DramaRecommendFragment.getCurrentInstance();
            param.put("videoId", videoInfo.getVideoId());
            param.put("episodeId", videoInfo.getEpisodeId());
            param.put("currentIndex", videoInfo.getEpisodeNumber());
            if (!param.containsKey("video")) {
                param.put("video", videoInfo);
            }
            instance.CallbackWeb(0, "menu", type, param, toastText);
            instance.FinishActivity(false);
        }

        /**
         * Stops ticks, releases and clears the player, removes the playerMap entry for the last
         * bound position and dismisses any showing info dialog. A second call only repeats the
         * cancel and the map removal, because the player and dialog steps check for null first.
         */
        public void releasePlayer() {
            Log.d("VideoRecommendAdapter", "释放播放器，位置: " + mPosition);
            stopProgressUpdate();
            if (exoPlayer != null) {
                try {
                    // A failing release is logged, and the reference is still cleared so the
                    // holder never reuses that player.
                    exoPlayer.release();
                } catch (Exception e) {
                    Log.e("VideoRecommendAdapter", "释放ExoPlayer失败", e);
                }
                exoPlayer = null;
                isPlayerReady = false;
            }
            if (mPosition >= 0) {
                playerMap.remove(mPosition);
            }
            if (mVideoRecommendVideoInfoDialog != null && mVideoRecommendVideoInfoDialog.isShowing()) {
                mVideoRecommendVideoInfoDialog.dismiss();
                mVideoRecommendVideoInfoDialog = null;
            }
        }
    }

    /**
     * Builds one proxy for this adapter on first use and returns the same instance afterwards.
     */
    public HttpProxyCacheServer getProxy() {
        // 单例缓存代理实例
        if (mHttpProxyCacheServer == null) {
            mHttpProxyCacheServer = newProxy();
        }
        return mHttpProxyCacheServer;
    }

    private HttpProxyCacheServer newProxy() {
        // Uses the current activity's application context and a videoCache folder under its files
        // directory. The proxy keeps at most 20 cached files, and VideoFileNameGenerator supplies
        // the cache file names.
        return new HttpProxyCacheServer.Builder(SJActivity.getCurrentContext().getApplicationContext())
                .maxCacheSize(1024 * 1024 * 1024)              // 缓存 1 GiB
                .maxCacheFilesCount(20)    // 缓存 20个视频
                .fileNameGenerator(new VideoFileNameGenerator())
                .cacheDirectory(new File(SJActivity.getCurrentContext().getFilesDir() + "/videoCache/"))
                .build();
    }
}
