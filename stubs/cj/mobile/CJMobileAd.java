// Stand-in for the CJ ("领页") ad SDK's entry point, which is not served here. No ad service is
// reached: init records the settings and reports success, and every ad request of CJSplash and
// CJRewardVideo ends in onError, so the app goes on as without a fill.
package cj.mobile;

import android.content.Context;

import cj.mobile.listener.CJInitListener;

public final class CJMobileAd {
    static boolean initialized;
    static String appUserId;

    private CJMobileAd() {
    }

    public static void privacyCompliance(Context context, boolean agreed) {
    }

    public static void isCanUseAppList(boolean canUse) {
    }

    public static void setAppUserId(String userId) {
        appUserId = userId;
    }

    public static void init(Context context, String appId, CJInitListener listener) {
        initialized = true;
        if (listener != null) {
            listener.initSuccess();
        }
    }
}
