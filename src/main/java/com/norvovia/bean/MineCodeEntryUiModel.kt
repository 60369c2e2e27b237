/*
 * Titled entry with an icon name that opens one destination.
 */
package com.norvovia.bean

data class MineCodeEntryUiModel(
    val id: String,
    val title: String,
    val iconName: String,
    val destination: MineDestination,
)
