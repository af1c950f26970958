/*
 * Shows a bottom panel with the current drama's cover, title, status, tags, description,
 * recommended dramas, and a grid of episode buttons grouped into 30-episode ranges. At
 * construction it reads the current NewMediaFragment instance and that fragment's current video
 * info. It builds every view in onCreate, and when an episode or a recommendation is tapped it
 * hands the choice back to that fragment and dismisses. The panel baseRootView starts pushed down
 * so that only 60% of the screen height shows. Drag listeners on the panel, and on two transparent
 * block panels, move it; on release, fling speed or final position picks full screen (translation
 * 0) or half screen. The flag isFullScreenMode is shared by all these listeners and by the toggle
 * buttons: half mode keeps the block panels over the lists and swallows list touches, while full
 * mode hides the panels and lets a pull-down at the top of a list drag the panel again.
 */
package com.mitario.duanjumodule.video;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.eldetor.zjjuzhou.R;
import com.google.android.flexbox.FlexboxLayout;
import com.mitario.duanjumodule.utils.UIUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Uses R.layout.dialog_select_episodes as its content; every view field is looked up in onCreate,
 * so the helper methods that touch views only work once onCreate has reached them.
 */
public class EpisodeDialog extends Dialog {
    private final Context mContext;
    /**
     * 1-based episode being played. It picks which grid cell is highlighted and which range label
     * starts bold.
     */
    private final int mCurrentEpisode;
    private FrameLayout llIntroContainer; // 简介容器
    private TextView tvIntro; // 简介内容
    private LinearLayout llRecommendedDramas; // 推荐短剧列表
    private ScrollView llRecommendedScrollView; // 推荐短剧滚动容器，用于点击事件处理
    private FrameLayout llEpisodesContainer; // 选集容器
    private LinearLayout llEpisodes; // 获取选集区域父容器
    private LinearLayout llEpisodeButtons; // 用于存放区间按钮的容器
    private GridLayout dialogEpisodes; // 存放集数按钮的容器
    private ScrollView episodeScrollView; // ScrollView，处理滑动事件
    /**
     * Copied from the video info in onCreate before setVideoInfo and setEpisodeSelectRanges read
     * it; a value of 0 yields no range labels and an empty grid.
     */
    private int totalEpisode;

    private int dialogEpisodesStart; // 存储区间按钮的起始索引
    private int dialogEpisodesEnd; // 存储区间按钮的结束索引
    /**
     * True from a range-label click until 300 ms after its smooth scroll starts; while set, the
     * scroll listener leaves the highlighted label alone so the clicked range stays selected
     * during the animated scroll.
     */
    private boolean isScrollingByClick = false; // 标识是否通过点击触发滚动，避免滚动时改变按钮颜色
    /**
     * Holds the first episode of the most recently clicked range label.
     */
    private int targetRangeStart = -1; // 记录目标区间的起始值

    // 用于处理滑动事件的阈值
    private static final float SWIPE_THRESHOLD = 100;
    // 速度阈值 (单位：像素/秒)
    private static final float FLING_VELOCITY_THRESHOLD = 1000;
    // 屏幕高度阈值 (3/4屏幕位置)
    private static final float SCREEN_HEIGHT_THRESHOLD = 3 / 4f;
    // 记录滑动开始位置
    private float startY;
    /**
     * The sliding panel; its translationY is the drag state, 0 when full screen and screenHeight
     * minus 60% of it (40% of the screen) when half open.
     */
    private View baseRootView;
    private View ivFullToggle;

    // 遮罩视图实例变量
    private View mBlockPanel;
    /**
     * Transparent overlay that, like mBlockPanel, is visible only in half mode; it catches touches
     * so they drag the panel instead of scrolling a list.
     */
    private View mIntroBlockPanel;

    private NewVideoInfo mVideoInfo;

    /**
     * Taken from NewMediaFragment.getCurrentInstance() in both constructors and used for video
     * data, recommendations, collection updates, pause and page jumps.
     */
    private NewMediaFragment fragment;
    // 当前选中的tab索引
    private int swiperIdx = 2;

    // 是否处于全面屏状态
    private boolean isFullScreenMode = false;
    private ImageView btnBackArrow;
    private int lastScrollPosition = 0; // 记录上次滚动的位置


