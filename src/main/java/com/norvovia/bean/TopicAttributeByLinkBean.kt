package com.norvovia.bean

/**
 * The attributes of a topic: type 1332 with attrVal "1" asks for record protection.
 */
data class TopicAttributeByLinkBean @JvmOverloads constructor(
    val attributes: List<Attribute>? = null,
) {
    data class Attribute(val type: Int = 0, val attrVal: String? = null)
}
