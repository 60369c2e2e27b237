// Stand-in for Tencent's Tinker hot-patch library (not served): the folder name of a patch version.
package com.tencent.tinker.loader.shareutil;

public class SharePatchFileUtil {
    public static String getPatchVersionDirectory(String version) {
        if (version == null || version.length() != 32) {
            return null;
        }
        return "patch-" + version.substring(0, 8);
    }
}
