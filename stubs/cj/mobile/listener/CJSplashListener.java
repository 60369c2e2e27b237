// Stand-in for the CJ ad SDK's listener of the same name (see cj.mobile.CJMobileAd).
package cj.mobile.listener;

public interface CJSplashListener {
    void onError(String code, String msg);
    void onLoad();
    void onShow();
    void onShowError(String msg);
    void onClick();
    void onClose();
}
