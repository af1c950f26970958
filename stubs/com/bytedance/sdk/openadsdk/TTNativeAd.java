// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): a native ad. Template ads render into a plain view; self-rendered ones give their texts and images to the
// app's layout and report show once the registered container is on screen.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.Collections;
import java.util.List;

public class TTNativeAd {
    // The creative picture: a framework drawable, so it loads without network.
    private static final String PICTURE = "android.resource://android/drawable/sym_def_app_icon";
    private final Context context;
    private final AdSlot slot;
    private final int imageMode;
    private final MediationNativeManager manager;
    private ExpressRenderListener renderListener;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private View view;

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }

    public interface ExpressRenderListener {
        void onRenderSuccess(View view, float width, float height, boolean isExpress);
    }

    TTNativeAd(Context context, AdSlot slot, int ritType, int imageMode) {
        this.context = context;
        this.slot = slot;
        this.imageMode = imageMode;
        manager = new MediationNativeManager(TTAdNative.ecpm(slot, ritType), slot.express);
    }

    public MediationNativeManager getMediationManager() {
        return manager;
    }

    public void setExpressRenderListener(ExpressRenderListener l) {
        renderListener = l;
    }

    /**
     * The activity is ignored here; the real SDK uses it to show its dislike dialog.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback cb) {
        dislike = cb;
    }

    // Renders at the requested size; a height of 0 means "fit", taken as 16:9.
    public void render() {
        float w = slot.express ? slot.expressW : slot.imgW, h = slot.express ? slot.expressH : slot.imgH;
        View v = getAdView();
        ExpressRenderListener l = renderListener;
        if (l != null) TTAdSdk.post(() -> l.onRenderSuccess(v, w, h > 0 ? h : w * 9 / 16, slot.express));
    }

    // The template view, or for a self-rendered ad its media (video) view.
    public View getAdView() {
        if (view == null && slot.express) {
            view = TTAdNative.adView(context, () -> TTAdNative.dislike(dislike));
            view.setOnClickListener(v -> {
                if (renderListener instanceof MediationExpressRenderListener) ((MediationExpressRenderListener) renderListener).onAdClick();
            });
            TTAdNative.onShown(view, () -> {
                if (renderListener instanceof MediationExpressRenderListener) ((MediationExpressRenderListener) renderListener).onAdShow();
            });
        } else if (view == null) {
            view = TTAdNative.adView(context, null);
        }
        return view;
    }

    public int getAdViewHeight() {
        return getAdView().getHeight();
    }

    /**
     * Title, description, source and button text are fixed here; in the real SDK they come from
     * the served creative.
     */
    public String getTitle() { return "精选推荐"; }

    public String getDescription() { return "广告位 " + slot.codeId; }

    public String getSource() { return "穿山甲"; }

    public String getButtonText() { return "查看详情"; }

    public int getImageMode() { return imageMode; }

    public TTImage getIcon() { return new TTImage(PICTURE); }

    public List<TTImage> getImageList() {
        return Collections.nCopies(imageMode == TTAdConstant.IMAGE_MODE_GROUP_IMG ? 3 : 1, new TTImage(PICTURE));
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, AdInteractionListener l) {
        for (View v : clickViews) if (v != null) v.setOnClickListener(x -> l.onAdClicked(x, this));
        for (View v : creativeViews) if (v != null) v.setOnClickListener(x -> l.onAdCreativeClick(x, this));
        TTAdNative.onShown(container, () -> l.onAdShow(this));
    }

    public void destroy() {
        manager.destroy();
    }
}
