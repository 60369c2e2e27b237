// Stand-in for the Pangle ad SDK with mediation (openadsdk, not served): an ad service, not rebuilt here.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;

public class TTAdManager {
    public void requestPermissionIfNecessary(Context context) {
    }

    public TTAdNative createAdNative(Activity activity) {
        return new TTAdNative();
    }
}
