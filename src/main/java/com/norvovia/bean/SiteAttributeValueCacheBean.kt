package com.norvovia.bean

/**
 * A site attribute; attrval is JSON text (AttrValBean for the theme colour).
 */
data class SiteAttributeValueCacheBean @JvmOverloads constructor(
    val attrval: String? = null,
)
