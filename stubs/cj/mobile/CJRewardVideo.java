// Stand-in for the CJ ad SDK's rewarded video (see CJMobileAd): a load always ends in onError, so
// no video is shown and no reward is granted.
package cj.mobile;

import android.app.Activity;

import cj.mobile.listener.CJRewardListener;

public class CJRewardVideo {
    private CJRewardListener listener;
    private String extend;

    public void setUserId(String userId) {
    }

    public void setListener(CJRewardListener listener) {
        this.listener = listener;
    }

    public void setIsPreLoad(boolean preLoad) {
    }

    public void setMainActivity(Activity activity) {
    }

    public void loadAd(String spaceId) {
        if (listener != null) {
            listener.onError(CJMobileAd.initialized ? "-1" : "-2", "no ad");
        }
    }

    public String getEcpm() {
        return "0";
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public void showAd(Activity activity) {
    }
}
