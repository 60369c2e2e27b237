package com.vellevik.lib_base.bean

/**
 * A room's navigation setting: whether decoration is on and whether home and the personal centre
 * are native (1) pages.
 */
data class BottomNaviGaSettingBean(
    val openDecoration: Boolean? = null,
    val isNative: Int? = null,
    val personalCenterIsNative: Int? = null
)
