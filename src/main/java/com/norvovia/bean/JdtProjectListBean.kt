/*
 * Answer holding a nullable list of records entries.
 */
package com.norvovia.bean

data class JdtProjectListBean @JvmOverloads constructor(
    val records: List<recordsBean>? = null,
)
