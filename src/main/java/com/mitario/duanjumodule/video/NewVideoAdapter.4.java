package com.mitario.duanjumodule.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.mitario.duanjumodule.utils.UIUtils;
import java.util.HashMap;

public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {
    private NewMediaFragment fragment;
    private ViewPager2 mViewPager2;
    private final Context mContext;
    public SparseArray<ExoPlayer> playerArray = new SparseArray<>();


     class VideoViewHolder extends NewBaseViewHolder implements OrientationChangeListener {
        PlayerView playerView;
        ImageView btnPlay;
        ImageView btnPause;
        SeekBar playSeekBar;
        ImageView ivLoading; // 加载动画
        private ExoPlayer exoPlayer;
        private boolean isPlayerReady = false; // 跟踪播放器准备状态
        private Animation loadingAnimation; // 旋转动画
        // 视频信息
        private NewVideoInfo mVideoInfo;
        private int mPosition;

        private boolean vipLockPanelShowing=false;

        private void initializePlayer(int position) {
            // 检查视频URL是否有效
            if (mVideoInfo.getVideoUrl() == null || mVideoInfo.getVideoUrl().isEmpty()) {
                Log.e("NewVideoAdapter", "视频URL为空: " + mVideoInfo.getTitle());
                return;
            }

            // The layout is sized for the current orientation and lock state before the player is
            // bound, so the first frame renders at the final size.
            initPlayerSize();

            // 如果存在则获取
            if (playerArray.get(position) != null) {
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

            DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(mContext);
            Uri uri = Uri.parse(videoUrl);
            // Every URL goes through the HLS factory, so this source expects an HLS playlist
            // rather than a progressive file.
            final MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));

            // 显示加载动画
            showLoading();

            // 2. 给播放器添加事件监听器
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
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
                            // Resume only applies to the first page, and clearContinueTime runs
                            // right after the seek so later READY transitions (after buffering or
                            // a user seek) do not jump back. The stored value is in seconds: 90
                            // becomes 90000 ms.
                            if (continueTime > 0 && position == 0) {
                                // 将续播时间从秒转换为毫秒
                                long continuePositionMs = continueTime * 1000L;
                                Log.i("NewVideoAdapter", "createExoPlayer: 播放器准备完成，设置续播位置: " + continuePositionMs + "ms");
                                exoPlayer.seekTo(continuePositionMs);
                                fragment.clearContinueTime(); // 清除续播时间
                            }
                            // 标记播放器已准备完成
                            isPlayerReady = true;
                            startProgressUpdate();
                            break;
                        case Player.STATE_ENDED:
                            Log.d("NewVideoAdapter", "播放器状态: 播放结束");
                            hideLoading(); // 隐藏加载动画
                            stopProgressUpdate();
                            // 通知web端本集播放结束
                            HashMap<String, Object> watchDramas = new HashMap<>();
                            fragment.callbackWeb(0, "myVideo",
                                    "playDoneEpisode", watchDramas, "播放结束");

                            // 当前视频播放结束，检查是否有下一个视频
                            int nextPosition = mPosition + 1;
                            // nextPosition equal to getItemCount() means this holder is the last
                            // episode. The random switch below handles that case instead of
                            // setCurrentItem.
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
                                // Only the page that is currently shown may pick a random drama.
                                // An off-screen holder whose player happens to end must not
                                // replace what the user is watching.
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
                    // Programmatic setProgress calls, such as the progress updater or the reset to
                    // 0, report fromUser false and are not turned back into seeks.
                    if (fromUser) { // 只响应用户的操作，不是程序触发的
                        // 检查播放器是否有效
                        if (exoPlayer == null) {
                            Log.w("NewVideoAdapter", "onProgressChanged: 播放器为空，忽略进度条操作");
                            return;
                        }
                        
                        // 检查播放器状态
                        try {
                            int playbackState = exoPlayer.getPlaybackState();
                            // A player in STATE_IDLE has no prepared media, so a seek here is
                            // ignored instead of forwarded.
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
         * Applies orientation-specific visibility and sizing, then restores the VIP lock panel
         * from vipLockPanelShowing, because a rebind must reflect the current state.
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
            // The visibility check keeps the rotation from restarting on repeated BUFFERING
            // callbacks.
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
            // clearAnimation must come before hiding, or the running rotation stays attached to
            // the view.
            if (ivLoading != null && ivLoading.getVisibility() == View.VISIBLE) {
                ivLoading.clearAnimation();
                ivLoading.setVisibility(View.GONE);
                Log.i("VideoViewHolder", "hideLoading: 隐藏加载动画");
            }
        }
    }
}
