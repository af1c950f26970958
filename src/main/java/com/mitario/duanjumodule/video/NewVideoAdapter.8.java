package com.mitario.duanjumodule.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.ads.NewSJFeedAd2;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.mitario.duanjumodule.eventManager.OrientationEventManager;
import com.mitario.duanjumodule.user.UserManager;
import com.mitario.duanjumodule.utils.UIUtils;

public class NewVideoAdapter extends RecyclerView.Adapter<NewBaseViewHolder> {

    private final Context mContext;
    private NewMediaFragment fragment;
    // 主线程UI更新Handler
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    
    // 视频ViewHolder
    class VideoViewHolder extends NewBaseViewHolder implements OrientationChangeListener {
        private int mPosition;
        private NewVideoInfo mVideoInfo;
        RelativeLayout bottomInfo;
        LinearLayout rightActions;
        LinearLayout topBar;
        LinearLayout btnFullscreen;
        LinearLayout playbackControls;
        SeekBar playSeekBar;
        LinearLayout speedUpHint;
        LinearLayout landscapeContainer;
        ImageView btnPlayLandscape;
        LinearLayout landscapeSpeedUpHint;
        LinearLayout payLockContainerIAP;
        LinearLayout payLockContainerIAA;
        TextView tvPriceInfoIAP;
        TextView vipLockTitleIAA;
        // 分集数量文字
        TextView filiNumText;
        
        /**
         * Builds the text for the rewarded-video unlock button. Type 0 and any unknown type give
         * the default text. Type 1 names the episode range that one unlock covers, starting at
         * this holder's episode.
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
                    // The episode number comes from the item at this holder's position, but the
                    // total comes from the fragment's current video.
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
        
        /**
         * Exactly one of the two lock panels is shown: IAP for coin purchase, IAA for unlocking by
         * watching an ad. Without a fragment, both keep their current visibility.
         */
        public void setVipLockTitle(NewVideoInfo videoInfo) {
            if (fragment == null) {
                Log.e("NewVideoAdapter", "setVipLockTitle: fragment为空，无法设置解锁标题");
                return;
            }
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
         * Shows the K-coin price of this episode and the user's balance, with both numbers colored
         * red. It reads mVideoInfo, so that must be set before this is called.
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
            
            // indexOf finds the first match for the cost. That works because the cost comes first
            // in fullText and no digits appear before it.
            int staticStartIndex = fullText.indexOf(String.valueOf(unlockCost));
            int staticEndIndex = staticStartIndex + String.valueOf(unlockCost).length();
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFB4443")), 
                  staticStartIndex, staticEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            // lastIndexOf finds the balance at the end of the text. Searching from the front would
            // hit the cost instead when both numbers are the same, for example when both are 30.
            int dynamicStartIndex = fullText.lastIndexOf(String.valueOf(userBalance));
            int dynamicEndIndex = dynamicStartIndex + String.valueOf(userBalance).length();
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFB4443")), 
                  dynamicStartIndex, dynamicEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            tvPriceInfoIAP.setText(spannableString);
        }
        
        /**
         * The gradient runs from x=0 to the measured text width, so it has to be rebuilt whenever
         * the title text changes. CLAMP keeps the end color for any pixels past that width.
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
            if (fragment != null) {
                // 调用统一的横屏切换方法
                boolean success = fragment.switchToLandscapeMode(true);
                // Listeners are notified only when the fragment reports that the switch happened,
                // so a rejected switch leaves the holders' UI unchanged.
                if (success) {
                    // 通过事件管理器通知状态变化
                    com.mitario.duanjumodule.eventManager.OrientationEventManager.getInstance().notifyOrientationChanged(true);
                }
            }
        }
        
        // 切换到竖屏模式 - 使用统一的方法调用
        private void switchToPortrait() {
            // The fragment is needed both to switch the orientation and, through isLandscapeMode,
            // to lay out the UI afterward.
            if (fragment == null) {
                Log.e("NewVideoAdapter", "switchToPortrait: fragment为空，无法切换到竖屏模式");
                return;
            }
            // 调用统一的竖屏切换方法
            boolean success = fragment.switchToLandscapeMode(false);
            // This branch is the reverse of the landscape case: listeners are notified only when
            // switchToLandscapeMode(false) returns false.
            if (!success) {
                // 通过事件管理器通知状态变化
                com.mitario.duanjumodule.eventManager.OrientationEventManager.getInstance().notifyOrientationChanged(false);
            }
        }
        
        /**
         * 处理横竖屏状态变化
         */
        private void handleOrientationChange(boolean isLandscape) {
            // Exceptions are caught and logged so that a failure in one holder does not stop the
            // other registered listeners from being notified.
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

        NewSJFeedAd2 newSJFeedAd2;
        /**
         * Runs on the main looper, so any ad load retries it posts also run on the UI thread.
         */
        Handler mAdLoadHandler = new Handler(Looper.getMainLooper());
        Runnable mAdLoadRunnable;
        /**
         * The retry count and success flag are reset for each new holder. reloadAd clears only the
         * success flag.
         */
        int tryIndex = 0;
        FrameLayout adContainerParent;
        FrameLayout adContainer;
        boolean loadAdSuccess = false;

        private NewAdVideoInfo mAdInfo;
        private int mPosition;
        // 广告尺寸属性
        private float mAdWidth = 0;
        private float mAdHeight = 0;
        // 加载广告时的横竖屏状态
        boolean adScreenTypeIsLandscape = false;
        LinearLayout topBar;
        ImageView btnBack;
        LinearLayout landscapeContainer;
        ImageView btnBackLandscape;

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
         * The old ad views are cleared before a new ad starts loading, so a recycled holder never
         * shows the previous item's ad.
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
            adContainer.removeAllViews();
        }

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

    }
}
