/*
 * One city's after-sale phones and work time, with its province and district names.
 */
package com.norvovia.bean

data class MineAfterSaleCityUiModel(
    val cityName: String,
    val provinceName: String,
    val districtName: String,
    val phones: List<String>,
    val workTime: String,
)
