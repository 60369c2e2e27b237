// Stand-in for the Flutter Android embedding (not served): nothing is rendered, so no first frame is ever
// displayed; listeners are only kept.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
    private final List<FlutterUiDisplayListener> listeners = new ArrayList<>();

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }

    public boolean isDisplayingFlutterUi() {
        return false;
    }
}
