// Stand-in for the Umeng common SDK (not served): there is no Umeng device id without its service.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static String getUMIDString(Context context) {
        return "";
    }
}
