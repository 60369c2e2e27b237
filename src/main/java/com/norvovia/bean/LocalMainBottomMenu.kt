package com.norvovia.bean

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.norvovia.R
import com.norvovia.utils.LiveRoomsSwitchUtils
import vzan.live.chuan_shan_jia.utils.PangolinOpenGrayUtils

/**
 * A bottom menu the app defines itself, used while the room has no decorated (remote) menu: its
 * page comes from [menuType]. copy() with a new [elapsedRealtimeNanos] makes a menu that counts as
 * new.
 */
data class LocalMainBottomMenu(
    val menuType: LocalMenuType,
    val name: String,
    val nameColorSelected: String = COLOR_SELECTED,
    val nameColorNormal: String = COLOR_NORMAL,
    @DrawableRes val iconSelected: Int = R.drawable.ic_menu_selected,
    @DrawableRes val iconNormal: Int = R.drawable.ic_menu_normal,
    val elapsedRealtimeNanos: Long = 0L,
) : MainBottomMenu() {

    /**
     * The kinds of local menu; each is one object, so its class names the menu.
     */
    sealed class LocalMenuType {
        data object NativeHome : LocalMenuType()
        data object Home : LocalMenuType()
        data object Mine : LocalMenuType()
        data object Mall : LocalMenuType()
        data object ShortPlay : LocalMenuType()
        data object JuDianTongHome : LocalMenuType()
        data object JuDianTongProjectLibrary : LocalMenuType()
        data object JuDianTongWorkbench : LocalMenuType()
        data object JuDianTongBusinessSchool : LocalMenuType()
        data object JuDianTongMine : LocalMenuType()
    }

    /**
     * NativeHome is the native (Compose) home page, Home the web home, Mine the personal page
     * (Flutter when the room's is native); the JuDianTong menus have no page in this app.
     */
    override fun createFragment(): Fragment? = when (menuType) {
        LocalMenuType.NativeHome -> createNativeHomeFragment()
        LocalMenuType.Home -> createHomeFragment()
        LocalMenuType.Mine -> createWeFragment()
        LocalMenuType.Mall -> createMallFragment()
        LocalMenuType.ShortPlay -> createShortVideoFragment()
        else -> null
    }

    companion object {
        private const val COLOR_SELECTED = "#006CFF"
        private const val COLOR_NORMAL = "#BFC2CC"

        /**
         * The default menus: home (the native home when the room's home is native), mall, short
         * plays (only while the short-play gray switch is on) and mine.
         */
        fun createMenuList(): List<LocalMainBottomMenu> = listOfNotNull(
            LocalMainBottomMenu(if (LiveRoomsSwitchUtils.isNativeHome()) LocalMenuType.NativeHome else LocalMenuType.Home, "首页"),
            LocalMainBottomMenu(LocalMenuType.Mall, "商城"),
            LocalMainBottomMenu(LocalMenuType.ShortPlay, "短剧").takeIf { PangolinOpenGrayUtils.grayFlow.value == true },
            LocalMainBottomMenu(LocalMenuType.Mine, "我的"),
        )
    }
}
