/*
 * Refreshes the fragment on each emitted Boolean, whatever its value.
 */
package com.norvovia.ui.web

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(
    private val fragment: BaseWebViewFragment<*, *>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = refresh(value)
    private suspend fun refresh(value: Boolean) {
        fragment.toRefresh()
    }
}
