/*
 * Shows the saved dramas as a three-column grid inside a parent DramaRecommendFragment, and
 * switches between that grid and an empty layout depending on whether the held list mCollect has
 * items. Item taps and the go-to-theater button are reported to the web layer through the parent's
 * CallbackWeb. In edit mode the parent's select-all and delete buttons drive selection in the
 * DramaCollectItem adapter. Deleting asks for confirmation, sends the chosen video ids out,
 * rebuilds mCollect without the selected positions and hands the new list back to the parent.
 * addCollectItem, removeCollectItem and updateCollectData change mCollect from outside, and they
 * only update the screen once onViewCreated has created the views and the adapter.
 */
package com.mitario.duanjumodule.recommend;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 短剧收藏列表Fragment
 */
public class DramaCollectList extends Fragment {

    /**
     * Set in onViewCreated to the parent fragment that hosts this page, so it can be null; every
     * callback that uses it checks for null first.
     */
    private DramaRecommendFragment mDramaRecommendFragment;
    private RecyclerView recyclerView;
    private DramaCollectItem adapter;
    private View emptyLayout;

    /**
     * True for a page the system re-creates through the no-argument constructor. Such a page is
     * built before its parent has read the list again, and no list is handed to it.
     */
    private boolean mTakesParentList;

    public DramaCollectList() {
        mTakesParentList = true;
    }

    private List<NewVideoInfo> mCollect = null;

