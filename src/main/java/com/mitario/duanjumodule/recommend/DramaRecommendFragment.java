/*
 * Shows a full-screen translucent dialog whose ViewPager2 holds two pages: the collected-drama
 * list at index 0 and recommendations at index 1. The options JSON from newInstance drives
 * anti-recording, the "shenghe" flag and the bottom menu entries. The collection list is requested
 * from the H5 layer through UIUtils, and the pager is built only when that reply arrives. The
 * shared list mCollect feeds the adapter, the collect-list fragment and the edit-button
 * visibility. It is replaced by refreshes, syncCollectData and updateCollectList, and those paths
 * push the new data to the child fragments. Options must be set before onCreateDialog and
 * onCreateView, because both read myOptions without a null check.
 */
package com.mitario.duanjumodule.recommend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.EldeTorTool;
import com.mitario.duanjumodule.SJWebViewManager;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Hosts the two-page pager and the bottom menu, and forwards edit, select-all and delete actions
 * to the collect-list fragment that the adapter exposes.
 */
public class DramaRecommendFragment extends DialogFragment {
    public FrameLayout mRootView;
    public Context mContext;
    public Activity mActivity;
    private ViewPager2 viewPager;
    private TextView tvDrama, tvRecommend, tvEdit;
    private ImageView tvSearch;
    private View indicatorDrama, indicatorRecommend;
    private View tabDrama, tabRecommend;
    private LinearLayout bottomMenu, editOperationBar;
    /**
     * Title and icon pairs for the bottom menu, filled either from "tabbarList" or from the fixed
     * defaults before setupBottomMenu builds the item views.
     */
    private final List<MenuConfig> menuConfigs = new ArrayList<>();
    /**
     * Local copy of the collection; updateTabUI and updateEditModeUI read it to decide whether the
     * edit button shows, so it must stay non-null while views exist.
     */
    private List<NewVideoInfo> mCollect = new ArrayList<>();
    private DramaCollectMain viewPagerAdapter;
    /**
     * Holds the most recently created instance for getCurrentInstance; each newInstance call
     * overwrites it and onDestroy sets it back to null.
     */
    private static DramaRecommendFragment mFragment;
    /**
     * Keys read from it here are "isAntiRecord", "shenghe", "tabbarList", "openOneKeyLogin" and
     * "shareInfo"; the whole object is also handed to the pager adapter.
     */
    private JSONObject myOptions;
    /**
     * True when "shenghe" equals 1; set in initViews and passed to the adapter when the pager is
     * built.
     */
    private boolean mShengheMode = false;

    private boolean isAntiRecord = false; // 是否开启防录频（录屏）模式 默认不开启

    /**
     * Stores the options twice: as a JSON string in the arguments, so onCreate can rebuild them
     * when the framework recreates the fragment with a null field, and directly through
     * setMyOptions for the normal path; null options store no argument.
     */
    public static DramaRecommendFragment newInstance(JSONObject myOptions) {
        Bundle args = new Bundle();
        if (myOptions != null) {
            args.putString("myOptions", myOptions.toJSONString());
        }
        mFragment = new DramaRecommendFragment();
        mFragment.setArguments(args);
        mFragment.setMyOptions(myOptions);
        return mFragment;
    }

    public static DramaRecommendFragment getCurrentInstance() {
        return mFragment;
    }

