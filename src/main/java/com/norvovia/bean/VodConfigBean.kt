/*
 * Plain data holder for a sort number, a title and three nullable flags.
 */
package com.norvovia.bean

data class VodConfigBean @JvmOverloads constructor(
    val sort:Int? =null,
    val title: String? =null,
    val isOpen: Boolean? =null,
    val showTime: Boolean? =null,
    val showViewct: Boolean? =null
)
