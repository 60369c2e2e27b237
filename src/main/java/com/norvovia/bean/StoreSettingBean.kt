/*
 * Answer carrying only a nullable storeIsProtected flag.
 */
package com.norvovia.bean

data class StoreSettingBean @JvmOverloads constructor(
    val storeIsProtected: Boolean? = null,
)
