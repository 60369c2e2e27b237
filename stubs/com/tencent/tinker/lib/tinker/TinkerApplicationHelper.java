// Stand-in for Tencent's Tinker hot-patch library (not served): no patch is loaded, so there is no version.
package com.tencent.tinker.lib.tinker;

import com.tencent.tinker.entry.ApplicationLike;

public class TinkerApplicationHelper {
    public static String getCurrentVersion(ApplicationLike applicationLike) {
        return null;
    }
}
