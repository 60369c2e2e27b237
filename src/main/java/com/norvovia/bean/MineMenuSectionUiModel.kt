package com.norvovia.bean

data class MineMenuSectionUiModel(
    override val id: String,
    val title: String,
    val layout: MineMenuLayout,
    val items: List<MineMenuItemUiModel>,
) : MinePageSectionUiModel
