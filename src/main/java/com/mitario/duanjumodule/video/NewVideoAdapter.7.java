package com.mitario.duanjumodule.video;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.antiShakeClick.AntiShakeClickHelper;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.mitario.duanjumodule.eventManager.OrientationEventManager;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.HashMap;
import java.util.Map;

public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {

    private final Context mContext;
    private NewMediaFragment fragment;

    public SparseArray<ExoPlayer> playerArray = new SparseArray<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Holder for one episode page. It owns its ExoPlayer and dialogs until clearPlayer() releases
     * them, and it listens for orientation changes from the time it registers until clearPlayer().
     */
    class VideoViewHolder extends NewBaseViewHolder implements OrientationChangeListener {
        private int mPosition;
        private NewVideoInfo mVideoInfo;
        private ExoPlayer exoPlayer;
        private final Runnable updateProgressAction;
        private boolean isPlayerReady = false;
        private boolean vipLockPanelShowing = false;
        EpisodeLandscapeDialog mEpisodeLandscapeDialog;
        EpisodeDialog mEpisodeDialog;
        PlayRateDialog mPlayRateDialog;
        ImageView ivCover,btnPlay,btnPause,btnBack,ivLike,ivCollect;
        FrameLayout payLockContainer,  payAdUnlockContainer;
        Button btnUnlockAdIAP,  btnWatchAdUnlock;
        LinearLayout landscapeContainer;
        TextView tvTitle,tvDesc,tvSpeed,tvCollectText,filiNumText;
        SeekBar playSeekBar;
        FrameLayout playerContainer;
        PlayerView playerView;
        FrameLayout videoContainer;
        ImageView  btnBackLandscape,  btnPlayLandscape,  btnPlayNextLandscape;
        TextView  tvTitleLandscape,  btnSpeedLandscape,  btnEpisodeLandscape;
        ImageView adUnlockCover, adUnlockClose;

        /**
         * Teardown runs in a set order. The listener is unregistered and progress callbacks are
         * removed first, so nothing touches the player while it is being released. The outer catch
         * keeps one failing step from throwing out of the recycle path.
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
                    // The view is detached before release() so PlayerView does not keep a released
                    // player.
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
                    // The field is nulled even when release threw, so later calls see "no player"
                    // and return early.
                    exoPlayer = null;
                    isPlayerReady = false;
                }

                // 从数组中移除播放器引用
                if (mPosition >= 0) {
                    // playerArray is keyed by adapter position. This only removes the entry when
                    // mPosition is 0 or greater.
                    playerArray.remove(mPosition);
                }

                // 清空数据引用
                mVideoInfo = null;

                // 清理UI引用
                clearUIReferences();

                // 关闭所有Dialog
                if (mPlayRateDialog != null && mPlayRateDialog.isShowing()) {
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
            // Both fragment and payLockContainer are checked here. btnUnlockAdIAP and btnPlay are
            // assumed to be non-null.
            if (fragment == null) {
                android.util.Log.e("NewVideoAdapter", "showVipLock: fragment为空，无法显示解锁提示");
                return;
            }

            NewVideoInfo newVideoInfo = fragment.getCurrentVideoInfo();
            if (payLockContainer == null) {
                android.util.Log.e("NewVideoAdapter", "showVipLock: payLockContainer为空，无法显示解锁提示");
                return;
            }

            // The flag is set even when the panel was already visible, so state follows the most
            // recent call.
            vipLockPanelShowing = true;

            if (payLockContainer.getVisibility() != View.VISIBLE) {
                android.util.Log.i("NewVideoAdapter", "showVipLock: 显示VIP解锁提示");
                payLockContainer.setVisibility(View.VISIBLE);
                if ((fragment.getIsIap())) {
                    // With IAP on, the ad-unlock button is hidden when reward ads are off or this
                    // drama disables ad unlock. The button text is only regenerated when that
                    // hiding does not apply.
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
            // The video is paused every time, including the already-visible case, so a locked
            // episode never keeps playing.
            pauseVideo();

            btnPlay.setVisibility(View.GONE);
        }

        /**
         * 隐藏VIP解锁面板
         */
        public void hideVipLock() {

            vipLockPanelShowing = false;

            // 隐藏VIP解锁面板
            if (payLockContainer != null && payLockContainer.getVisibility() == View.VISIBLE) {
                // The pay-dialog flag is reset only when the panel was actually visible.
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
                    // This undoes the scroll lock taken in showAdUnlockPanel().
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
            if (payAdUnlockContainer == null) {
                android.util.Log.e("NewVideoAdapter", "showAdUnlockPanel: adUnlockCover为空，无法显示广告解锁面板");
                return;
            }

            // fragment is dereferenced here without a null check, unlike in showVipLock().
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

            // The early return keeps the cover load and scroll lock from repeating while the panel
            // is already shown.
            if (payAdUnlockContainer.getVisibility() == View.VISIBLE) {
                android.util.Log.e("NewVideoAdapter", "showAdUnlockPanel: 广告解锁面板已经显示，无需重复显示");
                return;
            }

            payAdUnlockContainer.setVisibility(View.VISIBLE);
            String unlockText = generateUnlockButtonText(fragment.GetRewardAdUnlockType(), fragment.GetRewardAdUnlockNumber());
            btnWatchAdUnlock.setText(unlockText);
            // A fixed image-processing suffix is appended to the cover URL. noimg is shown while
            // loading and on failure.
            String url =  newVideoInfo.getCoverImageUrl() + "~tplv-mi5lmem2zc-cover:416:554.image";
            Glide.with(mContext)
                    .load(url)
                    .placeholder(R.mipmap.noimg)
                    .error(R.mipmap.noimg)
                    .into(adUnlockCover);
            // 禁用ViewPager滑动
            if (fragment != null) {
                // Paging is blocked while the ad panel is up, so the user cannot swipe away from
                // the lock. hideVipLock() releases it.
                fragment.lockViewPagerScroll(true);
            }
        }

        /**
         * Episode-specific fields (number, liked) come from mVideoInfo. Drama-wide fields (title,
         * collected, total, description) come from the fragment's current video. mVideoInfo must
         * be non-null, so do not call this after clearPlayer().
         */
        public void updateUIStatus(){

            NewVideoInfo newVideoInfo = fragment.getCurrentVideoInfo();

            String title = newVideoInfo.getTitle();
            String combinedTitle = title + "·" + "第" + mVideoInfo.getEpisodeNumber() + "集";
            // 横屏模式集数显示
            tvTitleLandscape.setText(combinedTitle);
            if (mVideoInfo.isLiked()) {
                ivLike.setImageResource(R.mipmap.playable_like_click);
                // The tag mirrors the liked state so click handlers can read it back without
                // looking at the data.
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
            CharSequence result = getDescription(mVideoInfo, newVideoInfo);
            tvDesc.setText(result);

            updatePlaybackSpeedDisplay();

            // The filing number is shown when the fragment enables it or when getShenHeMode() is
            // 1. Otherwise it is cleared, so a recycled view does not keep old text.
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
         * Falls back from binding position to layout position to the last known mPosition. It can
         * still return NO_POSITION (-1) if mPosition is -1, which callers check for.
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
         * Builds "第N集·全M集 | <description> 展开". The description is trimmed to a width-dependent
         * length. For example, on a 360dp screen a 30-char description becomes its first 24 chars
         * plus "...".
         */
        private CharSequence getDescription(NewVideoInfo mVideoInfo, NewVideoInfo newVideoInfo) {
            StringBuilder descriptionBuilder = new StringBuilder();

            String mediaInfo = "第" + mVideoInfo.getEpisodeNumber() + "集·全" + newVideoInfo.getTotalEpisodeNumber() + "集";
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
                    // substring counts UTF-16 units, so a surrogate pair can be split at the cut.
                    descriptionBuilder.append(description.substring(0, maxLength)).append("...");
                } else {
                    descriptionBuilder.append(description);
                }
            }

            // The colour span below relies on "展开" being the last two characters of the built
            // string.
            descriptionBuilder.append(" ").append("展开");

            // 创建SpannableString并设置颜色
            SpannableString spannableString = new SpannableString(descriptionBuilder.toString());

            // 设置第一个颜色（白色），从0到mediaInfo的长度
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFFFF")), 0, mediaInfo.length(), 33);

            // 如果有描述，从mediaInfo长度开始（包括分隔符" | "）设置半透明白色
            if (description != null && !description.isEmpty()) {
                // This span starts at the separator and runs to the end, covering "展开". The later
                // white span overrides it on those two characters.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#CCFFFFFF")), mediaInfo.length(), descriptionBuilder.length(), 33);
            }

            // 设置"展开"两个字的颜色（白色）
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFFFF")),
                    descriptionBuilder.length() - 2, descriptionBuilder.length(), 33);
            return spannableString;
        }

        /**
         * 更新播放倍速显示
         */
        private void updatePlaybackSpeedDisplay() {
            float playRate = fragment.getPlayRate();
            // A rate of exactly 1.0 shows the label "倍速". Any other rate shows the float as text,
            // so 1.5f shows "1.5X" and 2.0f shows "2.0X".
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

        public void togglePlayPause() {
            int currentPosition = getSafeAdapterPosition();
            // Position is only checked for validity, so the toggle is ignored for a holder that is
            // being detached.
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

        boolean isPaused() {
            if (exoPlayer == null) {
                android.util.Log.e("VideoRecommendAdapter", "isPaused 播放器未初始化，无法判断暂停状态");
                // With no player this reports paused, so callers treat it as not playing.
                return true;
            }
            return !exoPlayer.isPlaying();
        }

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

            // The overlay play button is shown even if pause() threw.
            btnPlay.setVisibility(View.VISIBLE);
            if (btnPause != null && btnPause.getVisibility() == View.VISIBLE) {
                btnPause.setVisibility(View.GONE);
            }
        }

        public void collectVideo() {

            Log.i("NewVideoAdapter", "collectVideo: 追剧视频，位置: " + getBindingAdapterPosition());

            // A missing tag counts as not collected, so the first tap collects.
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

            // The fragment and web callback get the new state, which is the inverse of the state
            // read from the tag.
            fragment.setCurrentVideoCollect(!isCollect);

            // 调用回调
            Map<String, Object> data = new HashMap<>();
            data.put("isCollect", !isCollect);
            fragment.callbackWeb(0, "myVideo", "collect", data, "追剧成功");
        }
    }
}
