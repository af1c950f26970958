/*
 * Adapter for a RecyclerView with a fixed number of items, 3 by default, each inflating a layout
 * that holds an ad_view container. Only the item at position 1 is filled, through
 * SJFeedAd.showFeedAd. The options and URL lists passed in play no part in binding.
 */
package com.mitario.duanjumodule;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.eldetor.zjjuzhou.R;
import com.mitario.duanjumodule.ads.SJFeedAd;

import java.util.List;

public class SJCSJAdViewPagerAdapter extends RecyclerView.Adapter<SJCSJAdViewPagerAdapter.AdViewHolder> {
    private Context mContext;
    private JSONObject mOptions;
    /**
     * The item count does not depend on any data; only setItemCount changes it.
     */
    private int itemCount = 3;

    public SJCSJAdViewPagerAdapter(Context context) {
        mContext = context;
    }

    public void setDataOptions(JSONObject options) {
        mOptions = options;
        Log.d("Video_Play_TAG", "setDataList");
    }

    public void sendNotify() {
        notifyDataSetChanged();
    }

    public void upDateDataList(List<String> urls) {

        Log.d("Video_Play_TAG", "setDataList");
    }

    public void addDataList(List<String> urls) {

        notifyDataSetChanged();
    }

    @Override
    public AdViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.fragment_drawad_item, parent, false);
        return new AdViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdViewHolder holder, int position) {
        holder.mAdView.setTag(position);
        // With the default count of 3, positions 0 and 2 stay empty and only position 1 shows a
        // feed ad.
        if (position != 0) {
            if (position == 1) {
                SJFeedAd.showFeedAd(holder.mAdView);
                Log.d("Video_Play_TAG", "showAd ");
            }
        }
        Log.d("Video_Play_TAG", " on bind view holder pos = " + position + " , url = ");
    }

    public void setItemCount(int c){
        // The full rebind that follows calls showFeedAd again for position 1 if it is still bound.
        itemCount = c;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout mAdView;

        AdViewHolder(View itemView) {
            super(itemView);
            // The inflated layout must contain ad_view, or mAdView is null and binding fails.
            mAdView = itemView.findViewById(R.id.ad_view);
        }
    }

}
