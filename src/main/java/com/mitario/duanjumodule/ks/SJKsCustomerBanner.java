/*
 * Loads one banner ad from the Ks SDK for the mediation SDK's custom-banner loader and hands the
 * view back through getAdView. load runs on a thread pool, turns the network slot id into a one-ad
 * scene, and branches on the configured style. Style 1 takes the feed view that the Ks SDK renders
 * itself. Style 2 takes a native ad, wraps it in an IMediationNativeAdInfo adapter and inflates a
 * local layout chosen by image mode. Both paths store the view in mBannerView, then report success
 * (with the ad's eCPM under client bidding) or report failure with a code and message. Ks click,
 * show and dislike events are passed on as banner callbacks, and in the feed path a show also
 * shrinks the rendered content vertically.
 */
package com.mitario.duanjumodule.ks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.mediation.ad.IMediationNativeAdInfo;
import com.bytedance.sdk.openadsdk.mediation.ad.IMediationViewBinder;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdDislike;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationNativeAdAppInfo;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationViewBinder;
import com.bytedance.sdk.openadsdk.mediation.bridge.custom.banner.MediationCustomBannerLoader;
import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomServiceConfig;
import com.eldetor.zjjuzhou.R;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.core.webview.KsAdWebView;
import com.kwad.sdk.widget.RatioFrameLayout;
import com.mitario.duanjumodule.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SJKsCustomerBanner extends MediationCustomBannerLoader {
    private AdSlot mAdSlot;
    /**
     * Set by load before any request starts. Layout inflation and Glide in the native path read
     * it, and bindData casts it to Activity, so the native path needs an Activity context here.
     */
    private Context mContext;
    /**
     * The one view returned by getAdView. It is null until a load succeeds and is replaced on each
     * later success. In the feed path it is the Ks feed view itself; in the native path it is a
     * FrameLayout wrapping the inflated layout.
     */
    private View mBannerView;
    private static final String TAG = "KsCustomerBanner";
    /**
     * Called by the mediation SDK. All work moves onto ThreadUtils' pool, so load returns at once
     * and the result arrives later through callLoadSuccess or callLoadFail.
     */
    @Override
    public void load(final Context context, AdSlot adSlot, final MediationCustomServiceConfig mediationCustomServiceConfig) {
        ThreadUtils.runOnThreadPool(new Runnable() {
            @Override
            public void run() {
                // Stored on the pool thread before any request, because the native layout code
                // reads mContext rather than the context argument.
                mContext = context;
                mAdSlot = adSlot;
                // Sub-ad-type 3 is only logged. A value other than 3 or 4 starts no request, so
                // neither success nor failure is reported for it.
                int adtype=mediationCustomServiceConfig.getSubAdtype();
                Log.e(TAG, "load "+adtype );
                if (adtype ==3) {
                    Log.e(TAG, "不存在banner类型");
                } else if (adtype == 4) {
                    int adStyleType = mediationCustomServiceConfig.getAdStyleType(); //1：模板渲染，2：自渲染
                    long posId;
                    // The slot id arrives as a string. A null, empty or non-numeric value throws,
                    // and the catch ends the load with code -1 before any SDK call.
                    try {
                        posId = Long.parseLong(mediationCustomServiceConfig.getADNNetworkSlotId());
                    } catch (Exception e) {
                        callLoadFail(-1, "msg");
                        return;
                    }

                    // Exactly one ad is asked for, which matches both listeners reading only the
                    // first list element.
                    KsScene scene = new KsScene.Builder(posId)
                            .adNum(1)
                            .build();
                    Log.e(TAG, "adStyleType  "+adStyleType );
                    // A style other than 1 or 2 starts no request, so that load ends without any
                    // callback.
                    if (adStyleType == 1) {
                        loadExpressAd(context, scene, mediationCustomServiceConfig);
                    } else if (adStyleType == 2) {
                        loadNativeAd(context, scene, mediationCustomServiceConfig);
                    }
                    new MediationAdSlot.Builder()
                            .setBidNotify(true);
                }
            }
        });


    }

    /**
     * Requests a config feed ad whose view is rendered by the Ks SDK and used as the banner with
     * no layout of its own.
     */
    private void loadExpressAd(Context context, KsScene scene, MediationCustomServiceConfig mediationCustomServiceConfig) {

        // With no load manager the method returns without calling callLoadFail, so this load
        // reports no result to the mediation side.
        if (KsAdSDK.getLoadManager() == null) {
            return;
        }
        Log.i(TAG, "loadExpressAd ");

        KsAdSDK.getLoadManager().loadConfigFeedAd(scene, new KsLoadManager.FeedAdListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "onNoAD errorCode = " + errorCode + " errorMessage = " + errorMessage);
                //广告加载失败回调
                callLoadFail(errorCode, errorMessage);
            }

            @Override
            public void onFeedAdLoad(List<KsFeedAd> adList) {
                // A null or empty list is reported as failure code 9999, the same code the native
                // path uses for the same case.
                if (adList == null || adList.isEmpty()) {
                    Log.i(TAG, "onNoAD error ");
                    callLoadFail(9999, "没有返回数据");
                    return;
                }

                // Only the first ad is used, since the scene requested one.
                final KsFeedAd ksFeedAd = adList.get(0);

                // Forwards the feed ad's click, show and dislike events to the banner callbacks;
                // the download-tip dialog events are ignored.
                ksFeedAd.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
                    @Override
                    public void onDownloadTipsDialogShow() {
                    }

                    @Override
                    public void onDownloadTipsDialogDismiss() {
                    }

                    @Override
                    public void onAdClicked() {
                        callBannerAdClick();
                    }

                    @Override
                    public void onAdShow() {
                        callBannerAdShow();
                        // Runs on every show event. The feed view is cast to ViewGroup, and
                        // scaleView then halves the height of its first child and of every view
                        // below it.
                        ViewGroup bannerGroup=(ViewGroup)mBannerView;
                        // 缩小视图高度，这里缩小为原来的一半
                        View adContent=bannerGroup.getChildAt(0);
                         scaleView(adContent, 0.5f);

                    }

                    @Override
                    public void onDislikeClicked() {
                        // A dislike is reported as the banner closing; the view is not detached
                        // here.
                        callBannerAdClosed();

                    }
                });
                // Stored before the success call below, so getAdView already returns this view
                // when the mediation side reacts to success.
                mBannerView = ksFeedAd.getFeedView(context);

                Log.i(TAG, "successs ");
                // Under client bidding the ad's eCPM is sent as the bid, with negatives clamped.
                // For example, -1 is reported as 0 and 12.5 is sent unchanged.
                if (isClientBidding()) {
                    double ecpm = ksFeedAd.getECPM();
                    if (ecpm < 0) {
                        ecpm = 0;
                    }
                    Log.e(TAG, "ksbannerecpm:" + ecpm);
                    callLoadSuccess(ecpm);
                } else {
                    callLoadSuccess();
                }
            }
        });

    }

    /**
     * Shrinks a view tree vertically by scale, children first (depth-first). Each KsAdWebView gets
     * its page body scaled by a CSS transform now and again after every later page load. Then each
     * view that has layout params gets a one-shot pre-draw listener that rewrites its height. With
     * scale 0.5, a view measured at 300 px ends with params.height 150.
     */
    private void scaleView(View view,final float scale) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                scaleView(viewGroup.getChildAt(i),scale);
            }
        }
        if (view instanceof KsAdWebView) {
            KsAdWebView webView = (KsAdWebView) view;

            // Overview mode and wide viewport fit the page to the web view's width, and JavaScript
            // is switched on so the transform string below can run.
            WebSettings webSettings = webView.getSettings();
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // Only the vertical axis is scaled, as 'scale(1, 0.5)' for 0.5. The origin is the top
            // centre, so the body keeps its width and its top edge stays in place.
            webView.evaluateJavascript(
                    "javascript:document.body.style.transform = 'scale(1, "
                            + scale
                            + ")';"
                            + "document.body.style.transformOrigin = 'top center';",
                    null);

            // Replaces the web view's current WebViewClient so the same transform is applied again
            // each time a page finishes loading. The evaluateJavascript call above handles content
            // that is already loaded.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(
                        WebView view, String url) {

                    // 使用 JavaScript 缩小页面
                    view.loadUrl(
                            "javascript:document.body.style.transform = 'scale(1, "
                                    + scale
                                    + ")';"
                                    + "document.body.style.transformOrigin = 'top center';");
                }
            });
        }

        // A view with no layout params, such as a detached root, is skipped because there is
        // nothing to rewrite its height through.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            view.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removed first so the height is rewritten once. Otherwise each
                            // setLayoutParams would lead to another pre-draw that scales the
                            // already scaled height again.
                            view.getViewTreeObserver().removeOnPreDrawListener(this);

                            // 获取原始高度并进行缩放
                            int originalHeight = view.getHeight();
                            // The cast truncates toward zero: a 301 px view at 0.5 becomes 150 px.
                            // The height read is the measured one just before this draw.
                            int newHeight = (int) (originalHeight * scale);
                            params.height = newHeight;
                            view.setLayoutParams(params);
                            // For a RatioFrameLayout, each child is written to the log before its
                            // params are applied again.
                            if(view instanceof RatioFrameLayout){
                                RatioFrameLayout ratioFrameLayout=(RatioFrameLayout) view;
                                for (int j = 0; j < ratioFrameLayout.getChildCount(); j++)
                                {
                                    Log.i(TAG, "childView "+ratioFrameLayout.getChildAt(j));
                                }
                                ViewGroup.LayoutParams ratioLayoutParams=ratioFrameLayout.getLayoutParams();
                                if(ratioLayoutParams !=null){
                                    Log.i(TAG, "ratioFrameLayout ");
                                    // The ratio layout's params are the same object that was just
                                    // set above, so they already hold the scaled height.
                                    int h=ratioLayoutParams.height;
                                    ratioLayoutParams.height=h;
                                    ratioFrameLayout.setLayoutParams(ratioLayoutParams);
                                }
                            }
                            // Applies again the overview and wide-viewport settings that the outer
                            // KsAdWebView branch already set.
                            if (view instanceof KsAdWebView) {
                                KsAdWebView webView = (KsAdWebView) view;

                                WebSettings webSettings = webView.getSettings();
                                webSettings.setLoadWithOverviewMode(true);
                                webSettings.setUseWideViewPort(true);

                            }

                            // Returning true lets this draw go ahead; the new height takes effect
                            // on the layout pass that setLayoutParams requests.
                            return true;
                        }
                    });
        }
    }




    /**
     * Requests a native ad whose parts this class lays out itself. As in the feed path, a null
     * load manager ends the method with no result reported.
     */
    private void loadNativeAd(Context context, KsScene scene, MediationCustomServiceConfig mediationCustomServiceConfig) {

        if (KsAdSDK.getLoadManager() != null) {

            KsAdSDK.getLoadManager().loadNativeAd(scene, new KsLoadManager.NativeAdListener() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callLoadFail(errorCode, errorMessage);
                }

                @Override
                public void onNativeAdLoad(List<KsNativeAd> list) {
                    // An empty or null list fails with 9999, matching the feed path.
                    if (list == null || list.isEmpty()) {
                        callLoadFail(9999, "没有返回数据");
                        return;
                    }

                    View bannerView;
                    KsNativeAd ksNativeAd = list.get(0);
                    // The Ks ad is wrapped so that the layout code, written against
                    // IMediationNativeAdInfo, can read it.
                    IMediationNativeAdInfo ad = getGMNativeAdInfo(ksNativeAd);
                    // A null view is returned when the image mode is not handled, and that is
                    // reported as a load failure.
                    bannerView = getBannerViewFromNativeAd(ad);
                    if (bannerView == null) {
                        callLoadFail(9999, "不支持的广告素材类型");
                        return;
                    }
                    // The wrapper FrameLayout makes mBannerView a ViewGroup whose first child is
                    // the ad layout. It is assigned before the success call so getAdView returns
                    // it.
                    mBannerView = new FrameLayout(context);
                    ((FrameLayout) mBannerView).addView(bannerView);
                    // Same bid handling as the feed path: a negative eCPM is reported as 0.
                    if (isClientBidding()) {
                        double ecpm =  ksNativeAd .getECPM();
                        if (ecpm < 0) {
                            ecpm = 0;
                        }
                        Log.e(TAG, "ecpm:"+ecpm);
                        callLoadSuccess(ecpm);
                    } else {
                        callLoadSuccess();
                    }
                }
            });

        }
    }
    /**
     * Picks a layout by image mode: 2 goes to getSmallAdView, 3 to getLargeAdView, 4 to
     * getGroupAdView, 5 and 15 to getVideoView, and 16 to getVerticalAdView. Any other mode
     * returns null. The adapter only yields 3, 4, 5 or -1, so Ks material types 2, 3 and 1 reach
     * the large, group and video layouts, and any other material type fails the load.
     */
    private View getBannerViewFromNativeAd(IMediationNativeAdInfo bean) {

        if (bean.getAdImageMode() == 2) {
            return getSmallAdView(null, bean);
        } else if (bean.getAdImageMode() == 3) {

            return getLargeAdView(null, bean);
        } else if (bean.getAdImageMode() == 4) {
            return getGroupAdView(null, bean);
        } else if (bean.getAdImageMode() == 5) {
            return getVideoView(null, bean);
        } else if (bean.getAdImageMode() == 16) {
            return getVerticalAdView(null, bean);
        } else if (bean.getAdImageMode() == 15) {
            return getVideoView(null, bean);


        }
        return null;

    }



    /**
     * Inflates the vertical-picture layout without attaching it and fills a holder with its views.
     * It then builds a binder naming the same ids, binds text and clicks through bindData, and
     * finally loads the main image with Glide.
     */
    private View getVerticalAdView(ViewGroup container, IMediationNativeAdInfo adInfo) {

        // 竖版图片广告
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_ad_vertical_pic, container, false);
        VerticalAdViewHolder verticalAdViewHolder = new VerticalAdViewHolder();
        verticalAdViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_listitem_ad_title);
        verticalAdViewHolder.mSource = (TextView) convertView.findViewById(R.id.tv_listitem_ad_source);
        verticalAdViewHolder.mDescription = (TextView) convertView.findViewById(R.id.tv_listitem_ad_desc);
        verticalAdViewHolder.mVerticalImage = (ImageView) convertView.findViewById(R.id.iv_listitem_image);
        verticalAdViewHolder.mIcon = (ImageView) convertView.findViewById(R.id.iv_listitem_icon);
        verticalAdViewHolder.mDislike = (ImageView) convertView.findViewById(R.id.iv_listitem_dislike);
        verticalAdViewHolder.mCreativeButton = (Button) convertView.findViewById(R.id.btn_listitem_creative);
        verticalAdViewHolder.mLogo = (RelativeLayout) convertView.findViewById(R.id.tt_ad_logo);
        verticalAdViewHolder.app_info = convertView.findViewById(R.id.app_info);
        verticalAdViewHolder.app_name = convertView.findViewById(R.id.app_name);
        verticalAdViewHolder.author_name = convertView.findViewById(R.id.author_name);
        verticalAdViewHolder.version_name = convertView.findViewById(R.id.version_name);


        // The binder names the ids looked up above, so the binder and the holder describe the same
        // views of this layout.
        final MediationViewBinder viewBinder = new MediationViewBinder.Builder(R.layout.listitem_ad_vertical_pic)
                .titleId(R.id.tv_listitem_ad_title)
                .descriptionTextId(R.id.tv_listitem_ad_desc)
                .mainImageId(R.id.iv_listitem_image)
                .iconImageId(R.id.iv_listitem_icon)
                .callToActionId(R.id.btn_listitem_creative)
                .sourceId(R.id.tv_listitem_ad_source)
                .logoLayoutId(R.id.tt_ad_logo)
                .build();
        verticalAdViewHolder.viewBinder = viewBinder;

        bindData(convertView, verticalAdViewHolder, adInfo, viewBinder);
        // Loaded after bindData; a null URL leaves the image view empty.
        if (adInfo.getImageUrl() != null) {
            Glide.with(mContext).load(adInfo.getImageUrl()).into(verticalAdViewHolder.mVerticalImage);
        }
        return convertView;
    }

    /**
     * Same steps as the picture layouts, but with a FrameLayout media container in place of an
     * image; that container is only added as a click view. Any exception is printed, and the
     * partly built view is returned, or null if inflation itself failed. A null result then fails
     * the load in onNativeAdLoad.
     */
    private View getVideoView(ViewGroup container, IMediationNativeAdInfo adInfo) {
//          单视频模式
        View convertView = null;
        try {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_ad_large_video, container, false);

            VideoAdViewHolder videoAdViewHolder = new VideoAdViewHolder();
            videoAdViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_listitem_ad_title);
            videoAdViewHolder.mDescription = (TextView) convertView.findViewById(R.id.tv_listitem_ad_desc);
            videoAdViewHolder.mSource = (TextView) convertView.findViewById(R.id.tv_listitem_ad_source);
            //父View
            videoAdViewHolder.videoView = (FrameLayout) convertView.findViewById(R.id.iv_listitem_video);
            videoAdViewHolder.mIcon = (ImageView) convertView.findViewById(R.id.iv_listitem_icon);
            videoAdViewHolder.mDislike = (ImageView) convertView.findViewById(R.id.iv_listitem_dislike);
            videoAdViewHolder.mCreativeButton = (Button) convertView.findViewById(R.id.btn_listitem_creative);
            videoAdViewHolder.mLogo = (RelativeLayout) convertView.findViewById(R.id.tt_ad_logo);

            videoAdViewHolder.app_info = convertView.findViewById(R.id.app_info);
            videoAdViewHolder.app_name = convertView.findViewById(R.id.app_name);
            videoAdViewHolder.author_name = convertView.findViewById(R.id.author_name);
            videoAdViewHolder.version_name = convertView.findViewById(R.id.version_name);


            final MediationViewBinder viewBinder = new MediationViewBinder.Builder(R.layout.listitem_ad_large_video)
                    .titleId(R.id.tv_listitem_ad_title)
                    .sourceId(R.id.tv_listitem_ad_source)
                    .descriptionTextId(R.id.tv_listitem_ad_desc)
                    .mediaViewIdId(R.id.iv_listitem_video)
                    .callToActionId(R.id.btn_listitem_creative)
                    .logoLayoutId(R.id.tt_ad_logo)
                    .iconImageId(R.id.iv_listitem_icon)
                    .build();
            videoAdViewHolder.viewBinder = viewBinder;
            bindData(convertView, videoAdViewHolder, adInfo, viewBinder);

            return convertView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }


    /**
     * Large-picture layout. Unlike getVideoView, exceptions here are not caught and reach the
     * native load listener.
     */
    private View getLargeAdView(ViewGroup container, IMediationNativeAdInfo adInfo) {
        // 大图模式
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_ad_large_pic, container, false);
        LargeAdViewHolder largeAdViewHolder = new LargeAdViewHolder();
        largeAdViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_listitem_ad_title);
        largeAdViewHolder.mDescription = (TextView) convertView.findViewById(R.id.tv_listitem_ad_desc);
        largeAdViewHolder.mSource = (TextView) convertView.findViewById(R.id.tv_listitem_ad_source);
        largeAdViewHolder.mLargeImage = (ImageView) convertView.findViewById(R.id.iv_listitem_image);
        largeAdViewHolder.mIcon = (ImageView) convertView.findViewById(R.id.iv_listitem_icon);
        largeAdViewHolder.mDislike = (ImageView) convertView.findViewById(R.id.iv_listitem_dislike);
        largeAdViewHolder.mCreativeButton = (Button) convertView.findViewById(R.id.btn_listitem_creative);
        largeAdViewHolder.mLogo = (RelativeLayout) convertView.findViewById(R.id.tt_ad_logo);
        largeAdViewHolder.app_info = convertView.findViewById(R.id.app_info);
        largeAdViewHolder.app_name = convertView.findViewById(R.id.app_name);
        largeAdViewHolder.author_name = convertView.findViewById(R.id.author_name);
        largeAdViewHolder.version_name = convertView.findViewById(R.id.version_name);


        final MediationViewBinder viewBinder = new MediationViewBinder.Builder(R.layout.listitem_ad_large_pic)
                .titleId(R.id.tv_listitem_ad_title)
                .descriptionTextId(R.id.tv_listitem_ad_desc)
                .sourceId(R.id.tv_listitem_ad_source)
                .mainImageId(R.id.iv_listitem_image)
                .callToActionId(R.id.btn_listitem_creative)
                .logoLayoutId(R.id.tt_ad_logo)
                .iconImageId(R.id.iv_listitem_icon)
                .build();
        largeAdViewHolder.viewBinder = viewBinder;

        bindData(convertView, largeAdViewHolder, adInfo, viewBinder);
        if (adInfo.getImageUrl() != null) {
            Glide.with(mContext).load(adInfo.getImageUrl()).into(largeAdViewHolder.mLargeImage);
        }

        return convertView;
    }

    /**
     * Group-picture layout with three image slots; the first slot is also named as the binder's
     * main image.
     */
    private View getGroupAdView(ViewGroup container, IMediationNativeAdInfo adInfo) {
        // 组图
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_ad_group_pic, container, false);
        GroupAdViewHolder groupAdViewHolder = new GroupAdViewHolder();
        groupAdViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_listitem_ad_title);
        groupAdViewHolder.mSource = (TextView) convertView.findViewById(R.id.tv_listitem_ad_source);
        groupAdViewHolder.mDescription = (TextView) convertView.findViewById(R.id.tv_listitem_ad_desc);
        groupAdViewHolder.mGroupImage1 = (ImageView) convertView.findViewById(R.id.iv_listitem_image1);
        groupAdViewHolder.mGroupImage2 = (ImageView) convertView.findViewById(R.id.iv_listitem_image2);
        groupAdViewHolder.mGroupImage3 = (ImageView) convertView.findViewById(R.id.iv_listitem_image3);
        groupAdViewHolder.mIcon = (ImageView) convertView.findViewById(R.id.iv_listitem_icon);
        groupAdViewHolder.mDislike = (ImageView) convertView.findViewById(R.id.iv_listitem_dislike);
        groupAdViewHolder.mCreativeButton = (Button) convertView.findViewById(R.id.btn_listitem_creative);
        groupAdViewHolder.mLogo = (RelativeLayout) convertView.findViewById(R.id.tt_ad_logo);
        groupAdViewHolder.app_info = convertView.findViewById(R.id.app_info);
        groupAdViewHolder.app_name = convertView.findViewById(R.id.app_name);
        groupAdViewHolder.author_name = convertView.findViewById(R.id.author_name);
        groupAdViewHolder.version_name = convertView.findViewById(R.id.version_name);


        final MediationViewBinder viewBinder = new MediationViewBinder.Builder(R.layout.listitem_ad_group_pic)
                .titleId(R.id.tv_listitem_ad_title)
                .descriptionTextId(R.id.tv_listitem_ad_desc)
                .sourceId(R.id.tv_listitem_ad_source)
                .mainImageId(R.id.iv_listitem_image1)
                .logoLayoutId(R.id.tt_ad_logo)
                .callToActionId(R.id.btn_listitem_creative)
                .iconImageId(R.id.iv_listitem_icon)
                .groupImage1Id(R.id.iv_listitem_image1)
                .groupImage2Id(R.id.iv_listitem_image2)
                .groupImage3Id(R.id.iv_listitem_image3)
                .build();
        groupAdViewHolder.viewBinder = viewBinder;

        bindData(convertView, groupAdViewHolder, adInfo, viewBinder);

        // Images load only when the list has at least three entries. With two URLs all three slots
        // stay empty, and entries past the third are ignored. A null URL skips just its own slot.
        if (adInfo.getImageList() != null && adInfo.getImageList().size() >= 3) {
            String image1 = adInfo.getImageList().get(0);
            String image2 = adInfo.getImageList().get(1);
            String image3 = adInfo.getImageList().get(2);
            if (image1 != null) {
                Glide.with(mContext).load(image1).into(groupAdViewHolder.mGroupImage1);
            }
            if (image2 != null) {
                Glide.with(mContext).load(image2).into(groupAdViewHolder.mGroupImage2);
            }
            if (image3 != null) {
                Glide.with(mContext).load(image3).into(groupAdViewHolder.mGroupImage3);
            }

        }

        return convertView;
    }


    /**
     * Small-picture layout. It inflates with a null root whatever container is passed, and its
     * holder leaves mLogo unset while the binder still names the logo id.
     */
    private View getSmallAdView(ViewGroup container, IMediationNativeAdInfo adInfo) {

        // 左侧小图模式
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_ad_small_pic, null, false);
        SmallAdViewHolder smallAdViewHolder = new SmallAdViewHolder();
        smallAdViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_listitem_ad_title);
        smallAdViewHolder.mSource = (TextView) convertView.findViewById(R.id.tv_listitem_ad_source);
        smallAdViewHolder.mDescription = (TextView) convertView.findViewById(R.id.tv_listitem_ad_desc);
        smallAdViewHolder.mSmallImage = (ImageView) convertView.findViewById(R.id.iv_listitem_image);
        smallAdViewHolder.mIcon = (ImageView) convertView.findViewById(R.id.iv_listitem_icon);
        smallAdViewHolder.mDislike = (ImageView) convertView.findViewById(R.id.iv_listitem_dislike);
        smallAdViewHolder.mCreativeButton = (Button) convertView.findViewById(R.id.btn_listitem_creative);
        smallAdViewHolder.app_info = convertView.findViewById(R.id.app_info);
        smallAdViewHolder.app_name = convertView.findViewById(R.id.app_name);
        smallAdViewHolder.author_name = convertView.findViewById(R.id.author_name);
        smallAdViewHolder.version_name = convertView.findViewById(R.id.version_name);


        final MediationViewBinder viewBinder = new MediationViewBinder.Builder(R.layout.listitem_ad_small_pic)
                .titleId(R.id.tv_listitem_ad_title)
                .sourceId(R.id.tv_listitem_ad_source)
                .descriptionTextId(R.id.tv_listitem_ad_desc)
                .mainImageId(R.id.iv_listitem_image)
                .logoLayoutId(R.id.tt_ad_logo)
                .callToActionId(R.id.btn_listitem_creative)
                .iconImageId(R.id.iv_listitem_icon)
                .build();
        smallAdViewHolder.viewBinder = viewBinder;

        bindData(convertView, smallAdViewHolder, adInfo, viewBinder);
        if (adInfo.getImageUrl() != null) {
            Glide.with(mContext).load(adInfo.getImageUrl()).into(smallAdViewHolder.mSmallImage);
        }

        return convertView;
    }

    /**
     * Registers the layout's views with the ad, then fills the shared text, icon and button. The
     * holder's subtype decides which image or media view joins the click list. The adapter's
     * registerView then hands the click list and the creative button to the Ks ad for click and
     * show tracking.
     */
    private void bindData(View convertView, AdViewHolder viewHolder, IMediationNativeAdInfo ttFeedAd, MediationViewBinder binder) {

        List<View> clickViews = new ArrayList<>();
        // The layout root is in the click list with its text, icon and image parts, so a tap on
        // most of the layout counts as an ad click.
        clickViews.add(convertView);
        clickViews.add(viewHolder.mSource);
        clickViews.add(viewHolder.mTitle);
        clickViews.add(viewHolder.mDescription);
        clickViews.add(viewHolder.mIcon);
        if (viewHolder instanceof LargeAdViewHolder) {
            LargeAdViewHolder largeAdViewHolder = (LargeAdViewHolder) viewHolder;
            clickViews.add(largeAdViewHolder.mLargeImage);
        } else if (viewHolder instanceof SmallAdViewHolder) {
            SmallAdViewHolder smallAdViewHolder = (SmallAdViewHolder) viewHolder;
            clickViews.add(smallAdViewHolder.mSmallImage);
        } else if (viewHolder instanceof VerticalAdViewHolder) {
            VerticalAdViewHolder verticalAdViewHolder = (VerticalAdViewHolder) viewHolder;
            clickViews.add(verticalAdViewHolder.mVerticalImage);
        } else if (viewHolder instanceof VideoAdViewHolder) {
            VideoAdViewHolder videoAdViewHolder = (VideoAdViewHolder) viewHolder;
            clickViews.add(videoAdViewHolder.videoView);
        } else if (viewHolder instanceof GroupAdViewHolder) {
            GroupAdViewHolder groupAdViewHolder = (GroupAdViewHolder) viewHolder;
            clickViews.add(groupAdViewHolder.mGroupImage1);
            clickViews.add(groupAdViewHolder.mGroupImage2);
            clickViews.add(groupAdViewHolder.mGroupImage3);
        }

        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(viewHolder.mCreativeButton);
        // The creative list holds only the button, and the other-views argument is null. The cast
        // to Activity needs mContext to be an Activity.
        ttFeedAd.registerView((Activity) mContext, (ViewGroup) convertView, clickViews, creativeViews, null, binder);

        //绑定标题
        viewHolder.mTitle.setText(ttFeedAd.getTitle());
        //绑定描述
        viewHolder.mDescription.setText(ttFeedAd.getDescription());
        // An empty or null source falls back to a fixed label.
        viewHolder.mSource.setText(TextUtils.isEmpty(ttFeedAd.getSource()) ? "广告来源" : ttFeedAd.getSource());
        String iconUrl = ttFeedAd.getIconUrl();
        if (iconUrl != null) {
            Glide.with(mContext).load(iconUrl).into(viewHolder.mIcon);
        }
        Button button = viewHolder.mCreativeButton;
        int interactionType = ttFeedAd.getInteractionType();
        // Types 2 and 3 show the button with a default detail text, 4 with a default download
        // text, and 5 with a fixed call text; any other type hides it. Through the adapter, Ks
        // type 1 becomes 4 and Ks type 2 becomes 3, and every other Ks type becomes -1, which
        // hides the button.
        switch (interactionType) {
            case 2:
            case 3:
                button.setVisibility(View.VISIBLE);
                button.setText(TextUtils.isEmpty(ttFeedAd.getActionText()) ? "查看详情" : ttFeedAd.getActionText());
                break;
            case 4:
                button.setVisibility(View.VISIBLE);
                button.setText(TextUtils.isEmpty(ttFeedAd.getActionText()) ? "立即下载" : ttFeedAd.getActionText());
                break;
            case 5:
                button.setVisibility(View.VISIBLE);
                button.setText("立即拨打");
                break;
            default:
                button.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the holder's app-info block. A null holder returns at once, and a null ad or
     * missing app info hides the block. Otherwise name, author and version are written after fixed
     * prefixes.
     */
    private void setDownLoadAppInfo(IMediationNativeAdInfo ttNativeAd, AdViewHolder adViewHolder) {
        if (adViewHolder == null) {
            return;
        }
        if (ttNativeAd == null || ttNativeAd.getNativeAdAppInfo() == null) {
            adViewHolder.app_info.setVisibility(View.GONE);
        } else {
            adViewHolder.app_info.setVisibility(View.VISIBLE);
            MediationNativeAdAppInfo appInfo = ttNativeAd.getNativeAdAppInfo();
            adViewHolder.app_name.setText("应用名称：" + appInfo.getAppName());
            adViewHolder.author_name.setText("开发者：" + appInfo.getAuthorName());
            adViewHolder.version_name.setText("版本号：" + appInfo.getVersionName());
        }
    }

    /**
     * Builds one 'key : value \n' line per entry, in the map's iteration order; a null map yields
     * an empty string. For example, {CAMERA=take photos} gives 'CAMERA : take photos \n'.
     */
    private String getPermissionsContent(Map<String, String> permissionsMap) {
        if (permissionsMap == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : permissionsMap.keySet()) {
            stringBuilder.append(key).append(" : ").append(permissionsMap.get(key)).append(" \n");
        }
        return stringBuilder.toString();
    }


    /**
     * Fields shared by every layout variant; subclasses add that variant's image or media view.
     * bindData reads only the title, source, description, icon and creative button from this
     * class. viewBinder keeps the binder built for the same layout.
     */
    private static class AdViewHolder {
        TextView mTitle;
        TextView mSource;
        TextView mDescription;
        TextView package_size;
        ImageView mIcon;
        ImageView mDislike;
        Button mCreativeButton;
        RelativeLayout mLogo;

        LinearLayout app_info;
        TextView app_name;
        TextView author_name;
        TextView version_name;
        TextView permissions_content;
        TextView permissions_url;
        TextView privacy_agreement;


        MediationViewBinder viewBinder;
    }

    /**
     * 小图模式
     */
    private static class SmallAdViewHolder extends AdViewHolder {
        ImageView mSmallImage;
    }

    /**
     * 大图模式
     */
    private static class LargeAdViewHolder extends AdViewHolder {
        ImageView mLargeImage;
    }

    /**
     * 组图模式
     */
    private static class GroupAdViewHolder extends AdViewHolder {
        ImageView mGroupImage1;
        ImageView mGroupImage2;
        ImageView mGroupImage3;
    }


    /**
     * Holds the single image of the vertical-picture layout, reached through image mode 16.
     */
    private static class VerticalAdViewHolder extends AdViewHolder {
        ImageView mVerticalImage;
    }


    /**
     * 视频模式
     */
    private static class VideoAdViewHolder extends AdViewHolder {
        /**
         * Media container from the video layout, which bindData adds to the click views.
         */
        FrameLayout videoView;
    }

    /**
     * Adapts a KsNativeAd to the mediation native-ad interface by reading the Ks ad on each call,
     * with nothing cached. The members used for layout, click registration and app info return Ks
     * data. The dislike members return null or false or do nothing, and star rating is always 0.
     */
    private IMediationNativeAdInfo getGMNativeAdInfo(final KsNativeAd ksNativeAd) {
        IMediationNativeAdInfo info = new IMediationNativeAdInfo() {
            @Override
            public String getTitle() {
                return ksNativeAd.getAdSource();
            }

            @Override
            public String getDescription() {
                return ksNativeAd.getAdDescription();
            }

            @Override
            public String getIconUrl() {
                return ksNativeAd.getAppIconUrl();
            }

            // Material type 2 gives the first image's URL and type 1 gives the video cover's URL.
            // An empty list, a null first image, a missing cover or any other type gives null, and
            // the layout then leaves its image empty.
            @Override
            public String getImageUrl() {
                if (ksNativeAd.getMaterialType() == 2) {
                    if (ksNativeAd.getImageList() != null && !ksNativeAd.getImageList().isEmpty()
                            && ksNativeAd.getImageList().get(0) != null) {
                        return ksNativeAd.getImageList().get(0).getImageUrl();
                    }

                } else if (ksNativeAd.getMaterialType() == 1) {
                    KsImage ksImage = ksNativeAd.getVideoCoverImage();
                    if (ksImage != null) {
                        return ksImage.getImageUrl();
                    }
                }
                return null;
            }

            @Override
            public String getActionText() {
                return ksNativeAd.getActionDescription();
            }

            // Copies every image URL in order into a new list. A null or empty source list gives
            // null, which getGroupAdView treats as having no images.
            @Override
            public List<String> getImageList() {
                if (ksNativeAd.getImageList() == null || ksNativeAd.getImageList().isEmpty()) {
                    return null;
                }
                List<String> imageList = new ArrayList<>();
                for (KsImage ksImage : ksNativeAd.getImageList()) {
                    imageList.add(ksImage.getImageUrl());
                }
                return imageList;
            }

            @Override
            public String getSource() {
                // The app score is turned into text, so the source label is never empty and
                // bindData's fallback label is not reached through this adapter.
                return String.valueOf(ksNativeAd.getAppScore());
            }

            // Material type 2 maps to 3, 3 to 4 and 1 to 5, which are the large, group and video
            // branches of getBannerViewFromNativeAd. Anything else maps to -1, which that method
            // turns into a null view and a failed load.
            @Override
            public int getAdImageMode() {

                if (ksNativeAd.getMaterialType() == 2) {
                    return 3;
                }
                if (ksNativeAd.getMaterialType() == 3) {
                    return 4;
                }
                if (ksNativeAd.getMaterialType() == 1) {
                    return 5;
                }

                return -1;
            }

            // Maps Ks interaction type 1 to 4 and 2 to 3, the codes bindData switches on; other
            // values give -1.
            @Override
            public int getInteractionType() {
                if (ksNativeAd.getInteractionType() == 1) {
                    return 4;
                }
                if (ksNativeAd.getInteractionType() == 2) {
                    return 3;
                }
                return -1;
            }

            @Override
            public MediationAdDislike getDislikeDialog(Activity activity) {
                return getDislikeDialog(activity, null);
            }

            @Override
            public TTAdDislike getDislikeDialog2(Activity activity) {
                return null;
            }

            @Override
            public MediationAdDislike getDislikeDialog(Activity activity, Map<String, Object> map) {
                return null;
            }

            @Override
            public TTAdDislike getDislikeDialog(TTDislikeDialogAbstract ttDislikeDialogAbstract) {
                return null;
            }

            @Override
            public boolean hasDislike() {
                return false;
            }

            @Override
            public DislikeInfo getDislikeInfo() {
                return null;
            }

            @Override
            public void setDislikeDialog(TTDislikeDialogAbstract ttDislikeDialogAbstract) {

            }

            @Override
            public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback dislikeInteractionCallback) {

            }

            @Override
            public double getStarRating() {
                return 0;
            }

            @Override
            public void registerView(Activity activity, ViewGroup container, List<View> clickViews,
                                     List<View> creativeViews, List<View> otherViews, IMediationViewBinder viewBinder) {
                // The click views and the creative views are registered together with the
                // Kuaishou ad; the view binder is not passed on.
                List<View> interactionViews = new ArrayList<>(clickViews);
                interactionViews.addAll(creativeViews);
                // Ks click and show events are forwarded as banner click and show. The
                // download-dialog hook returns false, and the tip-dialog events are ignored.
                ksNativeAd.registerViewForInteraction(container, interactionViews, new KsNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, KsNativeAd ksNativeAd) {

                        callBannerAdClick();

                    }

                    @Override
                    public void onAdShow(KsNativeAd ksNativeAd) {
                        callBannerAdShow();

                    }

                    @Override
                    public boolean handleDownloadDialog(DialogInterface.OnClickListener onClickListener) {
                        return false;
                    }

                    @Override
                    public void onDownloadTipsDialogShow() {

                    }

                    @Override
                    public void onDownloadTipsDialogDismiss() {

                    }

                });
            }

            @Override
            public MediationNativeAdAppInfo getNativeAdAppInfo() {
                // A new object on each call that holds only the app name.
                MediationNativeAdAppInfo mediationNativeAdAppInfo = new MediationNativeAdAppInfo();
                mediationNativeAdAppInfo.setAppName(ksNativeAd.getAppName());
                return mediationNativeAdAppInfo;
            }

        };
        return info;
    }

    /**
     * Returns the view stored by the latest successful load, or null before any load succeeds.
     */
    @Override
    public View getAdView() {
        return mBannerView;
    }

    /**
     * 可以监听activity的生命周期进行处理
     */
    @Override
    public void onPause() {
        // The lifecycle hooks only call the base class and log; no ad or view state is paused or
        // released here.
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void receiveBidResult(boolean win, double winnerPrice, int loseReason, Map<String, Object> extra) {
        // The result goes to the base class first and is then logged; price and reason change no
        // state in this class.
        super.receiveBidResult(win, winnerPrice, loseReason, extra);
        Log.d(TAG, "receiveBidResult: " + "win: " + win + ", winnerPrice: " + winnerPrice + ", loseReason: " + loseReason + ", extra: " + extra);
    }

    /**
     * True only when the base class reports bidding type 1. Both load paths use it to choose
     * between a success carrying an eCPM and a plain success.
     */
    public boolean isClientBidding() {
        return getBiddingType() == 1;
    }

    /**
     * Detaches the given view when its parent is a ViewGroup. A null view or one with no parent is
     * left alone, and any exception from removal is printed rather than thrown. The parameter
     * hides the field of the same name.
     */
    public void removeSelfFromParent(View mBannerView) {
        if (mBannerView != null) {
            try {
                ViewParent parent = mBannerView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(mBannerView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
