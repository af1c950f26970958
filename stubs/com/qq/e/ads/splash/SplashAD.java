// Stand-in for the Tencent GDT (优量汇) ad SDK (not served by any registry): a splash ad fetched for a position id; showing it puts a plain view in the container and reports
// present, exposure, the last tick and dismissal, all posted to the main looper.
package com.qq.e.ads.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final Context context;
    private final String posId;
    private final SplashADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public SplashAD(Context context, String posId, SplashADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        main.post(() -> {
            if (TextUtils.isEmpty(posId)) listener.onNoAD(new AdError(4001, "广告位ID为空"));
            else listener.onADLoaded(SystemClock.elapsedRealtime() + 30 * 60 * 1000L);
        });
    }

    // eCPM in fen, fixed by the position id.
    public int getECPM() {
        return 100 + Math.floorMod(posId.hashCode(), 4900);
    }

    public void showAd(ViewGroup container) {
        TextView v = new TextView(context);
        v.setText("广告");
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(0xFF333333);
        v.setGravity(Gravity.CENTER);
        v.setOnClickListener(x -> listener.onADClicked());
        container.addView(v, -1, -1);
        // All four callbacks run in one posted task, so dismissal comes straight after a single
        // tick of 0; the real splash ad counts down for several seconds, ticking as it goes,
        // before it is dismissed.
        main.post(() -> {
            listener.onADPresent();
            listener.onADExposure();
            listener.onADTick(0);
            listener.onADDismissed();
        });
    }
}
