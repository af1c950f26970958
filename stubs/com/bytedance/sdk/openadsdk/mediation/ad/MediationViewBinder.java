// Stand-in for the Pangle (CSJ) ad SDK with GroMore mediation (not served by any registry): the view ids of a self-rendered ad layout.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationViewBinder implements IMediationViewBinder {
    public final int layoutId;
    public int titleId, descriptionTextId, mainImageId, iconImageId, callToActionId, sourceId, logoLayoutId, mediaViewId,
            groupImage1Id, groupImage2Id, groupImage3Id;

    private MediationViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static class Builder {
        private final MediationViewBinder b;

        public Builder(int layoutId) { b = new MediationViewBinder(layoutId); }

        public Builder titleId(int id) { b.titleId = id; return this; }

        public Builder descriptionTextId(int id) { b.descriptionTextId = id; return this; }

        public Builder mainImageId(int id) { b.mainImageId = id; return this; }

        public Builder iconImageId(int id) { b.iconImageId = id; return this; }

        public Builder callToActionId(int id) { b.callToActionId = id; return this; }

        public Builder sourceId(int id) { b.sourceId = id; return this; }

        public Builder logoLayoutId(int id) { b.logoLayoutId = id; return this; }

        public Builder mediaViewIdId(int id) { b.mediaViewId = id; return this; }

        public Builder groupImage1Id(int id) { b.groupImage1Id = id; return this; }

        public Builder groupImage2Id(int id) { b.groupImage2Id = id; return this; }

        public Builder groupImage3Id(int id) { b.groupImage3Id = id; return this; }

        public MediationViewBinder build() { return b; }
    }
}
