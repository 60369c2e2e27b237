package com.norvovia.bean

data class MineCustomerCodeSectionUiModel(
    override val id: String,
    val title: String,
) : MinePageSectionUiModel
