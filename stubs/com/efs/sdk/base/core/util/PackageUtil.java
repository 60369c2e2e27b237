// Stand-in for the Umeng APM/EFS base SDK (not served): the app's package name and version code, from the
// package manager.
package com.efs.sdk.base.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class PackageUtil {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    @SuppressWarnings("deprecation")
    public static String getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            return "";
        }
    }
}
