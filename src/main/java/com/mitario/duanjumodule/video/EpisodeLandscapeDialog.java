/*
 * A right-side episode picker for landscape playback, built from the current NewMediaFragment's
 * video info. onCreate sizes the window and looks up views. It then builds range tabs of 30
 * episodes and a grid with one numbered button per episode, marking the current and locked
 * episodes. Tapping a tab scrolls the grid to that range, and manual scrolling updates which tab
 * is bold. Tapping an episode asks the fragment to jump to it and closes the dialog. Open and
 * close play slide animations; from onCreate until dismiss the dialog listens for orientation
 * changes and closes on any.
 */
package com.mitario.duanjumodule.video;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.eventManager.OrientationChangeListener;
import com.mitario.duanjumodule.eventManager.OrientationEventManager;
import com.mitario.duanjumodule.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 横屏模式下选集弹窗
 * 右侧滑动出现
 */
public class EpisodeLandscapeDialog extends Dialog implements OrientationChangeListener {

    /**
     * Episodes per range tab. Also used to map both the scroll position and the current episode to
     * a range start.
     */
    private static final int EPISODES_PER_RANGE = 30;
    /**
     * Column count assumed by the scroll-to-tab mapping; it must match the grid's real column
     * count for the right tab to be picked.
     */
    private static final int GRID_SPAN_COUNT = 5;
    private LinearLayout llEpisodeButtons;
    private TextView tvDramaTitle;
    private GridLayout dialogEpisodes;
    private ScrollView episodeScrollView;
    /**
     * True for 300 ms after a tab-triggered scroll so the scroll listener does not override the
     * tapped tab's selection.
     */
    private boolean isScrollingByClick = false;
    private final int totalEpisode;
    private final Context mContext;
    private int targetRangeStart = -1;
    private final int mCurrentEpisode;
    private final int buttonsPerRow = 5;
    private final NewMediaFragment fragment;
    private final NewVideoInfo mVideoInfo;
    private LinearLayout mContentLayout; // 内容容器


    /**
     * Reads the fragment's current video straight away, so a current NewMediaFragment must exist.
     * totalEpisode is fixed here and is not refreshed later.
     */
    public EpisodeLandscapeDialog(@NonNull Context context, int currentEpisode) {
        super(context );
        mContext = context;
        mCurrentEpisode = currentEpisode;
        fragment = NewMediaFragment.getCurrentInstance();
        mVideoInfo = fragment.getCurrentVideoInfo();
        totalEpisode = mVideoInfo.getTotalEpisodeNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_episodes_landscape);

        setupDialog();
        initViews();
        setupData();

