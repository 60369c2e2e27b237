// Stand-in for the CJ ad SDK's listener of the same name (see cj.mobile.CJMobileAd).
package cj.mobile.listener;

public interface CJRewardListener {
    void onLoad();
    void onError(String code, String msg);
    void onClick();
    void onShow();
    void onVideoStart();
    void onVideoEnd();
    void onClose();
    void onReward(String requestId);
}
