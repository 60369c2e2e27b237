// Stand-in for the Pangle ad SDK with mediation (openadsdk, not served): an ad service, not rebuilt here.
package com.bytedance.sdk.openadsdk;

import java.util.List;

/** Every ad request fails: there is no ad service. */
public class TTAdNative {
    public void loadFeedAd(AdSlot adSlot, FeedAdListener listener) {
        listener.onError(-1, "ad SDK unavailable");
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }
}
