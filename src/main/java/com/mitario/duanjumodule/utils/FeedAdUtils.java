package com.mitario.duanjumodule.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.eldetor.zjjuzhou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 信息流广告视图
 */
public class FeedAdUtils {

    /**
     * 生成信息流广告的视图：模板广告调用 render 渲染后取其视图；自渲染广告按图片模式选布局，填充标题、描述、
     * 来源、图标、图片(或视频)和按钮，并把可点击的视图注册给广告（展示、点击由广告回调 listener）。
     * 自渲染完成后通过 renderListener 回调视图及容器的宽高。
     *
     * @param isLandscape 横屏时竖图广告改用大图布局
     * @return 广告视图，不支持的图片模式返回 null
     */
    public static View getFeedAdFromFeedInfo(FrameLayout container, TTFeedAd ad, Activity activity,
                                             TTNativeAd.AdInteractionListener listener,
                                             TTNativeAd.ExpressRenderListener renderListener, boolean isLandscape) {
        MediationNativeManager manager = ad.getMediationManager();
        if (manager != null && manager.isExpress()) {
            ad.setExpressRenderListener(renderListener);
            ad.render();
            return ad.getAdView();
        }
        int mode = ad.getImageMode();
        int layout;
        int[] imageIds = {R.id.iv_listitem_image};
        switch (mode) {
            case TTAdConstant.IMAGE_MODE_SMALL_IMG:
                layout = R.layout.mediation_listitem_ad_small_pic;
                break;
            case TTAdConstant.IMAGE_MODE_LARGE_IMG:
                layout = R.layout.mediation_listitem_ad_large_pic;
                break;
            case TTAdConstant.IMAGE_MODE_VERTICAL_IMG:
                layout = isLandscape ? R.layout.mediation_listitem_ad_large_pic : R.layout.mediation_listitem_ad_vertical_pic;
                break;
            case TTAdConstant.IMAGE_MODE_GROUP_IMG:
                layout = R.layout.mediation_listitem_ad_group_pic;
                imageIds = new int[]{R.id.iv_listitem_image1, R.id.iv_listitem_image2, R.id.iv_listitem_image3};
                break;
            case TTAdConstant.IMAGE_MODE_VIDEO:
            case TTAdConstant.IMAGE_MODE_VIDEO_VERTICAL:
                layout = R.layout.mediation_listitem_ad_large_video;
                imageIds = new int[0];
                break;
            default:
                Log.e("FeedAdUtils", "getFeedAdFromFeedInfo 不支持的图片模式: " + mode);
                return null;
        }
        View view = LayoutInflater.from(activity).inflate(layout, container, false);
        TextView title = view.findViewById(R.id.tv_listitem_ad_title);
        TextView description = view.findViewById(R.id.tv_listitem_ad_desc);
        TextView source = view.findViewById(R.id.tv_listitem_ad_source);
        ImageView icon = view.findViewById(R.id.iv_listitem_icon);
        Button creative = view.findViewById(R.id.btn_listitem_creative);
        title.setText(ad.getTitle());
        description.setText(ad.getDescription());
        source.setText(TextUtils.isEmpty(ad.getSource()) ? "广告来源" : ad.getSource());
        creative.setText(TextUtils.isEmpty(ad.getButtonText()) ? "查看详情" : ad.getButtonText());
        TTImage iconImage = ad.getIcon();
        if (iconImage != null && iconImage.getImageUrl() != null) {
            Glide.with(activity).load(iconImage.getImageUrl()).into(icon);
        }

        List<View> clickViews = new ArrayList<>();
        clickViews.add(view);
        clickViews.add(title);
        clickViews.add(description);
        clickViews.add(source);
        clickViews.add(icon);
        List<TTImage> images = ad.getImageList();
        for (int i = 0; i < imageIds.length; i++) {
            ImageView image = view.findViewById(imageIds[i]);
            clickViews.add(image);
            if (images != null && i < images.size() && images.get(i).getImageUrl() != null) {
                Glide.with(activity).load(images.get(i).getImageUrl()).into(image);
            }
        }
        if (imageIds.length == 0) {
            // 视频广告：把广告的视频视图放进视频容器
            FrameLayout videoView = view.findViewById(R.id.iv_listitem_video);
            View adView = ad.getAdView();
            UIUtils.removeFromParent(adView);
            videoView.removeAllViews();
            videoView.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            clickViews.add(videoView);
        }
        ad.registerViewForInteraction((ViewGroup) view, clickViews, Collections.singletonList(creative), listener);
        if (renderListener != null) {
            renderListener.onRenderSuccess(view, container.getWidth(), container.getHeight(), false);
        }
        return view;
    }
}
