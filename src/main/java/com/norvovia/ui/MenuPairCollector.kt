/*
 * Forwards each emitted type and menu pair to the helper's menu component.
 */
package com.norvovia.ui

import com.norvovia.bean.MainBottomMenu
import kotlinx.coroutines.flow.FlowCollector

private class MenuPairCollector(
    private val helper: HomeBottomMenuHelper,
) : FlowCollector<Pair<String, MainBottomMenu>> {
    override suspend fun emit(value: Pair<String, MainBottomMenu>) {
        // The first element is the type key, the second its menu.
        val (type, bean) = value
        helper.menuComponent.setMenu(type, bean)
    }
}
