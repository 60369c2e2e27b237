// Stand-in for the Flutter Android embedding (not served): an engine without a Dart VM or renderer. Its
// DartExecutor carries method-channel messages in-process, its plugin registry attaches plugins for real.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PluginRegistry plugins;
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private String initialRoute;
    private boolean destroyed;

    /**
     * Unlike the Flutter embedding's constructor, this one neither initialises FlutterLoader nor
     * registers the app's generated plugins, so plugins attach only through getPlugins().add.
     */
    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.plugins = new PluginRegistry(this.context, dartExecutor);
    }

    void run(DartExecutor.DartEntrypoint entrypoint, String initialRoute) {
        this.initialRoute = initialRoute;
        dartExecutor.executeDartEntrypoint(entrypoint);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public String getInitialRoute() {
        return initialRoute;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        plugins.removeAll();
        dartExecutor.clearHandlers();
        destroyed = true;
    }
}
