/*
 * Mine-page section made of just an id and a title.
 */
package com.norvovia.bean

data class MineCustomerCodeSectionUiModel(
    private val id: String,
    val title: String,
) : MinePageSectionUiModel {
    override fun getId(): String = id
}
