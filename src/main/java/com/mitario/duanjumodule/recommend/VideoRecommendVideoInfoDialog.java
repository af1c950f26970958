/*
 * Shows a full-screen dialog with one drama's details, a follow toggle and a grid of related
 * dramas loaded from the server. onCreate loads the layout, opens the window edge to edge, sizes a
 * status-bar spacer and binds the fields of the given NewVideoInfo. It then asks the server for
 * related dramas, turns the JSON into NewVideoInfo objects and lays them out in rows of three. The
 * follow button flips the collected flag on the caller's own NewVideoInfo and reports it through
 * OnCollectActionListener, which also receives taps on related dramas. dismiss is overridden, so
 * the back arrow, the toggle icon and the back key all play a slide-down animation before the
 * dialog really closes.
 */
package com.mitario.duanjumodule.recommend;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.server.AppServer;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐界面短剧信息弹窗
 * 
 * 功能说明：
 * 1. 全屏展示，顶部状态栏区域由占位View填充
 * 2. 显示短剧完整信息（封面、标题、状态、集数、简介、推荐短剧列表等）
 * 3. 支持收藏/追剧功能
 * 4. 点击推荐短剧区域的短剧可切换到对应短剧
 * 
 * 设计理念：
 * - 实现为完整的Dialog
 * - 向上滑入动画（350ms）+ 向下滑出动画（280ms）
 */
public class VideoRecommendVideoInfoDialog extends Dialog {

    /** Android上下文 */
    private final Context mContext;

    /** 视频信息数据对象 */
    private final NewVideoInfo mVideoInfo;

    /** 收藏按钮 */
    private Button mCollectBtn;

    /** 收藏状态变化监听器 */
    private OnCollectActionListener mCollectActionListener;

    /**
     * 收藏操作监听器接口
     */
    public interface OnCollectActionListener {
        /**
         * 当用户点击收藏/追剧按钮时调用
         *
         * @param video 视频信息对象
         * @param isCollected 操作后的收藏状态 (true=已收藏/追剧, false=未收藏/未追剧)
         */
        void onCollectAction(NewVideoInfo video, boolean isCollected);

        /**
         * 当用户点击推荐列表中的其他短剧时调用
         *
         * @param video 被点击的视频信息对象
         */
        void onClickOtherDrama(NewVideoInfo video);
    }

    /**
     * 构造函数
     *
     * @param context Android上下文
     * @param videoInfo 视频信息数据对象
     */
    public VideoRecommendVideoInfoDialog(Context context, NewVideoInfo videoInfo) {
        // The context is kept for resource lookups, Glide loads, layout inflation and toasts in
        // all the methods below.
        super(context);
        this.mContext = context;
        // The object is kept by reference, so handleCollectAction changes the caller's own
        // instance, and the caller sees the new collected flag without any callback.
        this.mVideoInfo = videoInfo;
    }

    /**
     * 设置收藏操作监听器
     *
     * @param listener 监听器
     */
    public void setOnCollectActionListener(OnCollectActionListener listener) {
        // The field is read only when a tap happens, so the listener may be set or replaced after
        // show(); while it is null, both callbacks are skipped.
        this.mCollectActionListener = listener;
    }

    /**
     * 创建弹窗界面
     *
     * 初始化流程：
     * 1. 设置布局文件
     * 2. 初始化控件引用
     * 3. 配置全屏显示
     * 4. 设置顶部占位View高度（状态栏适配）
     * 5. 绑定数据到控件
     * 6. 设置点击事件
     * 7. 启动进场动画
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the button must be looked up before bindData, because
        // updateCollectButtonState writes to it. The enter animation starts last, so the layout
        // slides up already filled in.
        super.onCreate(savedInstanceState);

        // 加载自定义布局
        setContentView(R.layout.activity_recommend_videoinfo);

        // 初始化控件
        mCollectBtn = findViewById(R.id.btn_collect);

        // 设置全屏显示
        setupFullScreen();

        // 设置状态栏占位View高度（适配不同设备）
        setupStatusBarPlaceholder();

        // 绑定数据
        bindData();

        // 设置点击事件
        setupClickListeners();

        // 设置进场动画
        setupEnterAnimation();
    }

    /**
     * 设置状态栏占位View的高度
     *
     * 功能说明：
     * - 动态获取状态栏高度
     * - 为状态栏占位View设置准确的高度
     *
     * 技术说明：
     * - 通过Resources.getIdentifier()获取status_bar_height资源ID
     * - 兼容不同设备的状态栏高度差异
     */
    private void setupStatusBarPlaceholder() {
        android.view.View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
        // Layouts without the placeholder id are left alone and content simply starts at the top
        // of the window.
        if (statusBarPlaceholder != null) {
            // 获取状态栏高度
            int statusBarHeight = getStatusBarHeight();

            // 设置占位View高度为状态栏高度
            android.view.ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            // The height becomes 0 when the system dimen is not found, which collapses the spacer.
            // If it resolves to 24dp on a 3.0-density screen, the spacer becomes 72px.
            params.height = statusBarHeight;
            statusBarPlaceholder.setLayoutParams(params);
        }
    }

