package com.norvovia.bean

/**
 * The after-sale phone section: per-city phones, fixed phones and work time; usePickerFlow asks
 * the user to pick the area first.
 */
data class MineAfterSalePhoneSectionUiModel(
    private val id: String,
    val title: String,
    val cities: List<MineAfterSaleCityUiModel>,
    val fixedPhones: List<String>,
    val workTime: String,
    val usePickerFlow: Boolean,
) : MinePageSectionUiModel {
    override fun getId(): String = id
}