    /**
     * Re-parses the options from the arguments only when the field is still null, then caches the
     * host activity as both mActivity and mContext, which later build the Dialog and inflate the
     * menu items.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("NewMediaFragment", "onCreate: 进入了播放页");
        if (myOptions == null && getArguments() != null) {
            String savedOptions = getArguments().getString("myOptions");
            if (savedOptions != null) {
                myOptions = JSON.parseObject(savedOptions);
            }
        }
        mActivity = getActivity();
        mContext = mActivity;
    }

    /**
     * Builds a no-title, translucent dialog with a black background and transparent system bars,
     * adds FLAG_SECURE when "isAntiRecord" is 1, and routes back-key releases through
     * SJWebViewManager.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Log.i("NewMediaFragment", "onCreateDialog 进入播放器");
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        dialog.setCancelable(true); //是否可以按“返回键”消失
        dialog.setCanceledOnTouchOutside(false); //点击dialog外部是否消失

        // Only the exact value 1 enables the mode; a missing key reads as 0 through getIntValue,
        // so the mode stays off.
        isAntiRecord = myOptions.getIntValue("isAntiRecord") == 1;


        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            // Lays the content out behind the status and navigation bars, and the sticky immersive
            // flag brings swiped-in bars back to hidden.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            if (isAntiRecord) {
                Log.i("DramaRecommendFragment", "onCreateDialog: 开启防录频模式");
                // FLAG_SECURE stops the dialog window's content from appearing in screenshots and
                // screen recordings.
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }


        // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the transparent status and
        // navigation bar colours below to take effect.
        Objects.requireNonNull(dialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Changes the host activity's window rather than the dialog's, asking for dark status-bar
        // icons on a full-screen layout.
        mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled; returning true consumes it so the
                // dialog stays open, and false lets the cancelable dialog close as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return SJWebViewManager.canBack();
                }
                return false;
            }
        });
        return dialog;
    }

    /**
     * Keeps the screen on, inflates the layout and wires it up; the root of the layout must be a
     * FrameLayout because of the cast.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 防止手机息屏或退出应用时视频播放中断(设置屏幕常亮模式)
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i("NewMediaFragment", "onCreateView: 设置屏幕常亮模式");
        }

        mRootView = (FrameLayout) inflater.inflate(R.layout.activity_drama_recommend, container, false);

        // initViews must come first because every later step uses the view fields and
        // mShengheMode, and the menu must be parsed before setupBottomMenu reads menuConfigs.
        initViews();

        parseMenuData();
        // Starts the asynchronous collection request; the pager gets its adapter only inside that
        // callback, so right after this call viewPagerAdapter is still null.
        parseCollectData();

        setupTabClickListeners();
        setupBottomMenu();
        setupEditOperationBar();
        // Styles the recommend tab as selected to match setCurrentItem(1, false) in
        // setupViewPager, which fires no page callback because the callback is registered after
        // it.
        updateTabUI(1);

        return mRootView;
    }

    /**
     * Clears keep-screen-on on the host activity's window, and clears FLAG_SECURE on it too when
     * anti-recording was on, then drops the views, the pager adapter, the list, the contexts and
     * the static references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DramaRecommendFragment", "Activity销毁，释放所有资源");

        // 1. 清除窗口标志
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (isAntiRecord) { // 关闭防录屏模式
                    Log.i("DramaRecommendFragment", "onDestroy: 关闭防录频模式");
                    //恢复设置
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        }

        if (mRootView != null) {
            mRootView.removeAllViews();
            mRootView = null;
        }

        // Cleared unconditionally, so getCurrentInstance returns null until the next newInstance
        // call.
        mFragment = null;

        myOptions = null;

        // 释放ViewPager2资源
        if (viewPager != null) {
            viewPager.unregisterOnPageChangeCallback(null);
            viewPager.setAdapter(null);
            viewPager = null;
        }

        // 释放数据资源
        if (mCollect != null) {
            mCollect.clear();
            mCollect = null;
        }

        // 释放适配器
        if (viewPagerAdapter != null) {
            viewPagerAdapter = null;
        }

        // 清空Context引用
        if (mContext != null) {
            mContext = null;
        }
        if (mActivity != null) {
            mActivity = null;
        }
        // The global reference held by EldeTorTool is cleared only when it still points at this
        // fragment.
        if (EldeTorTool.mDramaRecommendFragment == this) {
            EldeTorTool.mDramaRecommendFragment = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("DramaRecommendFragment", "onResume 应用回到前台时的逻辑 InstanceState");
    }

    /**
     * Reads the "shenghe" flag and looks up every view the fragment uses; the layout must contain
     * all of these ids.
     */
    private void initViews() {
        mShengheMode = myOptions.getIntValue("shenghe") == 1; // 是否开启审核模式


        viewPager = mRootView.findViewById(R.id.view_pager);
        tvDrama = mRootView.findViewById(R.id.tv_drama);
        tvRecommend = mRootView.findViewById(R.id.tv_recommend);
        tvEdit = mRootView.findViewById(R.id.tv_edit);
        tvSearch = mRootView.findViewById(R.id.tv_search);
        indicatorDrama = mRootView.findViewById(R.id.indicator_drama);
        indicatorRecommend = mRootView.findViewById(R.id.indicator_recommend);
        tabDrama = mRootView.findViewById(R.id.tab_drama);
        tabRecommend = mRootView.findViewById(R.id.tab_recommend);
        bottomMenu = mRootView.findViewById(R.id.bottom_menu);
        editOperationBar = mRootView.findViewById(R.id.edit_operation_bar);
    }

