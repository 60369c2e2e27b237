/*
 * Entry with an icon name and a destination; badgeText defaults to null.
 */
package com.norvovia.bean

data class MineQuickEntryUiModel(
    val id: String,
    val title: String,
    val iconName: String,
    val badgeText: String? = null,
    val destination: MineDestination,
)
