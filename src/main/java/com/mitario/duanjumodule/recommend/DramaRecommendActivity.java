/*
 * Sets up a full-screen screen whose ViewPager2 shows a collection page at index 0 and a
 * recommendation page at index 1, with a bottom menu and an edit bar for the collection page.
 * onCreate reads Intent extras for menu items, review mode and share settings, then asks the H5
 * bridge in UIUtils for the collection list; the pager adapter is built only when that result
 * comes back. The activity keeps its own copy of the collection in mCollect and pushes each change
 * to the collection fragment it gets from the adapter, so both lists have to be updated together.
 * Search and menu clicks send a message through CallbackWeb and then close the activity after a
 * short delay.
 */
package com.mitario.duanjumodule.recommend;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 剧场推荐页面
 * 包含剧场和推荐两个模块的切换功能
 */
public class DramaRecommendActivity extends AppCompatActivity {

    /**
     * Index 0 is the collection page and index 1 the recommendation page; tab clicks, the edit
     * button and the page-change callback all rely on these two positions.
     */
    private ViewPager2 viewPager;
    private TextView tvDrama, tvRecommend, tvEdit;
    private ImageView tvSearch;
    private View indicatorDrama, indicatorRecommend;
    private View tabDrama, tabRecommend;
    private LinearLayout bottomMenu;
    private LinearLayout editOperationBar;

    /**
     * Stays null until the collection-list callback runs setupViewPager, which is why every method
     * that reaches a fragment checks it for null first.
     */
    private DramaCollectMain viewPagerAdapter;

    // 底部菜单配置列表
    private final List<MenuConfig> menuConfigs = new ArrayList<>();
    /**
     * The activity's own copy of the collected videos. parseCollectData, syncCollectData and
     * refreshCollectData replace it with a new list, while updateCollectList and
     * removeVideoFromCollectList change it in place. Whether it is empty decides if the edit
     * button is shown.
     */
    private List<NewVideoInfo> mCollect = new ArrayList<>();

