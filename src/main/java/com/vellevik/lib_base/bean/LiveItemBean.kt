package com.vellevik.lib_base.bean

/**
 * A live room in the user's list of recent rooms.
 */
data class LiveItemBean(
    val id: String? = null,
    val logoImg: String? = null,
    val name: String? = null
)
