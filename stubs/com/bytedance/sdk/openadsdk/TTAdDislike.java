// Stand-in for the Pangle ad SDK with mediation (openadsdk, not served): an ad service, not rebuilt here.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
