// Stand-in for the CJ ad SDK's splash ad (see CJMobileAd): a load always ends in onError, so the
// caller's splash finishes at once.
package cj.mobile;

import android.app.Activity;
import android.view.ViewGroup;

import cj.mobile.listener.CJSplashListener;

public class CJSplash {
    public void loadAd(Activity activity, String spaceId, int width, int height, CJSplashListener listener) {
        if (listener != null) {
            listener.onError(CJMobileAd.initialized ? "-1" : "-2", "no ad");
        }
    }

    public void showAd(Activity activity, ViewGroup container) {
    }

    public void destroy() {
    }
}
