/*
 * Ignores each emitted menu's value and instead clears the pending action, reapplies the current
 * keyboard visibility, then shows the current menu.
 */
package com.norvovia.ui

import com.norvovia.bean.MainBottomMenu
import kotlinx.coroutines.flow.FlowCollector

private class MenuCollector(
    private val helper: HomeBottomMenuHelper,
) : FlowCollector<MainBottomMenu> {
    override suspend fun emit(value: MainBottomMenu) {
        helper.clearMenuAction()
        helper.onImeVisibilityChanged(helper.keyboardVisible)
        helper.showCurrentMenu()
    }
}