    /**
     * Only this constructor fills mCollect. A fragment built with the no-argument constructor
     * takes its parent's list in onResume.
     */
    public DramaCollectList(List<NewVideoInfo> collect) {
        mCollect = collect;
    }
    
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_drama_collect_list, container, false);
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getParentFragment returns null when this fragment is not nested, and the null passes
        // through the cast unchanged. A parent of any other type makes this cast throw a
        // ClassCastException.
        mDramaRecommendFragment = (DramaRecommendFragment) getParentFragment();
        // Order matters: the views must be found before the adapter is attached to the
        // RecyclerView, and the adapter must exist before loadData gives it the list through
        // showDataView.
        initViews(view);
        setupRecyclerView();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fragment built without a list refreshes from the parent, and it does so on every
        // resume. A fragment given a list keeps that list.
        if (mTakesParentList && mDramaRecommendFragment != null) {
            updateCollectData(mDramaRecommendFragment.getCollectList());
        }
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyLayout = view.findViewById(R.id.empty_layout);
        View btnGoTheater = view.findViewById(R.id.btn_go_theater);
        // Reports a click on the theater menu to the web layer, then asks the parent to finish its
        // activity, passing false.
        btnGoTheater.setOnClickListener(v -> {
            if (mDramaRecommendFragment==null)                return;
            mDramaRecommendFragment.CallbackWeb(0,"menu","clickMenu",Map.of("menu","剧场"),"点击去剧场");
            mDramaRecommendFragment.FinishActivity(false);
        });
    }

    private void setupRecyclerView() {
        // Shows three cards per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DramaCollectItem();


        adapter.setOnItemClickListener(new DramaCollectItem.OnItemClickListener() {
            @Override
            public void onItemClick(int position, NewVideoInfo item) {
                if (mDramaRecommendFragment==null)                return;
                Map<String, Object> param = new HashMap<>();
                param.put("videoId", item.getVideoId());
                // episodeId is always sent as 0, and currentIndex carries the item's own episode
                // number.
                param.put("episodeId", 0);
                param.put("currentIndex", item.getEpisodeNumber());
                mDramaRecommendFragment.CallbackWeb(0,"menu","goPlay",param,"去看剧"+item.getTitle());
            }

            @Override
            public void onEditModeItemClick(int position, boolean isSelected) {
                // Each selection toggle in edit mode refreshes the parent's select-all label and
                // the delete button's color.
                updateSelectAllButtonText();
            }
        });
        
        recyclerView.setAdapter(adapter);
    }

    private boolean isEditMode = false;
    
    public void toggleEditMode() {
        // The flag flips even when the adapter is still null. Only entering edit mode refreshes
        // the parent's buttons to match the current selection.
        isEditMode = !isEditMode;
        if (isEditMode) {
            if (adapter != null) {
                adapter.setEditMode(true);
                updateSelectAllButtonText();
            }
        } else {
            if (adapter != null) {
                adapter.setEditMode(false);
            }
        }
    }

    public void exitEditMode() {
        isEditMode = false;
        if (adapter != null) {
            adapter.setEditMode(false);
        }
    }
    
    public boolean isEditMode() {
        return isEditMode;
    }

    private void updateSelectAllButtonText() {
        // Works only after onViewCreated, because it needs both the adapter and the parent.
        if (adapter == null || mDramaRecommendFragment == null) {
            return;
        }

        // Looks the buttons up in the parent's root view on every call, because they belong to the
        // parent's layout and not to this fragment.
        TextView btnSelectAll = mDramaRecommendFragment.mRootView.findViewById(R.id.btn_select_all);
        TextView btnDelete = mDramaRecommendFragment.mRootView.findViewById(R.id.btn_delete);
        
        if (btnSelectAll != null) {
            // The label reads "取消全选" when every item is selected and "全选" otherwise.
            if (adapter.isAllSelected()) {
                btnSelectAll.setText("取消全选");
            } else {
                btnSelectAll.setText("全选");
            }
        }
        
        if (btnDelete != null) {
            // Delete text is opaque white when at least one item is selected, and white at alpha
            // 0x80 (about half transparent) when none is.
            if (adapter.getSelectedCount()>0) {
                btnDelete.setTextColor(0xFFFFFFFF);
            } else {
                btnDelete.setTextColor(0x80FFFFFF);
            }
        }
    }

    private void deleteSelectedItems() {
        if (adapter != null && mCollect != null) {
            Set<Integer> selectedItems = adapter.getSelectedItems();
            // With nothing selected it only shows a toast. Otherwise the confirmation dialog
            // decides whether performDeleteSelectedItems runs.
            if (selectedItems.isEmpty()) {
                UIUtils.showToast(mDramaRecommendFragment.mContext, "请先选择要删除的剧目");
                return;
            }
            showDeleteConfirmDialog();
        }
    }
    
    /**
     * 加载数据
     */
    private void loadData() {

        // A null list and an empty list both show the empty layout.
        if (mCollect==null||mCollect.isEmpty()){
            showEmptyView();
        }else{
            showDataView();
        }
    }
    
    /**
     * 显示空状态视图
     */
    private void showEmptyView() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 显示数据视图
     */
    private void showDataView() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
        
        // Showing the data view also hands mCollect to the adapter, so callers switching to this
        // view get the current list shown.
        if (adapter != null) {
            adapter.setData(mCollect);
        }
    }
    
    /**
     * 处理全选按钮点击（供外部调用）
     */
    public void handleSelectAllClick() {
        if (adapter != null) {
            // Works as a toggle: if every item is selected, all are cleared; otherwise all are
            // selected.
            boolean isAllSelected = adapter.isAllSelected();
            adapter.selectAll(!isAllSelected);
            updateSelectAllButtonText();
        }
    }
    
    /**
     * 处理删除按钮点击（供外部调用）
     */
    public void handleDeleteClick() {
        deleteSelectedItems();
    }
    
    /**
     * 显示删除确认弹窗
     */
    private void showDeleteConfirmDialog() {
        if (mDramaRecommendFragment == null) {
            return;
        }
        
        Dialog dialog = new Dialog(mDramaRecommendFragment.mContext);
        LayoutInflater inflater = LayoutInflater.from(mDramaRecommendFragment.mContext);
        View dialogView = inflater.inflate(R.layout.dialog_drama_collect_delete_confirm, null);
        dialog.setContentView(dialogView);
        
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            DisplayMetrics metrics = mDramaRecommendFragment.mContext.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            float density = metrics.density;
            
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width leaves a 48dp margin on each side. For example, at 1080 px wide and
            // density 3 it gives 1080 - 288 = 792 px, and the height becomes 150 × 3 = 450 px.
            layoutParams.width = screenWidth - (int) (48 * density * 2);
            layoutParams.height = (int) (150 * density);
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            
            window.setWindowAnimations(R.style.ScaleDialogAnimation);
        }
        
        TextView tvCancel = dialogView.findViewById(R.id.btn_collect_delete_cancel);
        TextView tvConfirm = dialogView.findViewById(R.id.btn_collect_deleteconfirm);
        
        tvCancel.setOnClickListener(v -> dialog.dismiss());
        
        // Closes the dialog before deleting, so the toast and list refresh appear after it is
        // gone.
        tvConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            performDeleteSelectedItems();
        });
        
        dialog.show();
    }
    
    /**
     * 执行删除选中的项目
     */
    private void performDeleteSelectedItems() {
        if (adapter == null || mCollect == null) {
            return;
        }

        // Selected positions are adapter positions and are used as indexes into mCollect. A
        // position at or past the list size is left out of the id list.
        Set<Integer> selectedPositions = adapter.getSelectedItems();
        if (selectedPositions.isEmpty()) {
            return;
        }
        
        List<Integer> videoIdsToDelete = new ArrayList<>();
        for (int position : selectedPositions) {
            if (position < mCollect.size()) {
                NewVideoInfo item = mCollect.get(position);
                if (item != null) {
                    videoIdsToDelete.add(item.getVideoId());
                }
            }
        }

        // The ids go to the web layer under "videoIds" before the local list is rebuilt.
        Map<String,Object> map = new HashMap<>();
        map.put("videoIds",videoIdsToDelete);
        mDramaRecommendFragment.CallbackWeb(0,"menu","deleteCollect",map,"删除追剧");

        // Builds a new list instead of removing entries in place, so indexes do not shift while
        // the selection is applied. For example, [A,B,C,D] with {1,3} selected becomes [A,C], and
        // the ids of B and D are sent.
        List<NewVideoInfo> newList = new ArrayList<>();
        for (int i = 0; i < mCollect.size(); i++) {
            if (!selectedPositions.contains(i)) {
                newList.add(mCollect.get(i));
            }
        }
        mCollect = newList;

        UIUtils.showToast(mDramaRecommendFragment.mContext, "删除成功");

        // Leaves edit mode before refreshing, so the adapter shows normal cards again.
        exitEditMode();

        if (mCollect.isEmpty()) {
            showEmptyView();
        } else {
            adapter.setData(mCollect);
            showDataView();
        }

        if (mDramaRecommendFragment != null) {
            // The parent receives the shortened list, refreshes its edit-mode controls and then
            // reloads collect data for the play page.
            mDramaRecommendFragment.syncCollectData(mCollect);
            mDramaRecommendFragment.updateEditModeUI();
            mDramaRecommendFragment.refreshCollectDataFromPlayPage();
        }
    }

    /**
     * 添加追剧项到列表顶部
     */
    public void addCollectItem(NewVideoInfo videoInfo) {
        Log.i("DramaCollectList", "addCollectItem: " + videoInfo.getTitle());
        
        // A fragment created without a list gets an empty one here, so the first added item can be
        // stored.
        if (mCollect == null) {
            mCollect = new ArrayList<>();
        }

        for (NewVideoInfo collectItem : mCollect) {
            // If the video is already in the list, its old entry is removed and the new one is put
            // at the top. The item moves to the front instead of appearing twice. The loop returns
            // right after changing the list, so it never keeps iterating a modified list.
            if (collectItem.getVideoId() == videoInfo.getVideoId()) {
                removeCollectItem(videoInfo.getVideoId());
                addItem(videoInfo);
                return;
            }
        }

        addItem(videoInfo);
    }

    private void addItem(NewVideoInfo videoInfo) {
        // New items always go to index 0. The first item switches from the empty layout to the
        // grid, which also sets the data. Later items refresh the adapter and scroll to the top so
        // the new card is visible.
        mCollect.add(0, videoInfo);
        
        if (mCollect.size() == 1) {
            showDataView();
        } else {
            if (adapter != null) {
                adapter.setData(mCollect);
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
            }
        }
    }
    
    /**
     * 从列表中移除追剧项
     */
    public void removeCollectItem(int videoId) {
        Log.i("DramaCollectList", "removeCollectItem: videoId=" + videoId);
        
        // With nothing stored, it only makes sure the empty layout is showing.
        if (mCollect == null || mCollect.isEmpty()) {
            showEmptyView();
            return;
        }
        
        // Scans from the end and removes only the first match it meets, which is the last
        // occurrence of that videoId.
        for (int i = mCollect.size() - 1; i >= 0; i--) {
            NewVideoInfo collectItem = mCollect.get(i);
            if (collectItem.getVideoId() == videoId) {
                mCollect.remove(i);
                break;
            }
        }
        
        if (mCollect.isEmpty()) {
            showEmptyView();
        } else {
            if (adapter != null) {
                adapter.setData(mCollect);
            }
        }
    }
    
    /**
     * 更新收藏数据
     */
    public void updateCollectData(List<NewVideoInfo> newCollectData) {
        Log.i("DramaCollectList", "updateCollectData 更新收藏数据，新数据量: " + 
              (newCollectData != null ? newCollectData.size() : 0));
        
        // Stores a copy of the incoming list, so later changes here do not alter the caller's
        // list. A null list becomes an empty one.
        if (newCollectData == null) {
            mCollect = new ArrayList<>();
        } else {
            mCollect = new ArrayList<>(newCollectData);
        }

        // Any refresh leaves edit mode and tells the parent to reset its edit controls.
        if (isEditMode) {
            exitEditMode();
            if (mDramaRecommendFragment != null) {
                mDramaRecommendFragment.updateEditModeUI();
            }
        }
        
        // A failure while refreshing the views is logged and not rethrown, so callers are not
        // interrupted.
        try {
            if (adapter != null) {
                adapter.setData(mCollect);
            }
            if (mCollect.isEmpty()) {
                showEmptyView();
            } else {
                showDataView();
            }
            Log.i("DramaCollectList", "收藏数据UI刷新完成");
        } catch (Exception e) {
            Log.e("DramaCollectList", "刷新UI失败", e);
        }
    }
}
