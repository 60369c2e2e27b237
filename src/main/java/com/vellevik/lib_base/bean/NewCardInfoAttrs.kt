/*
 * @JvmOverloads lets Java callers build it with zero, one or two arguments.
 */
package com.vellevik.lib_base.bean

data class NewCardInfoAttrs @JvmOverloads constructor(val color: String? = null,val content: String? = null)
