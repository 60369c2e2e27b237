/*
 * Nullable counts of delivery, waiting and unpaid orders.
 */
package com.norvovia.bean

data class MineOrderBadgeBean @JvmOverloads constructor(
    val deliveryOrder: Int? = null,
    val waitingOrder: Int? = null,
    val unpaidOrder: Int? = null,
)
