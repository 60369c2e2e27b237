// Stand-in for the Flutter Android embedding (not served): creates engines that share nothing but the context.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {
    private final Context context;

    /**
     * Unlike the Flutter embedding, building a group here does not start or complete FlutterLoader
     * initialisation.
     */
    public FlutterEngineGroup(Context context) {
        this.context = context;
    }

    public FlutterEngine createAndRunEngine(Options options) {
        FlutterEngine engine = new FlutterEngine(options.context != null ? options.context : context);
        DartExecutor.DartEntrypoint entrypoint = options.dartEntrypoint != null
                ? options.dartEntrypoint : DartExecutor.DartEntrypoint.createDefault();
        engine.run(entrypoint, options.initialRoute);
        return engine;
    }

    public static class Options {
        final Context context;
        DartExecutor.DartEntrypoint dartEntrypoint;
        String initialRoute;

        public Options(Context context) {
            this.context = context;
        }

        public Options setDartEntrypoint(DartExecutor.DartEntrypoint dartEntrypoint) {
            this.dartEntrypoint = dartEntrypoint;
            return this;
        }

        public Options setInitialRoute(String initialRoute) {
            this.initialRoute = initialRoute;
            return this;
        }
    }
}
