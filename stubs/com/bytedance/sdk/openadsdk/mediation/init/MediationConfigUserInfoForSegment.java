// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): the user's channel for traffic grouping.
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationConfigUserInfoForSegment {
    private String channel, subChannel;

    public String getChannel() { return channel; }

    public void setChannel(String v) { channel = v; }

    public String getSubChannel() { return subChannel; }

    public void setSubChannel(String v) { subChannel = v; }
}
