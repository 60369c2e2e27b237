/*
 * Extension wrapper returning the helper's copyMenu result for the given menu.
 */
package com.norvovia.ui

import com.norvovia.bean.MainBottomMenu

private fun HomeBottomMenuHelper.invokeCopyMenu(bean: MainBottomMenu): MainBottomMenu {
    return copyMenu(bean)
}
