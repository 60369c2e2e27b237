package com.norvovia.bean

data class MineCustomerServiceSectionUiModel(
    override val id: String,
    val title: String,
) : MinePageSectionUiModel