    /**
     * 解析菜单数据
     */
    private void parseMenuData() {
        // Any exception falls back to the defaults; for example a missing "tabbarList" makes
        // tabList null, so tabList.size() throws, and the catch installs the five fixed entries.
        try {
            // 优先使用传入的菜单数据
            JSONArray tabList = myOptions.getJSONArray("tabbarList");
            initMenuConfigsFromJson(tabList);
        } catch (Exception e) {
            Log.e("DramaRecommendFragment", "解析菜单数据失败", e);
            // 使用默认菜单配置
            initDefaultMenuConfigs();
        }
    }

    /**
     * 解析追剧数据
     */
    private void parseCollectData() {
        //  通过js 获取收藏列表
        UIUtils.callbackH5ListenerWithResult("getCollectList", null, "获取收藏列表", (json) -> {
            // An empty or missing reply leaves mCollect as its initial empty list and still sets
            // up the pager.
            if (json == null || json.isEmpty()) {
                setupViewPager();
                return;
            }
            try {
                // A new list replaces the field, so a failure partway through keeps the entries
                // parsed so far, and the pager is still built with them.
                mCollect = new ArrayList<>();
                //  json 转为 List<NewVideoInfo>
                JSONArray jsonArray = JSON.parseArray(json);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Null array elements are skipped instead of producing empty entries.
                    if (jsonObject == null) continue;

                    NewVideoInfo videoInfo = new NewVideoInfo();
                    // Missing numeric keys become 0 through getIntValue, and missing string keys
                    // become null.
                    videoInfo.setVideoId(jsonObject.getIntValue("id"));
                    videoInfo.setTitle(jsonObject.getString("name"));
                    videoInfo.setCoverImageUrl(jsonObject.getString("cover"));
                    videoInfo.setTotalEpisodeNumber(jsonObject.getIntValue("episodeNum"));

                    videoInfo.setEpisodeNumber(jsonObject.getIntValue("currentEpisode"));

                    videoInfo.setDescription(jsonObject.getString("introduce"));
                    videoInfo.setCategoryName(jsonObject.getString("categoryName"));
                    videoInfo.setType(jsonObject.getIntValue("type"));

                    // Only "isEnd" equal to 1 marks the drama as finished; any other value,
                    // including a missing key, means false.
                    videoInfo.setIsEnd(jsonObject.getIntValue("isEnd") == 1);
                    videoInfo.setSubscript(jsonObject.getIntValue("subscript"));
                    mCollect.add(videoInfo);
                }

            } catch (Exception e) {
                Log.e("DramaRecommendFragment", "解析收藏数据失败", e);
            }
            // Runs on both success and failure, so the pager is built once for each reply to the
            // request.
            setupViewPager();
        });
    }

    /**
     * 从 JSON 数组初始化菜单配置
     *
     * @param tabList JSON数组，包含菜单数据
     */
    private void initMenuConfigsFromJson(JSONArray tabList) {
        // Rebuilds the list in array order; an element without "text" passes null to the icon
        // switch, which throws and sends parseMenuData to the default menu.
        menuConfigs.clear();

        List<JSONObject> jsonList = new ArrayList<>();
        for (int i = 0; i < tabList.size(); i++) {
            jsonList.add(tabList.getJSONObject(i));
        }

        for (JSONObject json : jsonList) {
            String title = json.getString("text");
            int iconRes = getIconResourceByMenuType(title);
            menuConfigs.add(new MenuConfig(title, iconRes));
        }
    }

    /**
     * 初始化默认菜单配置
     */
    private void initDefaultMenuConfigs() {
        // Five fixed entries, matching the titles that getIconResourceByMenuType and
        // handleMenuItemClick recognise.
        menuConfigs.clear();
        menuConfigs.add(new MenuConfig("首页", R.mipmap.menu_home_click));
        menuConfigs.add(new MenuConfig("剧场", R.mipmap.menu_juchang));
        menuConfigs.add(new MenuConfig("福利", R.mipmap.menu_fuli));
        menuConfigs.add(new MenuConfig("追剧", R.mipmap.menu_shoucang));
        menuConfigs.add(new MenuConfig("我的", R.mipmap.menu_wode));
    }

    /**
     * 根据菜单类型获取对应的图标资源
     *
     * @param menuType 菜单类型
     * @return 图标资源ID
     */
    private int getIconResourceByMenuType(String menuType) {
        // A switch on a null String throws NullPointerException; any unknown title gets the home
        // icon.
        switch (menuType) {
            case "首页":
                return R.mipmap.menu_home_click;
            case "剧场":
                return R.mipmap.menu_juchang;
            case "福利":
                return R.mipmap.menu_fuli;
            case "追剧":
                return R.mipmap.menu_shoucang;
            case "我的":
                return R.mipmap.menu_wode;
            default:
                return R.mipmap.menu_home_click;
        }
    }

    /**
     * Builds the adapter around the current mCollect reference and opens on the recommend page
     * without animation; the callback registered afterwards restyles the tabs on every later page
     * change.
     */
    private void setupViewPager() {
        // 分享的信息说明
        JSONObject unused = myOptions.getJSONObject("shareInfo");
        int openOneKeyLogin = myOptions.getIntValue("openOneKeyLogin");
        // 创建ViewPager适配器，传递JSON配置数据
        viewPagerAdapter = new DramaCollectMain(this, mCollect, myOptions, mShengheMode);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(1, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Leaving the collect page, for example swiping from 0 to 1, ends any active edit
                // mode first; then updateTabUI hides the edit button, which updateEditModeUI may
                // have just made visible.
                if (position != 0) {
                    //  退出编辑模式
                    exitEditModeIfActive();
                }
                updateTabUI(position);
            }
        });
    }

    /**
     * The tab clicks only move the pager, and the page callback restyles the tabs; the edit button
     * acts only while page 0 is showing.
     */
    private void setupTabClickListeners() {
        tabDrama.setOnClickListener(v -> {
            viewPager.setCurrentItem(0, true);
        });

        tabRecommend.setOnClickListener(v -> {
            viewPager.setCurrentItem(1, true);
        });

        // 编辑按钮
        tvEdit.setOnClickListener(v -> {
            if (viewPager.getCurrentItem() == 0) { // 追剧模块
                handleEditButtonClick();
            }
        });

        // 搜索
        tvSearch.setOnClickListener(v -> {
            // Opens the search page in the H5 layer by passing its route in the "url" parameter.
            CallbackWeb(0, "page", "toPage", Map.of("url", "/pages/adduanju/search"), "点击搜索");
        });
    }

    /**
     * 处理编辑按钮点击
     */
    private void handleEditButtonClick() {
        // Does nothing while the adapter or the collect fragment is not yet created; otherwise it
        // toggles edit mode and then syncs the button label and the operation bar.
        DramaCollectList recyclerFragment = null;
        if (viewPagerAdapter != null) {
            recyclerFragment = viewPagerAdapter.getDramaCollectListFragment();
        }

        if (recyclerFragment != null) {
            recyclerFragment.toggleEditMode(); // 切换编辑模式
            updateEditModeUI(); // 更新UI显示
        }
    }

    /**
     * 同步收藏数据到本地 mCollect
     *
     * @param collectList 传入的最新收藏列表，为 null 时置为空列表
     */
    public void syncCollectData(List<NewVideoInfo> collectList) {
        // A null argument becomes an empty list; otherwise the items are copied into a new list,
        // which replaces the reference without pushing it to the adapter or refreshing any UI.
        if (collectList == null) {
            mCollect = new ArrayList<>();
        } else {
            mCollect = new ArrayList<>(collectList); // 复制传入的 collectList
        }
    }

    /**
     * Returns the live list itself, not a copy, and after onDestroy it returns null.
     */
    public List<NewVideoInfo> getCollectList() {
        return mCollect;
    }

    /**
     * In edit mode the button reads "退出", the bar is shown and the delete button is dimmed to 50%
     * white (alpha 0x80); otherwise the bar is hidden and the edit button shows only when mCollect
     * has items.
     */
    public void updateEditModeUI() {
        if (viewPagerAdapter == null) {
            return;
        }

        // 更新编辑按钮状态
        DramaCollectList recyclerFragment = null;
        if (viewPagerAdapter != null) {
            recyclerFragment = viewPagerAdapter.getDramaCollectListFragment();
        }

        if (recyclerFragment != null && recyclerFragment.isEditMode()) {
            tvEdit.setText("退出");
            editOperationBar.setVisibility(View.VISIBLE);

            // 更新删除按钮状态
            TextView btnDelete = mRootView.findViewById(R.id.btn_delete);
            if (btnDelete != null) {
                btnDelete.setTextColor(0x80FFFFFF);
            }
        } else {
            tvEdit.setText("编辑");
            editOperationBar.setVisibility(View.GONE);
            if (mCollect.isEmpty()) {
                tvEdit.setVisibility(View.GONE);
            } else {
                tvEdit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 从播放页返回时刷新收藏数据
     */
    public void refreshCollectDataFromPlayPage() {
        // Waits 100 ms on the main looper before requesting fresh data.
        Log.i("DramaRecommendFragment", "refreshCollectDataFromPlayPage: 从播放页返回，刷新收藏数据");

        // 延迟一小段时间后刷新
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            refreshCollectData();
        }, 100);
    }

    /**
     * 刷新收藏列表数据，确保与观看进度同步
     */
    private void refreshCollectData() {
        // Asks the H5 layer for the list again and updates the children only when the videos or
        // watch progress changed; the recommend page refreshes after every successful parse.
        Log.i("DramaRecommendFragment", "refreshCollectData 刷新收藏数据");
        UIUtils.callbackH5ListenerWithResult("getCollectList", null, "刷新收藏列表", (json) -> {
            if (json == null || json.isEmpty()) {
                Log.i("DramaRecommendFragment", "收藏列表为空，清空本地数据");
                // An empty reply clears a non-empty local list and pushes an empty list to the
                // children; if the list was already empty nothing happens, and the recommend
                // refresh below is skipped in both cases.
                if (mCollect != null && !mCollect.isEmpty()) {
                    mCollect.clear();
                    updateFragmentCollectData(new ArrayList<>());
                    // 更新tab UI
                    if (viewPager != null && viewPager.getCurrentItem() == 0) {
                        updateTabUI(0);
                    }
                }
                return;
            }

            try {
                // Parsing into a separate list leaves mCollect untouched when the reply fails to
                // parse.
                List<NewVideoInfo> newCollectList = new ArrayList<>();
                //  json 转为 List<NewVideoInfo>
                JSONArray jsonArray = JSON.parseArray(json);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject == null) continue;

                    Log.i("DramaRecommendFragment", "刷新收藏数据: " + jsonObject.getString("name") + ", 观看到: " + jsonObject.getIntValue("currentEpisode"));

                    NewVideoInfo videoInfo = new NewVideoInfo();
                    videoInfo.setVideoId(jsonObject.getIntValue("id"));
                    videoInfo.setTitle(jsonObject.getString("name"));
                    videoInfo.setCoverImageUrl(jsonObject.getString("cover"));
                    videoInfo.setTotalEpisodeNumber(jsonObject.getIntValue("episodeNum"));

                    videoInfo.setEpisodeNumber(jsonObject.getIntValue("currentEpisode"));

                    videoInfo.setDescription(jsonObject.getString("introduce"));
                    videoInfo.setCategoryName(jsonObject.getString("categoryName"));
                    videoInfo.setType(jsonObject.getIntValue("type"));

                    videoInfo.setIsEnd(jsonObject.getIntValue("isEnd") == 1);
                    videoInfo.setSubscript(jsonObject.getIntValue("subscript"));
                    newCollectList.add(videoInfo);
                }

                // 检查数据是否发生变化
                if (isCollectDataChanged(newCollectList)) {
                    Log.i("DramaRecommendFragment", "收藏数据发生变化，更新UI。新数据量: " + newCollectList.size() + ", 原数据量: " + (mCollect != null ? mCollect.size() : 0));
                    mCollect = newCollectList;
                    updateFragmentCollectData(newCollectList);

                    // 更新tab UI（因为可能切换了空状态）
                    if (viewPager != null && viewPager.getCurrentItem() == 0) {
                        // Restyling page 0 can switch the edit button between shown and hidden
                        // when the list goes from empty to non-empty or back.
                        updateTabUI(0);
                    }
                } else {
                    Log.d("DramaRecommendFragment", "收藏数据未发生变化，无需更新UI");
                }

                updateFragmentRecommend();
            } catch (Exception e) {
                Log.e("DramaRecommendFragment", "刷新收藏数据失败", e);
            }
        });
    }

    /**
     * 检查收藏数据是否发生实质性变化
     */
    private boolean isCollectDataChanged(List<NewVideoInfo> newCollectList) {
        // Compares only the set of video ids and their episode numbers, so order, title and cover
        // changes count as unchanged; an empty old list counts as changed only when the new one
        // has items.
        if (mCollect == null || mCollect.isEmpty()) {
            return newCollectList != null && !newCollectList.isEmpty();
        }

        if (newCollectList == null || newCollectList.isEmpty()) {
            return true;
        }

        // 检查列表长度
        if (mCollect.size() != newCollectList.size()) {
            Log.i("DramaRecommendFragment", "收藏列表数量发生变化: 原=" + mCollect.size() + ", 新=" + newCollectList.size());
            return true;
        }

        // 创建videoId到episodeNumber的映射，便于快速查找
        java.util.Map<Integer, Integer> currentMap = new java.util.HashMap<>();
        for (NewVideoInfo video : mCollect) {
            currentMap.put(video.getVideoId(), video.getEpisodeNumber());
        }

        // 检查每个视频的观看进度是否发生变化
        for (NewVideoInfo newVideo : newCollectList) {
            Integer currentEpisode = currentMap.get(newVideo.getVideoId());

            if (currentEpisode == null) {
                // 有新视频加入收藏
                Log.i("DramaRecommendFragment", "发现新收藏的视频: " + newVideo.getTitle());
                return true;
            }

            if (currentEpisode != newVideo.getEpisodeNumber()) {
                Log.i("DramaRecommendFragment", "视频观看进度发生变化: " + newVideo.getTitle() + ", 原集数: " + currentEpisode + ", 新集数: " + newVideo.getEpisodeNumber());
                return true;
            }

            // 从映射中移除已检查的项
            currentMap.remove(newVideo.getVideoId());
        }

        // 检查是否有视频被移除
        if (!currentMap.isEmpty()) {
            for (java.util.Map.Entry<Integer, Integer> entry : currentMap.entrySet()) {
                Log.i("DramaRecommendFragment", "视频被从收藏中移除: videoId=" + entry.getKey());
            }
            return true;
        }

        Log.d("DramaRecommendFragment", "收藏数据未发生变化");
        return false;
    }

    /**
     * 更新Fragment的收藏数据
     */
    private void updateFragmentCollectData(List<NewVideoInfo> newCollectList) {
        // Both call sites pass lists with the same content as mCollect: the cleared mCollect with
        // a fresh empty list, or mCollect just set to newCollectList.
        if (viewPagerAdapter != null) {
            DramaCollectList dramaCollectListFragment = viewPagerAdapter.getDramaCollectListFragment();
            viewPagerAdapter.updateCollectList(mCollect);
            if (dramaCollectListFragment != null) {
                Log.i("DramaRecommendFragment", "更新Fragment收藏数据，数量: " + newCollectList.size());
                dramaCollectListFragment.updateCollectData(newCollectList);
            }
        }
    }

    /**
     * Asks the recommend page, if it exists, to re-check the status of its current video.
     */
    private void updateFragmentRecommend() {
        if (viewPagerAdapter != null) {
            VideoRecommendFragment videoRecommendFragment = viewPagerAdapter.getVideoRecommendFragment();
            if (videoRecommendFragment != null) {
                videoRecommendFragment.refreshCurrentVideoStatus();
            }
        }
    }

    /**
     * Clears existing items first, so a repeated call does not duplicate the menu.
     */
    private void setupBottomMenu() {
        bottomMenu.removeAllViews();
        for (int i = 0; i < menuConfigs.size(); i++) {
            View menuItem = createMenuItemView(menuConfigs.get(i));
            bottomMenu.addView(menuItem);
        }
    }

    /**
     * Both buttons forward to the collect-list fragment and do nothing while it has not been
     * created.
     */
    private void setupEditOperationBar() {
        TextView btnSelectAll = mRootView.findViewById(R.id.btn_select_all);
        TextView btnDelete = mRootView.findViewById(R.id.btn_delete);

        btnSelectAll.setOnClickListener(v -> {
            DramaCollectList dramaCollectListFragment = null;
            if (viewPagerAdapter != null) {
                dramaCollectListFragment = viewPagerAdapter.getDramaCollectListFragment();
            }
            if (dramaCollectListFragment != null) {
                dramaCollectListFragment.handleSelectAllClick();
            }
        });
        btnDelete.setOnClickListener(v -> {
            DramaCollectList dramaCollectListFragment = null;
            if (viewPagerAdapter != null) {
                dramaCollectListFragment = viewPagerAdapter.getDramaCollectListFragment();
            }
            if (dramaCollectListFragment != null) {
                dramaCollectListFragment.handleDeleteClick();
            }
        });
    }

    /**
     * 退出编辑模式(如果处于编辑模式)
     */
    private void exitEditModeIfActive() {
        // Leaves edit mode only when it is active, then updates the label and the bar to match.
        DramaCollectList fragment = null;
        if (viewPagerAdapter != null) {
            fragment = viewPagerAdapter.getDramaCollectListFragment();
        }
        if (fragment != null && fragment.isEditMode()) {
            fragment.exitEditMode();
            updateEditModeUI();
        }
    }


    private View createMenuItemView(MenuConfig config) {
        // Inflates with bottomMenu as parent to get its layout params but does not attach, because
        // setupBottomMenu adds the view itself.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.bottom_menu_item, bottomMenu, false);

        ImageView icon = itemView.findViewById(R.id.iv_menu_icon);
        TextView title = itemView.findViewById(R.id.tv_menu_title);

        icon.setImageResource(config.getIconRes());
        title.setText(config.getTitle());
        // 当前为首页
        if (Objects.equals(config.getTitle(), "首页")) {
            title.setTextColor(0xFFFF4922); // 设置选中颜色
        } else {
            title.setTextColor(0xFF808080); // 默认颜色
        }

        itemView.setOnClickListener(v -> handleMenuItemClick(config.getTitle()));

        return itemView;
    }

    /**
     * "首页" does nothing; the four other known titles notify the H5 layer with the menu name and
     * then close the dialog after 100 ms, and an unknown title only closes it.
     */
    private void handleMenuItemClick(String title) {
        switch (title) {
            case "首页":
                break;
            case "剧场":
                Log.d("DramaRecommendFragment", "点击剧场");
                CallbackWeb(0, "menu", "clickMenu", Map.of("menu", "剧场"), "点击剧场");
                FinishActivity(false);
                break;
            case "福利":
                Log.d("DramaRecommendFragment", "点击福利");
                CallbackWeb(0, "menu", "clickMenu", Map.of("menu", "福利"), "点击福利");
                FinishActivity(false);
                break;
            case "追剧":
                Log.d("DramaRecommendFragment", "点击追剧");
                CallbackWeb(0, "menu", "clickMenu", Map.of("menu", "追剧"), "点击追剧");
                FinishActivity(false);
                break;
            case "我的":
                Log.d("DramaRecommendFragment", "点击我的");

                CallbackWeb(0, "menu", "clickMenu", Map.of("menu", "我的"), "点击我的");
                FinishActivity(false);
                break;
            default:
                FinishActivity(false);
                break;
        }
    }

    /**
     * Position 0 styles the collect tab as selected (white, 20sp, bold, indicator shown) and the
     * other at 50% white and 18sp; any other position does the reverse.
     */
    private void updateTabUI(int position) {
        if (position == 0) {
            tvDrama.setTextColor(0xFFFFFFFF);
            tvDrama.setTextSize(20);
            tvDrama.setTypeface(null, Typeface.BOLD);
            indicatorDrama.setVisibility(View.VISIBLE);

            tvRecommend.setTextColor(0x80FFFFFF);
            tvRecommend.setTextSize(18);
            tvRecommend.setTypeface(null, Typeface.NORMAL);
            indicatorRecommend.setVisibility(View.INVISIBLE);

            // The edit button shows only for a non-empty list; updateEditModeUI then sets its
            // label and the operation bar.
            if (mCollect.isEmpty()) {
                tvEdit.setVisibility(View.GONE);
            } else {
                tvEdit.setVisibility(View.VISIBLE);
            }

            tvSearch.setVisibility(View.GONE);
            updateEditModeUI();
        } else {
            tvRecommend.setTextColor(0xFFFFFFFF);
            tvRecommend.setTextSize(20);
            tvRecommend.setTypeface(null, Typeface.BOLD);
            indicatorRecommend.setVisibility(View.VISIBLE);

            tvDrama.setTextColor(0x80FFFFFF);
            tvDrama.setTextSize(18);
            tvDrama.setTypeface(null, Typeface.NORMAL);
            indicatorDrama.setVisibility(View.INVISIBLE);

            // The edit button and the operation bar belong only to the collect page, and the
            // search button only to the recommend page.
            tvEdit.setVisibility(View.GONE);
            tvSearch.setVisibility(View.VISIBLE);
            editOperationBar.setVisibility(View.GONE);
        }
    }

    /**
     * 更新收藏列表中的视频状态
     * 当用户在播放页收藏或取消收藏视频时调用
     *
     * @param newVideo 更新后的视频信息
     * @param isCollected 是否收藏
     */
    public void updateCollectList(NewVideoInfo newVideo, boolean isCollected) {
        // 1. 更新Activity的dramaCollectList数据
        Log.i("DramaRecommendFragment", "updateCollectList: " + newVideo.getTitle() + ", 收藏状态: " + isCollected);
        // Collecting inserts the video at the front unless its id is already present, for example
        // adding id 7 to [3, 5] gives [7, 3, 5]; uncollecting removes it by id; the collect
        // fragment is then told about the single change.
        if (isCollected) {
            // 收藏的 且之前没有收藏过相同的内容
            if (!isVideoInCollectList(newVideo.getVideoId())) {
                if (mCollect == null) {
                    mCollect = new ArrayList<>();
                }
                mCollect.add(0, newVideo);
                Log.i("DramaRecommendFragment", "Activity添加到收藏列表: " + newVideo.getTitle() + ", 当前收藏总数: " + mCollect.size());
            }
            if (viewPagerAdapter != null) {
                viewPagerAdapter.updateCollectList(mCollect);
            }
        } else {
            // 取消收藏，从列表中移除
            removeVideoFromCollectList(newVideo.getVideoId());
            Log.i("DramaRecommendFragment", "Activity从收藏列表移除: " + newVideo.getTitle() + ", 当前收藏总数: " + mCollect.size());
        }

        // 2. 直接更新Fragment的收藏列表
        if (viewPagerAdapter != null) {
            DramaCollectList recyclerFragment = viewPagerAdapter.getDramaCollectListFragment();
            if (recyclerFragment != null) {
                if (isCollected) {
                    // 收藏，通知Fragment添加
                    recyclerFragment.addCollectItem(newVideo);
                } else {
                    // 取消收藏，通知Fragment移除
                    recyclerFragment.removeCollectItem(newVideo.getVideoId());
                }
            } else {
                Log.w("DramaRecommendFragment", "Fragment还未创建，但Activity的mCollect数据已更新");
            }
        }

        // 3. 更新UI状态
        if (viewPager.getCurrentItem() == 0) {
            updateTabUI(0);
        }
    }

    /**
     * 检查视频是否已存在于收藏列表中
     *
     * @param videoId 视频ID
     * @return true表示已存在，false表示不存在
     */
    public boolean isVideoInCollectList(int videoId) {
        // Linear scan by video id; a null list counts as not found.
        if (mCollect == null) {
            return false;
        }
        for (NewVideoInfo item : mCollect) {
            if (item.getVideoId() == videoId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从收藏列表中移除视频
     *
     * @param videoId 要移除的视频ID
     */
    private void removeVideoFromCollectList(int videoId) {
        // Stops at the first match found from the end, so with duplicate ids only the last
        // occurrence is removed.
        if (mCollect == null || mCollect.isEmpty()) {
            return;
        }

        // 遍历收藏列表 从后往前遍历 避免删除后索引发生偏移
        for (int i = mCollect.size() - 1; i >= 0; i--) {
            NewVideoInfo item = mCollect.get(i);
            if (item.getVideoId() == videoId) {
                mCollect.remove(i);
                Log.d("DramaRecommendFragment", "成功移除视频: " + item.getTitle());
                break;
            }
        }
    }

    /**
     * 关闭对话框
     * @param immediately 是否立即关闭
     */
    public void FinishActivity(boolean immediately) {
        // The menu handlers call this with false right after sending their H5 notification, so the
        // dialog closes 100 ms later on the main looper.
        Log.i("DramaRecommendFragment", "FinishActivity called");
        if (immediately) {
            // 立即关闭对话框
            dismiss();
        } else {
            // 延迟100ms后关闭对话框
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.i("DramaRecommendFragment", "延迟200ms后执行退出");
                dismiss();
            }, 100);
        }
    }

    /**
     * Replaces the options reference; only reads made afterwards, such as in onCreateDialog and
     * initViews, see the new value.
     */
    public void setMyOptions(JSONObject options) {
        myOptions = options;
    }

    /**
     * 回调H5
     *
     * @param code:状态码
     * @param type:类型
     * @param func:调用的js方法
     * @param map:传递参数
     * @param msg:描述信息
     */
    public void CallbackWeb(int code, String type, String func, Map<String, Object> map, String msg) {
        // Code and type are only logged; the function name, the parameters and the message go to
        // the H5 listener, and a null map is replaced by an empty HashMap.
        Log.i("DramaRecommendFragment", "callbackWeb 产生回调 code：" + code + "，type：" + type + "，func：" + func + "，map：" + map + "，msg：" + msg);
        UIUtils.callbackH5Listener(func, map == null ? new HashMap<>() : map, msg);
    }
}
