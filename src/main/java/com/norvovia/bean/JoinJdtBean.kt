/*
 * Answer carrying only a nullable success flag.
 */
package com.norvovia.bean

data class JoinJdtBean @JvmOverloads constructor(
    val success: Boolean? = null,
)
