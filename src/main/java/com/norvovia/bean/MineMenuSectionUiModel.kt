/*
 * Titled group of menu items, arranged by its MineMenuLayout.
 */
package com.norvovia.bean

data class MineMenuSectionUiModel(
    private val id: String,
    val title: String,
    val layout: MineMenuLayout,
    val items: List<MineMenuItemUiModel>,
) : MinePageSectionUiModel {
    override fun getId(): String = id
}
