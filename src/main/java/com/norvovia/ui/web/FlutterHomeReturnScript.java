/*
 * Supplies a fixed JavaScript snippet, through SCRIPT or getScript, that turns a click on a
 * particular back-home button into a native back call. A window flag keeps repeated injection from
 * adding a second capture-phase click listener.
 */
package com.norvovia.ui.web;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class FlutterHomeReturnScript {
    public static final int STABLE = 0;
    @org.jetbrains.annotations.NotNull
    public static final com.norvovia.ui.web.FlutterHomeReturnScript INSTANCE = new FlutterHomeReturnScript();
    /**
     * The script acts only on route '#/ChannelList' or '#/ShortVideoList' with fromFlutterHome=1
     * in the hash query. Without an android.nativeBack function the click proceeds normally, and
     * the click is suppressed only after nativeBack returns.
     */
    @org.jetbrains.annotations.NotNull
    public static final java.lang.String SCRIPT = "(function () {\n  if (window.__flutterHomeReturnInstalled) return;\n  window.__flutterHomeReturnInstalled = true;\n  document.addEventListener('click', function (event) {\n    var hash = window.location.hash;\n    var route = hash.split('?')[0];\n    if (route !== '#/ChannelList' && route !== '#/ShortVideoList') return;\n    var query = new URLSearchParams(hash.split('?')[1] || '');\n    if (query.get('fromFlutterHome') !== '1') return;\n    var target = event.target;\n    var button = target && target.closest && target.closest('.back-home');\n    if (!button || button.textContent.trim() !== '返回主页') return;\n    try {\n      if (!window.android || typeof window.android.nativeBack !== 'function') return;\n      window.android.nativeBack();\n      event.preventDefault();\n      event.stopImmediatePropagation();\n    } catch (_) {}\n  }, true);\n})();";

    public FlutterHomeReturnScript() {
        super();
    }

    @org.jetbrains.annotations.NotNull
    public final java.lang.String getScript() {
        return SCRIPT;
    }
}
