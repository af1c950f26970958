// Stand-in for the Pangle short-drama content SDK (not served by any registry): drama-home options.
package com.bytedance.sdk.dp;

import java.util.List;

public class DPWidgetDramaHomeParams {
    public boolean mShowBackBtn;
    public long mTopDramaId;
    public List<Long> mTopDramaIds;
    public DPDramaDetailConfig mDetailConfig = new DPDramaDetailConfig();
    IDPDramaHomeListener mListener;

    public static DPWidgetDramaHomeParams obtain() {
        return new DPWidgetDramaHomeParams();
    }

    public DPWidgetDramaHomeParams listener(IDPDramaHomeListener listener) {
        mListener = listener;
        return this;
    }
}
