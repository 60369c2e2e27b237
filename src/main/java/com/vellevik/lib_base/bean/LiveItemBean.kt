package com.vellevik.lib_base.bean

/**
 * A live room in the switcher's list: its id, logo and name.
 */
data class LiveItemBean(
    val id: String? = null,
    val logoImg: String? = null,
    val name: String? = null,
)
