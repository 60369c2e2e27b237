/*
 * Pairs a menu type key with its menu, type first.
 */
package com.norvovia.ui

import com.norvovia.bean.MainBottomMenu

private fun toMenuPair(type: String, bean: MainBottomMenu): Pair<String, MainBottomMenu> {
    return type to bean
}
