/*
 * Decides whether a bottom menu item is eligible for a home-menu action and which action code it
 * gets, "8" or "7". resolveAction picks "8" for type "10", or for type "15" when isPlaybackLink
 * accepts the menu or link, and "7" otherwise. isPlaybackLink accepts two menu kinds outright.
 * Otherwise it parses a link and needs a non-empty segment after "/SortIndex/".
 */
package com.norvovia.ui

import com.norvovia.bean.LocalMainBottomMenu
import com.norvovia.bean.MainBottomMenu
import com.norvovia.bean.RemoteMainBottomMenu
import java.net.URI

internal object HomeMenuActionPolicy {
    /**
     * Remote action menus are excluded, local menus are always eligible, and null never is.
     */
    fun isEligible(menu: MainBottomMenu?): Boolean =
        when (menu) {
            is RemoteMainBottomMenu -> !menu.isActionMenu
            is LocalMainBottomMenu -> true
            null -> false
        }

    fun isPlaybackLink(
        menu: MainBottomMenu?,
        remoteLink: String?,
    ): Boolean {
        val isTranscoding =
            (menu is RemoteMainBottomMenu && menu.type == "27") ||
                (menu is LocalMainBottomMenu && menu.menuType == LocalMainBottomMenu.LocalMenuType.Mall)
        if (isTranscoding) return true

        // A non-blank remoteLink takes precedence over the menu's own link; with neither, the
        // answer is false.
        val link = remoteLink?.takeIf { it.isNotBlank() } ?: (menu as? RemoteMainBottomMenu)?.link ?: return false
        // An unparseable link yields false instead of throwing.
        val uri = runCatching { URI(link) }.getOrNull() ?: return false
        val fragmentPath = uri.fragment
        if (fragmentPath != null && fragmentPath.startsWith("/")) {
            val playbackPath = fragmentPath.substringBefore('?')
            return playbackPath.startsWith("/SortIndex/") && playbackPath.removePrefix("/SortIndex/").isNotBlank()
        }

        val path = uri.path ?: return false
        val playbackPath = path.substringBefore('?')
        return playbackPath.startsWith("/SortIndex/") && playbackPath.removePrefix("/SortIndex/").isNotBlank()
    }

    fun resolveAction(
        action: RemoteMainBottomMenu,
        menu: MainBottomMenu?,
        remoteLink: String?,
    ): String =
        when {
            action.type == "10" -> "8"
            action.type == "15" && isPlaybackLink(menu, remoteLink) -> "8"
            else -> "7"
        }
}
