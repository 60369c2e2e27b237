// Stand-in for the CJ ad SDK's listener of the same name (see cj.mobile.CJMobileAd).
package cj.mobile.listener;

public interface CJInitListener {
    void initFailed(String msg);
    void initSuccess();
}
