/*
 * Titled section, keyed by its id, that leads to one destination.
 */
package com.norvovia.bean

data class MineOrderAuthSectionUiModel(
    private val id: String,
    val title: String,
    val destination: MineDestination,
) : MinePageSectionUiModel {
    override fun getId(): String = id
}
