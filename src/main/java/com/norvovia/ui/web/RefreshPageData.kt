package com.norvovia.ui.web

import com.tencent.smtt.sdk.WebView
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment

/**
 * Asks the page to reload its data, but only while [owner] is attached
 * and still shows [webView].
 */
suspend fun refreshPageData(owner: BaseTbsWebViewFragment<*, *>, webView: WebView) {
    // A detached fragment, or one showing another WebView now, must not get script.
    if (!owner.isAdded || owner.getView() == null) return
    if (owner.webView !== webView) return
    try {
        // Script errors are ignored and no result is awaited.
        webView.evaluateJavascript("javascript:refleshPageData()", null)
    } catch (_: Throwable) {}
}
