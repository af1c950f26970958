// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): what the mediation hands a custom adapter's load.
package com.bytedance.sdk.openadsdk.mediation.custom;

public interface MediationCustomServiceConfig {
    String getADNNetworkSlotId();

    int getSubAdtype();

    int getAdStyleType();
}
