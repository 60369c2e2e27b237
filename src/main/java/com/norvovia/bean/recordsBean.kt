/*
 * Describes one record by ids, name, description, detail redirect URL, category, tags and cover
 * images.
 */
package com.norvovia.bean

/**
 * Every field defaults to null, so a no-argument call builds an empty record.
 */
data class recordsBean(
    val id: String? = null,
    val zbId: String? = null,
    val name: String? = null,
    val desc: String? = null,
    val detailRedirectUrl: String? = null,
    val categoryName: String? = null,
    val tagList: List<String>? = null,
    val coverImgList: List<String>? = null
)
