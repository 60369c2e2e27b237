/*
 * Holds one nullable id that has no default, so callers must always pass it.
 */
package com.vellevik.lib_base.bean

data class ShopItemBean(val id: String?)
