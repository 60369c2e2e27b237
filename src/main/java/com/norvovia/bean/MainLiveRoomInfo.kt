/*
 * Holds nullable live-room settings and exposes three of them through MainLiveRoomInfoImp, where
 * shopSwitch, bottomNavSetting and domain each return the matching constructor value unchanged.
 * Every parameter defaults to null, and @JvmOverloads lets Java callers leave out trailing ones.
 */
package com.norvovia.bean

import androidx.annotation.Keep
import com.vellevik.lib_base.bean.BottomNaviGaSettingBean
import com.vellevik.lib_base.bean.MainLiveRoomInfoImp
import com.vellevik.lib_base.bean.ShopSwitchBean
import kotlin.jvm.JvmOverloads

@Keep
data class MainLiveRoomInfo @JvmOverloads constructor(
    private val mForcedUpdateCode: String? = null,
    val mShopSwitch: ShopSwitchBean? = null,
    val mNavSetting: BottomNaviGaSettingBean? = null,
    val mDomainHost: String? = null,
    val mDecorationThemeColor: String? = null,
    val mDecorationNavInfo: MainBottomMenuBean? = null,
) : MainLiveRoomInfoImp {
    override fun shopSwitch(): ShopSwitchBean? {
        return mShopSwitch
    }

    override fun bottomNavSetting(): BottomNaviGaSettingBean? {
        return mNavSetting
    }

    override fun domain(): String? {
        return mDomainHost
    }
}