        // 注册屏幕方向变化监听
        OrientationEventManager.getInstance().registerListener(this);
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        // 在主线程关闭弹窗
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> dismiss());
        }
    }

    private void setupDialog() {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); // 设置右侧弹出
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenHeight = UIUtils.getScreenSize(mContext)[1];
            WindowManager.LayoutParams params = window.getAttributes();
            // The panel is 334 dp wide and as tall as the screen, anchored to the right edge.
            params.width = UIUtils.dpToPx(mContext, 334);
            params.height = screenHeight;
            window.setAttributes(params);
            // 设置进入和退出动画
            window.setWindowAnimations(R.style.RightSlideAnimation);
        }
        
        // 获取内容容器引用
        mContentLayout = findViewById(R.id.ll_episodes_container);
        
        // 添加空白区域点击监听
        setCanceledOnTouchOutside(true);
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // Touches that reach the content root without a child consuming them dismiss the
            // dialog on ACTION_DOWN.
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }
    
    @Override
    public void show() {
        // The slide-in starts after super.show so the content layout is attached.
        super.show();
        // 播放进入动画
        if (mContentLayout != null) {
            Animation slideInRight = AnimationUtils.loadAnimation(mContext, R.anim.dialog_slide_in_right);
            mContentLayout.startAnimation(slideInRight);
        }
    }
    
    @Override
    public void dismiss() {
        // The real dismissal waits for the slide-out to end, but the orientation listener is
        // removed right away.
        if (mContentLayout != null) {
            Animation slideOutRight = AnimationUtils.loadAnimation(mContext, R.anim.dialog_slide_out_right);
            slideOutRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Calls Dialog.dismiss directly so it does not re-enter this override and
                    // restart the animation.
                    EpisodeLandscapeDialog.super.dismiss();
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            mContentLayout.startAnimation(slideOutRight);
        } else {
            super.dismiss();
        }
        // 取消注册屏幕方向变化监听
        OrientationEventManager.getInstance().unregisterListener(this);
    }

    private void initViews() {
        tvDramaTitle = findViewById(R.id.tv_drama_title);
        llEpisodeButtons = findViewById(R.id.ll_episode_buttons);
        dialogEpisodes = findViewById(R.id.gl_episodes);
        episodeScrollView = findViewById(R.id.sv_episodes);
    }

    private void setupData() {
        String dramaTitle = mVideoInfo.getTitle();
        // The title is shortened to 20 via UIUtils before the total episode count is appended.
        dramaTitle = UIUtils.truncateTitle(dramaTitle, 20);
        tvDramaTitle.setText(dramaTitle + "(共" + mVideoInfo.getTotalEpisodeNumber() + "集)");
        setEpisodeSelectRanges();
        // 滚动时更新范围按钮的选中状态
        episodeScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!isScrollingByClick) { // 只在非点击滚动时更新
                    int scrollY = episodeScrollView.getScrollY();
                    View firstChild = dialogEpisodes.getChildAt(0);
                    if (firstChild != null) {
                        // Row height is the cell height plus 8 dp of spacing, which is the 4 dp
                        // margin on each side.
                        int itemHeight = firstChild.getHeight() + (int)(8 * mContext.getResources().getDisplayMetrics().density);
                        // Example with itemHeight 60: scrollY 250 gives ceil(4.17) = 5, index 25,
                        // and range start 1. scrollY 370 gives row 7, index 35, and range start
                        // 31.
                        int firstVisibleRow = (int) Math.ceil(scrollY / (float) itemHeight);
                        int firstVisibleIndex = firstVisibleRow * GRID_SPAN_COUNT;
                        int rangeStart = (firstVisibleIndex / EPISODES_PER_RANGE) * EPISODES_PER_RANGE + 1;
                        updateRangeButtonsState(rangeStart);
                    }
                }
            }
        });
    }

    private void setEpisodeSelectRanges() {
        // 清空现有按钮
        llEpisodeButtons.removeAllViews();
        // Clearing both containers lets a rebuild run without duplicating tabs or cells.
        dialogEpisodes.removeAllViews();

        // 生成范围按钮
        List<String> ranges = generateEpisodeRanges();
        for (String range : ranges) {
            Log.i("EpisodeLandscapeDialog", "setEpisodeSelectRanges 生成剧集范围按钮: " + range);
            TextView rangeBtn = new TextView(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT 
            );
            layoutParams.setMargins(0, 0, 20, 0);
            rangeBtn.setLayoutParams(layoutParams);

            rangeBtn.setText(range);
            rangeBtn.setTextColor(Color.parseColor("#80000000"));
            rangeBtn.setTextSize(16);
            rangeBtn.setTypeface(null, Typeface.NORMAL);
            rangeBtn.setClickable(true);
            rangeBtn.setFocusable(true);
            rangeBtn.setOnClickListener(v -> {
                // 获取范围的起始集数
                int rangeStart = Integer.parseInt(range.split("-")[0]);
                // 滚动到对应位置
                View firstEpisodeInRange = dialogEpisodes.getChildAt(rangeStart - 1);
                if (firstEpisodeInRange != null) {
                    isScrollingByClick = true;
                    targetRangeStart = rangeStart;
                    // 立即更新按钮状态
                    updateRangeButtonsState(rangeStart);
                    // 执行滚动
                    episodeScrollView.post(() -> {
                        // Posted so the scroll runs after layout, when getTop is valid. The click
                        // flag is cleared 300 ms after the smooth scroll starts.
                        episodeScrollView.smoothScrollTo(0, firstEpisodeInRange.getTop());
                        // 延迟重置滚动标志
                        episodeScrollView.postDelayed(() -> isScrollingByClick = false, 300);
                    });
                }
            });
            llEpisodeButtons.addView(rangeBtn);
        }
        
        // 设置初始选中状态
        int initialRangeStart = ((mCurrentEpisode - 1) / EPISODES_PER_RANGE) * EPISODES_PER_RANGE + 1;
        updateRangeButtonsState(initialRangeStart);

        // 设置间距（8dp）
        int spacing = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        // 设置按钮大小（52dp）
        int buttonSize = UIUtils.dpToPx(mContext,52);
        Log.i("EpisodeLandscapeDialog", "setEpisodeSelectRanges 计算按钮大小: " + buttonSize);

        // 添加所有剧集按钮
        for (int i = 1; i <= totalEpisode; i++) {
            // 创建FrameLayout作为按钮容器
            FrameLayout frameLayout = new FrameLayout(mContext);
            
            // 设置FrameLayout参数
            GridLayout.LayoutParams frameParams = new GridLayout.LayoutParams();
            frameParams.width = buttonSize;
            frameParams.height = buttonSize;
            frameParams.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
            frameLayout.setLayoutParams(frameParams);

            // 创建按钮
            Button btn = new Button(mContext);
            FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            btn.setLayoutParams(btnParams);

            btn.setText(String.valueOf(i));
            btn.setStateListAnimator(null);
            btn.setElevation(0);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            // 创建按钮的背景
            GradientDrawable shape = new GradientDrawable();
            try {
                // 获取屏幕密度
                float density = mContext.getResources().getDisplayMetrics().density;
                shape.setCornerRadius(8f * density); // 设置圆角为8dp，转换为px
            } catch (Exception e) {
                Log.e("EpisodeLandscapeDialog", "setEpisodeSelectRanges 设置按钮圆角失败: " + e.getMessage(), e);
            }

            // A lock icon is considered only when the episode is not unlocked, the fragment exists
            // and getShenHeMode() is not 1. In IAP mode, such episodes are locked unless the user
            // is VIP. Otherwise they are locked only from getDefaultUnlockEpisode onward, for type
            // 2 videos and non-VIP users.
            if (!mVideoInfo.isEpisodeUnlocked(i)
                    && fragment != null && fragment.getShenHeMode() != 1) {

                if (fragment.getIsIap()) {
                    if (!mVideoInfo.isEpisodeUnlocked(i) && !fragment.getIsVip()) {
                        addLockIcon(frameLayout);
                    }
                } else {
                    if (i >= mVideoInfo.getDefaultUnlockEpisode() && mVideoInfo.getType() == 2 && !fragment.getIsVip()) {
                        // 普通锁定显示，非付费短剧，超出 default_lockEpisode_number 后为锁定状态，无实体边框
                        addLockIcon(frameLayout);
                    }
                }
            }

            // The current episode gets a tinted fill, red text, a 1 dp border and a playing GIF in
            // the bottom-left corner. All other episodes get a dark fill, white text and no
            // border.
            if (i == mCurrentEpisode) {
                shape.setColor(Color.parseColor("#1AFB4443"));
                btn.setTextColor(Color.parseColor("#FFFB4443"));
                // 添加边框
                shape.setStroke(UIUtils.dpToPx(mContext,1), Color.parseColor("#FFFB4443"));
                // 添加播放中动图（左下角）
                ImageView playingView = new ImageView(mContext);
                // A static image is set first, then Glide replaces it with the animated GIF.
                playingView.setImageResource(R.mipmap.playing);
                playingView.setZ(1000f);
                playingView.setElevation(1000f);

                // 设置动图位置和大小
                FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                        (int) (20 * mContext.getResources().getDisplayMetrics().density),
                        (int) (20 * mContext.getResources().getDisplayMetrics().density)
                );
                imgParams.gravity = Gravity.START | Gravity.BOTTOM;
                imgParams.bottomMargin = (int) (2 * mContext.getResources().getDisplayMetrics().density);
                imgParams.leftMargin = (int) (2 * mContext.getResources().getDisplayMetrics().density);
                playingView.setLayoutParams(imgParams);

                // 加载动图
                Glide.with(mContext)
                     .asGif()
                     .load(R.mipmap.playing)
                     .into(playingView);

                frameLayout.addView(playingView);
            } else {
                shape.setColor(Color.parseColor("#FF333333"));
                btn.setTextColor(Color.parseColor("#FFFFFFFF"));
                shape.setStroke(0, 0);
            }

            btn.setBackground(shape);

            // Copies the loop counter into a final local so the click lambda keeps this cell's
            // episode number.
            final int episode = i;
            btn.setOnClickListener(v -> {
                NewMediaFragment instanceFragment = fragment;
                if (instanceFragment == null) {
                    Log.e("EpisodeLandscapeDialog", "Fragment is null, cannot set current item.");
                    dismiss();
                    return;
                }
                // The fragment converts the episode number to a list position, then switches to it
                // without animation.
                int videoPosition = instanceFragment.getPositionForEpisode(episode);
                instanceFragment.setCurrentItem(videoPosition, false);
                dismiss();
            });

            frameLayout.addView(btn);
            dialogEpisodes.addView(frameLayout);
        }
    }

    /**
     * Adds an 18 dp lock icon in the top-right corner of the cell, above the button.
     */
    void addLockIcon(FrameLayout frameLayout) {
        ImageView lockImg = new ImageView(mContext);
        lockImg.setImageResource(R.mipmap.episode_lock_icon);
        lockImg.setZ(1000f);
        lockImg.setElevation(1000f);

        // 设置锁定图标位置和大小
        FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(
                (int) (18 * mContext.getResources().getDisplayMetrics().density),
                (int) (18 * mContext.getResources().getDisplayMetrics().density)
        );
        lockParams.gravity = Gravity.END | Gravity.TOP; // 右上角
        lockImg.setLayoutParams(lockParams);

        frameLayout.addView(lockImg);
    }

    /**
     * Example: 75 episodes give "1-30", "31-60" and, for the 15 left over, "61-75". Zero episodes
     * give an empty list.
     */
    private List<String> generateEpisodeRanges() {
        List<String> ranges = new ArrayList<>();
        int fullRanges = totalEpisode / EPISODES_PER_RANGE;
        
        // 添加完整的30集范围
        for (int i = 0; i < fullRanges; i++) {
            int start = i * EPISODES_PER_RANGE + 1;
            int end = (i + 1) * EPISODES_PER_RANGE;
            ranges.add(start + "-" + end);
        }
        
        // 处理剩余集数
        int remainder = totalEpisode % EPISODES_PER_RANGE;
        if (remainder > 0) {
            int start = fullRanges * EPISODES_PER_RANGE + 1;
            int end = totalEpisode;
            ranges.add(start + "-" + end);
        }
        
        return ranges;
    }

    /**
     * Makes the tab whose start equals rangeStart bold white and the others half-transparent
     * white. If no tab matches, none is bold. This replaces the dark text color set when the tabs
     * are created.
     */
    private void updateRangeButtonsState(int rangeStart) {
        for (int j = 0; j < llEpisodeButtons.getChildCount(); j++) {
            TextView btn = (TextView) llEpisodeButtons.getChildAt(j);
            String range = btn.getText().toString();
            int startEpisode = Integer.parseInt(range.split("-")[0]);
            if (startEpisode == rangeStart) {
                btn.setTextColor(Color.parseColor("#FFFFFFFF"));
                btn.setTypeface(null, Typeface.BOLD);
            } else {
                btn.setTextColor(Color.parseColor("#80FFFFFF"));
                btn.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
