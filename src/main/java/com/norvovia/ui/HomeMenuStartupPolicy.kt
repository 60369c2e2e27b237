/*
 * Validates and normalizes bottom-menu configuration and maps menus to keys and route names. A
 * remote bean passes through prepareRemoteMenu, which rejects the whole list if any entry is bad.
 * menuKey identifies menus for the duplicate check, for findMenu's selection and for mergeMenus,
 * which lets a rebuilt menu keep the previous entry's fragment.
 */
package com.norvovia.ui

import com.norvovia.bean.LocalMainBottomMenu
import com.norvovia.bean.MainBottomMenu
import com.norvovia.bean.MainBottomMenuBean
import com.norvovia.bean.RemoteMainBottomMenu

internal object HomeMenuStartupPolicy {

    /**
     * Returns null rather than a partial list when there are no menus, when any entry is null or
     * has both type and link blank, when a non-action link lacks "http" while host is blank, when
     * keys repeat, or when anything throws.
     */
    fun prepareRemoteMenu(
        bean: MainBottomMenuBean?,
        host: String,
    ): PreparedRemoteMenu? {
        val menus = bean?.menus
        if (menus.isNullOrEmpty()) {
            return null
        }
        return try {
            val normalized = menus.map { menu ->
                if (menu == null) {
                    // Because map is inline, this returns from prepareRemoteMenu itself, so one
                    // bad entry discards the whole list.
                    return null
                }
                if (menu.type.isNullOrBlank() && menu.link.isNullOrBlank()) {
                    return null
                }
                val link = menu.link.orEmpty()
                if (host.isBlank() && !menu.isActionMenu && link.isNotEmpty() && !link.startsWith("http")) {
                    return null
                }
                menu.copy()
            }
            RemoteMainBottomMenu.checkConfigLink(host, normalized)
            val keys = normalized.map { menuKey(it) }
            // Rejects the list when two menus share a key, such as two without an id that have the
            // same type and link.
            if (keys.distinct().size != keys.size) {
                return null
            }
            PreparedRemoteMenu(
                menus = normalized,
                bottomBasicType = normalizeBottomType(bean?.bottomNavigaBasic?.bottomBasicType),
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Takes the first eligible menu whose key equals key; with a null or unmatched key it falls
     * back to the first eligible menu, and returns null only when no menu is eligible.
     */
    fun findMenu(key: String?, menus: List<MainBottomMenu>): MainBottomMenu? {
        return menus.firstOrNull { menu ->
            key != null && menuKey(menu) == key && HomeMenuActionPolicy.isEligible(menu)
        } ?: menus.firstOrNull(HomeMenuActionPolicy::isEligible)
    }

    /**
     * A remote menu with a non-blank id uses that id; otherwise it uses type and link, so id null,
     * type "1" and link "x" give "remote:1:x". A local menu uses the runtime class name of its
     * menuType.
     */
    fun menuKey(menu: MainBottomMenu?): String? {
        return when (menu) {
            null -> null
            is RemoteMainBottomMenu -> "remote:" + (menu.id?.takeIf { it.isNotBlank() } ?: "${menu.type}:${menu.link}")
            is LocalMainBottomMenu -> "local:${menu.menuType.javaClass.name}"
        }
    }

    fun mapMenuTypeCode(menuType: Int): Int? {
        return when (menuType) {
            3 -> 1
            5 -> 2
            else -> null
        }
    }

    fun isShortPlay(menu: MainBottomMenu?): Boolean {
        return menuRoute(menu) == "ShortPlay"
    }

    /**
     * Unlisted local types, unlisted remote type codes and null all yield no route, and remote
     * types "2" and "100" share one route.
     */
    fun menuRoute(menu: MainBottomMenu?): String? {
        return when (menu) {
            null -> null
            is LocalMainBottomMenu -> when (menu.menuType) {
                LocalMainBottomMenu.LocalMenuType.Home,
                LocalMainBottomMenu.LocalMenuType.NativeHome -> "ShopMain"
                LocalMainBottomMenu.LocalMenuType.Mall -> "MallMain"
                LocalMainBottomMenu.LocalMenuType.Mine -> "PersonalCenter"
                LocalMainBottomMenu.LocalMenuType.ShortPlay -> "ShortPlay"
                LocalMainBottomMenu.LocalMenuType.JuDianTongHome -> "introduction"
                LocalMainBottomMenu.LocalMenuType.JuDianTongProjectLibrary -> "home"
                LocalMainBottomMenu.LocalMenuType.JuDianTongWorkbench -> "work"
                LocalMainBottomMenu.LocalMenuType.JuDianTongBusinessSchool -> "business"
                LocalMainBottomMenu.LocalMenuType.JuDianTongMine -> "mine"
                else -> null
            }
            is RemoteMainBottomMenu -> when (menu.type) {
                "1" -> "ShopMain"
                "2", "100" -> "PersonalCenter"
                "6" -> "FlutterShortVideo"
                "27" -> "MallMain"
                "37" -> "ShortPlay"
                else -> null
            }
        }
    }

    /**
     * Null and unknown values both become "0".
     */
    fun normalizeBottomType(value: String?): String {
        return when (value) {
            "1" -> "1"
            "2" -> "2"
            else -> "0"
        }
    }

    /**
     * The result keeps incoming's order and items and matches each item to a previous menu by key.
     * When two previous menus share a key, the last one wins.
     */
    fun mergeMenus(
        previous: List<MainBottomMenu>,
        incoming: List<MainBottomMenu>,
    ): List<MainBottomMenu> {
        val previousByKey = previous.associateBy(HomeMenuStartupPolicy::menuKey)
        return incoming.map { next ->
            val prev = previousByKey[menuKey(next)]
            when {
                prev == null -> next
                prev == next -> prev
                isSameMenu(prev, next) -> {
                    // The menu has the same identity but has otherwise changed, so the new
                    // instance takes over the previous fragment.
                    next.mFragment = prev.currentFragment()
                    next
                }
                else -> next
            }
        }
    }

    /**
     * A remote menu and a local menu never count as the same.
     */
    fun isSameMenu(left: MainBottomMenu, right: MainBottomMenu): Boolean {
        return when {
            left is RemoteMainBottomMenu && right is RemoteMainBottomMenu ->
                left.type == right.type && left.link == right.link
            left is LocalMainBottomMenu && right is LocalMainBottomMenu ->
                left.menuType == right.menuType
            else -> false
        }
    }
}
