/*
 * Holds one nullable on/off flag per bottom menu entry, each defaulting to false.
 */
package com.norvovia.bean

data class BottomMenuEffects @JvmOverloads constructor(
    val allgoods: Boolean? = false,
    val cart: Boolean? = false,
    val category: Boolean? = false,
    val home: Boolean? = false,
    val mine: Boolean? = false,
    val orders: Boolean? = false
)
