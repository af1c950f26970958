// Stand-in for the Kuaishou (快手联盟) ad SDK (not served by any registry): a template feed ad; its view reports the show once handed out.
package com.kwad.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.kwad.sdk.widget.RatioFrameLayout;

/**
 * Builds a placeholder text view, and the listener set before getFeedView is called gets the
 * clicks plus one onAdShow posted to the main looper.
 */
public class KsFeedAd {
    private final long posId;
    private AdInteractionListener listener;

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onDislikeClicked();

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();
    }

    KsFeedAd(long posId) {
        this.posId = posId;
    }

    public void setAdInteractionListener(AdInteractionListener l) {
        listener = l;
    }

    public int getECPM() {
        return KsLoadManager.ecpm(posId);
    }

    public View getFeedView(Context context) {
        RatioFrameLayout f = new RatioFrameLayout(context);
        TextView t = new TextView(context);
        t.setText("广告");
        t.setTextColor(Color.WHITE);
        t.setBackgroundColor(0xFF333333);
        f.addView(t, -1, -2);
        AdInteractionListener l = listener;
        if (l != null) {
            f.setOnClickListener(v -> l.onAdClicked());
            KsLoadManager.post(l::onAdShow);
        }
        return f;
    }
}
