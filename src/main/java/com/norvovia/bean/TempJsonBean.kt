package com.norvovia.bean

/**
 * One component of a home template (an element of its tempJson array): its id, type and data.
 */
data class TempJsonBean @JvmOverloads constructor(
    val id: String? = null,
    val guid: String? = null,
    val type: String? = null,
    val name: String? = null,
    val data: DataBean? = null,
)
