package com.norvovia.bean

/**
 * A product of a shop component; storeDisplay false hides it.
 */
data class ShopBean @JvmOverloads constructor(
    val id: String? = null,
    val storeDisplay: Boolean? = null,
)
