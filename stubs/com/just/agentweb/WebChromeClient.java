/*
 * Stand-in for AgentWeb's WebChromeClient base (see AgentWeb.java): the system WebChromeClient plus the old
 * openFileChooser callbacks, which answer with no file.
 */
package com.just.agentweb;

import android.net.Uri;
import android.webkit.ValueCallback;

public class WebChromeClient extends android.webkit.WebChromeClient {

    public void openFileChooser(ValueCallback<Uri> callback) {
        if (callback != null) callback.onReceiveValue(null);
    }

    public void openFileChooser(ValueCallback<Object> callback, String acceptType) {
        if (callback != null) callback.onReceiveValue(null);
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        if (callback != null) callback.onReceiveValue(null);
    }
}
