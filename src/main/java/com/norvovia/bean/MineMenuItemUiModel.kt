package com.norvovia.bean

/**
 * A menu entry: primaryIcon and secondaryIcon are drawable ids (null when the type has none).
 */
data class MineMenuItemUiModel(
    val id: String,
    val type: Int,
    val title: String,
    val primaryIcon: Int?,
    val secondaryIcon: Int?,
    val badge: String,
    val destination: MineDestination,
)
