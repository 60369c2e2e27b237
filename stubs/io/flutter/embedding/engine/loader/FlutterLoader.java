// Stand-in for the Flutter Android embedding (not served): there is no Dart VM or flutter_assets to load,
// so initialisation only records that it was started and reports completion on the given handler.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;

public class FlutterLoader {
    private boolean started;
    private boolean initialized;

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        initialized = true;
    }

    public void ensureInitializationCompleteAsync(Context applicationContext, String[] args, Handler callbackHandler, Runnable callback) {
        ensureInitializationComplete(applicationContext, args);
        callbackHandler.post(callback);
    }

    public boolean initialized() {
        return initialized;
    }
}
