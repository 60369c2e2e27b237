/* Stand-in for AgentWeb's WebCreator: the WebView and the frame it sits in (see AgentWeb.java). */
package com.just.agentweb;

import android.webkit.WebView;
import android.widget.FrameLayout;

public interface WebCreator {
    WebView getWebView();

    FrameLayout getWebParentLayout();
}
