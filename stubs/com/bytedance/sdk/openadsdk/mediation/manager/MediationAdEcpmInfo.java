// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): the bid that won a load.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationAdEcpmInfo {
    private static final String SDK = "pangle";
    private final String slotId, ecpm, ritType, requestId, channel, subChannel;

    public MediationAdEcpmInfo(String slotId, String ecpm, String ritType, String requestId, String channel, String subChannel) {
        this.slotId = slotId;
        this.ecpm = ecpm;
        this.ritType = ritType;
        this.requestId = requestId;
        this.channel = channel;
        this.subChannel = subChannel;
    }

    public String getSdkName() { return SDK; }

    public String getCustomSdkName() { return SDK; }

    public String getSlotId() { return slotId; }

    public String getEcpm() { return ecpm; }

    // 1: won on the code id's own response (no bidding between networks here).
    public String getReqBiddingType() { return "1"; }

    public String getErrorMsg() { return ""; }

    public String getRequestId() { return requestId; }

    public String getRitType() { return ritType; }

    public String getAbTestId() { return ""; }

    public String getScenarioId() { return ""; }

    public String getSegmentId() { return ""; }

    public String getChannel() { return channel; }

    public String getSubChannel() { return subChannel; }

    public String getCustomData() { return "{}"; }
}
