package com.norvovia.bean

data class MineAgentCenterSectionUiModel(
    override val id: String,
    val title: String,
    val destination: MineDestination,
) : MinePageSectionUiModel
