package com.mitario.duanjumodule.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.Locale;

/**
 * Adapter for full-screen video pages; playerArray maps an adapter position to the ExoPlayer bound
 * there, and entries are removed when a holder releases its player.
 */
public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {

    private final Context mContext;
    /**
     * Cached portrait screen size, filled lazily the first time the portrait layout runs for a
     * landscape-capable video; zero means not yet measured.
     */
    private int mScreenWidthWithPortrait = 0;
    private  int mScreenHeightWithPortrait = 0;

    public SparseArray<ExoPlayer> playerArray = new SparseArray<>();
    private NewMediaFragment fragment;

    /**
     * Holder for one video page; it also reacts to orientation changes by resizing the video, the
     * fullscreen button and the unlock panel.
     */
    class VideoViewHolder extends NewBaseViewHolder implements OrientationChangeListener {
        private ExoPlayer exoPlayer;
        private int mPosition;
        private boolean isPlayerReady = false;
        private NewVideoInfo mVideoInfo;

         FrameLayout videoContainer; // 视频根容器
         PlayerView playerView;

        // 全屏按钮
         LinearLayout btnFullscreen;
        
        // 长按倍速提示相关控件
        LinearLayout speedUpHint;
        TextView speedUpHintText;


        Button btnUnlockPayIAP;
        Button btnUnlockAdIAP;
        
        // 横屏倍速提示控件
        LinearLayout landscapeSpeedUpHint;
        TextView landscapeSpeedUpHintText;
        
        FrameLayout playerContainer; // 播放器容器


    /**
     * 设置长按释放监听器，手指抬起或取消时恢复原始播放速度
     */
    private void setupLongPressReleaseListener(float originalSpeed) {
        // 在播放器容器上监听触摸事件
        playerContainer.setOnTouchListener((v, event) -> {
            // The listener is one-shot: it restores speed on the first up or cancel and then
            // removes itself, so a later long press must install it again.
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
            // Returning false leaves the event unconsumed, so the touch handling that began the
            // long press still receives the up event.
            return false; // 不消费事件，让其他处理器继续处理
        });
    }
    
    /**
     * 恢复原始播放速度并隐藏倍速提示
     */
    private void restoreOriginalSpeed(float originalSpeed) {
        // The player can be released while the finger is still down; in that case speed is not
        // restored and the hint stays as it is.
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
        if (show) {
            // 根据当前 Fragment 的横屏状态决定显示哪个提示控件
            LinearLayout targetHint;
            TextView targetHintText;
            // The hint follows the fragment's landscape state at the moment it is shown; with no
            // fragment the portrait hint is used.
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
        // A null hint is ignored; otherwise the hint fades in from alpha 0 over 200 ms, even if it
        // was already visible.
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
        // Skipping hints that are already GONE avoids restarting a fade on a hidden view; the view
        // becomes GONE only after the 200 ms fade ends.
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
                ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
                if (containerParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) containerParams;
                    marginParams.bottomMargin = 0;
                    playerContainer.setLayoutParams(marginParams);
                }
            }
            // mScreenSize is read as [height, width] here, so index 1 supplies the width and index
            // 0 the height of the root container.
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
            // Fixed height lets the video fill the full landscape height and derive its width from
            // the aspect ratio.
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        }
        
        // 重设竖屏时视频尺寸
        public void resizeVideoInPortraitMode() {
            // 添加空值检查，防止空指针异常
            if (playerContainer != null) {
                ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
                if (containerParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) containerParams;
                    marginParams.bottomMargin = UIUtils.dpToPx(mContext, 60);
                    playerContainer.setLayoutParams(marginParams);
                }
            }
            
            // Only landscape-capable videos get the centred 16:9 box and the fullscreen button;
            // other videos fill the page.
            if (mVideoInfo.isSupportLandscape()) {
                // 支持横屏：根容器高度为竖屏屏幕高度
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

                // 计算屏幕尺寸
                if (mScreenWidthWithPortrait == 0 || mScreenHeightWithPortrait == 0) {
                    // Min and max make the cached values portrait-oriented even if measured while
                    // the device was in landscape.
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
                // Example: a 1080 px wide screen gives a player height of 1080 * 9 / 16 = 607 px.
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
                // This cast assumes the fullscreen button sits directly inside a FrameLayout.
                FrameLayout.LayoutParams btnParams = (FrameLayout.LayoutParams) btnFullscreen.getLayoutParams();
                // Places the button 12 dp below the bottom edge of the video area; in the example
                // above, 896 + 607 px plus 12 dp.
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
             // Both unlock buttons are cast to MarginLayoutParams, so their parents must supply
             // margin-capable layout params.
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
            // Steps run in order: stop progress updates, stop and release the player on the main
            // thread, then clear references; the reference cleanup runs on every path.
            Log.d("NewVideoAdapter释放解绑", "safeReleasePlayer: 开始释放播放器，位置: " + mPosition);
            
            // 停止进度条更新
            stopProgressUpdate();
            
            if (exoPlayer != null) {
                try {
                    Log.d("NewVideoAdapter释放解绑", "safeReleasePlayer: 释放ExoPlayer，位置: " + mPosition);
                    
                    // 检查播放器状态
                    int playerState = exoPlayer.getPlaybackState();
                    // A player already in IDLE skips stop and release entirely; only its
                    // references are cleared.
                    if (playerState == Player.STATE_IDLE) {
                        Log.w("NewVideoAdapter释放解绑", "safeReleasePlayer: ExoPlayer已处于IDLE状态，跳过停止操作");
                    } else {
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
                                // The post is asynchronous, so this short sleep only gives the
                                // main thread a chance to run it; cleanup in the finally block can
                                // still happen first, in which case the posted stop finds a null
                                // player and returns.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                    
                } catch (IllegalStateException e) {
                    // The main-thread-looper check only logs; stop and release still run
                    // afterwards.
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
            if (exoPlayer == null) {
                Log.i("NewVideoAdapter释放解绑", "stopPlayerSafely: 播放器已为空，跳过停止操作");
                return;
            }
            
            try {
                // 检查Looper是否为主线程
                if (exoPlayer.getApplicationLooper() != null &&
                        exoPlayer.getApplicationLooper() != Looper.getMainLooper()) {
                    Log.w("NewVideoAdapter释放解绑", "stopPlayerSafely: 播放器不在主线程，可能不安全");
                }
                // 清空媒体项并停止，再释放播放器
                exoPlayer.clearMediaItems();
                exoPlayer.stop();
                exoPlayer.setVideoSurface(null); // 从播放器分离Surface
                exoPlayer.clearVideoSurface(); // 清除视频Surface
                exoPlayer.release(); // 释放ExoPlayer
                
            } catch (IllegalStateException e) {
                // On an illegal state, release is still attempted once, and any failure there is
                // only logged.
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
            // The PlayerView is unbound before the field is cleared, so the view holds no player
            // after release.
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
    }
}