    // 审核模式配置
    private boolean mShengheMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama_recommend);

        // The steps after the window setup run in a fixed order. initViews reads the review flag,
        // which the default menu icons need. parseMenuData must fill menuConfigs before
        // setupBottomMenu builds the views. updateTabUI(1) styles the recommendation tab even
        // though the adapter may not exist yet.
        Window window = getWindow();
        if (window != null) {
            // 设置窗口背景为黑色
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));
            // 延伸到全屏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 使用新API
                window.setDecorFitsSystemWindows(false);
                // Passing 0 as the value with the light-bar flag as the mask clears that flag, so
                // the system bars draw light icons over the black background.
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 6-10 使用旧API
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |  // 稳定布局
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |  // 全屏布局
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  // 沉浸式粘性
                );
            } else {
                // Android 5.x 特殊处理
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |  // 稳定布局
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |  // 全屏布局
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  // 沉浸式粘性
                );
            }
            // 通用设置
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  // 绘制系统栏背景
            // 设置系统栏颜色为透明
            window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            // Transparent bars together with the full-screen layout let the pages draw underneath
            // the status and navigation bars.
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        }

        // 初始化视图
        initViews();

        // 解析菜单数据
        parseMenuData();

        // 解析收藏数据
        parseCollectData();

        // 设置Tab点击监听
        setupTabClickListeners();

        // 设置底部菜单
        setupBottomMenu();

        // 设置编辑操作栏
        setupEditOperationBar();

        // 初始化Tab状态
        updateTabUI(1);
    }

    @Override
    public void onBackPressed() {
        // 禁用默认返回动画
        super.onBackPressed();
        // Called after super.onBackPressed so that the finish it triggers plays no exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("DramaRecommendActivity", "Activity销毁，释放所有资源");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("DramaRecommendActivity", "onResume 应用回到前台时的逻辑 InstanceState");

    }

    private void initViews() {
        // 初始化各个視圖
        mShengheMode = getIntent().getIntExtra("shenghe", 0) == 1;
        viewPager = findViewById(R.id.view_pager);
        tvDrama = findViewById(R.id.tv_drama);
        tvRecommend = findViewById(R.id.tv_recommend);
        tvEdit = findViewById(R.id.tv_edit);
        tvSearch = findViewById(R.id.tv_search);
        indicatorDrama = findViewById(R.id.indicator_drama);
        indicatorRecommend = findViewById(R.id.indicator_recommend);
        tabDrama = findViewById(R.id.tab_drama);
        tabRecommend = findViewById(R.id.tab_recommend);
        bottomMenu = findViewById(R.id.bottom_menu);
        editOperationBar = findViewById(R.id.edit_operation_bar);
    }

    /**
     * Any exception from parsing or from building the configs falls back to the five default
     * items. For example, an element without a "text" key gives a null title, and the string
     * switch in getIconResourceByMenuType then throws. The partly filled list is cleared and
     * replaced by the defaults.
     */
    private void parseMenuData() {
        // 从Intent获取菜单数据
        String menuData = getIntent().getStringExtra("menuItems");

        if (menuData != null && !menuData.isEmpty()) {
            try {
                JSONArray jsonArray = JSON.parseArray(menuData);
                initMenuConfigsFromJson(jsonArray);
            } catch (Exception e) {
                Log.e("DramaRecommendActivity", "解析菜单数据失败", e);
                // 如果解析失败，使用默认配置
                initDefaultMenuConfigs();
            }
        } else {
            // 如果没有传入菜单数据，使用默认配置
            initDefaultMenuConfigs();
        }
    }

    private void parseCollectData() {
        // The result is a JSON array of collection items, and each non-null object becomes one
        // NewVideoInfo. fastjson's getIntValue gives 0 for a missing key, so an item with no
        // "isEnd" counts as not finished. Only the value 1 marks it as finished.
        UIUtils.callbackH5ListenerWithResult("getCollectList", null, "获取收藏列表", result -> {
            if (result != null && !result.isEmpty()) {
                try {
                    mCollect = new ArrayList<>();
                    // 解析JSON数组并转换为JSONObject数组
                    JSONArray jsonArray = JSON.parseArray(result);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {
                            NewVideoInfo item = new NewVideoInfo();
                            item.setVideoId(obj.getIntValue("id"));
                            item.setTitle(obj.getString("name"));
                            item.setCoverImageUrl(obj.getString("cover"));
                            item.setTotalEpisodeNumber(obj.getIntValue("episodeNum"));
                            item.setEpisodeNumber(obj.getIntValue("currentEpisode"));
                            item.setDescription(obj.getString("introduce"));
                            item.setCategoryName(obj.getString("categoryName"));
                            item.setType(obj.getIntValue("type"));
                            item.setIsEnd(obj.getIntValue("isEnd") == 1);
                            item.setSubscript(obj.getIntValue("subscript"));
                            mCollect.add(item);
                        }
                    }
                    // 解析完成后重新设置 ViewPager
                    setupViewPager(initShareInfo());

                } catch (Exception e) {
                    Log.e("DramaRecommendActivity", "解析收藏数据失败", e);
                }
            } else {
                // 没有收藏数据时也需要设置 ViewPager
                setupViewPager(initShareInfo());
            }
        });
    }

    /**
     * Returns null when the "shareInfo" extra is missing, empty or not a valid JSON object, and
     * the adapter receives that null.
     */
    private JSONObject initShareInfo() {
        // 从Intent获取分享数据
        String shareData = getIntent().getStringExtra("shareInfo");
        if (shareData != null && !shareData.isEmpty()) {
            try {
                return JSON.parseObject(shareData);
            } catch (Exception e) {
                Log.e("DramaRecommendActivity", "解析分享信息失败", e);
                return null;
            }
        }
        return null;
    }

    private List<Integer> initLikeVideos() {
        // 从Intent获取点赞视频数据
        String likeData = getIntent().getStringExtra("likeVideos");
        if (likeData != null && !likeData.isEmpty()) {
            try {
                List<Integer> list = new ArrayList<>();
                JSONArray jsonArray = JSON.parseArray(likeData);
                for (int i = 0; i < jsonArray.size(); i++) {
                    list.add(jsonArray.getIntValue(i));
                }
                return list;
            } catch (Exception e) {
                Log.e("DramaRecommendActivity", "解析点赞数据失败", e);
                return new ArrayList<>();
            }
        }
        return null;
    }

    /**
     * Keeps the order of the incoming array and uses each element's "text" as the title. For
     * example, [{"text":"福利"},{"text":"其他"}] gives the 福利 icon for the first item, while the
     * unknown title falls through to the home icon.
     */
    private void initMenuConfigsFromJson(JSONArray jsonArray) {
        menuConfigs.clear();

        // 将JSONArray中的元素转换为List
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            objects.add(jsonArray.getJSONObject(i));
        }

        // 然后使用增强for循环遍历
        for (JSONObject obj : objects) {
            String title = obj.getString("text");
            int iconRes = getIconResourceByMenuType(title);

            menuConfigs.add(new MenuConfig(title, iconRes));
        }
    }

    /**
     * Five entries in a fixed order. Only the 首页 icon depends on review mode.
     */
    private void initDefaultMenuConfigs() {
        menuConfigs.clear();

        // 首页
        if (mShengheMode) {
            menuConfigs.add(new MenuConfig("首页", R.mipmap.menu_home_click_shenghe));
        }else {
            menuConfigs.add(new MenuConfig("首页", R.mipmap.menu_home_click));
        }
        // 剧场
        menuConfigs.add(new MenuConfig("剧场", R.mipmap.menu_juchang));

        // 福利
        menuConfigs.add(new MenuConfig("福利", R.mipmap.menu_fuli));

        // 追剧
        menuConfigs.add(new MenuConfig("追剧", R.mipmap.menu_shoucang));

        // 我的
        menuConfigs.add(new MenuConfig("我的", R.mipmap.menu_wode));
    }

    /**
     * Titles outside the four named cases, including 首页, get the home icon, which is the
     * review-mode variant when mShengheMode is set. A null title throws from the string switch.
     */
    private int getIconResourceByMenuType(String title) {
        switch (title) {
            case "福利":
                return R.mipmap.menu_fuli;
            case "追剧":
                return R.mipmap.menu_shoucang;
            case "剧场":
                return R.mipmap.menu_juchang;
            case "我的":
                return R.mipmap.menu_wode;
            case "首页":
            default:
                if (mShengheMode) {
                    return R.mipmap.menu_home_click_shenghe;
                }
                return R.mipmap.menu_home_click;
        }
    }

    private void setupViewPager(JSONObject shareInfo) {
        // 从Intent获取一键登录开关配置
        Intent intent = getIntent();

        // Defaults to 1 when the extra is missing. The WeChat share switch below is on only when
        // its extra is exactly 1.
        int openOneKeyLogin = intent.getIntExtra("openOneKeyLogin", 1);
        // 从Intent获取微信分享开关配置
        boolean isOpenWxShare = intent.getIntExtra("isOpenWxShare", 0) == 1;
        // 创建Fragment的适配器
        viewPagerAdapter = new DramaCollectMain(this, mCollect, shareInfo, openOneKeyLogin, isOpenWxShare,mShengheMode);
        // The recommendation page is then selected without animation, so the screen opens on index
        // 1.
        viewPager.setAdapter(viewPagerAdapter);

        // 默认显示推荐页面（索引为1）
        viewPager.setCurrentItem(1, false);

        // 监听页面切换
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // 如果离开剧场页，退出编辑模式
                if (position != 0) {
                    exitEditModeIfActive();
                }

                // Tab styling follows every page change, whether it comes from a swipe or from a
                // tab tap.
                updateTabUI(position);
            }
        });
    }

    private void setupTabClickListeners() {
        // A tab tap moves the pager with animation, and onPageSelected then updates the tab
        // styling.
        tabDrama.setOnClickListener(v -> {
            viewPager.setCurrentItem(0, true);
        });

        tabRecommend.setOnClickListener(v -> {
            viewPager.setCurrentItem(1, true);
        });

        // 编辑按钮点击事件
        tvEdit.setOnClickListener(v -> {
            // The edit button only acts while the collection page is shown. updateTabUI also hides
            // it on the other page.
            if (viewPager.getCurrentItem() == 0) {
                handleEditButtonClick();
            }
        });

        //搜索按钮
        tvSearch.setOnClickListener(v -> {
            // Asks the web side to open the search page, then closes this activity.
            CallbackWeb(0, "page", "toPage", Map.of("url", "/pages/adduanju/search"), "点击搜索");
            FinishActivity();
        });
    }

    /**
     * 处理编辑按钮点击
     */
    private void handleEditButtonClick() {
        // Does nothing until both the adapter and the collection fragment exist. After the
        // fragment toggles, the button text and edit bar are refreshed from the fragment's new
        // state.
        if (viewPagerAdapter != null) {
            DramaCollectList collectFragment = viewPagerAdapter.getDramaCollectListFragment();
            if (collectFragment != null) {
                collectFragment.toggleEditMode();
                updateEditModeUI();
            }
        }
    }

    /**
     * 同步收藏数据到 Activity 的 mCollect
     *
     * @param dataList 来自 Fragment 的数据
     */
    public void syncCollectData(List<NewVideoInfo> dataList) {
        // Stores a copy, so later in-place adds and removes on mCollect do not change the caller's
        // list. A null list becomes empty.
        if (dataList == null) {
            this.mCollect = new ArrayList<>();
        } else {
            this.mCollect = new ArrayList<>(dataList);
        }
    }

    /**
     * 更新编辑模式UI
     */
    public void updateEditModeUI() {
        // In edit mode the button reads 退出, the bar is shown and the delete button is reset to
        // half-transparent white (alpha 0x80). Otherwise the bar is hidden and the edit button's
        // visibility again follows mCollect.
        if (viewPagerAdapter != null) {
            DramaCollectList collectFragment = viewPagerAdapter.getDramaCollectListFragment();
            if (collectFragment != null && collectFragment.isEditMode()) {
                // 编辑模式：按钮显示"退出"，显示底部编辑栏
                tvEdit.setText("退出");
                editOperationBar.setVisibility(View.VISIBLE);

                // 更新删除按钮状态（初始为半透明白色）
                TextView btnDelete = findViewById(R.id.btn_delete);
                if (btnDelete != null) {
                    btnDelete.setTextColor(0x80FFFFFF); // 半透明白色
                }
            } else {
                // 非编辑模式：按钮显示"编辑"，隐藏底部编辑栏
                tvEdit.setText("编辑");
                editOperationBar.setVisibility(View.GONE);

                // 只在没有收藏数据时隐藏编辑按钮
                if (mCollect.isEmpty()) {
                    tvEdit.setVisibility(View.GONE);
                } else {
                    tvEdit.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 从播放页返回时刷新收藏数据
     */
    public void refreshCollectDataFromPlayPage() {
        // Posts refreshCollectData to the main looper 100 ms later rather than running it at once.
        Log.i("DramaRecommendActivity", "refreshCollectDataFromPlayPage: 从播放页返回，刷新收藏数据");

        // 延迟一小段时间后刷新
        new Handler(Looper.getMainLooper()).postDelayed(this::refreshCollectData, 100);
    }

    /**
     * 刷新收藏数据 - 智能刷新，只在数据变化时更新UI
     */
    private void refreshCollectData() {
        Log.i("DramaRecommendActivity", "refreshCollectData 刷新收藏数据");

        // Builds newCollect with the same field mapping as parseCollectData. It replaces mCollect
        // and updates the fragment only when isCollectDataChanged reports a difference, and it
        // refreshes the recommendation fragment for any non-empty result.
        UIUtils.callbackH5ListenerWithResult("getCollectList", null, "刷新收藏列表", result -> {
            if (result != null && !result.isEmpty()) {
                try {
                    List<NewVideoInfo> newCollect = new ArrayList<>();

                    // 解析JSON数组并转换为JSONObject数组
                    JSONArray jsonArray = JSON.parseArray(result);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {
                            NewVideoInfo item = new NewVideoInfo();
                            item.setVideoId(obj.getIntValue("id"));
                            item.setTitle(obj.getString("name"));
                            item.setCoverImageUrl(obj.getString("cover"));
                            item.setTotalEpisodeNumber(obj.getIntValue("episodeNum"));
                            item.setEpisodeNumber(obj.getIntValue("currentEpisode"));
                            item.setDescription(obj.getString("introduce"));
                            item.setCategoryName(obj.getString("categoryName"));
                            item.setType(obj.getIntValue("type"));
                            item.setIsEnd(obj.getIntValue("isEnd") == 1);
                            item.setSubscript(obj.getIntValue("subscript"));
                            newCollect.add(item);
                        }
                    }

                    // 检查数据是否发生变化
                    if (isCollectDataChanged(newCollect)) {
                        Log.i("DramaRecommendActivity", "收藏数据发生变化，更新UI。新数据量: "
                                + newCollect.size() + ", 原数据量: " + (mCollect != null ? mCollect.size() : 0));

                        // 更新数据
                        this.mCollect = newCollect;

                        // 更新Fragment中的数据
                        updateFragmentCollectData(newCollect);

                        // 更新UI状态（编辑按钮等）
                        runOnUiThread(() -> {
                            // The tab UI is refreshed only while the collection page is shown,
                            // because the other page hides the edit button anyway.
                            if (viewPager != null && viewPager.getCurrentItem() == 0) {
                                updateTabUI(0);
                            }
                        });
                    } else {
                        Log.d("DramaRecommendActivity", "收藏数据未发生变化，无需更新UI");
                    }

                    // 更新推荐数据
                    updateFragmentRecommend();

                } catch (Exception e) {
                    Log.e("DramaRecommendActivity", "刷新收藏数据失败", e);
                }
            } else {
                Log.i("DramaRecommendActivity", "收藏列表为空，清空本地数据");

                // 只有当之前有数据时才需要更新
                if (mCollect != null && !mCollect.isEmpty()) {
                    this.mCollect.clear();
                    updateFragmentCollectData(new ArrayList<>());

                    // 更新UI
                    runOnUiThread(() -> {
                        if (viewPager != null && viewPager.getCurrentItem() == 0) {
                            updateTabUI(0);
                        }
                    });
                }
            }
        });
    }

    /**
     * 检查收藏数据是否发生变化
     *
     * @param newData 新的收藏数据
     * @return 如果数据发生变化返回true，否则返回false
     */
    private boolean isCollectDataChanged(List<NewVideoInfo> newData) {
        // 如果两者都为空列表/null，则没有变化
        if ((mCollect == null || mCollect.isEmpty()) &&
                (newData == null || newData.isEmpty())) {
            // A null list and an empty list count as equal, so null against empty gives no change.
            return false;
        }

        // 如果其中一个为空而另一个不为空，则发生变化
        if (mCollect == null || mCollect.isEmpty() ||
                newData == null || newData.isEmpty()) {
            // After the previous check, reaching here means one side is empty and the other is
            // not.
            return true;
        }

        // 比较数据大小
        if (mCollect.size() != newData.size()) {
            return true;
        }

        // 逐项比较videoId（不考虑顺序）
        for (NewVideoInfo newItem : newData) {
            // Only videoId is compared and order is ignored. Title, episode and other fields can
            // change without this method reporting a change.
            boolean found = false;
            for (NewVideoInfo oldItem : mCollect) {
                if (oldItem.getVideoId() == newItem.getVideoId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true; // 找到不同的项目
            }
        }

        // 再次反向检查，确保没有遗漏
        for (NewVideoInfo oldItem : mCollect) {
            // The reverse pass looks for old ids missing from the new list. With duplicates, old
            // [1,1,2] and new [1,2,2] have the same size and every id is found both ways, so the
            // result is false.
            boolean found = false;
            for (NewVideoInfo newItem : newData) {
                if (newItem.getVideoId() == oldItem.getVideoId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
        }

        return false; // 数据没有变化
    }

    /**
     * 更新Fragment中的收藏数据
     *
     * @param newData 新的收藏数据
     */
    private void updateFragmentCollectData(List<NewVideoInfo> newData) {
        // Does nothing when the adapter or the collection fragment does not exist yet. mCollect
        // has already been replaced by then.
        if (viewPagerAdapter == null) return;

        DramaCollectList collectFragment = viewPagerAdapter.getDramaCollectListFragment();
        if (collectFragment != null) {
            Log.i("DramaRecommendActivity", "更新Fragment收藏数据，数量: " + newData.size());
            collectFragment.updateCollectData(newData);
        }
    }

    /**
     * 更新推荐数据
     */
    private void updateFragmentRecommend() {
        if (viewPagerAdapter == null) return;

        // Asks the recommendation fragment to refresh the current video's status.
        VideoRecommendFragment recommendFragment = viewPagerAdapter.getVideoRecommendFragment();
        if (recommendFragment != null) {
            recommendFragment.refreshCurrentVideoStatus();
        }
    }

    private void setupBottomMenu() {
        // 清除现有子视图
        bottomMenu.removeAllViews();

        // Removing the old views first means a repeat call rebuilds the menu instead of adding
        // items twice. There is one view per config, in list order.
        for (int i = 0; i < menuConfigs.size(); i++) {
            MenuConfig config = menuConfigs.get(i);
            View menuItem = createMenuItemView(config);
            bottomMenu.addView(menuItem);
        }
    }

    /**
     * 设置编辑操作栏
     */
    private void setupEditOperationBar() {
        // Both buttons only forward to the collection fragment. Select-all and delete logic lives
        // there.
        TextView btnSelectAll = findViewById(R.id.btn_select_all);
        TextView btnDelete = findViewById(R.id.btn_delete);

        btnSelectAll.setOnClickListener(v -> {
            if (viewPagerAdapter != null) {
                DramaCollectList collectFragment = viewPagerAdapter.getDramaCollectListFragment();
                if (collectFragment != null) {
                    collectFragment.handleSelectAllClick();
                }
            }
        });

        btnDelete.setOnClickListener(v -> {
            if (viewPagerAdapter != null) {
                DramaCollectList collectFragment = viewPagerAdapter.getDramaCollectListFragment();
                if (collectFragment != null) {
                    collectFragment.handleDeleteClick();
                }
            }
        });
    }

    /**
     * 如果剧场页处于编辑模式，退出编辑模式
     */
    private void exitEditModeIfActive() {
        // Acts only when the fragment is in edit mode, so switching pages outside edit mode leaves
        // the button text as it is.
        if (viewPagerAdapter != null) {
            DramaCollectList collectFragment = viewPagerAdapter.getDramaCollectListFragment();
            if (collectFragment != null && collectFragment.isEditMode()) {
                collectFragment.exitEditMode();
                updateEditModeUI();
            }
        }
    }

    private View createMenuItemView(MenuConfig config) {
        // The view is inflated with attachToRoot false because setupBottomMenu adds it to
        // bottomMenu itself.
        View menuItem = LayoutInflater.from(this).inflate(R.layout.bottom_menu_item, bottomMenu, false);

        ImageView icon = menuItem.findViewById(R.id.iv_menu_icon);
        TextView title = menuItem.findViewById(R.id.tv_menu_title);

        icon.setImageResource(config.getIconRes());
        title.setText(config.getTitle());

        // 设置选中状态（首页为选中状态）
        if (Objects.equals(config.getTitle(), "首页")) {
            title.setTextColor(0xFFFF4922);
        } else {
            title.setTextColor(0xFF807F80);
        }

        menuItem.setOnClickListener(v -> {
            handleMenuItemClick(config.getTitle());
        });

        return menuItem;
    }

    /**
     * 首页 returns without closing the screen. The four other known titles send a clickMenu message
     * with that title. A title outside these cases sends nothing but still closes the activity.
     */
    private void handleMenuItemClick(String title) {
        switch (title) {
            case "首页":
                // 首页本身，不需要跳转
                return;
            case "剧场":
                Log.d("DramaRecommendActivity", "点击剧场");
                CallbackWeb(0, "menu", "clickMenu", Map.of("menu", "剧场"), "点击剧场");
                break;
            case "福利":
                Log.d("DramaRecommendActivity", "点击福利");
                CallbackWeb(0, "menu", "clickMenu", Map.of("menu", "福利"), "点击福利");
                break;
            case "追剧":
                Log.d("DramaRecommendActivity", "点击追剧");
                CallbackWeb(0, "menu", "clickMenu", Map.of("menu", "追剧"), "点击追剧");
                break;
            case "我的":
                Log.d("DramaRecommendActivity", "点击我的");
                CallbackWeb(0, "menu", "clickMenu", Map.of("menu", "我的"), "点击我的");
                break;
        }
        // 关闭当前Activity，返回上一页面
        FinishActivity();
    }

    private void updateTabUI(int position) {
        // Position 0 styles the collection tab, and any other position styles the recommendation
        // tab.
        if (position == 0) {
            // 剧场页面选中
            tvDrama.setTextColor(0xFFFFFFFF);
            tvDrama.setTextSize(20);
            tvDrama.setTypeface(null, android.graphics.Typeface.BOLD);
            indicatorDrama.setVisibility(View.VISIBLE);

            tvRecommend.setTextColor(0x80FFFFFF);
            tvRecommend.setTextSize(18);
            tvRecommend.setTypeface(null, android.graphics.Typeface.NORMAL);
            indicatorRecommend.setVisibility(View.INVISIBLE);

            // 只在没有收藏数据时隐藏编辑按钮
            if (mCollect.isEmpty()) {
                tvEdit.setVisibility(View.GONE);
            } else {
                tvEdit.setVisibility(View.VISIBLE);
            }
            tvSearch.setVisibility(View.GONE);
            updateEditModeUI();
        } else {
            // 推荐页面选中
            tvRecommend.setTextColor(0xFFFFFFFF);
            tvRecommend.setTextSize(20);
            tvRecommend.setTypeface(null, android.graphics.Typeface.BOLD);
            indicatorRecommend.setVisibility(View.VISIBLE);

            tvDrama.setTextColor(0x80FFFFFF);
            tvDrama.setTextSize(18);
            tvDrama.setTypeface(null, android.graphics.Typeface.NORMAL);
            indicatorDrama.setVisibility(View.INVISIBLE);
            // On the recommendation page the edit button and edit bar are hidden without changing
            // the fragment's edit mode. Page changes call exitEditModeIfActive for that.
            tvEdit.setVisibility(View.GONE);
            tvSearch.setVisibility(View.VISIBLE);

            // 确保编辑操作栏隐藏
            editOperationBar.setVisibility(View.GONE);
        }
    }

    /**
     * 更新收藏列表（由Fragment调用）
     *
     * @param videoInfo   视频信息
     * @param isFavorited 是否收藏
     */
    public void updateCollectList(NewVideoInfo videoInfo, boolean isFavorited) {
        // Favoriting puts the video at the front of mCollect unless its videoId is already there.
        // Unfavoriting removes one matching entry. The fragment is then changed item by item, not
        // reloaded.
        Log.i("DramaRecommendActivity", "updateCollectList: " + videoInfo.getTitle() + ", 收藏状态: " + isFavorited);

        // 更新Activity层面的mCollect数据
        if (isFavorited) {
            if (!isVideoInCollectList(videoInfo.getVideoId())) {
                if (mCollect == null) {
                    mCollect = new ArrayList<>();
                }
                mCollect.add(0, videoInfo);
                Log.i("DramaRecommendActivity", "Activity添加到收藏列表: " + videoInfo.getTitle() +
                        ", 当前收藏总数: " + mCollect.size());
            }
        } else {
            removeVideoFromCollectList(videoInfo.getVideoId());
            Log.i("DramaRecommendActivity", "Activity从收藏列表移除: " + videoInfo.getTitle() +
                    ", 当前收藏总数: " + mCollect.size());
        }

        // 同步更新Fragment中的显示
        if (viewPagerAdapter != null) {
            DramaCollectList collectFragment = viewPagerAdapter.getDramaCollectListFragment();
            if (collectFragment != null) {
                if (isFavorited) {
                    collectFragment.addCollectItem(videoInfo);
                } else {
                    collectFragment.removeCollectItem(videoInfo.getVideoId());
                }
            } else {
                Log.w("DramaRecommendActivity", "Fragment还未创建，但Activity的mCollect数据已更新");
            }
        }

        // 更新页面UI状态
        runOnUiThread(() -> {
            // The tab UI is refreshed on the UI thread and only while the collection page is
            // shown, so the edit button can appear or disappear as the list becomes non-empty or
            // empty.
            if (viewPager.getCurrentItem() == 0) {
                updateTabUI(0);
            }
        });
    }

    /**
     * 检查视频是否在收藏列表 mCollect 中
     */
    public boolean isVideoInCollectList(int videoId) {
        // Linear scan by videoId. A null list means not collected.
        if (mCollect == null) return false;

        for (NewVideoInfo video : mCollect) {
            if (video.getVideoId() == videoId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从收藏列表 mCollect 移除视频
     */
    private void removeVideoFromCollectList(int videoId) {
        if (mCollect == null || mCollect.isEmpty()) return;

        // Scans from the end and stops at the first hit, so only the last matching entry is
        // removed. For example, ids [5,7,5] with 5 removed become [5,7].
        for (int i = mCollect.size() - 1; i >= 0; i--) {
            NewVideoInfo video = mCollect.get(i);
            if (video.getVideoId() == videoId) {
                mCollect.remove(i);
                Log.d("DramaRecommendActivity", "成功移除视频: " + video.getTitle());
                return;
            }
        }
    }

    /**
     * 关闭当前页面（返回上一层）
     */
    public void FinishActivity() {
        // The finish is posted 250 ms later on the main looper, so a CallbackWeb message sent just
        // before has time to be handled.
        Log.i("DramaRecommendActivity", "FinishActivity called");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.i("DramaRecommendActivity", "延迟200ms后执行退出");

            // super.finish is followed by overridePendingTransition(0, 0), so the activity closes
            // without a transition animation.
            super.finish(); // 调用父类的finish方法

            overridePendingTransition(0, 0);

        }, 250);
    }

    public void CallbackWeb(int code, String type, String func, Map<String, Object> map, String msg) {
        // 回调数据
        Log.i("DramaRecommendActivity", "callbackWeb 产生回调 code：" + code + "，type：" + type + "，func：" + func + "，map：" + map + "，msg：" + msg);
        // code and type appear only in the log. Only func, the map and msg reach the bridge, and a
        // null map is sent as an empty HashMap.
        UIUtils.callbackH5Listener(func, map == null ? new HashMap<>() : map, msg);
    }
}
