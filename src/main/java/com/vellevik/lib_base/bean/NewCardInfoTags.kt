/*
 * Mutable holder of four nullable strings, and equality compares all four.
 */
package com.vellevik.lib_base.bean

data class NewCardInfoTags(var label: String? = null, var url: String? = null, var focusIframe: String? = null, var showRange: String? = null)
