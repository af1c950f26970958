// Stand-in for the Pangle short-drama content SDK (not served by any registry): drama-detail options.
package com.bytedance.sdk.dp;

public class DPDramaDetailConfig {
    public int freeSet;
    public int lockSet;
    public boolean mIsHideMore;
    public IDPDramaListener mListener;
    public IDPAdListener mAdListener;
}
