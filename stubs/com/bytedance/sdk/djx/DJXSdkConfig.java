// Stand-in for the Pangle short-drama SDK (DJX, not served): a content service that is not rebuilt here.
package com.bytedance.sdk.djx;

public final class DJXSdkConfig {
    private DJXSdkConfig() {
    }

    public static final class Builder {
        public Builder debug(boolean debug) { return this; }
        public Builder privacyController(IDJXPrivacyController controller) { return this; }
        public Builder toastController(IDJXToastController controller) { return this; }
        public DJXSdkConfig build() { return new DJXSdkConfig(); }
    }
}