    /**
     * 构造方法
     */
    public EpisodeDialog(@NonNull Context context, int currentEpisode) {
        // Both constructors read the fragment first because the video info comes from it; if
        // getCurrentInstance returns null, the next statement throws NullPointerException.
        super(context);
        this.mContext = context;
        this.mCurrentEpisode = currentEpisode;
        this.fragment = NewMediaFragment.getCurrentInstance();
        this.mVideoInfo = fragment.getCurrentVideoInfo();
    }
    /**
     * 带有Tab选择参数的构造方法
     */
    public EpisodeDialog(@NonNull Context context, int currentEpisode, int tabIndex) {
        super(context);
        this.mContext = context;
        this.mCurrentEpisode = currentEpisode;
        // Overrides the default tab of 2; onCreate then clicks the matching tab button to apply
        // it.
        this.swiperIdx = tabIndex;
        this.fragment = NewMediaFragment.getCurrentInstance();
        this.mVideoInfo = fragment.getCurrentVideoInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; the window setup that follows also
        // reads baseRootView from it.
        setContentView(R.layout.dialog_select_episodes);

        // 获取布局中的控件
        Window window = getWindow();
        if (window != null) {
            // Bottom gravity with a transparent background and a full screen-height window lets
            // the empty space above the panel act as the tap-to-close area.
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置窗口宽度为屏幕宽度，高度为屏幕高度
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, getScreenHeight());

            baseRootView = findViewById(R.id.dialog_root_layout);
            // Pushes the panel down by 40% of the screen. For example, on a 2400 px screen
            // getHalfScreenHeight is 1440, so the translation is 960 px and 1440 px of panel stay
            // visible.
            baseRootView.setTranslationY(getScreenHeight() - getHalfScreenHeight());
            
            // 设置Window的OnTouchListener，处理点击半透明区域关闭Dialog的逻辑
            window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN is examined. The touch Y is compared with the panel's top
                    // in screen coordinates; returning false for everything else leaves normal
                    // dispatch untouched.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        float touchY = event.getY();
                        
                        // 获取baseRootView的位置
                        int[] location = new int[2];
                        baseRootView.getLocationOnScreen(location);
                        int rootViewTop = location[1];
                        
                        // 如果点击位置在baseRootView上方（半透明区域）且非全面屏状态
                        if (touchY < rootViewTop && !isFullScreenMode) {
                            android.util.Log.i("EpisodeDialog", "点击了半透明区域，关闭对话框");
                            // Closes only in half mode; in full mode a tap above the panel top is
                            // ignored.
                            dismiss(); // 关闭对话框
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // 初始化退出预览按钮
        ivFullToggle = findViewById(R.id.iv_full_toggle);
        // Both this button and the back arrow call toggleFullScreenMode. From half mode that
        // expands the panel; from full mode it slides the panel off screen and dismisses.
        ivFullToggle.setOnClickListener(v -> {
            // 退出预览，回到半屏状态并关闭dialog
            toggleFullScreenMode();
        });
        
        // 初始化返回箭头按钮
        btnBackArrow = findViewById(R.id.btn_back_arrow);
        btnBackArrow.setOnClickListener(v -> {
            // 点击返回箭头，回到半屏状态并关闭dialog
            toggleFullScreenMode();
        });

        // 获取简介和选集按钮
        llIntroContainer = findViewById(R.id.ll_intro_container);
        tvIntro = findViewById(R.id.tv_intro);
        llRecommendedDramas = findViewById(R.id.ll_recommended_dramas);
        llRecommendedScrollView = findViewById(R.id.sv_intro);
        
        LinearLayout lineView = findViewById(R.id.tv_intro_line);
        // Mode value 1 hides this divider row; the same value also suppresses lock icons in the
        // episode grid.
        if (fragment.getShenHeMode() == 1){
            // 审核模式隐藏
            lineView.setVisibility(View.GONE);
        }
        
        llEpisodesContainer = findViewById(R.id.ll_episodes_container);
        llEpisodes = findViewById(R.id.ll_episodes);
        llEpisodeButtons = findViewById(R.id.ll_episode_buttons);
        dialogEpisodes = findViewById(R.id.gl_episodes);
        TextView btnIntro = findViewById(R.id.btn_intro);
        TextView btnEpisodes = findViewById(R.id.btn_episodes);
        episodeScrollView = findViewById(R.id.sv_episodes);
        
        // 设置短剧基本信息
        totalEpisode = mVideoInfo.getTotalEpisodeNumber();
        // A JSONException from tag parsing is rethrown unchecked, so bad tag data aborts onCreate
        // instead of showing a partly filled dialog; totalEpisode must already be set because
        // setVideoInfo prints it.
        try {
            setVideoInfo();
        } catch (JSONException e) {
            android.util.Log.i("EpisodeDialog", "setVideoInfo 设置短剧基本信息失败: " + e.getMessage());
            throw new RuntimeException(e);
        }

        // 设置简介点击事件
        btnIntro.setOnClickListener(view -> {
            // Each tab click swaps which container is visible, restyles both labels, and records
            // swiperIdx; the block-panel tap logic later uses swiperIdx to choose where a tap
            // goes.
            llIntroContainer.setVisibility(View.VISIBLE);
            llEpisodesContainer.setVisibility(View.GONE);

            // 设置简介选中样式
            btnIntro.setTextColor(Color.parseColor("#FF000000"));
            btnIntro.setTypeface(null, Typeface.BOLD);
            btnIntro.setTextSize(18);

            btnEpisodes.setTextColor(Color.parseColor("#80000000"));
            btnEpisodes.setTypeface(null, Typeface.NORMAL);
            btnEpisodes.setTextSize(16);

            // 更新tab选择状态
            swiperIdx = 1; 
        });

        // 设置选集按钮点击事件
        btnEpisodes.setOnClickListener(view -> {
            llIntroContainer.setVisibility(View.GONE);
            llEpisodesContainer.setVisibility(View.VISIBLE);

            // 设置剧集选中样式
            btnEpisodes.setTextColor(Color.parseColor("#FF000000"));
            btnEpisodes.setTypeface(null, Typeface.BOLD);
            btnEpisodes.setTextSize(18);

            btnIntro.setTextColor(Color.parseColor("#80000000"));
            btnIntro.setTypeface(null, Typeface.NORMAL);
            btnIntro.setTextSize(16);

            // 更新tab选择状态
            swiperIdx = 2;
        });

        // 根据tab选择状态触发相应的点击事件
        if (swiperIdx == 1) {
            // callOnClick runs the listener at once, so the first frame already shows the tab,
            // styles and swiperIdx chosen by the constructor.
            btnIntro.callOnClick();
        } else if (swiperIdx == 2) {
            btnEpisodes.callOnClick();
        }

        // 设置选集区域（区间按钮和集数按钮）
        setEpisodeSelectRanges();

        // 设置滑动监听器
        episodeScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // 如果不是通过点击触发的滚动，才持续更新选中按钮颜色
                if (!isScrollingByClick) {
                    // Recomputes the highlighted range label from scroll distance, skipped while a
                    // click-driven scroll is in progress.
                    int scrollY = episodeScrollView.getScrollY(); // 获取滚动的距离
                    View firstChild = dialogEpisodes.getChildAt(0); // 获取第一个子视图
                    // Treats a row as the first cell's height plus 8dp, counts rows scrolled
                    // rounding up, multiplies by 6 cells per row, then floors to a multiple of 30.
                    // For example, with 180 px rows and scrollY 1000: ceil(5.56)=6 rows, 36
                    // episodes, 36/30*30=30, plus 1 gives 31, so "31-60" is bold.
                    if (firstChild != null) {
                        // 计算当前滚动到的区间的起始索引（每行6集，每个区间30集）
                        int currentRangeStart = (int) Math.ceil((float) scrollY / (firstChild.getHeight() + (int) (8 * mContext.getResources().getDisplayMetrics().density))) * 6 / 30 * 30 + 1;
                        // 持续更新所有区间按钮的颜色
                        updateRangeButtonsState(currentRangeStart);
                    }
                }
            }
        });
        
        // 获取半屏dialog的遮罩
        mBlockPanel = findViewById(R.id.touch_block_panel);
        // Both block panels get the same listener below and start visible because the dialog opens
        // in half mode.
        mIntroBlockPanel = findViewById(R.id.intro_block_panel);

        // 创建通用的滑动监听器
        View.OnTouchListener genericSwipeListener = createSwipeListener();

        // 只设置base根布局为滑动监听器，Intro区域不需要应用通用滑动监听器
        baseRootView.setOnTouchListener(genericSwipeListener);
        
        // 重新设置专用遮罩的触摸监听器，确保每个遮罩面板处理自己特定区域的事件
        setupBlockPanelListeners();
        
        // 初始状态下禁用列表的滚动
        disableScrollingForList();
        // Paired with disableScrollingForList just above: in the starting half mode, list touches
        // are swallowed and the panels take drags and taps.
        mBlockPanel.setVisibility(View.VISIBLE);
        mIntroBlockPanel.setVisibility(View.VISIBLE);
    }
    
    /**
     * 设置阻塞面板监听器
     * 将触摸事件的处理逻辑转移到每个独立的遮罩面板上
     */
    private void setupBlockPanelListeners() {
        // 创建一个通用触摸监听器，可以被两个面板共享使用
        View.OnTouchListener blockPanelListener = new View.OnTouchListener() {
            // One listener instance is shared by both block panels, so these gesture fields always
            // describe the last ACTION_DOWN on either panel. Moves drag baseRootView, short still
            // touches are replayed on the view underneath, and other releases settle to full or
            // half.
            private float startX;
            private float startY;
            private final static float SWIPE_THRESHOLD = 30; // 滑动阈值
            // Raw vertical travel, in pixels, beyond which a gesture stops counting as a tap;
            // horizontal travel is never measured.
            private final static float CLICK_THRESHOLD = 10; // 点击阈值
            private long touchStartTime;
            private boolean isMove = false; // 标记是否发生了移动
            private float initialTouchY;
            private float lastTouchY;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen Y is used because the panel itself moves with baseRootView; a
                // view-relative Y would shift as the translation changes mid-drag.
                float currentRawY = event.getRawY();
                // initialTouchY is set only on ACTION_DOWN.
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialTouchY = currentRawY;
                        startX = event.getX();
                        // These view-local coordinates are kept only to replay a tap; this startY
                        // is the listener's own field, not the dialog's startY.
                        startY = event.getY();
                        lastTouchY = currentRawY;
                        touchStartTime = System.currentTimeMillis();
                        isMove = false;
                        // Consuming DOWN is required, or the panel would not receive the MOVE and
                        // UP events of the gesture.
                        return true; // 消费事件以接收MOVE和UP事件
                        
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(currentRawY - initialTouchY) > CLICK_THRESHOLD) {
                            isMove = true;
                        }
                        float deltaYMove = currentRawY - lastTouchY;
                        // Adds the finger's raw movement since the last event and clamps the
                        // result to [0, screenHeight - 60%]. On a 2400 px screen that range is [0,
                        // 960], so a drag cannot push the panel below its half position.
                        float newTranslationY = baseRootView.getTranslationY() + deltaYMove;
                        
                        // 确保Y值在有效范围内
                        newTranslationY = Math.max(0, Math.min(newTranslationY, getScreenHeight() - getHalfScreenHeight()));
                        baseRootView.setTranslationY(newTranslationY);
                        lastTouchY = currentRawY;
                        return true;
                        
                    // An UP counts as a tap only if raw Y never moved more than 10 px and less
                    // than 100 ms passed; anything else falls through to the CANCEL branch and
                    // settles like a swipe.
                    case MotionEvent.ACTION_UP:
                        // 处理点击事件
                        if (!isMove && System.currentTimeMillis() - touchStartTime < 100) {
                            // 在DialogView上触发点击事件
                            long eventTime = System.currentTimeMillis();
                            // Both synthetic events share one timestamp and the panel-local start
                            // point, with meta state 0, and are sent straight to the view found
                            // under the finger.
                            MotionEvent eventDown = MotionEvent.obtain(
                                    eventTime, eventTime,
                                    MotionEvent.ACTION_DOWN, startX, startY, 0);
                            MotionEvent eventUp = MotionEvent.obtain(
                                    eventTime, eventTime,
                                    MotionEvent.ACTION_UP, startX, startY, 0);
                            
                            // 获取触摸位置的子视图
                            View childView = findViewAtPosition(v, (int)startX, (int)startY);
                            if (childView != null) {
                                childView.dispatchTouchEvent(eventDown);
                                childView.dispatchTouchEvent(eventUp);
                            }
                            
                            // Events from MotionEvent.obtain come from a pool and are returned
                            // here after both dispatches.
                            eventDown.recycle();
                            eventUp.recycle();
                            return true;
                        }
                        // 不是点击，与CANCEL一样处理为滑动结束
                    case MotionEvent.ACTION_CANCEL:
                        // A positive diffY means the finger moved up. Velocity is in px/s: for
                        // example, 600 px in 300 ms gives 2000, which is above 1000 and counts as
                        // a fling. With 0 ms elapsed, a nonzero diffY gives Infinity and counts as
                        // a fling, while a zero diffY gives NaN and falls to the position rule.
                        float diffY = initialTouchY - currentRawY;
                        long timeElapsed = System.currentTimeMillis() - touchStartTime;
                        float velocity = Math.abs(diffY) / (timeElapsed / 1000f);
                        float screenHeight = getScreenHeight();
                        // Visible fraction of the screen. The resting half position, 960/2400,
                        // gives 0.6; a slow release needs more than 0.75, meaning a translation
                        // under 600 px on that screen, to open full.
                        float currentPercentage = 1f - (baseRootView.getTranslationY() / screenHeight);
                        
                        boolean shouldOpenToFull;
                        if (velocity > FLING_VELOCITY_THRESHOLD) {
                            // A fling up opens full screen. A fling down from full mode dismisses
                            // outright; a fling down from half mode only animates back to half.
                            shouldOpenToFull = diffY > 0;
                            // 全屏状态下快速下滑，直接关闭对话框
                            if (!shouldOpenToFull && isFullScreenMode) {
                                dismiss();
                                return true;
                            }
                        } else {
                            shouldOpenToFull = currentPercentage > SCREEN_HEIGHT_THRESHOLD;
                        }
                        
                        // 执行动画到目标状态
                        isFullScreenMode = shouldOpenToFull;
                        // The flag is written before the 150 ms animation starts, so the
                        // tap-outside check and later gestures see the new state at once.
                        animateToTargetState(shouldOpenToFull);
                        return true;
                }
                return false;
            }
            
            /**
             * 根据触摸位置查找子视图
             * @param parent 父视图
             * @param x X坐标
             * @param y Y坐标
             * @return 触摸位置的视图，如果没有找到则返回null
             */
            private View findViewAtPosition(View parent, int x, int y) {
                // Converts the panel-local point to screen coordinates by adding the panel's
                // screen position; the target search then depends on which tab swiperIdx says is
                // shown.
                int[] location = new int[2];
                parent.getLocationOnScreen(location);
                int absoluteX = location[0] + x;
                int absoluteY = location[1] + y;
                
                // 检查集数按钮
                if (swiperIdx == 2) {
                    return findEpisodeButtonAtPosition(absoluteX, absoluteY);
                }
                // 检查推荐列表项
                else if (swiperIdx == 1) {
                    return findRecommendItemAtPosition(absoluteX, absoluteY);
                }
                
                return null;
            }
            
            /**
             * 查找触摸位置的集数按钮
             */
            private View findEpisodeButtonAtPosition(int x, int y) {
                // Returns null when the point is outside the grid's on-screen rectangle, so the
                // tap is dropped rather than replayed.
                if (dialogEpisodes == null) return null;
                
                int[] containerLocation = new int[2];
                dialogEpisodes.getLocationOnScreen(containerLocation);
                
                int containerLeft = containerLocation[0];
                int containerTop = containerLocation[1];
                int containerRight = containerLeft + dialogEpisodes.getWidth();
                int containerBottom = containerTop + dialogEpisodes.getHeight();
                
                // 检查是否在GridLayout范围内
                if (x < containerLeft || x > containerRight || y < containerTop || y > containerBottom) {
                    return null;
                }
                
                // 遍历GridLayout的所有子视图查找匹配位置
                for (int i = 0; i < dialogEpisodes.getChildCount(); i++) {
                    // Linear scan over every cell with inclusive edges, so a point on a shared
                    // edge matches the earlier cell. Each cell is a FrameLayout, and the Button
                    // inside is returned so that its own click listener receives the replayed
                    // events.
                    View child = dialogEpisodes.getChildAt(i);
                    
                    int[] childLocation = new int[2];
                    child.getLocationOnScreen(childLocation);
                    
                    int childLeft = childLocation[0];
                    int childTop = childLocation[1];
                    int childRight = childLeft + child.getWidth();
                    int childBottom = childTop + child.getHeight();
                    
                    if (x >= childLeft && x <= childRight && y >= childTop && y <= childBottom) {
                        Log.d("EpisodeDialog", "找到点击的集数按钮: " + (i+1));
                        // 如果子视图是FrameLayout，查找其包含的Button
                        if (child instanceof FrameLayout) {
                            FrameLayout frameLayout = (FrameLayout) child;
                            for (int j = 0; j < frameLayout.getChildCount(); j++) {
                                View frameChild = frameLayout.getChildAt(j);
                                if (frameChild instanceof Button) {
                                    return frameChild; // 返回FrameLayout中的Button
                                }
                            }
                        }
                        return child; // 如果没有找到Button，就返回原子视图
                    }
                }
                
                // Reached when the point is inside the grid but in the margin between cells; the
                // grid itself then gets the replayed events.
                return dialogEpisodes; // 默认返回容器
            }
            
            /**
             * 查找触摸位置的推荐列表项
             */
            private View findRecommendItemAtPosition(int x, int y) {
                // For any point inside the scroll view's on-screen bounds, returns the scroll view
                // itself, which then dispatches the replayed events among its children by
                // coordinate.
                if (llRecommendedScrollView == null) return null;
                
                int[] containerLocation = new int[2];
                llRecommendedScrollView.getLocationOnScreen(containerLocation);
                
                int containerLeft = containerLocation[0];
                int containerTop = containerLocation[1];
                int containerRight = containerLeft + llRecommendedScrollView.getWidth();
                int containerBottom = containerTop + llRecommendedScrollView.getHeight();
                
                // 检查是否在滚动区域内
                if (x < containerLeft || x > containerRight || y < containerTop || y > containerBottom) {
                    return null;
                }
                
                // 这里简化处理，直接返回滚动视图本身
                return llRecommendedScrollView;
            }
        };
        
        // 为两个遮罩面板设置相同的触摸监听器
        if (mBlockPanel != null) {
            // The panels stay transparent so the content underneath remains visible while they
            // take the touches.
            mBlockPanel.setBackgroundColor(Color.TRANSPARENT);
            mBlockPanel.setOnTouchListener(blockPanelListener);
        }
        
        if (mIntroBlockPanel != null) {
            mIntroBlockPanel.setBackgroundColor(Color.TRANSPARENT);
            mIntroBlockPanel.setOnTouchListener(blockPanelListener);
        }
    }

    /**
     * 创建通用的滑动监听器
     */
    private View.OnTouchListener createSwipeListener() {
        // Applies the same drag clamp and settle rules as the block panels, without tap detection.
        // It is attached to baseRootView, which also receives events forwarded by the scroll views
        // once they hand a pull-down to the panel.
        return new View.OnTouchListener() {
            private float initialTouchY;
            private float lastTouchY;
            private long touchStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float currentY = event.getY();
                float currentRawY = event.getRawY();
                
                switch (event.getAction()) {
                    // This DOWN writes the dialog-level startY and resets the raw reference
                    // points, so the next MOVE measures from here. Forwarded DOWNs from a scroll
                    // view rely on that reset to avoid a jump.
                    case MotionEvent.ACTION_DOWN:
                        // 手指按下时，记录起始位置
                        startY = currentY;
                        initialTouchY = currentRawY;
                        lastTouchY = currentRawY;
                        touchStartTime = System.currentTimeMillis();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 计算手指移动的距离
                        float deltaY = currentRawY - lastTouchY;
                        // Same clamp as the block-panel listener: between 0 (full) and
                        // screenHeight minus 60% (half).
                        float newTranslationY = baseRootView.getTranslationY() + deltaY;

                        // 确保Y值在有效范围内
                        newTranslationY = Math.max(0, Math.min(newTranslationY, getScreenHeight() - getHalfScreenHeight()));

                        Log.i("EpisodeDialog", "createSwipeListener 面板需要移动的距离: " + newTranslationY);
                        baseRootView.setTranslationY(newTranslationY);
                        
                        lastTouchY = currentRawY;
                        return true;

                    // UP and CANCEL both settle; there is no tap path here, so a tap on the panel
                    // background re-animates it to whichever state its position or speed selects.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 计算滑动距离和速度
                        float diffY = initialTouchY - currentRawY;
                        long timeElapsed = System.currentTimeMillis() - touchStartTime;
                        // Same speed rule as the block panels: raw distance over elapsed seconds,
                        // compared with FLING_VELOCITY_THRESHOLD.
                        float velocity = Math.abs(diffY) / (timeElapsed / 1000f);
                        float screenHeight = getScreenHeight();
                        float currentPercentage = 1f - (baseRootView.getTranslationY() / screenHeight);
                        
                        // 创建一个临时变量用于表示是否需要打开全面屏
                        boolean openFullScreen;
                        if (velocity > FLING_VELOCITY_THRESHOLD) {
                            // 如果速度超过阈值，快速滑动决定目标状态
                            openFullScreen = diffY > 0;
                            // 全屏状态下快速下滑，直接关闭对话框
                            if (!openFullScreen && isFullScreenMode) {
                                dismiss();
                                return true;
                            }
                        } else {
                            // 否则根据当前位置决定
                            openFullScreen = currentPercentage > SCREEN_HEIGHT_THRESHOLD;
                        }

                        // 更新当前状态变量
                        isFullScreenMode = openFullScreen;
                        // The flag is set before the animation, as in the block-panel listener.
                        animateToTargetState(openFullScreen);
                        return true;
                }
                return false;
            }
        };
    }
    
    /**
     * 动画到目标状态（全面屏或半屏）
     */
    private void animateToTargetState(boolean openFullScreen) {
        // Without a window nothing moves and the flag set by the caller stays as is.
        Window window = getWindow();
        if (window == null) return;
        
        float targetTranslationY = openFullScreen ? 
                0 : 
                getScreenHeight()  - getHalfScreenHeight();
        
        // A 150 ms slide to 0 or to the half offset: it decelerates into full screen and
        // accelerates into half. The end action, which ViewPropertyAnimator runs only if the
        // animation ends normally, switches scrolling, background, window size and overlays.
        baseRootView.animate()
                .translationY(targetTranslationY)
                .setDuration(150)
                .setInterpolator(openFullScreen ? 
                        new DecelerateInterpolator() : 
                        new AccelerateInterpolator())
                .withEndAction(() -> {
                    // Full mode: the lists get real scroll listeners, the window is resized to
                    // MATCH_PARENT, the panel gets a square white background, and the overlays go
                    // away so touches reach the lists directly.
                    if (openFullScreen) {
                        // 全面预览模式选集列表可以滚动
                        enableScrollingForList();
                        
                        // 设置为全面屏模式
                        window.setLayout(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT);
                        
                        // 确保背景为白色
                        baseRootView.setBackground(new ColorDrawable(Color.WHITE));
                        
                        // The toggle stays visible in both states; only the back arrow depends on
                        // the mode.
                        if (ivFullToggle != null) {
                            ivFullToggle.setVisibility(View.VISIBLE);
                        }
                        

                        if (btnBackArrow != null) {
                            btnBackArrow.setVisibility(View.VISIBLE);
                        }
                        
                        // 确保遮罩层隐藏
                        if (mBlockPanel != null) {
                            mBlockPanel.setVisibility(View.GONE);
                        }
                        
                        if (mIntroBlockPanel != null) {
                            mIntroBlockPanel.setVisibility(View.GONE);
                        }

                    } else {

                        // 半屏模式选集列表不可滚动
                        disableScrollingForList();
                        
                        // 设置为半屏模式，背景设置为圆角
                        baseRootView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dialog_bottom_bg));

                        // Half mode restores the rounded drawable, swallows list touches again,
                        // hides the back arrow and puts both overlays back so drags move the
                        // panel.
                        if (ivFullToggle != null) {
                            ivFullToggle.setVisibility(View.VISIBLE);
                        }

                        if (btnBackArrow != null) {
                            btnBackArrow.setVisibility(View.GONE);
                        }
                        
                        // 显示遮罩层
                        if (mBlockPanel != null) mBlockPanel.setVisibility(View.VISIBLE);
                        if (mIntroBlockPanel != null) mIntroBlockPanel.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    /**
     * 根据当前位置处理遮罩层显示
     */
    private void updateUIBasedOnPosition(float currentTranslationY) {
        Window window = getWindow();
        if (window == null) return;
        
        // 计算当前位置的百分比
        float screenHeight = getScreenHeight();
        float percentage = currentTranslationY / (screenHeight - getHalfScreenHeight());
        percentage = Math.min(1f, Math.max(0f, percentage)); // 限制在0-1范围内
        
        // 根据拖动百分比切换遮罩层的显示状态
       if (mBlockPanel != null) {
            // 超过50%时显示遮罩层
           mBlockPanel.setVisibility(percentage > 0.5f ? View.VISIBLE : View.GONE);
       }
       if (mIntroBlockPanel != null) {
            // 超过50%时显示遮罩层
           mIntroBlockPanel.setVisibility(percentage > 0.5f ? View.VISIBLE : View.GONE);
       }
    }

    /**
     * 设置短剧基本信息
     */
    private void setVideoInfo() throws JSONException {
        // Fills the header and description views, builds the recommendations and the collect
        // button, then the tags. tvIntro and totalEpisode must already be set by onCreate.
        Log.i("EpisodeDialog", "setVideoInfo 设置短剧基本信息");
        // 获取各个视图组件
        ImageView ivCover = findViewById(R.id.iv_cover);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvStatus = findViewById(R.id.tv_status);
        TextView tvTotalEpisodes = findViewById(R.id.tv_total_episodes);
        Button btnCollect = findViewById(R.id.btn_collect);

        // 获取短剧信息
        String dramaIntro = mVideoInfo.getDescription(); // 短剧简介
        // A fixed suffix is appended to the cover URL before loading; since it is plain string
        // concatenation, a null URL becomes the text "null" plus the suffix.
        String dramaCover = mVideoInfo.getCoverImageUrl(); // 封面URL
        String dramaTitle = mVideoInfo.getTitle(); // 标题
        // The status label depends only on isEnd(): finished or still updating.
        String dramaStatus = mVideoInfo.isEnd() ?  "已完结" : "连载中"; // 完结状态
        
        // 为封面URL添加图片处理参数
        String optimizedCoverUrl = dramaCover + "~tplv-mi5lmem2zc-cover:416:554.image";
        
        // 使用Glide加载图片，使用优化后的URL
        Glide.with(mContext)
            .load(optimizedCoverUrl)
            .placeholder(R.mipmap.noimg)
            .into(ivCover);

        // 设置文本内容
        tvTitle.setText(dramaTitle);
        tvStatus.setText(dramaStatus);
        // Shows the episode count taken from totalEpisode, for example "共80集" for 80.
        tvTotalEpisodes.setText("共" + totalEpisode + "集");
        tvIntro.setText(dramaIntro);
        
        // 设置推荐短剧列表
        setRecommand(fragment.getCommandVideoList());

        // 设置追剧按钮
        final boolean[] isCollect = {mVideoInfo.isCollected()}; // 初始追剧状态
        // The one-element array lets the click lambda flip a local flag. Only the button label and
        // fragment.updateCollectionUI() react to it; mVideoInfo is not changed here.
        btnCollect.setText(isCollect[0] ? "已追剧" : "加入追剧");
        btnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换追剧状态
                isCollect[0] = !isCollect[0];
                btnCollect.setText(isCollect[0] ? "已追剧" : "加入追剧");
                Log.i("EpisodeDialog", "setVideoInfo 追剧状态: " + isCollect[0]);
                fragment.updateCollectionUI();
            }
        });

        // 设置标签
        setTags();
    }

    /**
     * Fills llRecommendedDramas with horizontal rows of up to three items. It returns early,
     * keeping whatever was there, when the list is null or empty or the container is missing.
     */
    private void setRecommand(ArrayList<NewVideoInfo> commandVideoList) {
        if (commandVideoList == null || commandVideoList.isEmpty() || llRecommendedDramas == null) {
            return;
        }
        
        int videoCount = commandVideoList.size();
        Log.i("EpisodeDialog", "setRecommand 设置推荐短剧，共" + videoCount + "部");
        
        // 清空现有的推荐短剧列表
        llRecommendedDramas.removeAllViews();
        
        // 计算所需的行数
        int rowCount = (int) Math.ceil((double) videoCount / 3);
        
        // 计算每个item的宽度
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Width math, for example on a 1080 px screen at density 3 with no container padding: 30dp
        // is 90 px, so available width is 990, the margin is 24, itemWidth is (990-48)/3 = 314,
        // and the cover height is 418.
        int paddingLeft = llRecommendedDramas.getPaddingLeft();
        int paddingRight = llRecommendedDramas.getPaddingRight();
        int totalPadding = paddingLeft + paddingRight + UIUtils.dpToPx(mContext, 30);
        int availableWidth = screenWidth - totalPadding;
        int itemMargin = UIUtils.dpToPx(mContext, 8); // item之间的间距
        // Three items need two gaps per row, which is why two margins are subtracted.
        int itemWidth = (availableWidth - itemMargin * 2) / 3; // 每行预留两个item间距
        int coverHeight = (int) (itemWidth * 4/3f); // 保持宽高3:4的比例
        
        // 添加每个item
        for (int row = 0; row < rowCount; row++) {
            // 创建一行的容器
            LinearLayout rowLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The vertical gap comes from each row's bottom margin, including the last row.
            rowParams.bottomMargin = UIUtils.dpToPx(mContext, 16); // 行与行之间的间距
            rowLayout.setLayoutParams(rowParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            
            // 计算当前行包含的item数量
            int itemsInRow = Math.min(3, videoCount - row * 3);
            
            // 添加当前行的每个item
            for (int col = 0; col < itemsInRow; col++) {
                // Row-major index; rowCount is ceil(n/3) and itemsInRow is min(3, remaining). For
                // example, 7 videos give rows of 3, 3 and 1.
                int index = row * 3 + col;
                // Each item has its own try, so an item that throws, such as one with a null
                // category name, is logged and skipped while the row continues with fewer entries.
                try {
                    NewVideoInfo item = commandVideoList.get(index);
                    
                    // 创建视图
                    View dramaItemView = createDramaItemView(item, itemWidth, coverHeight);
                    
                    // 设置布局参数
                    android.widget.LinearLayout.LayoutParams itemParams = new android.widget.LinearLayout.LayoutParams(
                            itemWidth,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    
                    // 如果不是行中最后一个item，添加右边距
                    if (col < itemsInRow - 1) {
                        // Only items before the last in a row get a right margin, so a full row is
                        // exactly 3 widths plus 2 gaps.
                        itemParams.rightMargin = itemMargin;
                    }
                    
                    dramaItemView.setLayoutParams(itemParams);
                    
                    // 设置点击事件
                    int videoId = item.getVideoId();
                    // Id and title are captured for the log; the click calls
                    // fragment.showOtherVideo with the item's id and then closes the dialog.
                    String title = item.getTitle();
                    dramaItemView.setOnClickListener(view -> {
                        Log.i("EpisodeDialog", "点击推荐短剧: " + title + " (ID: " + videoId + ")");
                        if (fragment != null) {
                            fragment.showOtherVideo(item.getVideoId());
                        }
                        dismiss();
                    });
                    
                    // 添加到当前行
                    rowLayout.addView(dramaItemView);
                    
                } catch (Exception e) {
                    Log.e("EpisodeDialog", "设置推荐短剧出错: " + e.getMessage(), e);
                }
            }
            
            // 添加当前行到主布局
            llRecommendedDramas.addView(rowLayout);
        }
    }
    
    /**
     * 创建短剧推荐项视图
     */
    private View createDramaItemView(NewVideoInfo item, int width, int height) throws JSONException {
        // 创建主容器
        Log.i("EpisodeDialog", "createDramaItemView 创建短剧项视图: " + item.getTitle() + ", 宽度: " + width + ", 高度: " + height);

        // Inflating with a null parent drops the root's XML layout params, which is why the code
        // below usually has to create LayoutParams itself.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View itemView = inflater.inflate(R.layout.dialog_select_episodes_dramas, null);
        
        // 获取数据
        String coverImageUrl = item.getCoverImageUrl() + "~tplv-mi5lmem2zc-cover:416:554.image";
        // The cover URL gets the same suffix as the header cover.
        String title = item.getTitle();
        int episodeNumber = item.getTotalEpisodeNumber();
        String categoryName = item.getCategoryName();

        // 获取视图引用
        CardView coverViewCardView = itemView.findViewById(R.id.iv_drama_cover_cardview);
        ImageView coverView = itemView.findViewById(R.id.iv_drama_cover);
        TextView tvBadge = itemView.findViewById(R.id.tv_badge);
        TextView titleView = itemView.findViewById(R.id.tv_drama_title);
        TextView episodesView = itemView.findViewById(R.id.tv_drama_tags);

        // 设置外层容器宽度
        LinearLayout container = (LinearLayout) itemView;
        // Forces the item root to the computed column width, creating params when inflation left
        // none.
        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        if (containerParams == null) {
            containerParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            containerParams.width = width;
        }
        container.setLayoutParams(containerParams);
        
        // 设置封面高度和宽度，保持宽高3:4比例
        ViewGroup.LayoutParams coverViewLp = coverView.getLayoutParams();
        // One LayoutParams instance is set on both the card and the image, so both get the same
        // width and height and any later change to it applies to both.
        if (coverViewLp == null) {
            coverViewLp = new ViewGroup.LayoutParams(width, height);
        } else {
            coverViewLp.width = width;
            coverViewLp.height = height;
        }
        coverViewCardView.setLayoutParams(coverViewLp);
        coverView.setLayoutParams(coverViewLp);
        // Padding is cleared so the cover fills the column width set above.
        container.setPadding(0, 0, 0, 0);

        // 使用Glide加载图片
        Glide.with(mContext)
            .load(coverImageUrl)
            .placeholder(R.mipmap.noimg)
            .into(coverView);
            
        // 设置角标
        UIUtils.setBadgeType(tvBadge, item.getType(), item.getSubscript(), item.getSubscriptText());
        
        // 设置标题
        titleView.setText(title);
        
        // 优化分类和集数显示
        String episodesText;
        // 如果分类为空，则只显示集数
        if (categoryName.isEmpty()) {
            // The label is the episode count alone, or the category, a middle dot and the count.
            // categoryName must not be null; isEmpty() on null throws, which makes setRecommand
            // skip the item.
            episodesText = episodeNumber + "集";
        } else {
            // 有分类时才显示分类和集数
            episodesText = categoryName + "·" + episodeNumber + "集";
        }
        episodesView.setText(episodesText);
        
        return itemView;
    }

    /**
     * 设置标签
     */
    private void setTags() throws JSONException {
        // Copies the JSON tag array into strings; a null array gives no tags, and getString can
        // throw JSONException, which ends setVideoInfo and, through onCreate, the dialog creation.
        Log.i("EpisodeDialog", "setTags 设置标签");
        // 获取标签数据
        JSONArray tags = mVideoInfo.getTags();
        ArrayList<String> tagsList = new ArrayList<>();
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                tagsList.add(tags.getString(i));
            }
        }
        
        // 获取标签容器
        FlexboxLayout llTags = findViewById(R.id.ll_tags);
        // Clearing first keeps tags from piling up if this runs more than once.
        llTags.removeAllViews(); // 清空现有标签

        // 添加标签
        for (String tag : tagsList) {
            TextView tagView = new TextView(mContext);
            tagView.setText(tag);
            tagView.setBackgroundResource(R.drawable.video_tag_background);
            tagView.setTextColor(Color.parseColor("#80000000"));
            tagView.setTextSize(10);
            // Padding and margins are raw pixels, not dp, so tag spacing shrinks on denser
            // screens.
            tagView.setPadding(8, 4, 8, 4);
            
            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 4);
            tagView.setLayoutParams(params);
            
            llTags.addView(tagView);
        }
    }

    /**
     * 切换全面屏/退出预览模式
     */
    private void toggleFullScreenMode() {
        // The flag is flipped first and the new value picks the branch. From full it slides the
        // panel below the screen and dismisses; from half it opens full, and once the slide ends
        // it hides the overlays, enables list scrolling and enlarges the window.
        Window window = getWindow();
        if (window == null) return;

        // 切换全面屏标志
        isFullScreenMode = !isFullScreenMode;
        
        // 更新箭头的可见性
        btnBackArrow.setVisibility(isFullScreenMode ? View.VISIBLE : View.GONE);

        // 根据当前模式设置布局和背景
        if (!isFullScreenMode) {
            // 退出模式：面板滑出屏幕后关闭对话框
            baseRootView.animate()
                    .translationY(getScreenHeight())
                    .setDuration(150)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        // Dismissal waits for the slide to screen height so the panel visibly
                        // leaves before the dialog closes.
                        dismiss(); // 实现完全退出对话框
                    })
                    .start();
        } else {
            // 全屏模式
            baseRootView.animate()
                    .translationY(0)
                    .setDuration(150)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        // 隐藏遮罩层
                        if (mBlockPanel != null) mBlockPanel.setVisibility(View.GONE);
                        if (mIntroBlockPanel != null) mIntroBlockPanel.setVisibility(View.GONE);
                        
                        // 全面预览模式选集列表可以滚动
                        enableScrollingForList();
                        // The window is resized only after the panel reaches 0, matching the end
                        // action of animateToTargetState.
                        window.setLayout(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT);
                        // 确保背景为白色
                        baseRootView.setBackground(new ColorDrawable(Color.WHITE));
                    })
                    .start();

            // 暂停视频播放
            if (fragment != null) {
                // Playback is paused as soon as the expand starts, not after the animation; the
                // settle path of the drag listeners does not pause it.
                fragment.pausePlay();
            }
        }
    }

    /**
     * 获取屏幕高度
     */
    private int getScreenHeight() {
        // Screen height is not cached; each drag MOVE calls this more than once through the clamp
        // and getHalfScreenHeight.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }
    /**
     * 获取半屏面板的高度（屏幕高度的60%）
     */
    private int getHalfScreenHeight() {
        // The cast truncates. For example, 2401 px gives 1440.6, truncated to 1440.
        return (int) (getScreenHeight() * 0.6);
    }
    
    /**
     * 禁用列表的滚动
     */
    private void disableScrollingForList() {
        // A listener that always returns true consumes every touch, so the ScrollView's own
        // onTouchEvent never runs and the list cannot scroll.
        if (episodeScrollView != null) {
            episodeScrollView.setOnTouchListener((v, event) -> true);
        }
        
        if (llRecommendedScrollView != null) {
            llRecommendedScrollView.setOnTouchListener((v, event) -> true);
        }
    }
    
    /**
     * 启用列表的滚动
     */
    private void enableScrollingForList() {
        // Replaces the swallow-all listeners installed by disableScrollingForList with hand-off
        // listeners; it is called only from the full-screen paths.
        if (episodeScrollView != null) {
            setupScrollViewTouchListener(episodeScrollView);
        }
        
        if (llRecommendedScrollView != null) {
            setupScrollViewTouchListener(llRecommendedScrollView);
        }
    }
    
    /**
     * 设置ScrollView的触摸监听器，确保滑动事件正确传递给父视图
     * @param scrollView 需要设置监听器的ScrollView
     */
    private void setupScrollViewTouchListener(ScrollView scrollView) {
        // One-element arrays hold per-gesture state that the anonymous listener can change; each
        // scroll view gets its own pair.
        final float[] startYArray = new float[1];
        // Set once the current gesture has been handed to baseRootView.
        final boolean[] draggingParent = new boolean[1];
        
        // 首先清除现有的触摸监听器
        scrollView.setOnTouchListener(null);
        
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Scroll offset is read before handling, so a pull-down is recognised only when
                // the list is already at its very top.
                int scrollY = scrollView.getScrollY();

                // 处理手指放下事件，记录起始位置
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false lets View dispatch go on to the ScrollView's own
                        // onTouchEvent, so it handles DOWN normally and tracks the gesture.
                        startYArray[0] = event.getY();
                        Log.i("EpisodeDialog", "ScrollView接收到DOWN事件，startY=" + startYArray[0]);
                        // 让ScrollView处理DOWN事件，这样后续的MOVE和UP事件才会被传递
                        return false; // 返回false表示不消费事件，允许父视图也接收事件
                    
                    case MotionEvent.ACTION_MOVE:
                        // After a hand-off, every later MOVE goes to baseRootView, whose swipe
                        // listener turns it into a panel drag.
                        if (draggingParent[0]) {
                            baseRootView.dispatchTouchEvent(event);
                            return true;
                        }
                        // 如果起始位置为0，说明没有收到DOWN事件，这里设置为当前位置
                        if (startYArray[0] == 0) {
                            // A start of 0 is read as "no DOWN seen", so a DOWN at exactly y=0 is
                            // also treated this way and that MOVE is passed on without consuming.
                            startYArray[0] = event.getY();
                            Log.i("EpisodeDialog", "ScrollView未收到DOWN事件，MOVE时设置startY=" + startYArray[0]);
                            return false; // 不消费事件，让父视图处理
                        }
                        
                        // Positive deltaY means the finger has moved down since DOWN; it must
                        // exceed 10 px with scrollY 0 to hand the gesture to the panel.
                        float deltaY = event.getY() - startYArray[0];
                        Log.i("EpisodeDialog", "ScrollView MOVE: scrollY=" + scrollY + ", deltaY=" + deltaY);
                        
                        // 如果已经在顶部且继续下拉，则允许父视图（BottomSheet）滑动
                        if (scrollY == 0 && deltaY > 10) { // 增加一个小阈值，避免轻微移动就触发
                            Log.i("EpisodeDialog", "检测到顶部下拉，触发Dialog下滑");
                            // 将事件传递给父视图
                            MotionEvent parentEvent = MotionEvent.obtain(event);
                            // A copy of the MOVE recast as DOWN resets the panel listener's
                            // reference points to the current finger position, and a CANCEL is fed
                            // to the ScrollView so it drops its own gesture.
                            parentEvent.setAction(MotionEvent.ACTION_DOWN);
                            // 确保ScrollView不拦截事件
                            v.onTouchEvent(MotionEvent.obtain(
                                    event.getDownTime(),
                                    event.getEventTime(),
                                    MotionEvent.ACTION_CANCEL,
                                    event.getX(),
                                    event.getY(),
                                    event.getMetaState()
                            ));
                            // 确保事件被父视图处理
                            baseRootView.dispatchTouchEvent(parentEvent);
                            // The real MOVE is at the same raw Y as the fake DOWN, so it gives a
                            // delta of zero and the panel does not jump when the hand-off begins.
                            baseRootView.dispatchTouchEvent(event);
                            parentEvent.recycle();
                            // From here until UP or CANCEL, the gesture belongs to the panel.
                            draggingParent[0] = true;
                            return true;
                        }
                        // 否则，让ScrollView正常滚动
                        return v.onTouchEvent(event);
                    
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Log.i("EpisodeDialog", "ScrollView " + (event.getAction() == MotionEvent.ACTION_UP ? "UP" : "CANCEL") + " 事件");
                        // Resetting to 0 marks the next gesture as not having seen a DOWN yet.
                        startYArray[0] = 0; // 重置起始位置
                        if (draggingParent[0]) {
                            draggingParent[0] = false;
                            // Forwarding the UP lets the panel's settle logic pick full, half or
                            // dismiss for the handed-off drag.
                            baseRootView.dispatchTouchEvent(event);
                            return true;
                        }
                        // 让ScrollView处理UP和CANCEL事件
                        return v.onTouchEvent(event);
                }
                
                // 默认让ScrollView处理其他事件
                return v.onTouchEvent(event);
            }
        });
        
        // 确保ScrollView不会拦截事件
        scrollView.getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * 生成并显示区间按钮，并新增集数按钮
     */
    private void setEpisodeSelectRanges() {
        // 清空现有的区间按钮和集数按钮
        llEpisodeButtons.removeAllViews();
        // Clears both containers first; grid child indexes must equal episode minus 1, which the
        // range click and the scroll listener rely on.
        dialogEpisodes.removeAllViews();

        ArrayList<String> ranges = generateEpisodeRanges(); // 生成区间列表
        for (String range : ranges) {
            TextView rangeButton = new TextView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 40 margin is raw pixels, not dp.
            params.setMargins(0, 0, 40, 0); // 设置右边距为40px
            rangeButton.setLayoutParams(params);
            rangeButton.setText(range);
            rangeButton.setTextColor(Color.parseColor("#80000000")); // 设置文本颜色为半透明黑色
            rangeButton.setTextSize(16); // 设置文字大小为16sp
            rangeButton.setTypeface(null, Typeface.NORMAL); // 设置字重为常规
            rangeButton.setClickable(true); // 确保按钮可以接收点击事件
            rangeButton.setFocusable(true); // 确保按钮可以获得焦点

            // 设置点击事件
            rangeButton.setOnClickListener(v -> {
                // 获取当前区间的起始索引
                int startIndex = Integer.parseInt(range.split("-")[0]);

                // 找到对应区间第一个按钮的位置
                View firstButton = dialogEpisodes.getChildAt(startIndex - 1);
                // The label's first number minus 1 is the grid child index. For example, "31-60"
                // scrolls to child 30; a missing child makes the click do nothing.
                if (firstButton != null) {
                    // 设置标志位，表示当前滚动是通过点击触发的
                    isScrollingByClick = true;
                    // 记录目标区间的起始值
                    targetRangeStart = startIndex;
                    // 立即设置被点击的区间按钮为选中状态
                    updateRangeButtonsState(startIndex);
                    
                    // 先滚动到目标位置
                    episodeScrollView.post(() -> {
                        // Posting waits for layout so getTop is valid. The flag is cleared after a
                        // fixed 300 ms, not at the actual end of the scroll.
                        episodeScrollView.smoothScrollTo(0, firstButton.getTop());
                        // 在滚动完成后重置标志位，确保滚动结束后滚动事件不会被忽略
                        episodeScrollView.postDelayed(() -> isScrollingByClick = false, 300); // 等待滚动完成
                    });
                }
            });
            // Labels are added in ascending order; updateRangeButtonsState parses their text back
            // into range starts.
            llEpisodeButtons.addView(rangeButton);
        }

        // 设置初始状态：根据播放集数更新区间按钮状态
        int initRangeStart = ((mCurrentEpisode - 1) / 30) * 30 + 1;
        // The starting label comes from the current episode. For example, episode 45 gives
        // (44/30)*30+1 = 31, and episode 30 gives 1; episode 0 also gives 1 because Java division
        // truncates toward zero.
        updateRangeButtonsState(initRangeStart);

        // 设置集数按钮
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels; // 获取屏幕宽度
        float density = mContext.getResources().getDisplayMetrics().density; // 获取屏幕密度
        int margin = (int)(4 * density); // 按钮间距4dp
        int padding = (int)(32 * density); // 左右padding共32dp
        
        // 计算每个按钮应有的大小，使其一行刚好能放下6个按钮
        // 减去左右padding和所有按钮之间的间距
        int totalButtonSpace = screenWidth - padding; // 可用于按钮的总空间
        int totalMarginSpace = margin * 5; // 总间距空间（6个按钮有5个间隙）
        // Sizes a cell so 6 fit per row. For example, at 1080 px and density 3: margin 12, padding
        // 96, (984 - 60)/6 = 154 px per square cell.
        int buttonSize = (totalButtonSpace - totalMarginSpace) / 6; // 每个按钮的尺寸
        Log.i("EpisodeDialog", "setEpisodeSelectRanges 计算按钮大小: " + buttonSize);
        
        // 循环添加集数按钮
        for (int episode = 1; episode <= totalEpisode; episode++) {
            FrameLayout frameLayout = new FrameLayout(mContext);
            GridLayout.LayoutParams frameParams = new GridLayout.LayoutParams();
            frameParams.width = buttonSize; // 设置为动态计算的尺寸，而不是GridLayout.LayoutParams.WRAP_CONTENT
            frameParams.height = buttonSize; // 设置高度等于宽度，确保是正方形
            // Half the margin on each side gives a full margin between neighbouring cells.
            frameParams.setMargins(margin/2, margin/2, margin/2, margin/2); // 设置边距
            frameLayout.setLayoutParams(frameParams);

            Button button = new Button(mContext);
            button.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            button.setText(String.valueOf(episode)); // 设置按钮文本为集数
            // Removing the state animator and elevation keeps the button flat when pressed, so it
            // does not rise above the lock or playing icons.
            button.setStateListAnimator(null); // 防止点击时出现Z轴变换
            button.setElevation(0); // 防止Z轴高度变化
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP,14); // 设置14sp文字大小
            
            // 创建圆角背景
            GradientDrawable shape = new GradientDrawable();
            // The 8dp corner radius is scaled by screen density; a failure is only logged and
            // leaves the shape square.
            try {
                // 设置为纯圆角矩形样式，无描边
                shape.setCornerRadius(8 * mContext.getResources().getDisplayMetrics().density); // 圆角半径8dp，使用密度缩放
            } catch (Exception e) {
                Log.e("EpisodeDialog", "setEpisodeSelectRanges 设置按钮圆角失败: " + e.getMessage(), e);
            }


            // 分集上锁样式判断
            // 1. 没有解锁VIP
            // 2. 没有解锁该集
            // 3. 账号模式非审核
            if (!mVideoInfo.isEpisodeUnlocked(episode) && fragment != null && fragment.getShenHeMode() != 1) {
                // Locks are drawn only for episodes not unlocked, with a fragment present and mode
                // not 1. In IAP mode any non-VIP viewer sees the lock; otherwise it needs episode
                // >= getDefaultUnlockEpisode(), type 2 and no VIP. For example, with a default of
                // 10, episodes 10 and up that are still locked get the icon.
                if (fragment.getIsIap()){
                    if (!mVideoInfo.isEpisodeUnlocked(episode)&& !fragment.getIsVip()) {
                        addLockIcon(frameLayout);
                    }
                }else {
                    if (episode >= mVideoInfo.getDefaultUnlockEpisode() && mVideoInfo.getType() == 2 && !fragment.getIsVip()) {
                        addLockIcon(frameLayout);
                    }
                }
            }

            // 设置当前连播单集背景大小、颜色、点击事件和选中状态
            if (episode == mCurrentEpisode) {
                // The current episode gets a tinted background, accent text and a looping playing
                // GIF in its bottom-left corner.
                shape.setColor(Color.parseColor("#1AFF4922")); // 选中状态背景色
                button.setTextColor(Color.parseColor("#FFFF4922"));
                // 添加 playing 图标
                ImageView playingImageView = new ImageView(mContext);
                // The static resource shows first, then Glide replaces it with the animated GIF of
                // the same resource.
                playingImageView.setImageResource(R.mipmap.playing);
                playingImageView.setZ(1000f);
                playingImageView.setElevation(1000f);
                
                // 设置playing图标大小为20dp
                int iconSize = (int) (20 * mContext.getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
                // A Z of 1000 lifts the icon above the button, which is added to the same
                // FrameLayout after it.
                layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
                
                // 设置边距，确保playing图标位于左下角且不超出按钮边界
                int iconMargin = (int) (2 * mContext.getResources().getDisplayMetrics().density); // 2dp的边距

                layoutParams.bottomMargin = iconMargin;
                layoutParams.leftMargin = iconMargin;

                playingImageView.setLayoutParams(layoutParams);
                
                // 使用 Glide 加载 GIF，实现循环播放
                Glide.with(mContext)
                        .asGif()
                        .load(R.mipmap.playing)
                        .into(playingImageView);

                // 将 playing 图标添加到 FrameLayout 中
                frameLayout.addView(playingImageView);
            } else {
                // All other episodes get a light grey background with black text.
                shape.setColor(Color.parseColor("#FFF5F5F5")); // 非选中状态背景色
                button.setTextColor(Color.parseColor("#FF000000"));
            }

            button.setBackground(shape);

            int finalEpisodeNumber1 = episode; // 记录集数的最终值
            button.setOnClickListener(view -> {
                // Maps the episode to a page position in the fragment; both branches jump there
                // without a smooth scroll and then dismiss.
                int target = fragment.getPositionForEpisode(finalEpisodeNumber1);

                // 如果被点击的是当前集
                if (finalEpisodeNumber1 == mCurrentEpisode) {
                    // 重新定位到当前集
                    fragment.setCurrentItem(target,false);
                    dismiss();
                } else {
                    // 如果不是当前集，进行跳转
                    fragment.setCurrentItem(target,false);
                    dismiss();
                }
            });

            // The button is added last, after any icon views, and it is the Button that
            // findEpisodeButtonAtPosition looks for inside each cell.
            frameLayout.addView(button); // 将按钮添加到 FrameLayout 中
            // Cells are added in episode order, so child index = episode - 1.
            dialogEpisodes.addView(frameLayout); // 将 FrameLayout 添加到 dialogEpisodes 中
        }
    }


    /**
     *  添加锁图标
     * @param frameLayout 集数按钮所在的容器
     */
    void addLockIcon(FrameLayout frameLayout) {
        // 添加锁图标
        ImageView lockImageView = new ImageView(mContext);
        // The icon shares the cell with the button; Z 1000 keeps it drawn on top, since the button
        // is added after it.
        lockImageView.setImageResource(R.mipmap.episode_lock_icon); // 使用锁图标资源
        lockImageView.setZ(1000f);
        lockImageView.setElevation(1000f);
        
        // 锁图标大小为18dp
        int lockIconSize = (int) (18 * mContext.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(lockIconSize, lockIconSize);
        // Fixed at 18dp in the top-right corner, opposite the playing icon.
        lockParams.gravity = Gravity.TOP | Gravity.END; // 放置在右上角
        
        lockImageView.setLayoutParams(lockParams);

        // 将锁图标添加到 FrameLayout 中
        frameLayout.addView(lockImageView);
    }


    /**
     * 根据每组30集生成区间字符串列表
     */
    private ArrayList<String> generateEpisodeRanges() {
        // Full groups of 30 come first, then a partial tail. For example, 75 episodes give "1-30",
        // "31-60", "61-75"; exactly 30 gives only "1-30"; 0 gives an empty list.
        ArrayList<String> ranges = new ArrayList<>();
        int groups = totalEpisode / 30; // 计算满30集的组数
        
        // 生成满30集的区间
        for (int i = 0; i < groups; i++) {
            int start = i * 30 + 1;
            int end = (i + 1) * 30;
            ranges.add(start + "-" + end);
        }
        
        // 如果最后一组不满30集，则添加剩余集数的区间
        int remainingEpisodes = totalEpisode % 30;
        // The tail label is added only when there is a remainder, so there is never an empty
        // range.
        if (remainingEpisodes > 0) {
            int start = groups * 30 + 1;
            int end = totalEpisode;
            ranges.add(start + "-" + end);
        }
        
        return ranges;
    }


    /**
     * 更新所有区间按钮的状态，高亮显示当前区间
     *
     * @param currentRangeStart 当前区间的起始索引
     */
    private void updateRangeButtonsState(int currentRangeStart) {
        // Each label's start is parsed back from its text and compared with the argument. A start
        // that matches no label, such as one computed past the last range, leaves every label in
        // the normal style.
        for (int i = 0; i < llEpisodeButtons.getChildCount(); i++) {
            TextView rangeButton = (TextView) llEpisodeButtons.getChildAt(i);
            String rangeText = rangeButton.getText().toString();
            int rangeStart = Integer.parseInt(rangeText.split("-")[0]); // 获取区间的起始索引
            if (rangeStart == currentRangeStart) {
                rangeButton.setTextColor(Color.parseColor("#FFFF4922")); // 选中状态的颜色
                rangeButton.setTypeface(null, Typeface.BOLD); // 选中状态字重为加粗
            } else {
                rangeButton.setTextColor(Color.parseColor("#80000000")); // 非选中状态的颜色
                rangeButton.setTypeface(null, Typeface.NORMAL); // 非选中状态字重为常规
            }
        }
    }

    @Override
    public void dismiss() {
        // Adds nothing to Dialog.dismiss(); the animated exits call this at the end of their
        // slide.
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back closes the dialog at once from either mode, without the slide-out animation.
        dismiss(); // 实现完全退出对话框
    }
}
