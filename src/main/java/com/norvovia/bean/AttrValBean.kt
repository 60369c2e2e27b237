/*
 * Holds one nullable colour, parsed from a site attribute's JSON text.
 */
package com.norvovia.bean

data class AttrValBean @JvmOverloads constructor(
    val color: String? = null,
)
