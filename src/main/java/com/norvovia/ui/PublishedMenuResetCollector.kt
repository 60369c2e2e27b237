/*
 * On each Boolean, whatever its value, clears published menus before rebuilding the bottom menu.
 */
package com.norvovia.ui

import kotlinx.coroutines.flow.FlowCollector

private class PublishedMenuResetCollector(
    private val helper: HomeBottomMenuHelper,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        helper.clearPublishedMenus()
        helper.updateBottomMenu()
    }
}
