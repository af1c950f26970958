/*
 * Wraps a KsNativeAd as a MediationCustomNativeAd. The constructor copies the ad's price, texts,
 * interaction type and image or video material into the mediation fields once, then attaches the
 * video listener. When the host later calls registerView, the click and creative views are
 * registered with the KsNativeAd and the source logo is shown. Unless the host plays the video
 * itself, the SDK's video view is then placed in the media container. Show and click events come
 * back through mAdInteractionListener and are forwarded with callAdShow and callAdClick, while the
 * video listener and the video reporter only log.
 */
package com.mitario.duanjumodule.ks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.mediation.ad.IMediationDislikeCallback;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdDislike;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationViewBinder;
import com.bytedance.sdk.openadsdk.mediation.bridge.custom.native_ad.MediationCustomNativeAd;
import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomNativeDislikeDialog;
import com.kwad.components.core.internal.api.KSAdVideoPlayConfigImpl;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SJKsFeedNativeAd extends MediationCustomNativeAd {

    private static final String TAG = SJKsFeedNativeAd.class.getSimpleName();

    /**
     * Set once in the constructor and read by registerView and getVideoUrl; getVideoUrl does not
     * null-check it, so it relies on a non-null ad being passed in.
     */
    private KsNativeAd mKsNativeAd;

    /**
     * Used only to build the SDK video view in registerView.
     */
    private Context mContext;
    public SJKsFeedNativeAd(Context context, KsNativeAd ksNativeAd) {
        Log.i(TAG,"KsFeedNativeAd init");

        // A price is passed to mediation only under client bidding, and a negative eCPM is
        // clamped, so -1 becomes 0.0.
        if (isClientBidding()) {
            double ecpm = ksNativeAd.getECPM();
            if (ecpm < 0) {
                ecpm = 0;
            }
            Log.e(TAG, "ecpm:" + ecpm);
            setBiddingPrice(ecpm);
        }

        mKsNativeAd = ksNativeAd;
        mContext = context;
        setActionText(ksNativeAd.getActionDescription());
        setDescription(ksNativeAd.getAdDescription());
        setIconUrl(ksNativeAd.getAppIconUrl());
        // Source falls back in order: app name, then product name, then an empty string. For
        // example, an empty app name and a product name "X" gives "X".
        setSource(!TextUtils.isEmpty(mKsNativeAd.getAppName()) ? ksNativeAd.getAppName()
                : !TextUtils.isEmpty(ksNativeAd.getProductName()) ? ksNativeAd.getProductName() : "");
        setTitle(ksNativeAd.getAdSource());
        setExpressAd(false);
        setStarRating(ksNativeAd.getAppScore());
        //1:应用类广告 2:落地页网页类广告
        if (ksNativeAd.getInteractionType() == 1) {
            // The Ks types map as 1 to 4 and 2 to 3, and any other value to -1.
            setInteractionType(4);
        } else if (ksNativeAd.getInteractionType() == 2) {
            setInteractionType(3);
        } else {
            setInteractionType(-1);
        }
        //1：视频；2:单图片；3:组图；其他：未知
        if (ksNativeAd.getMaterialType() == 2) {
            // Only the first image is used. If the list is null or empty, or its first entry is
            // null, neither the image mode nor the image fields are set.
            if (ksNativeAd.getImageList() != null && !ksNativeAd.getImageList().isEmpty()
                    && ksNativeAd.getImageList().get(0) != null) {
                setAdImageMode(3);
                KsImage image = ksNativeAd.getImageList().get(0);
                setImageUrl(image.getImageUrl());
                setImageHeight(image.getHeight());
                setImageWidth(image.getWidth());
            }
        } else if (ksNativeAd.getMaterialType() == 3) {
            // Every image URL is collected in list order and mode 4 is set; an empty or null list
            // leaves the image mode unset.
            if (ksNativeAd.getImageList() != null && ksNativeAd.getImageList().size() > 0) {
                setAdImageMode(4);
                List<String> imageList = new ArrayList<>();
                for (KsImage ksImage : ksNativeAd.getImageList()) {
                    imageList.add(ksImage.getImageUrl());
                }
                setImageList(imageList);
            }
        } else if (ksNativeAd.getMaterialType() == 1) {
            // Video mode is set even when no cover image is found below.
            setAdImageMode(5);

            KsImage ksImage = ksNativeAd.getVideoCoverImage();

            //如果ksImage为null，取getImageList()里的第一张图片作为封面
            if (ksImage == null && ksNativeAd.getImageList() != null && !ksNativeAd.getImageList().isEmpty()
                    && ksNativeAd.getImageList().get(0) != null) {
                ksImage  = ksNativeAd.getImageList().get(0);
            }
            // With neither a cover nor a first list image, the URL and size stay unset.
            if (ksImage != null){
                setImageUrl(ksImage.getImageUrl());
                setImageHeight(ksImage.getHeight());
                setImageWidth(ksImage.getWidth());
            }

        } else {
            setAdImageMode(-1);
        }
        setPackageName(ksNativeAd.getAppPackageName());

        // The field initializer for mVideoPlayListener runs before this constructor body, so the
        // listener is already built here.
        mKsNativeAd.setVideoPlayListener(mVideoPlayListener);
    }

    @Override
    public void registerView(Activity activity, ViewGroup container, List<View> clickViews,
                             List<View> creativeViews, List<View> mDislikeViews, MediationViewBinder viewBinder) {
        super.registerView(activity, container, clickViews, creativeViews, mDislikeViews, viewBinder);
        // Creative views are appended to the caller's clickViews list, so the Ks SDK also handles
        // clicks on them.
        if (clickViews != null && creativeViews != null) {
            clickViews.addAll(creativeViews);
        }
        // For a container that is not a FrameLayout, only super.registerView runs: there is no
        // interaction registration, no logo and no video view.
        if (!(container instanceof FrameLayout)) {
            return;
        }
        if (mKsNativeAd != null) {
            mKsNativeAd.registerViewForInteraction(container, clickViews, mAdInteractionListener);
        }

        if (mKsNativeAd != null) {
            // The logo layout, looked up by viewBinder.logoLayoutId, is made visible only when the
            // ad reports a source logo URL for argument 1.
            if (mKsNativeAd.getAdSourceLogoUrl(1) != null) {
                View view = container.findViewById(viewBinder.logoLayoutId);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        // When the host plays video itself and the ad has a video URL, the SDK view is skipped and
        // the host uses getVideoUrl instead.
        if (isUseCustomVideo()) {
            if (mKsNativeAd != null && !TextUtils.isEmpty(mKsNativeAd.getVideoUrl())) {
                return;
            }
        }

        FrameLayout mediaView = (FrameLayout) container.findViewById(viewBinder.mediaViewId);
        if (mKsNativeAd != null && mediaView != null) {
            KSAdVideoPlayConfigImpl ksAdVideoPlayConfig = new KSAdVideoPlayConfigImpl();
            ksAdVideoPlayConfig.setVideoSoundEnable(true);
            View videoView = mKsNativeAd.getVideoView(mContext, ksAdVideoPlayConfig);
            if (videoView != null) {
                // addView throws IllegalStateException for a view that already has a parent, so
                // the view is detached first. The media container is also emptied so that only
                // this video view fills it.
                removeSelfFromParent(videoView);
                mediaView.removeAllViews();
                mediaView.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
    /**
     * Null-safe; any exception during removal is printed rather than thrown.
     */
    public void removeSelfFromParent(View view) {
        if (view != null) {
            try {
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) parent;
                    group.removeView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Passed to registerViewForInteraction; it turns Ks show and click events into mediation
     * callAdShow and callAdClick.
     */
    KsNativeAd.AdInteractionListener mAdInteractionListener = new KsNativeAd.AdInteractionListener() {

        @Override
        public void onAdClicked(View view, KsNativeAd ad) {
            Log.d(TAG, "onADClicked");
            callAdClick();
        }

        @Override
        public void onAdShow(KsNativeAd ad) {
            Log.d(TAG, "onADExposed");
            callAdShow();

            //不喜欢对话框的样式回调
            setDislikeDialogCallBack(new MediationCustomNativeDislikeDialog(){

                @Override
                public MediationAdDislike getDislikeDialog(Activity activity, Map<String, Object> mapParam) {
                    return new MediationAdDislike() {
                        @Override
                        public void setDislikeCallback(IMediationDislikeCallback callback) {

                        }

                        @Override
                        public void showDislikeDialog() {

                        }
                    };

                }

                @Override
                public void dislikeClick(String mss, Map<String, Object> mapParam) {

                }
            });
        }

        @Override
        public boolean handleDownloadDialog(DialogInterface.OnClickListener goDownload) {
            // Returns false and never uses goDownload.
            return false;
        }

        @Override
        public void onDownloadTipsDialogShow() {
        }

        @Override
        public void onDownloadTipsDialogDismiss() {
        }
    };

    /**
     * Every video event is only logged; none is forwarded to a mediation callback.
     */
    KsNativeAd.VideoPlayListener mVideoPlayListener = new KsNativeAd.VideoPlayListener() {

        @Override
        public void onVideoPlayStart() {
            Log.d(TAG, "onVideoStart");
        }

        @Override
        public void onVideoPlayComplete() {
            Log.d(TAG, "onVideoCompleted");
        }

        @Override
        public void onVideoPlayError(int errorCode, int extra) {
            Log.i(TAG, "onVideoError errorCode = " + errorCode + " errorMessage = " + extra);
        }

        @Override
        public void onVideoPlayPause() {
            Log.d(TAG, "onVideoPause");
        }

        @Override
        public void onVideoPlayResume() {
            Log.d(TAG, "onVideoResume");
        }

        @Override
        public void onVideoPlayReady() {

        }
    };

    @Override
    public String getVideoUrl() {
        return mKsNativeAd.getVideoUrl();
    }

    @Override
    public TTFeedAd.CustomizeVideo getNativeCustomVideoReporter() {
        // Each report method only logs. This reporter's getVideoUrl returns null, unlike the outer
        // getVideoUrl.
        return new TTFeedAd.CustomizeVideo() {
            @Override
            public void reportVideoStart() {
                Log.i("yyy","reportVideoStart");
            }

            @Override
            public void reportVideoPause(long position) {
                Log.i("yyy","reportVideoPause");
            }

            @Override
            public void reportVideoContinue(long position) {
                Log.i("yyy","reportVideoContinue");
            }

            @Override
            public void reportVideoFinish() {
                Log.i("yyy","reportVideoFinish");
            }

            @Override
            public void reportVideoBreak(long position) {
                Log.i("yyy","reportVideoBreak");
            }

            @Override
            public void reportVideoAutoStart() {
                Log.i("yyy","reportVideoAutoStart");
            }

            @Override
            public void reportVideoStartError(int errorCode, int mediaExtraInfo) {
                Log.i("yyy","reportVideoStartError");
            }

            @Override
            public void reportVideoError(long position, int errorCode, int mediaExtraInfo) {
                Log.i("yyy","reportVideoError");
            }

            @Override
            public String getVideoUrl() {
                return null;
            }
        };
    }

    @Override
    public boolean hasDislike() {
        Log.i("yyy","hasDislike");
        // Always returns true, whatever the ad offers.
        return true;
    }

    @Override
    public void onPause() {
        Log.i("yyy","onPause");
        // These lifecycle hooks log and delegate to super; the KsNativeAd itself is not paused,
        // resumed or released here.
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i("yyy","onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.i("yyy","onDestroy");
        super.onDestroy();
    }
}
