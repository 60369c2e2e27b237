// Stand-in for the Pangle ad SDK with mediation (openadsdk, not served): an ad service, not rebuilt here.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public final class AdSlot {
    private AdSlot() {
    }

    public static final class Builder {
        public Builder setCodeId(String codeId) { return this; }
        public Builder setMediationAdSlot(MediationAdSlot slot) { return this; }
        public Builder setExpressViewAcceptedSize(float width, float height) { return this; }
        public Builder setAdCount(int count) { return this; }
        public AdSlot build() { return new AdSlot(); }
    }
}
