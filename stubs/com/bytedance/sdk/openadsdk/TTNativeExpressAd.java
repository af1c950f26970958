// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): a template (banner) ad; its view reports the show once it is on screen.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class TTNativeExpressAd {
    private final Context context;
    private final MediationBaseManager manager;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private View view;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        manager = new MediationBaseManager(TTAdNative.ecpm(slot, 1));
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener l) {
        listener = l;
    }

    /**
     * The activity is ignored here; the real SDK uses it to host the dislike dialog.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback cb) {
        dislike = cb;
    }

    /**
     * This stub never reports onRenderSuccess or onRenderFail; the real SDK reports one of them
     * after render().
     */
    public View getExpressAdView() {
        if (view == null) {
            view = TTAdNative.adView(context, () -> TTAdNative.dislike(dislike));
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(v, TTAdConstant.INTERACTION_TYPE_LANDING_PAGE);
            });
            TTAdNative.onShown(view, () -> {
                if (listener != null) listener.onAdShow(view, TTAdConstant.INTERACTION_TYPE_LANDING_PAGE);
            });
        }
        return view;
    }

    public MediationBaseManager getMediationManager() {
        return manager;
    }

    public void destroy() {
        manager.destroy();
    }
}
