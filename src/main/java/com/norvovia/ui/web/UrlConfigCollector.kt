/*
 * Rebuilds the view model's cached path from its raw URL on each emission, ignoring the emitted
 * value.
 */
package com.norvovia.ui.web

import com.norvovia.utils.WebViewConfig
import kotlinx.coroutines.flow.FlowCollector

internal class UrlConfigCollector(
    private val fragment: BaseWebViewFragment<*, *>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = applyUrlConfig(value)
    private suspend fun applyUrlConfig(value: Boolean) {
        if (!fragment.webViewModel.rawUrl.isNullOrEmpty()) {
            fragment.webViewModel.pathCache = WebViewConfig.replaceAppTpParam(fragment.webViewModel.rawUrl)
            // This runs on the previous line's result, so pathCache ends with both transforms
            // applied in turn, and a null or empty raw URL leaves it unchanged.
            fragment.webViewModel.pathCache = WebViewConfig.getDebugStr(fragment.webViewModel.pathCache)
        }
    }
}
