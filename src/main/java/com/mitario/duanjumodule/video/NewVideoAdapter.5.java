package com.mitario.duanjumodule.video;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.mitario.duanjumodule.utils.UIUtils;

public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {


    private NewMediaFragment fragment;


    private int playingPosition = -1;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());


    class VideoViewHolder extends NewBaseViewHolder implements OrientationChangeListener {
        PlayerView playerView;
        ImageView btnPlay, btnPause;
        private ExoPlayer exoPlayer;
        private boolean isPlayerReady = false;
        private int mPosition;
        SeekBar playSeekBar;
        LinearLayout playbackControls, rightActions, landscapebBottomControls, landscapeTopControls,
                buttonSpeed;
        // 标记VIP解锁面板是否正在显示
        private boolean vipLockPanelShowing = false;

        TextView filiNumText;
        // VIP解锁面板容器
        FrameLayout payLockContainer;
        // 底部信息容器
        RelativeLayout bottomInfo;

        private final Runnable updateProgressAction;



        public void playVideo() {
            // Playback is refused once the fragment is detached or not added, because the speed
            // and state below are read from it.
            if (fragment == null || fragment.isDetached() || !fragment.isAdded()) {
                Log.w("NewVideoAdapter", "playVideo: Fragment已失效，取消播放");
                return;
            }
            // The position is recorded as playing even when the lock panel later stops playback.
            playingPosition = mPosition;
            // A missing player is created here and then used by the code that follows.
            if (exoPlayer == null) {
                Log.e("NewVideoAdapter", "playVideo 播放器未初始化，无法播放视频");
                initializePlayer(mPosition);
            }
            // The lock check comes after the player is created, so a locked episode still gets a
            // player but never starts; && binds tighter than ||, so either the flag or a visible
            // pay container blocks playback.
            if (vipLockPanelShowing || payLockContainer != null && payLockContainer.getVisibility() == View.VISIBLE) {
                Log.i("NewVideoAdapter", "togglePlayPause: VIP解锁面板正在显示，忽略播放点击");
                return;
            }
            try {
                Player currentPlayer = playerView.getPlayer();
                // Only on the Android 13 path is the player rebound to this view when the view
                // holds none or holds another player; elsewhere the binding is left as it is.
                if (UIUtils.isAndroid13() && (currentPlayer == null || currentPlayer != exoPlayer)) {
                    playerView.setPlayer(exoPlayer);
                }
                Log.i("NewVideoAdapter", "playVideo 播放视频，位置: " + mPosition);
                float fragmentSpeed = fragment.getPlayRate();
                float playerSpeed = exoPlayer.getPlaybackParameters().speed;
                // The 0.01 tolerance avoids resetting speed over float noise; for example, a
                // fragment rate of 1.5 against a player at 1.0 differs by 0.5, so the speed is
                // changed.
                if (Math.abs(fragmentSpeed - playerSpeed) > 0.01f) {
                    Log.i("NewVideoAdapter", "playVideo: 播放速度不同，当前: " + playerSpeed + ", 目标: " + fragmentSpeed);
                    exoPlayer.setPlaybackSpeed(fragmentSpeed);
                }
                if (exoPlayer.getPlaybackState() != Player.STATE_READY) {
                    showLoading();
                }
                // An IllegalStateException from play() is handled here by rebuilding the player
                // and returning early, so progress updates and button changes are skipped for this
                // call.
                try {
                    exoPlayer.play();
                } catch (IllegalStateException e) {
                    Log.e("NewVideoAdapter", "playVideo: 播放器状态异常，可能线程已死亡", e);
                    reinitializePlayer();
                    return;
                }
                // Progress polling starts only once the player has been marked ready; before that,
                // updateSeekBar would return at once anyway.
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
         * Fades in the controls for the current orientation. Only views not already visible are
         * touched, so repeated calls do not restart animations. In portrait, the centre pause
         * button appears only when requested, and it hides the play button.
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
                        // The episode number text is shown only when the fragment allows it.
                        if (fragment.getShowFiliNum() && filiNumText.getVisibility() != View.VISIBLE) {
                            filiNumText.setVisibility(View.VISIBLE);
                            filiNumText.animate().alpha(1f).setDuration(500).start();
                        }
                    }
                    if (showCenterPause) {
                        if (btnPause != null && btnPause.getVisibility() != View.VISIBLE) {
                            btnPause.setVisibility(View.VISIBLE);
                            // Alpha is reset to 0 so the pause button fades in from transparent
                            // even after an earlier fade left it opaque.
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
         * Fades out the controls for the current orientation over 200 ms, then sets them to GONE
         * in the end action. A view stays VISIBLE during the fade, so isUIVisible still reports
         * true until the fade ends.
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
                        // The episode text is hidden only when the fragment allows it to be shown;
                        // otherwise it is left as it is.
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
                    boolean topVisible = bottomInfo != null && bottomInfo.getVisibility() == View.VISIBLE;
                    boolean bottomVisible = rightActions != null && rightActions.getVisibility() == View.VISIBLE;
                    boolean centerVisible = buttonSpeed != null && buttonSpeed.getVisibility() == View.VISIBLE;
                    boolean playbackControlsVisible = playbackControls != null && playbackControls.getVisibility() == View.VISIBLE;
                    boolean isVisible = topVisible || bottomVisible || centerVisible || playbackControlsVisible;
                    Log.d("NewVideoAdapter", "isUIVisible: bottom=" + topVisible + ", rightActions=" + bottomVisible +
                            ", buttonSpeed=" + centerVisible + ", playbackControls=" + playbackControlsVisible +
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
            Log.d("NewVideoAdapter", "开始进度更新，位置: " + mPosition);
            // Pending callbacks are removed before the first update so repeated starts never run
            // two polling loops at once.
            stopProgressUpdate();
            updateSeekBar();
        }

        // 停止进度更新
        private void stopProgressUpdate() {
            // The null check covers the Runnable field, which is final but only assigned in the
            // constructor.
            if (updateProgressAction != null) {
                uiHandler.removeCallbacks(updateProgressAction);
            }
        }

        // 更新进度条
        private void updateSeekBar() {
            if (exoPlayer == null || !isPlayerReady || playSeekBar == null) {
                return;
            }
            try {
                long duration = exoPlayer.getDuration();
                long currentPosition = exoPlayer.getCurrentPosition();
                // Duration is checked first because an unknown or zero duration would make the
                // division invalid; the bar then keeps its last value.
                if (duration > 0) {
                    // Progress is a percentage of duration; for example, 30000 ms into a 120000 ms
                    // video gives 30000*100/120000 = 25. The multiply is done in long, so it does
                    // not overflow for normal lengths.
                    int progress = (int) (currentPosition * 100 / duration);
                    playSeekBar.setProgress(Math.max(0, Math.min(100, progress)));
                }
                // The update reposts itself every 200 ms only while playing, so pausing or ending
                // stops the loop without an explicit cancel.
                if (exoPlayer.isPlaying()) {
                    uiHandler.postDelayed(updateProgressAction, 200);
                }
            } catch (Exception e) {
                Log.e("NewVideoAdapter", "更新进度条失败: " + e.getMessage());
            }
        }

        // 处理长按倍速播放
        private void handleLongPressSpeedUp() {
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
                // The speed before the press is captured first so the release listener can restore
                // it after the temporary fast play.
                float currentSpeed = exoPlayer.getPlaybackParameters().speed;
                // A long press on a paused video also starts playback, so releasing it leaves the
                // video playing.
                if (!exoPlayer.isPlaying()) {
                    Log.i("NewVideoAdapter", "handleLongPressSpeedUp: 当前播放器未在播放状态，开始播放");
                    exoPlayer.play();
                    if (btnPlay != null) btnPlay.setVisibility(View.GONE);
                } else {
                    Log.i("NewVideoAdapter", "handleLongPressSpeedUp: 当前播放器正在播放，继续使用当前速度");
                }
                // 2.0 is the fallback used when the fragment cannot supply the long-press speed.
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
    }
}
