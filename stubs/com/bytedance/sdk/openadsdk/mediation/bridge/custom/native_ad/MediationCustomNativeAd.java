// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): base of a custom native ad; the adapter fills it with set*, and its call* reports go to the mediation log.
package com.bytedance.sdk.openadsdk.mediation.bridge.custom.native_ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationViewBinder;
import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomNativeDislikeDialog;

import java.util.List;

public abstract class MediationCustomNativeAd {
    private String title, description, iconUrl, imageUrl, actionText, source, packageName;
    private List<String> imageList;
    private int imageMode, interactionType, imageWidth, imageHeight;
    private double starRating, biddingPrice;
    private boolean expressAd;
    private MediationCustomNativeDislikeDialog dislikeDialog;

    /**
     * In this stub the set* values are only stored and have no getters; the real mediation reads
     * them to build the native ad it hands to the app.
     */
    public void setTitle(String v) { title = v; }

    public void setDescription(String v) { description = v; }

    public void setIconUrl(String v) { iconUrl = v; }

    public void setImageUrl(String v) { imageUrl = v; }

    public void setImageList(List<String> v) { imageList = v; }

    public void setActionText(String v) { actionText = v; }

    public void setSource(String v) { source = v; }

    public void setPackageName(String v) { packageName = v; }

    public void setAdImageMode(int v) { imageMode = v; }

    public void setInteractionType(int v) { interactionType = v; }

    public void setImageWidth(int v) { imageWidth = v; }

    public void setImageHeight(int v) { imageHeight = v; }

    public void setStarRating(double v) { starRating = v; }

    public void setBiddingPrice(double v) { biddingPrice = v; }

    public void setExpressAd(boolean v) { expressAd = v; }

    public void setDislikeDialogCallBack(MediationCustomNativeDislikeDialog v) { dislikeDialog = v; }

    // The stand-in's mediation runs no client bidding and plays no custom video.
    public boolean isClientBidding() { return false; }

    public boolean isUseCustomVideo() { return false; }

    public void registerView(Activity activity, ViewGroup container, List<View> clickViews, List<View> creativeViews,
                             List<View> dislikeViews, MediationViewBinder viewBinder) {
    }

    public String getVideoUrl() { return null; }

    public TTFeedAd.CustomizeVideo getNativeCustomVideoReporter() { return null; }

    public boolean hasDislike() { return false; }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public final void callAdClick() { report("点击"); }

    public final void callAdShow() { report("展示"); }

    public final void callRenderFail(View view, int code, String msg) { report("渲染失败 " + code + " " + msg); }

    public final void callVideoStart() { report("视频开始"); }

    public final void callVideoPause() { report("视频暂停"); }

    public final void callVideoResume() { report("视频继续"); }

    public final void callVideoCompleted() { report("视频完成"); }

    public final void callVideoError(int code, String msg) { report("视频错误 " + code + " " + msg); }

    public final void callVideoProgressUpdate(long current, long duration) { report("视频进度 " + current + "/" + duration); }

    public final void callOnIdle() { report("下载空闲"); }

    public final void callOnDownloadActive(long total, long current) { report("下载中 " + current + "/" + total); }

    public final void callOnDownloadPaused(long total, long current, String file, String app) { report("下载暂停 " + app); }

    public final void callOnDownloadFailed(long total, long current, String file, String app) { report("下载失败 " + app); }

    public final void callOnDownloadFinished(long total, String file, String app) { report("下载完成 " + app); }

    public final void callOnInstalled(String file, String app) { report("已安装 " + app); }

    public final void callDislikeShow() { report("dislike展示"); }

    public final void callDislikeCancel() { report("dislike取消"); }

    public final void callDislikeSelected(int position, String reason) { report("dislike选择 " + reason); }

    private void report(String event) {
        Log.i("MediationCustomNative", getClass().getSimpleName() + " " + event + " (" + title + ")");
    }
}
