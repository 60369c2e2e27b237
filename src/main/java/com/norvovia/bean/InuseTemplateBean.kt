package com.norvovia.bean

/**
 * The home template in use: tempJson is the JSON array of its components (TempJsonBean). applyid 14
 * and 16 mark chain rooms (16 a chain shop), which the view model records in isChain/isChainShop.
 */
data class InuseTemplateBean @JvmOverloads constructor(
    val id: String? = null,
    val title: String? = null,
    val tempJson: String? = null,
    val applyid: Int? = null,
    var isChain: Boolean = false,
    var isChainShop: Boolean = false,
    val pageBgType: Int? = null,
    val pageBgColor: String? = null,
    val pageBgImage: String? = null,
    val pageBgShowType: Int? = null,
    val myQRCode: String? = null,
    val myQRName: String? = null,
)
