/*
 * Extension wrapper passing the given menu to the helper's onMenuClick.
 */
package com.norvovia.ui

import com.norvovia.bean.MainBottomMenu

private fun HomeBottomMenuHelper.invokeOnMenuClick(menu: MainBottomMenu) {
    onMenuClick(menu)
}
