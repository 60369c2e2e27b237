/*
 * Extension wrapper that calls the helper's clearMenuAction on its receiver.
 */
package com.norvovia.ui

private fun HomeBottomMenuHelper.invokeClearMenuAction() {
    clearMenuAction()
}
