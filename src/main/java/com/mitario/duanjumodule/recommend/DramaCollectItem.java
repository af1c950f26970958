/*
 * RecyclerView adapter for a grid of collected dramas that shows a cover, title, watched-episode
 * text and a badge, plus a normal mode and an edit mode. In normal mode a tap reports the item. In
 * edit mode a tap toggles that position in selectedItems and reports the new state. Mode and
 * selection changes are pushed to visible rows as the string payloads "EDIT_MODE_CHANGED" and
 * "SELECTION_CHANGED", so only the select circle is redrawn. A full rebind happens only when there
 * is no payload. Selection is stored by list position, not by item.
 */
package com.mitario.duanjumodule.recommend;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.utils.UIUtils;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DramaCollectItem extends RecyclerView.Adapter<DramaCollectItem.DramaViewHolder> {
    /**
     * The caller's list is kept by reference. A null list means zero rows.
     */
    private List<NewVideoInfo> mCollect;

    private OnItemClickListener onItemClickListener;

    /**
     * onItemClick fires only in normal mode. onEditModeItemClick fires in edit mode after the
     * toggle, with the position's new selected state.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, NewVideoInfo item);
        void onEditModeItemClick(int position, boolean isSelected);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * selectedItems is not touched here, so any selected positions now refer to the same indices
     * in the new list.
     */
    public void setData(List<NewVideoInfo> mCollect) {
        this.mCollect = mCollect;
        notifyDataSetChanged();
    }

    // 是否处于编辑模式
    private boolean isEditMode = false;
    // 选中的项集合
    private final Set<Integer> selectedItems = new HashSet<>();

    // 切换编辑模式
    public void setEditMode(boolean editMode) {
        // The previous mode is saved so that a call repeating the current mode triggers no
        // refresh.
        boolean wasEditMode = isEditMode;
        this.isEditMode = editMode;
        if (!editMode) {
            // Leaving edit mode drops every selection, so entering it again always starts with
            // nothing selected.
            selectedItems.clear();
        }
        // 只有在模式真正改变时才刷新，并且只刷新必要的部分
        if (wasEditMode != editMode) {
            // The payload makes onBindViewHolder call only updateEditModeUI instead of rebinding
            // cover, title and badge.
            notifyItemRangeChanged(0, getItemCount(), "EDIT_MODE_CHANGED");
        }
    }

    // 全选/全不选
    public void selectAll(boolean select) {
        selectedItems.clear();
        // Selecting all adds every index, so 3 items give {0, 1, 2}. Passing false, or having a
        // null list, leaves the set empty.
        if (select && mCollect != null) {
            for (int i = 0; i < mCollect.size(); i++) {
                selectedItems.add(i);
            }
        }
        // 只刷新选择状态相关的视图
        if (isEditMode) {
            // Outside edit mode the circles are hidden, so no refresh is needed, but the set is
            // still changed.
            notifyItemRangeChanged(0, getItemCount(), "SELECTION_CHANGED");
        }
    }

    // 切换单个项的选择状态
    public void toggleItemSelection(int position) {
        // Taps that arrive outside edit mode change nothing.
        if (!isEditMode) return;
        if (selectedItems.contains(position)) {
            // Set only has remove(Object), so the int is boxed and the matching Integer element is
            // removed.
            selectedItems.remove(position);
        } else {
            selectedItems.add(position);
        }
        // 只刷新单个项
        notifyItemChanged(position, "SELECTION_CHANGED");
    }

    // 获取选中的项集合
    public Set<Integer> getSelectedItems() {
        // Returns a copy, so callers cannot change the adapter's selection through it.
        return new HashSet<>(selectedItems);
    }

    // 获取选中项的数量
    public int getSelectedCount() {
        return selectedItems.size();
    }

    // 检查是否全选
    public boolean isAllSelected() {
        // An empty list does not count as all selected, even though 0 selected equals 0 items.
        return mCollect != null && selectedItems.size() == mCollect.size() && !mCollect.isEmpty();
    }

    @NonNull
    @Override
    public DramaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_drama_collect_list_item, parent, false);
        return new DramaViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DramaViewHolder holder, int position) {
        // With a null or empty list getItemCount is 0, so this guard only matters if a bind still
        // arrives, and it hides that row.
        if (mCollect == null || mCollect.isEmpty()) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        
        NewVideoInfo info = mCollect.get(position);
        holder.bind(info, position);
    }
    
    @Override
    public void onBindViewHolder(@NonNull DramaViewHolder holder, int position, @NonNull List<Object> payloads) {
        // RecyclerView passes an empty list for a full bind, and also when it cannot apply a
        // partial update.
        if (payloads.isEmpty()) {
            // 完整绑定
            onBindViewHolder(holder, position);
        } else {
            // 局部更新
            for (Object payload : payloads) {
                // Several payloads may arrive merged in one call and each is applied in order.
                // Unknown payloads are ignored.
                if ("EDIT_MODE_CHANGED".equals(payload)) {
                    holder.updateEditModeUI(position);
                } else if ("SELECTION_CHANGED".equals(payload)) {
                    holder.updateSelectionUI(position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mCollect != null ? mCollect.size() : 0;
    }

    /**
     * Not static, so it reads the adapter's isEditMode, selectedItems and onItemClickListener
     * directly.
     */
    class DramaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivCover;
        private final CardView cardCover;
        private final TextView tvTitle;
        private final TextView tvProgress;
        private final TextView badgeView;
        private final ImageView ivSelectCircle;

        public DramaViewHolder(@NonNull View itemView) {
            super(itemView);
            
            ivCover = itemView.findViewById(R.id.iv_cover);
            cardCover = itemView.findViewById(R.id.card_cover);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvProgress = itemView.findViewById(R.id.tv_progress);
            badgeView = itemView.findViewById(R.id.tv_badge);
            ivSelectCircle = itemView.findViewById(R.id.iv_select_circle);
        }

        public void bind(NewVideoInfo info, int position) {
            // A null item leaves a recycled row showing whatever it was last bound to.
            if (info == null) return;
            
            try {
                // 设置标题
                String title = info.getTitle();
                if (tvTitle != null) {
                    tvTitle.setText(title);
                    tvTitle.setSingleLine(true);
                    tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                    tvTitle.setMaxLines(1);
                }
                
                // 设置集数信息
                int episodeNumber =  info.getEpisodeNumber();
                // An episode number of 5 shows as 观看至第5集.
                tvProgress.setText("观看至第" + episodeNumber + "集");

                // 设置封面图片，固定宽高比
                setCardViewAspectRatio(cardCover);
                // The fixed suffix is appended to every cover URL. The noimg placeholder shows
                // while Glide loads the image.
                String coverUrl = info.getCoverImageUrl() + "~tplv-mi5lmem2zc-cover:416:554.image";
                Glide.with(itemView.getContext())
                    .load(coverUrl)
                    .placeholder(R.mipmap.noimg)
                    .into(ivCover);
                    
                // 设置徽章
                int type = info.getType();
                int subscript = info.getSubscript();
                String subTxt = info.getSubscriptText();
                
                UIUtils.setBadgeType(badgeView, type, subscript, subTxt);
                
                // 初始化编辑模式UI
                updateEditModeUI(position);
                
                // 设置点击监听器
                setupClickListener(position, info);
                
            } catch (Exception e) {
                Log.e("DramaCollectItem", "Error binding data: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // 设置图片宽高比为3:4
        private void setImageAspectRatio(ImageView imageView) {
            if (imageView != null) {
                imageView.post(() -> {
                    int width = imageView.getWidth();
                    if (width > 0) {
                        int height = width * 4 / 3;
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.height = height;
                        imageView.setLayoutParams(params);
                    }
                });
            }
        }
        
        // 设置CardView宽高比为3:4
        private void setCardViewAspectRatio(CardView cardView) {
            if (cardView != null) {
                // Once laid out, a card 300 pixels wide gets 300 * 4 / 3 = 400. Integer division
                // drops remainders, so 301 also gives 401. A width of 0 leaves the height
                // unchanged.
                cardView.post(() -> {
                    int width = cardView.getWidth();
                    if (width > 0) {
                        int height = width * 4 / 3; // 3:4的宽高比
                        ViewGroup.LayoutParams params = cardView.getLayoutParams();
                        params.height = height;
                        cardView.setLayoutParams(params);
                        Log.d("DramaCollectItem", "设置CardView尺寸: 宽=" + width + ", 高=" + height);
                    }
                });
            }
        }
        
        // 设置点击监听器
        private void setupClickListener(int position, NewVideoInfo info) {
            // The listener is replaced on every full bind and uses the position and item from that
            // bind.
            itemView.setOnClickListener(v -> {
                if (isEditMode) {
                    // 编辑模式下，点击切换选择状态
                    toggleItemSelection(position);
                    if (onItemClickListener != null) {
                        onItemClickListener.onEditModeItemClick(position, selectedItems.contains(position));
                    }
                } else {
                    // 普通模式下，触发正常点击事件
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, info);
                    }
                }
            });
        }
        
        // 更新编辑模式UI
        public void updateEditModeUI(int position) {
            // Entering edit mode also refreshes the circle image, because setEditMode sends only
            // EDIT_MODE_CHANGED.
            if (isEditMode) {
                ivSelectCircle.setVisibility(View.VISIBLE);
                updateSelectionUI(position);
            } else {
                ivSelectCircle.setVisibility(View.GONE);
            }
        }
        
        // 更新选择状态UI
        public void updateSelectionUI(int position) {
            // Selected positions show circle_2 and the others show circle_1. Outside edit mode
            // nothing changes, since the circle is hidden.
            if (isEditMode && ivSelectCircle != null) {
                if (selectedItems.contains(position)) {
                    ivSelectCircle.setImageResource(R.mipmap.circle_2);
                } else {
                    ivSelectCircle.setImageResource(R.mipmap.circle_1);
                }
            }
        }
    }
}
