// Stand-in for the Pangle short-drama content SDK (not served by any registry): draw-feed options.
package com.bytedance.sdk.dp;

public class DPWidgetDrawParams {
    public boolean mIsHideClose;
    public boolean mIsShowGuide;
    public IDPDrawListener mListener;
    public IDPAdListener mAdListener;
    int mChannelType;
    boolean mHideChannelName;

    public static DPWidgetDrawParams obtain() {
        return new DPWidgetDrawParams();
    }

    public DPWidgetDrawParams drawChannelType(int type) {
        mChannelType = type;
        return this;
    }

    public DPWidgetDrawParams hideChannelName(boolean hide) {
        mHideChannelName = hide;
        return this;
    }
}
