/*
 * Store title, address and phone, empty by default.
 */
package com.norvovia.bean

data class MineStoreInfoUiModel(
    val title: String = "",
    val address: String? = null,
    val telephone: String? = null,
)
