package com.mitario.duanjumodule.video;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.antiShakeClick.AntiShakeClickHelper;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import java.util.HashMap;
import java.util.Map;

/*
 * Adapter that backs the video feed. The view holder below wires up the click and
 * long-press handlers of each video page, covering playback, speed, episode lists,
 * likes, sharing, comments and unlock prompts.
 */
public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {

    private final Context mContext;
    private NewMediaFragment fragment;
    /**
     * Shared by every holder of this adapter: once any unlock button sets it, unlock taps on all
     * pages are ignored until something outside this holder clears it.
     */
    private boolean isPayDialogShowing = false;

    class VideoViewHolder extends NewBaseViewHolder implements OrientationChangeListener {
        FrameLayout playerContainer;
        FrameLayout payAdUnlockContainer;

        ImageView btnBack;
        TextView btnSpeedLandscape, btnEpisodeLandscape;
        LinearLayout buttonSpeed;

        PlayRateDialog mPlayRateDialog;
        EpisodeDialog mEpisodeDialog;
        EpisodeLandscapeDialog mEpisodeLandscapeDialog;

        LinearLayout likeButton;
        LinearLayout collectButton;
        LinearLayout commentButton;
        LinearLayout shareButton;
        LinearLayout btnFullscreen;
        ImageView ivLike;
        TextView episodeListBtn;
        TextView tvDesc;

        ImageView btnPlay, btnPlayLandscape;

        Button btnWatchAdUnlock;
        Button btnUnlockAdIAP;
        Button vipLockButtonIAA;
        Button btnUnlockPayIAP;
        ImageView adUnlockClose;

        ImageView btnPlayNextLandscape, btnBackLandscape;

        private ExoPlayer exoPlayer;
        private int mPosition;

        private void intClick() {
            playerContainer.setOnClickListener(v -> {
                Log.i("NewVideoAdapter", "播放器容器被点击，位置: " + getBindingAdapterPosition());

                // Both states are read before anything changes, so one tap either only reveals the
                // UI or toggles playback, never both.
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
                    // Returning here keeps the first tap on a hidden UI from also pausing the
                    // video.
                    return;
                }

                // UI正在显示，执行暂停/播放逻辑
                Log.i("NewVideoAdapter", "playerContainer点击: UI正在显示，暂停播放");
                togglePlayPause();
                // The pause state is read again after toggling, so the dialog ad appears only when
                // this tap paused playback, not when it resumed it.
                if (fragment != null && isPaused()) {
                    fragment.showDialogAd();
                }
            });
            // 长按播放器容器触发倍速
            if (fragment != null && fragment.getOpenLongPlaySpeed()) {
                playerContainer.setOnLongClickListener(v -> {
                    Log.i("NewVideoAdapter", "播放器容器被长按，位置: " + getBindingAdapterPosition());
                    // 长按触发倍速播放
                    handleLongPressSpeedUp();
                    // Returning true consumes the long press, so the click listener does not also
                    // fire when the finger lifts.
                    return true; // 消费事件，避免触发其他点击/长按
                });
            }

            btnPlay.setOnClickListener(v -> {
                Log.i("NewVideoAdapter", "播放按钮被点击，位置: " + getBindingAdapterPosition());
                togglePlayPause();
            });
            btnBack.setOnClickListener(v -> {
                if (fragment != null) {
                    // In review mode 1 the retention dialog is skipped and back exits at once,
                    // even on the first press.
                    if (fragment.GetIsFirstBackPress() && fragment.getShenHeMode() != 1) {
                        fragment.ShowExitDialog(); // 先弹挽留对话框
                    } else {
                        fragment.dismiss(); // 直接退出
                    }
                }
            });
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
                            // The speed goes to the fragment first and then to this holder's
                            // player; the display update runs in between, so it reads the
                            // fragment's new rate.
                            exoPlayer.setPlaybackSpeed(playRate);
                        }
                    });

                    // 5. 显示Dialog
                    mPlayRateDialog.show();
                }
            });

            likeButton.setOnClickListener(v -> {
                // A missing tag counts as not liked, so the first tap on a fresh view always turns
                // the like on.
                boolean currentLikeState = ivLike.getTag() != null && (boolean) ivLike.getTag();
                if (currentLikeState) {
                    ivLike.setImageResource(R.mipmap.playable_like);
                    ivLike.setTag(false);
                } else {
                    ivLike.setImageResource(R.mipmap.playable_like_click);
                    ivLike.setTag(true);
                }

                // The icon flips before the position check, so a tap while the holder is detached
                // (NO_POSITION) changes only the icon and neither the stored state nor the web
                // callback.
                int position = getBindingAdapterPosition();
                NewVideoInfo videoInfo = null;
                if (position != RecyclerView.NO_POSITION) {
                    videoInfo = fragment.newVideoAdapter.getVideoInfoAt(position);
                    if (videoInfo != null) {
                        // The stored and reported value is the negation of the state read before
                        // the flip, so it matches the icon just set.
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

            // Unlike the listeners above, these branches call the fragment without a null check,
            // so the fragment must be set before this method runs.
            if (!fragment.IsOpenWxShare()) {
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setOnClickListener(v -> {
                    Log.i("NewVideoAdapter", "分享按钮被点击");
                    fragment.openShare(); // 调用分享方法
                });
            }
            // Review mode 1 hides comments whatever the comment switch says.
            if (fragment.getShenHeMode() == 1 || !fragment.IsOpenComment()) {
                commentButton.setVisibility(View.GONE);
            } else {
                commentButton.setOnClickListener(v -> fragment.openComment());
            }

            episodeListBtn.setOnClickListener(v -> {
                int currentPos = getBindingAdapterPosition();
                // No NO_POSITION or null check is made here, so this relies on the holder being
                // bound and the item existing at that position.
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
                // The last argument tells the dialog which entry point opened it: 1 for the
                // description text, 2 for the episode list button.
                mEpisodeDialog = new EpisodeDialog(mContext, episodeNumber, 1);
                if (mEpisodeDialog.isShowing()) {
                    mEpisodeDialog.dismiss();
                }
                mEpisodeDialog.show();
            });

            if (fragment.getIsIap()) {    //判断是否是IAP版本
                btnUnlockPayIAP.setOnClickListener(v -> {
                    if (isPayDialogShowing) {
                        Log.i("NewVideoAdapter", "showVipLock: 支付对话框已在显示，忽略重复点击");
                        return;
                    }
                    Log.i("NewVideoAdapter", "showVipLock VIP解锁按钮被点击，位置: " + getBindingAdapterPosition());
                    // The flag is set before the fragment null check, so with no fragment the
                    // buttons stay blocked with no dialog shown.
                    isPayDialogShowing = true;
                    if (fragment != null) {
                        if (fragment.isLandscapeMode()) {
                            Log.i("NewVideoAdapter", "showVipLock: 当前是横屏模式，切换到竖屏");
                            // Switching to portrait comes before the dialog or ad is shown, so
                            // that it opens in portrait.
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

                // Closing the unlock overlay also unlocks paging, since the pager stays locked
                // while the overlay is shown.
                adUnlockClose.setOnClickListener(v -> {
                    // The null and visibility checks make a tap on a hidden overlay do nothing and
                    // leave scroll locking alone.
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
                int currentPos = getBindingAdapterPosition();
                if (currentPos != RecyclerView.NO_POSITION && fragment != null) {
                    // 切换到下一集（滑动ViewPager）
                    int nextPos = currentPos + 1;
                    // Past the last item the player switches to a random other video instead of
                    // scrolling.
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
                // As in portrait, this position is used without a NO_POSITION check.
                int episodeNumber = fragment.newVideoAdapter.getVideoInfoAt(currentPos).getEpisodeNumber();
                Log.i("NewVideoAdapter", "介绍文本被点击，位置: " + episodeNumber);
                mEpisodeLandscapeDialog = new EpisodeLandscapeDialog(mContext, episodeNumber);
                if (mEpisodeLandscapeDialog.isShowing()) {
                    mEpisodeLandscapeDialog.dismiss();
                }
                mEpisodeLandscapeDialog.show();
            });
        }

    }
}
