package com.vellevik.lib_base.bean

/**
 * The live room's bottom-navigation setting: whether the decorated (template) home is on, whether
 * the home and the personal centre are native pages (1), the shop link and the message page link.
 */
data class BottomNaviGaSettingBean(
    val openDecoration: Boolean? = null,
    val isNative: Int? = null,
    val personalCenterIsNative: Int? = null,
    val shopLink: String? = null,
    val messageLink: String? = null,
)
