package com.vellevik.lib_base.bean

/**
 * The current live room as the base library reads it.
 */
interface MainLiveRoomInfoImp {
    fun shopSwitch(): ShopSwitchBean?
    fun bottomNavSetting(): BottomNaviGaSettingBean?
    fun domain(): String?
}
