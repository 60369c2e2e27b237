// Stand-in for Tencent's Tinker hot-patch library (not served): patching dex code is an engine's work that
// is not rebuilt here, so a received patch is refused.
package com.tencent.tinker.lib.tinker;

import android.content.Context;

public class TinkerInstaller {
    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        throw new UnsupportedOperationException("Tinker patching is not available");
    }
}
