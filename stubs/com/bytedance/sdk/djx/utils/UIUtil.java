// Stand-in for the Pangle short-drama SDK (DJX, not served): a content service that is not rebuilt here.
package com.bytedance.sdk.djx.utils;

import android.content.res.Resources;

public final class UIUtil {
    public static int px2dp(int px) {
        return px2dp((float) px);
    }

    public static int px2dp(float px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
