// Stand-in for Tencent's Tinker hot-patch library (not served): no patch is ever loaded; it only keeps the
// patch directory under the app's files, which cleanPatch empties.
package com.tencent.tinker.lib.tinker;

import android.content.Context;
import java.io.File;

public class Tinker {
    private static Tinker instance;
    private final File patchDirectory;

    private Tinker(Context context) {
        patchDirectory = new File(context.getFilesDir(), "tinker");
    }

    public static synchronized Tinker with(Context context) {
        if (instance == null) {
            instance = new Tinker(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public File getPatchDirectory() {
        return patchDirectory;
    }

    public boolean isTinkerLoaded() {
        return false;
    }

    public void cleanPatch() {
        delete(patchDirectory);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
