/*
 * Pager adapter with exactly two pages. Position 0 is a DramaCollectList built from the held
 * collect list, and every other position is a VideoRecommendFragment built with the options object
 * and the mode flag. It keeps references to the fragments it last created so the host can reach
 * them. The getters return null until the matching page has been created.
 */
package com.mitario.duanjumodule.recommend;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.alibaba.fastjson.JSONObject;
import com.mitario.duanjumodule.video.NewVideoInfo;

import java.util.List;

/**
 * 短剧收藏页的ViewPager适配器
 * 包含收藏列表页和推荐视频列表页
 */
public class DramaCollectMain extends FragmentStateAdapter {

    private final boolean mShengheMode;
    private final JSONObject mMyOptions;
    private DramaCollectList dramaCollectListFragment;
    private VideoRecommendFragment videoRecommendFragment;
    private List<NewVideoInfo> mCollect = null;

    public DramaCollectMain(@NonNull DialogFragment dialogFragment, List<NewVideoInfo> collect, JSONObject myOptions,boolean shengheMode) {
        super(dialogFragment);
        mMyOptions = myOptions;
        mCollect = collect;
        mShengheMode = shengheMode;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            // Each call builds a new fragment from the list held at that moment. A list stored
            // through updateCollectList therefore reaches only pages created after it.
            dramaCollectListFragment = new DramaCollectList(mCollect);
            return dramaCollectListFragment;
        } else {
            videoRecommendFragment = new VideoRecommendFragment(mMyOptions,mShengheMode);
            return videoRecommendFragment;
        }
    }

    @Override
    public int getItemCount() {
        // Always exactly two pages, so only positions 0 and 1 are requested.
        return 2;
    }
    
    /**
     * 获取收藏列表Fragment实例
     */
    public DramaCollectList getDramaCollectListFragment() {
        return dramaCollectListFragment;
    }
    
    /**
     * 获取推荐视频列表Fragment实例
     */
    public VideoRecommendFragment getVideoRecommendFragment() {
        return videoRecommendFragment;
    }

    /**
     * 更新收藏列表数据
     */
    public void updateCollectList(List<NewVideoInfo> collect) {
        // Only replaces the stored reference. An existing collect fragment is not updated by this
        // call.
        mCollect = collect;
    }
}
