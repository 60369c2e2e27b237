/*
 * Titled mine-page section that holds nothing beyond its id.
 */
package com.norvovia.bean

data class MineCustomerServiceSectionUiModel(
    private val id: String,
    val title: String,
) : MinePageSectionUiModel {
    override fun getId(): String = id
}
