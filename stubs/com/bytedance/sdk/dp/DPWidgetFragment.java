// Stand-in for the Pangle short-drama content SDK (not served by any registry): the fragment of the
// drama-home and draw widgets, a plain list of the catalogue; a tap reports the drama through the
// params' listener (home: onItemClick, draw: onDPVideoPlay).
package com.bytedance.sdk.dp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DPWidgetFragment extends Fragment implements IDPWidget {
    DPWidgetDramaHomeParams home;
    DPWidgetDrawParams draw;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This stub draws a plain text row per drama, while the real drama-home and draw widgets
        // render the SDK's own drama feed with video playback.
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        if (!DPSdk.isStartSuccess()) {
            list.addView(row("短剧SDK未启动"));
            return scroll;
        }
        List<DPDrama> dramas = new ArrayList<>(((DPCatalogue) DPSdk.factory()).dramas);
        if (home != null) { // the top dramas first: mTopDramaId, then mTopDramaIds in their order
            List<Object> tops = new ArrayList<>();
            tops.add(home.mTopDramaId);
            if (home.mTopDramaIds != null) tops.addAll(home.mTopDramaIds);
            for (int i = tops.size() - 1; i >= 0; i--) {
                for (DPDrama d : dramas) {
                    if (d.id == ((Number) tops.get(i)).longValue()) {
                        dramas.remove(d);
                        dramas.add(0, d);
                        break;
                    }
                }
            }
        }
        List<Map<String, Object>> infos = new ArrayList<>();
        for (DPDrama d : dramas) {
            Map<String, Object> info = new HashMap<>();
            info.put("drama_id", d.id);
            info.put("title", d.title);
            info.put("index", d.index);
            info.put("total", d.total);
            infos.add(info);
            TextView row = row(d.title + "  " + d.type + " · 共" + d.total + "集");
            row.setOnClickListener(v -> {
                if (home != null && home.mListener != null) home.mListener.onItemClick(d, info);
                if (draw != null && draw.mListener != null) draw.mListener.onDPVideoPlay(info);
            });
            list.addView(row);
        }
        // This stub reports success synchronously from onCreateView with the whole catalogue,
        // unlike the real draw widget, which reports it after its feed request returns.
        if (draw != null && draw.mListener != null) draw.mListener.onDPRequestSuccess(infos);
        return scroll;
    }

    private TextView row(String text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(Color.BLACK);
        row.setTextSize(16);
        row.setPadding(40, 30, 40, 30);
        return row;
    }
}
