/*
 * Refreshes the bottom menu on each emitted Boolean, whether true or false.
 */
package com.norvovia.ui

import kotlinx.coroutines.flow.FlowCollector

private class BooleanRefreshCollector(
    private val helper: HomeBottomMenuHelper,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        helper.updateBottomMenu()
    }
}
