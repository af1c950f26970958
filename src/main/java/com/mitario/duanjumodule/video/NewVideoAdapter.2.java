package com.mitario.duanjumodule.video;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.mitario.duanjumodule.eventManager.OrientationEventManager;

/**
 * Adapter for the vertical video feed. Ad holders and ordinary video holders share
 * NewBaseViewHolder, and the pay-dialog flag lives at adapter level, so every holder sees one
 * shared value.
 */
public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {
    // 支付弹窗是否正在显示
    private boolean isPayDialogShowing = false;
    private NewMediaFragment fragment;

    // 主线程Handler，用于处理UI相关操作
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // 显示信息流广告
    public void showFeedAd(AdViewHolder holder, int position, String adCode) {
        Log.i("NewVideoAdapter", "showFeedAd 加载广告，位置: " + position);
        // Without the fragment there is no current video and no VIP state to check, so the ad is
        // neither played nor skipped, and the feed stays on this item.
        if (fragment == null) {
            Log.e("NewVideoAdapter", "showFeedAd 显示广告错误");
            return;
        }

        // 获取当前视频信息
        NewVideoInfo currentVideo = fragment.getCurrentVideoInfo();
        // getCurrentVideoInfo() is not null-checked, so a fragment without a current video makes
        // this line throw.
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

        holder.playVideo(adCode);
    }

    // 重置支付弹窗显示标志
    public void ResetPayDialogFlag() {
        // Clearing this flag lets a later lock check show the pay dialog again. If it is never
        // reset, the dialog stays suppressed after its first showing.
        isPayDialogShowing = false;
    }

    /**
     * 普通视频视图持有者
     */
    class VideoViewHolder extends NewBaseViewHolder implements OrientationChangeListener {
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
        private boolean isPlayerReady = false;

        private NewVideoInfo mVideoInfo;

        private int mPosition;

        // VIP解锁面板状态
        private boolean vipLockPanelShowing = false;

        EpisodeDialog mEpisodeDialog;

        EpisodeLandscapeDialog mEpisodeLandscapeDialog;

        PlayRateDialog mPlayRateDialog;
        // 进度更新任务
        private final Runnable updateProgressAction;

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

            // Click handlers are set up once per holder, not per bind, so they must read
            // mVideoInfo and mPosition when a click happens rather than capture them here.
            intClick();

            // 设置触摸事件拦截
            setupTouchInterception();

            // Built once so the same Runnable instance can be posted and later removed. A new
            // lambda on each post could not be cancelled with removeCallbacks.
            updateProgressAction = this::updateSeekBar;
        }

        // 实现横竖屏监听的回调
        @Override
        public void onOrientationChanged(boolean isLandscape) {
            // 确保在主线程执行
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // View changes are only allowed on the main thread, so a callback from another
                // thread is re-posted to the main Looper and runs on a later message.
                uiHandler.post(() -> handleOrientationChange(isLandscape));
            } else {
                handleOrientationChange(isLandscape);
            }
        }

        // 绑定数据
        public void bind(NewVideoInfo videoInfo, int position) {
            // The data and position are stored before the UI update and the player setup, because
            // both read these fields.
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
            // Each overlay is optional in the layout, so a missing view is skipped instead of
            // causing a crash.
            if (payLockContainer != null) {
                payLockContainer.setOnTouchListener((v, event) -> {
                    // 不做任何处理，只拦截触摸事件
                    Log.d("NewVideoAdapter", "payLockContainer 拦截触摸事件: " + event.getAction());
                    // Returning true consumes every event, including DOWN, so the RecyclerView
                    // cannot start a swipe and the player cannot be toggled while the lock is
                    // shown.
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
    }

}
