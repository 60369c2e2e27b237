package com.norvovia.bean

data class MineOrderAuthSectionUiModel(
    override val id: String,
    val title: String,
    val destination: MineDestination,
) : MinePageSectionUiModel
