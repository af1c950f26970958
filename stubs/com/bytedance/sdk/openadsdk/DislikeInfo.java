// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry).
package com.bytedance.sdk.openadsdk;

public interface DislikeInfo {
}
