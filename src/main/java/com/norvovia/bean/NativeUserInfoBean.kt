package com.norvovia.bean

/**
 * The user's relation to the live room on the native home page: followed or not, and role.
 */
data class NativeUserInfoBean @JvmOverloads constructor(
    val isFocus: Boolean? = null,
    val roleId: String? = null,
)
