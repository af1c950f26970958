// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): what a custom adapter's native ad tells the mediation.
package com.bytedance.sdk.openadsdk.mediation.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;

import java.util.List;
import java.util.Map;

public interface IMediationNativeAdInfo {
    String getTitle();

    String getDescription();

    String getIconUrl();

    String getImageUrl();

    String getActionText();

    List<String> getImageList();

    String getSource();

    int getAdImageMode();

    int getInteractionType();

    MediationAdDislike getDislikeDialog(Activity activity);

    TTAdDislike getDislikeDialog2(Activity activity);

    MediationAdDislike getDislikeDialog(Activity activity, Map<String, Object> params);

    TTAdDislike getDislikeDialog(TTDislikeDialogAbstract dialog);

    boolean hasDislike();

    DislikeInfo getDislikeInfo();

    void setDislikeDialog(TTDislikeDialogAbstract dialog);

    void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback);

    double getStarRating();

    void registerView(Activity activity, ViewGroup container, List<View> clickViews, List<View> creativeViews,
                      List<View> directDownloadViews, IMediationViewBinder viewBinder);

    MediationNativeAdAppInfo getNativeAdAppInfo();
}
