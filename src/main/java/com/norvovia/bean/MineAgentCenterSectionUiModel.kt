/*
 * Titled mine-page section leading to one destination; getId returns its id.
 */
package com.norvovia.bean

data class MineAgentCenterSectionUiModel(
    private val id: String,
    val title: String,
    val destination: MineDestination,
) : MinePageSectionUiModel {
    override fun getId(): String = id
}
