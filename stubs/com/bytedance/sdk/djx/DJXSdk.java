// Stand-in for the Pangle short-drama SDK (DJX, not served): a content service that is not rebuilt here.
package com.bytedance.sdk.djx;

import android.content.Context;
import com.bytedance.sdk.djx.model.DJXError;

/** init only records its arguments; start always reports failure, so no widget factory or service exists. */
public final class DJXSdk {
    private static boolean initialized;

    public static void init(Context context, String appId, DJXSdkConfig config) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void start(StartListener listener) {
        listener.onStartComplete(false, "DJX SDK unavailable", new DJXError(-1, "DJX SDK unavailable"));
    }

    public static IDJXWidgetFactory factory() {
        return null;
    }

    public static IDJXService service() {
        return null;
    }

    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message, DJXError error);
    }
}
