/*
 * Bundles the remote menu list, effects and basic nav settings, all null by default.
 */
package com.norvovia.bean

data class MainBottomMenuBean @JvmOverloads constructor(
    val menus: List<RemoteMainBottomMenu>? = null,
    val effects: BottomMenuEffects? = null,
    val bottomNavigaBasic: BottomMenuNavBasic? = null,
)
