// Stand-in for the Flutter Android embedding (not served): a fragment bound to a cached engine by id; it shows
// an empty FlutterView, since no Dart UI runs, and can destroy its engine with itself as the real one does.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragment extends Fragment {
    protected static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";
    protected static final String ARG_DESTROY_ENGINE_WITH_FRAGMENT = "destroy_engine_with_fragment";
    protected static final String ARG_FLUTTERVIEW_RENDER_MODE = "flutterview_render_mode";
    protected static final String ARG_SHOULD_AUTOMATICALLY_HANDLE_ON_BACK_PRESSED = "should_automatically_handle_on_back_pressed";

    private boolean frameworkHandlesBack;

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(FlutterFragment.class, engineId);
    }

    public String getCachedEngineId() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_CACHED_ENGINE_ID);
    }

    /**
     * The engine is looked up in FlutterEngineCache on each call, so this answers even before the
     * fragment is attached and gives null for an id that is not cached. The Flutter fragment
     * instead takes its engine while attaching and throws there when the cached id is missing.
     */
    public FlutterEngine getFlutterEngine() {
        String id = getCachedEngineId();
        return id == null ? null : FlutterEngineCache.getInstance().get(id);
    }

    public RenderMode getRenderMode() {
        Bundle args = getArguments();
        String name = args == null ? null : args.getString(ARG_FLUTTERVIEW_RENDER_MODE);
        return name == null ? RenderMode.surface : RenderMode.valueOf(name);
    }

    public void setFrameworkHandlesBack(boolean frameworkHandlesBack) {
        this.frameworkHandlesBack = frameworkHandlesBack;
    }

    public boolean isFrameworkHandlesBack() {
        return frameworkHandlesBack;
    }

    /**
     * Called by the host after its own onPostResume; the engine runs no Dart UI, so nothing resumes.
     */
    public void onPostResume() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FlutterView(requireContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Bundle args = getArguments();
        if (args != null && args.getBoolean(ARG_DESTROY_ENGINE_WITH_FRAGMENT, false)) {
            FlutterEngine engine = getFlutterEngine();
            if (engine != null) {
                // The destroyed engine stays in FlutterEngineCache under its id in this stub,
                // while the Flutter embedding also removes it from the cache.
                engine.destroy();
            }
        }
    }

    public static class CachedEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> fragmentClass;
        private final String engineId;
        private boolean destroyEngineWithFragment;
        private RenderMode renderMode = RenderMode.surface;
        private boolean shouldAutomaticallyHandleOnBackPressed;

        public CachedEngineFragmentBuilder(Class<? extends FlutterFragment> subclass, String engineId) {
            this.fragmentClass = subclass;
            this.engineId = engineId;
        }

        public CachedEngineFragmentBuilder destroyEngineWithFragment(boolean destroyEngineWithFragment) {
            this.destroyEngineWithFragment = destroyEngineWithFragment;
            return this;
        }

        public CachedEngineFragmentBuilder renderMode(RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        public CachedEngineFragmentBuilder shouldAutomaticallyHandleOnBackPressed(boolean value) {
            this.shouldAutomaticallyHandleOnBackPressed = value;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            try {
                T fragment = (T) fragmentClass.getDeclaredConstructor().newInstance();
                Bundle args = new Bundle();
                args.putString(ARG_CACHED_ENGINE_ID, engineId);
                args.putBoolean(ARG_DESTROY_ENGINE_WITH_FRAGMENT, destroyEngineWithFragment);
                args.putString(ARG_FLUTTERVIEW_RENDER_MODE, renderMode.name());
                args.putBoolean(ARG_SHOULD_AUTOMATICALLY_HANDLE_ON_BACK_PRESSED, shouldAutomaticallyHandleOnBackPressed);
                fragment.setArguments(args);
                return fragment;
            } catch (Exception e) {
                throw new RuntimeException("Could not instantiate FlutterFragment subclass (" + fragmentClass.getName() + ")", e);
            }
        }
    }
}