    /**
     * 获取状态栏高度
     *
     * @return 状态栏高度（像素）
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // getIdentifier returns 0 for an unknown name, which is why only a positive id is used to
        // read the pixel size.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 设置全屏显示
     *
     * 功能说明：
     * 1. 设置窗口全屏大小
     * 2. 设置底部对齐
     * 3. 移除半透明状态栏标志（保持透明背景）
     * 4. 设置状态栏、导航栏透明色
     */
    private void setupFullScreen() {
        Window window = getWindow();
        // With no window, none of the size, gravity, colour or system UI settings are applied, and
        // the dialog keeps its default framing.
        if (window != null) {
            // 设置窗口大小为全屏
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // 设置gravity为底部对齐
            window.setGravity(android.view.Gravity.BOTTOM);

            // 设置背景为透明（保留背景避免白屏）
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // 移除半透明状态栏标志（保留透明背景）
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // 设置状态栏透明
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The transparent bar colours take effect only because the translucent flag was
            // cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added just above.
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
            window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);

            // 设置系统UI标志（布局延伸到状态栏和导航栏下方）
            window.getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * 绑定视频信息数据到UI控件
     *
     * 包括封面、标题、状态、集数、收藏按钮、简介、推荐短剧列表
     */
    private void bindData() {
        // With a null video nothing is bound, no recommendation request is sent and the button
        // keeps the text from the layout.
        if (mVideoInfo != null) {
            // 加载封面图片
            ImageView ivCover = findViewById(R.id.iv_cover);
            if (ivCover != null) {
                // A fixed suffix is added to the raw cover URL before loading; createDramaItemView
                // adds the same suffix to each recommended cover.
                String coverUrl = mVideoInfo.getCoverImageUrl() + "~tplv-mi5lmem2zc-cover:416:554.image";
                Glide.with(mContext)
                        .load(coverUrl)
                        .placeholder(R.mipmap.noimg)
                        .into(ivCover);
            }

            // 标题
            TextView tvTitle = findViewById(R.id.tv_title);
            if (tvTitle != null) {
                tvTitle.setText(mVideoInfo.getTitle());
            }

            // 完结状态和集数
            TextView tvStatus = findViewById(R.id.tv_status);
            TextView tvTotalEpisodes = findViewById(R.id.tv_total_episodes);
            if (tvStatus != null) {
                // isEnd alone picks between the finished and ongoing labels; no other status is
                // shown.
                if (mVideoInfo.isEnd()) {
                    tvStatus.setText("已完结");
                } else {
                    tvStatus.setText("连载中");
                }
            }
            if (tvTotalEpisodes != null) {
                // The count is put straight into the label, for example 80 gives "共80集".
                tvTotalEpisodes.setText("共" + mVideoInfo.getTotalEpisodeNumber() + "集");
            }

            // 初始化收藏按钮状态
            updateCollectButtonState();

            // 简介内容
            TextView tvIntro = findViewById(R.id.tv_intro);
            if (tvIntro != null) {
                String description = mVideoInfo.getDescription();
                // An all-whitespace description counts as missing and shows the fallback text.
                if (description != null && !description.trim().isEmpty()) {
                    tvIntro.setText(description);
                } else {
                    tvIntro.setText("暂无简介");
                }
            }

            // 显示简介容器
            android.view.View llIntroContainer = findViewById(R.id.ll_intro_container);
            if (llIntroContainer != null) {
                // The intro container is made visible in every case, since the fallback text above
                // guarantees it has content.
                llIntroContainer.setVisibility(android.view.View.VISIBLE);
            }

            // 初始化推荐短剧列表
            initRecommendVideoList();
        }
    }

    /**
     * 从接口获取同类型推荐短剧列表
     */
    private void initRecommendVideoList() {
        // 构建请求参数
        Map<String, String> params = new HashMap<>();
        // Only the id is sent. The call is asynchronous, so the grid is filled later from the
        // callback while the rest of the dialog is already shown.
        params.put("videoId", String.valueOf(mVideoInfo.getVideoId()));

        // 发起请求获取推荐短剧
        AppServer.get(
                "web/video/recommendCategoryVideo",
                null,
                params,
                new AppServer.RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Log.i("RecommendDialog", "initRecommendVideoList 成功获取推荐短剧: " + jsonObject.toString());
                        try {
                            // A response with a non-zero code is ignored without a log, and the
                            // grid stays empty.
                            if (jsonObject.getInt("code") == 0) {
                                JSONArray dataArray = jsonObject.getJSONArray("data");
                                ArrayList<NewVideoInfo> recommendList = new ArrayList<>();
                                // Each field read with getInt or getString throws if the key is
                                // missing. The try block wraps the whole loop, so one bad element
                                // drops the entire list, not just that item.
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject videoJson = dataArray.getJSONObject(i);
                                    NewVideoInfo video = new NewVideoInfo();
                                    video.setVideoId(videoJson.getInt("id"));
                                    video.setTitle(videoJson.getString("name"));
                                    video.setCoverImageUrl(videoJson.getString("cover"));
                                    video.setTotalEpisodeNumber(videoJson.getInt("episodeNum"));
                                    video.setDefaultUnlockEpisode(videoJson.getInt("defaultUnlockEpisode"));
                                    video.setDescription(videoJson.getString("introduce"));
                                    video.setCategoryName(videoJson.getString("categoryName"));
                                    video.setType(videoJson.getInt("type"));
                                    // Only the value 1 marks the drama as finished; any other
                                    // number counts as ongoing.
                                    video.setIsEnd(videoJson.getInt("isEnd") == 1);
                                    video.setFiliNum(videoJson.getString("filiNum"));
                                    video.setSubscript(videoJson.getInt("subscript"));
                                    boolean isPlay = true;
                                    // isPlay is optional and defaults to true when the key is
                                    // absent.
                                    if (videoJson.has("isPlay")) {
                                        isPlay = videoJson.getBoolean("isPlay");
                                    }
                                    video.setIsPlay(isPlay);
                                    // tags is optional. A missing or JSON-null value leaves the
                                    // tags unset, so isNull is checked before getJSONArray.
                                    if (videoJson.has("tags") && !videoJson.isNull("tags")) {
                                        video.setTags(videoJson.getJSONArray("tags"));
                                    }
                                    recommendList.add(video);
                                }
                                // An empty result leaves the container untouched, so any views the
                                // layout already held stay.
                                if (!recommendList.isEmpty()) {
                                    Log.i("RecommendDialog", "initRecommendVideoList 推荐短剧数量: " + recommendList.size());
                                    setRecommend(recommendList);
                                } else {
                                    Log.w("RecommendDialog", "initRecommendVideoList 没有推荐短剧数据");
                                }
                            }
                        } catch (Exception e) {
                            Log.e("RecommendDialog", "initRecommendVideoList 数据解析失败", e);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // A failed request is only logged; the dialog shows no error and the grid
                        // stays empty.
                        Log.e("RecommendDialog", "initRecommendVideoList 获取推荐短剧失败: " + error);
                    }
                }
        );
    }

    /**
     * 设置推荐短剧布局
     *
     * 功能说明：
     * - 使用LinearLayout实现三列布局
     * - 每三个短剧一排，超过三个短剧时自动换行
     * - 直接填充完整的短剧对象，不需要请求详情
     * - 短剧封面比例为3:4
     *
     * @param recommendedDramas 推荐短剧列表，直接包含完整信息
     */
    private void setRecommend(ArrayList<NewVideoInfo> recommendedDramas) {
        // 获取推荐短剧容器
        android.widget.LinearLayout llRecommendedDramas = findViewById(R.id.ll_recommended_dramas);

        // itemCount drives both the row count and the index bounds of each row below.
        int itemCount = recommendedDramas.size();
        Log.i("RecommendDialog", "setRecommend 设置推荐短剧，共" + itemCount + "部");

        // 清除已有的子View
        llRecommendedDramas.removeAllViews();

        // 计算每排短剧数量（每排3个）
        int itemsPerRow = 3;
        // The row count is rounded up, so a partial last row still gets its own row: 7 items give
        // ceil(7/3.0) = 3 rows.
        int totalRows = (int) Math.ceil((double) itemCount / itemsPerRow);

        // 计算每个短剧项的宽度
        // 屏幕宽度 - 容器左右padding - 右侧预留空间 - 每个短剧项间隔（2个间隔）
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int containerPadding = llRecommendedDramas.getPaddingLeft() + llRecommendedDramas.getPaddingRight(); // LinearLayout的左右padding
        int marginBetweenItems = UIUtils.dpToPx(mContext, 8); // 短剧项间距8dp
        int rightMargin = UIUtils.dpToPx(mContext, 30); // 右侧额外留出30dp的空间
        // Two gaps are subtracted because a full row has three items and two gaps. Example at
        // 1080px wide, density 3.0 and no padding: gap 24px, reserve 90px, so (1080 - 48 - 90) / 3
        // = 314px, with integer division dropping any remainder.
        int itemWidth = (screenWidth - containerPadding - (marginBetweenItems * 2) - rightMargin) / 3; // 每个短剧项宽度
        // Height is width times 4/3, cut to an int: 314 * 4 / 3.0 = 418.67, which gives 418px.
        int itemHeight = (int) (itemWidth * 4 / 3.0f); // 封面高度，3:4比例

        // 按行创建LinearLayout
        for (int row = 0; row < totalRows; row++) {
            // 创建每一行的LinearLayout
            android.widget.LinearLayout rowLayout = new android.widget.LinearLayout(mContext);
            android.widget.LinearLayout.LayoutParams rowParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Each row gets the 16dp bottom margin, the last one included.
            rowParams.bottomMargin = UIUtils.dpToPx(mContext, 16); // 行间距16dp
            rowLayout.setLayoutParams(rowParams);
            rowLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);

            // 添加当前行的短剧项
            int startIndex = row * itemsPerRow;
            // min clips the last row to the list size: with 7 items, row 2 runs from index 6 to 7
            // and holds one item.
            int endIndex = Math.min((row + 1) * itemsPerRow, itemCount);
            int itemsInThisRow = endIndex - startIndex;

            // Rows are filled left to right in list order, so index i sits in row i / 3 and column
            // i % 3.
            for (int i = startIndex; i < endIndex; i++) {
                // 单独处理每个项目，确保一个失败不影响其他项目
                try {
                    NewVideoInfo video = recommendedDramas.get(i);

                    // 创建单个短剧项，使用自定义宽度
                    View itemView = createDramaItemView(video, itemWidth, itemHeight);

                    // 设置每个短剧项的宽度和右侧间距
                    android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                            itemWidth,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // 除每行最后一个短剧项外，设置右侧间距
                    if (i - startIndex < itemsInThisRow - 1) {
                        // Only items before the last in their row get a gap. A full row has two
                        // gaps, which matches the width formula; a two-item last row has one gap
                        // and leaves the rest of the row empty.
                        params.rightMargin = marginBetweenItems;
                    }
                    // These params replace the ones set inside createDramaItemView once the view
                    // is added to the row, so the width here decides the layout.
                    itemView.setLayoutParams(params);

                    // 设置点击事件
                    final int videoId = video.getVideoId();
                    // The id and title are captured only for the log line; the callback receives
                    // the whole object.
                    final String videoTitle = video.getTitle();
                    itemView.setOnClickListener(v -> {
                        // 点击推荐短剧时，切换到对应的短剧
                        Log.i("RecommendDialog", "setRecommend 点击推荐短剧：" + videoTitle + "，ID：" + videoId);
                        // The tap is ignored when no listener has been set. The lambda
                        // passes the full NewVideoInfo from the list, not just the captured id and
                        // title.
                        if (mCollectActionListener != null) {
                            // The dialog stays open after this tap; closing it or switching
                            // content is left to the listener.
                            mCollectActionListener.onClickOtherDrama(video);
                        }
                    });

                    // 添加到行布局
                    rowLayout.addView(itemView);
                } catch (Exception e) {
                    // A failing item is skipped and later items still get built. The row is added
                    // even if all its items failed, so it still takes its 16dp margin.
                    Log.e("RecommendDialog", "设置推荐短剧出错: " + e.getMessage(), e);
                }
            }

            // 添加行到容器
            llRecommendedDramas.addView(rowLayout);
        }
    }

    /**
     * 创建单个短剧项视图
     *
     * 功能说明：
     * - 根据提供的短剧对象创建布局
     * - 设置封面、标题、分类和集数信息
     * - 处理badge显示
     * - 每次创建新的View对象，避免状态残留
     * - 直接接收已计算好的尺寸，无需内部计算
     *
     * @param video 短剧对象
     * @param itemWidth 短剧项宽度（已计算好）
     * @param itemHeight 短剧项高度（已计算好）
     * @return 创建的视图对象
     * @throws JSONException 当处理JSONArray时可能抛出
     */
    private View createDramaItemView(NewVideoInfo video, int itemWidth, int itemHeight) throws JSONException {
        // 从短剧对象获取必要数据
        int videoId = video.getVideoId();
        // These values are read before inflation. categoryName must be non-null for the tag text
        // built below.
        String coverImageUrl = video.getCoverImageUrl();
        String title = video.getTitle();
        int totalEpisodes = video.getTotalEpisodeNumber();
        String categoryName = video.getCategoryName();

        // 使用布局文件创建推荐短剧显示布局，每次创建新的View，避免图片残留问题
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_episodes_dramas, null);

        // The layout is inflated with a null parent, so its root starts with no LayoutParams, and
        // the null branch below usually builds new ones.
        CardView ivCoverCardView = convertView.findViewById(R.id.iv_drama_cover_cardview);
        ImageView ivCover = convertView.findViewById(R.id.iv_drama_cover);
        TextView badge = convertView.findViewById(R.id.tv_badge);
        TextView tvTitle = convertView.findViewById(R.id.tv_drama_title);
        TextView tvTags = convertView.findViewById(R.id.tv_drama_tags);

        // 设置短剧项的布局参数
        LinearLayout itemLayout = (LinearLayout) convertView;
        ViewGroup.LayoutParams layoutParams = itemLayout.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = itemWidth;
        }
        itemLayout.setLayoutParams(layoutParams);

        // 设置封面尺寸
        ViewGroup.LayoutParams coverParams = ivCover.getLayoutParams();
        // One params object holding width and height is given to both the card and the image, so
        // both get the 3:4 cover size.
        if (coverParams == null) {
            coverParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        } else {
            coverParams.width = itemWidth;
            coverParams.height = itemHeight;
        }
        ivCoverCardView.setLayoutParams(coverParams);
        ivCover.setLayoutParams(coverParams);

        // 确保内边距为0
        itemLayout.setPadding(0, 0, 0, 0);

        // 加载封面图片
        String optimizeCoverImageUrl = coverImageUrl + "~tplv-mi5lmem2zc-cover:416:554.image";
        // Each item loads into its own newly inflated ImageView, so the placeholder shows until
        // that item's cover arrives.
        Glide.with(mContext)
                .load(optimizeCoverImageUrl)
                .placeholder(R.mipmap.noimg)
                .into(ivCover);

        // 设置Badge
        UIUtils.setBadgeType(badge, video.getType(), video.getSubscript(), video.getSubscriptText());

        // 设置标题
        tvTitle.setText(title);

        // 设置标签
        String tagsText = categoryName.isEmpty() ? totalEpisodes + "集" : categoryName + "·" + totalEpisodes + "集";
        // The category is joined with a middle dot when present: "Romance" with 60 episodes gives
        // "Romance·60集", and an empty category gives just "60集".
        tvTags.setText(tagsText);

        return convertView;
    }

    /**
     * 设置点击事件监听器
     *
     * 绑定的事件：
     * 1. 后退箭头 - 关闭弹窗
     * 2. 全屏切换按钮 - 关闭弹窗
     * 3. 收藏按钮 - 执行收藏操作
     */
    private void setupClickListeners() {
        // 后退箭头 - 关闭弹窗
        View backArrowView = findViewById(R.id.btn_back_arrow);
        if (backArrowView != null) {
            // dismiss is overridden, so this tap plays the slide-down animation before the dialog
            // closes.
            backArrowView.setOnClickListener(v -> dismiss());
        }

        // 全屏切换按钮 - 关闭弹窗
        View fullToggleView = findViewById(R.id.iv_full_toggle);
        if (fullToggleView != null) {
            // This icon does the same thing as the back arrow; the dialog itself has no separate
            // full-screen mode.
            fullToggleView.setOnClickListener(v -> dismiss());
        }

        // 收藏按钮 - 执行收藏操作
        if (mCollectBtn != null) {
            // A tap is ignored when the layout has no button with this id, because no listener is
            // attached then.
            mCollectBtn.setOnClickListener(v -> handleCollectAction());
        }
    }

    /**
     * 处理收藏/追剧操作
     *
     * 执行流程：
     * 1. 获取当前收藏状态
     * 2. 切换收藏状态（追剧 ↔ 取消追剧）
     * 3. 更新VideoInfo中的收藏状态
     * 4. 更新按钮状态
     * 5. 回调监听器
     * 6. 显示Toast提示
     */
    private void handleCollectAction() {
        // With a null video a tap does nothing: no state change, no callback and no toast.
        if (mVideoInfo != null) {
            // 获取当前收藏状态并切换
            boolean isCurrentlyCollected = mVideoInfo.isCollected();
            // The flag is flipped and the button updated before the listener is called; nothing
            // here reverts the change if the listener's own work fails.
            boolean newCollectState = !isCurrentlyCollected;

            // 更新VideoInfo中的收藏状态
            mVideoInfo.setCollected(newCollectState);

            // 更新UI按钮状态
            updateCollectButtonState();

            // 回调监听器
            if (mCollectActionListener != null) {
                // The new state is passed along with the mutated object, so both values agree when
                // the listener reads them.
                mCollectActionListener.onCollectAction(mVideoInfo, newCollectState);
            }

            // 显示Toast提示
            String toastMessage = newCollectState ? "已追剧" : "取消追剧";
            // The toast text repeats the button label for the new state, except that removal shows
            // "取消追剧" instead of "加入追剧".
            UIUtils.showToast(mContext, toastMessage);
        }
    }

    /**
     * 更新收藏按钮的显示状态
     *
     * 根据VideoInfo.isCollected()的值更新按钮文本
     */
    private void updateCollectButtonState() {
        // The text depends only on isCollected; this runs once from bindData and again after each
        // toggle.
        if (mVideoInfo != null) {
            boolean isCollected = mVideoInfo.isCollected();
            if (isCollected) {
                mCollectBtn.setText("已追剧");
            } else {
                mCollectBtn.setText("加入追剧");
            }
        }
    }

    /**
     * 设置进场动画
     *
     * 功能说明：
     * - 通过dialog_root_layout实现动画效果
     * - 动画通过TranslateAnimation从底部向上进入
     * - 时长：350ms
     *
     * 执行时机：在onCreate完成后启动动画
     */
    private void setupEnterAnimation() {
        View dialogRootLayout = findViewById(R.id.dialog_root_layout);

        // With no root view the dialog appears at once with no slide.
        if (dialogRootLayout == null) {
            return;
        }

        // 创建动画：布局从屏幕底部进入（向上滑入）
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        // The root moves from one full height of itself below its resting spot up to 0 over 350ms.
        translateAnimation.setDuration(350);
        // A factor of 1.5 makes the slow-down sharper than the default 1.0, so the panel settles
        // gently at the top.
        translateAnimation.setInterpolator(new DecelerateInterpolator(1.5f));

        // startAnimation only changes how the view is drawn, so the layout and touch targets are
        // already in their final place while it slides.
        dialogRootLayout.startAnimation(translateAnimation);
    }

    /**
     * 关闭弹窗
     *
     * 执行退出动画后再关闭弹窗
     * 动画：布局从初始位置 → 屏幕底部（向下滑出）
     * 时长：280ms
     */
    @Override
    public void dismiss() {
        View dialogRootLayout = findViewById(R.id.dialog_root_layout);

        if (dialogRootLayout != null) {
            // This is the reverse of the enter motion: y goes from 0 to one full height of the
            // root view, below its resting place.
            TranslateAnimation exitAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f
            );
            exitAnimation.setDuration(280);
            // The accelerating curve starts slowly and speeds up, so the panel leaves faster than
            // it arrived (280ms against 350ms).
            exitAnimation.setInterpolator(new AccelerateInterpolator(1.2f));
            exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                // super.dismiss is called explicitly; calling dismiss here would re-enter this
                // override and start the exit animation again.
                @Override
                public void onAnimationEnd(Animation animation) {
                    // 动画结束后再真正关闭Dialog
                    VideoRecommendVideoInfoDialog.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            dialogRootLayout.startAnimation(exitAnimation);
        } else {
            // With no root view, or before the layout exists, the dialog closes at once with no
            // animation.
            super.dismiss();
        }
    }

    /**
     * 处理返回键事件
     *
     * 关闭弹窗
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key always takes the animated path,
        // whatever the cancelable setting is.
        dismiss();
    }
}
