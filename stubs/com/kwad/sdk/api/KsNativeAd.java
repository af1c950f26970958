// Stand-in for the Kuaishou (快手联盟) ad SDK (not served by any registry): a self-rendered ad of one text creative pointing to a landing page; the app binds it into its own layout.
package com.kwad.sdk.api;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.components.core.internal.api.KSAdVideoPlayConfigImpl;

import java.util.Collections;
import java.util.List;

public class KsNativeAd {
    private static final int MATERIAL_SINGLE_IMAGE = 2, INTERACTION_LANDING_PAGE = 2;
    private final long posId;

    public interface AdInteractionListener {
        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);

        boolean handleDownloadDialog(DialogInterface.OnClickListener listener);

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();
    }

    public interface VideoPlayListener {
        void onVideoPlayStart();

        void onVideoPlayComplete();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayPause();

        void onVideoPlayResume();

        void onVideoPlayReady();
    }

    KsNativeAd(long posId) {
        this.posId = posId;
    }

    public int getECPM() { return KsLoadManager.ecpm(posId); }

    public String getAdSource() { return "快手联盟"; }

    public String getAdDescription() { return "快手广告 " + posId; }

    public String getActionDescription() { return "查看详情"; }

    public String getAppName() { return ""; }

    // A landing-page ad installs no app.
    public String getAppPackageName() { return null; }

    public String getProductName() { return "快手"; }

    public String getAppIconUrl() { return null; }

    public float getAppScore() { return 0; }

    public int getInteractionType() { return INTERACTION_LANDING_PAGE; }

    public int getMaterialType() { return MATERIAL_SINGLE_IMAGE; }

    public List<KsImage> getImageList() { return Collections.emptyList(); }

    public KsImage getVideoCoverImage() { return null; }

    public String getVideoUrl() { return null; }

    public String getAdSourceLogoUrl(int style) { return null; }

    // An image creative has no video.
    public View getVideoView(Context context, KSAdVideoPlayConfigImpl config) { return null; }

    // An image creative plays no video, so there is nothing to report.
    public void setVideoPlayListener(VideoPlayListener l) {
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, AdInteractionListener l) {
        for (View v : clickViews) if (v != null) v.setOnClickListener(x -> l.onAdClicked(x, this));
        KsLoadManager.post(() -> l.onAdShow(this));
    }
}
