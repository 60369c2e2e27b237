/*
 * Supplies a JavaScript snippet that makes backward history calls on an address-edit page close
 * the native screen once the page's own history is used up. The script tags each history entry
 * with its depth by wrapping pushState and replaceState, and re-reads that depth on popstate. It
 * also wraps back and go, so that leaving depth 0 calls a native bridge instead. It does nothing
 * outside the top window or off the matching page.
 */
package com.norvovia.ui.web;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public final class FlutterOrderAddressReturnScript {
    public static final int STABLE = 0;
    /**
     * The page matches only in the top frame, on the origin captured at install, on path
     * '/live/m/deliveryAddress/edit' and with query fromFlutterOrderAddress=1. The install flag is
     * set only after that check passes. Depth rises only after the original pushState returns, so
     * a throwing push leaves it unchanged. Example: at depth 2, go(-2) navigates normally, while
     * go(-3) gives -1 and closes the editor. closeEditor tries android.nativeBack, then the webkit
     * nativeBack message handler. The closing flag makes later calls return without a second
     * close. If neither bridge exists or one throws, the original back or go runs.
     */
    @NotNull
    public static final FlutterOrderAddressReturnScript INSTANCE = new FlutterOrderAddressReturnScript();
    @NotNull
    public static final String SCRIPT = "(function () {\n"
            + "  if (window.top !== window || window.__flutterOrderAddressReturnInstalled) return;\n"
            + "  var path = '/live/m/deliveryAddress/edit';\n"
            + "  var origin = window.location.origin;\n"
            + "  function isEditor() {\n"
            + "    return window.location.origin === origin && window.location.pathname === path &&\n"
            + "      new URLSearchParams(window.location.search).get('fromFlutterOrderAddress') === '1';\n"
            + "  }\n"
            + "  if (!isEditor()) return;\n"
            + "  window.__flutterOrderAddressReturnInstalled = true;\n"
            + "  var indexKey = '__flutterOrderAddressIndex';\n"
            + "  var depth = 0;\n"
            + "  var closing = false;\n"
            + "  var push = history.pushState;\n"
            + "  var replace = history.replaceState;\n"
            + "  var back = history.back;\n"
            + "  var go = history.go;\n"
            + "  function indexedState(state, index) {\n"
            + "    var value = Object.assign({}, state || {});\n"
            + "    value[indexKey] = index;\n"
            + "    return value;\n"
            + "  }\n"
            + "  function closeEditor() {\n"
            + "    if (closing) return true;\n"
            + "    try {\n"
            + "      if (window.android && typeof window.android.nativeBack === 'function') {\n"
            + "        closing = true;\n"
            + "        window.android.nativeBack();\n"
            + "        return true;\n"
            + "      }\n"
            + "      var handler = window.webkit && window.webkit.messageHandlers &&\n"
            + "        window.webkit.messageHandlers.nativeBack;\n"
            + "      if (handler) {\n"
            + "        closing = true;\n"
            + "        handler.postMessage({});\n"
            + "        return true;\n"
            + "      }\n"
            + "    } catch (_) { closing = false; }\n"
            + "    return false;\n"
            + "  }\n"
            + "  replace.call(history, indexedState(history.state, 0), '', window.location.href);\n"
            + "  history.pushState = function () {\n"
            + "    var args = Array.prototype.slice.call(arguments);\n"
            + "    args[0] = indexedState(args[0], depth + 1);\n"
            + "    var result = push.apply(this, args);\n"
            + "    depth += 1;\n"
            + "    return result;\n"
            + "  };\n"
            + "  history.replaceState = function () {\n"
            + "    var args = Array.prototype.slice.call(arguments);\n"
            + "    args[0] = indexedState(args[0], depth);\n"
            + "    return replace.apply(this, args);\n"
            + "  };\n"
            + "  window.addEventListener('popstate', function (event) {\n"
            + "    if (event.state && typeof event.state[indexKey] === 'number') {\n"
            + "      depth = event.state[indexKey];\n"
            + "    }\n"
            + "  });\n"
            + "  history.back = function () {\n"
            + "    if (depth === 0 && isEditor() && closeEditor()) return;\n"
            + "    return back.apply(this, arguments);\n"
            + "  };\n"
            + "  history.go = function (delta) {\n"
            + "    if (Number(delta) < 0 && depth + Number(delta) < 0 && isEditor() && closeEditor()) return;\n"
            + "    return go.apply(this, arguments);\n"
            + "  };\n"
            + "})();";

    /**
     * Returns the same SCRIPT constant.
     */
    @NotNull
    public final String getScript() {
        return SCRIPT;
    }
}
