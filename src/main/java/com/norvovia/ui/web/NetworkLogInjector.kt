/*
 * Runs a network-logging script in the fragment's current web view when perf logging is on. The
 * script is built once and kept in the fragment's currentUrl field, and every throwable is
 * swallowed.
 */
package com.norvovia.ui.web

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class NetworkLogInjector(
    private val view: WebView,
    private val fragment: BaseWebViewFragment<*, *>
) {
    suspend fun inject(scope: CoroutineScope) {
        try {
            if (!isPerfLogEnabled()) return
            if (view != fragment.webView) return
            var cachedNetworkJS = fragment.currentUrl
            if (cachedNetworkJS.isNullOrEmpty()) {
                cachedNetworkJS = injectNetworkJS()
                fragment.currentUrl = cachedNetworkJS
            }
            // Rechecked after building, because the scope may be cancelled, logging turned off or
            // the web view replaced in the meantime.
            if (!scope.isActive || !isPerfLogEnabled() || view != fragment.webView) return
            val domainGuard = fragment.getDomainGuard()
            if ((domainGuard == null || !domainGuard.hasRules()) && !cachedNetworkJS.isNullOrEmpty()) {
                view.evaluateJavascript(cachedNetworkJS, null)
            }
        } catch (_: Throwable) {
        }
    }
}
