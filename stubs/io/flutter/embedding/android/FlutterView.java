// Stand-in for the Flutter Android embedding (not served): an empty frame in place of the rendered page.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
