/*
 * Stand-in for the support library's ContextCompat (com.android.support, not served here), which
 * SmartRefreshLayout's MaterialHeader 2.1.0 (the newest served) still calls beside the androidx kernel: the
 * one member it calls, handed to androidx's ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }
}
