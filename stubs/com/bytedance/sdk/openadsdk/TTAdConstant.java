// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry).
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int VERTICAL = 1;
    public static final int INTERACTION_TYPE_LANDING_PAGE = 3;
    public static final int IMAGE_MODE_SMALL_IMG = 2, IMAGE_MODE_LARGE_IMG = 3, IMAGE_MODE_GROUP_IMG = 4,
            IMAGE_MODE_VIDEO = 5, IMAGE_MODE_VIDEO_VERTICAL = 15, IMAGE_MODE_VERTICAL_IMG = 16;
}
