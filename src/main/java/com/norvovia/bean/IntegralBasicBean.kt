/*
 * Answer body that keeps only a nullable title.
 */
package com.norvovia.bean

data class IntegralBasicBean @JvmOverloads constructor(
    val title: String? = null,
)
