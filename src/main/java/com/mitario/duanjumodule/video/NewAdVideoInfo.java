/*
 * A NewVideoInfo marked as an ad in its constructor, which also carries an ad code ID.
 */
package com.mitario.duanjumodule.video;

/**
 * 广告视频信息类
 */
public class NewAdVideoInfo extends NewVideoInfo {

    private String adCodeId;


    public NewAdVideoInfo() {
        super();
        super.setIsAd(true);
    }


    /**
     * 获取广告代码ID
     */
    public String getAdCodeId() {
        return adCodeId;
    }

    /**
     * 设置广告代码ID
     */
    public void setAdCodeId(String adCodeId) {
        this.adCodeId = adCodeId;
    }
}
