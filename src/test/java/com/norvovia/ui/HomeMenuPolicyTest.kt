/*
 * Checks the home bottom bar's menu policies with small hand-built menus and no Android host
 * beyond a bare fragment. Remote menus pass through prepareRemoteMenu before use. mergeMenus and
 * findMenu then carry an existing page and the selection across a refreshed list. resolveAction
 * picks the request an action tap makes, resolveFlutterPageSpec maps a link to a Flutter route,
 * and createRecovery decides when the selected page is rebuilt.
 */
package com.norvovia.ui

import com.norvovia.bean.BottomMenuNavBasic
import com.norvovia.bean.LocalMainBottomMenu
import com.norvovia.bean.MainBottomMenuBean
import com.norvovia.bean.RemoteMainBottomMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * The rules the bottom menu stands on: which decorated menus are usable, how a refreshed list
 * keeps the selection and pages, which menu an action tap asks for, which menus open a Flutter page, and when a page is rebuilt
 * after the app was away.
 */
class HomeMenuPolicyTest {

    /**
     * Wraps the given menus, null ones included, and an optional bottom basic type into the bean
     * that prepareRemoteMenu takes.
     */
    private fun bean(vararg menus: RemoteMainBottomMenu?, basicType: String? = null) =
        MainBottomMenuBean(menus.toList() as List<RemoteMainBottomMenu>, bottomNavigaBasic = BottomMenuNavBasic(bottomBasicType = basicType))

    @Test
    fun aDecoratedMenuIsUsableOnlyWhole() {
        val prepared = HomeMenuStartupPolicy.prepareRemoteMenu(
            bean(RemoteMainBottomMenu(id = "1", type = "1", link = "/home"), RemoteMainBottomMenu(id = "2", type = "10"), basicType = "2"),
            "https://room.example/",
        )!!
        assertEquals(listOf("https://room.example/home", ""), prepared.menus.map { it.link })
        assertEquals("2", prepared.bottomBasicType)
        // A basic type of "7" comes back as "0", while "2" above is kept as given.
        assertEquals("0", HomeMenuStartupPolicy.prepareRemoteMenu(bean(RemoteMainBottomMenu(id = "1", type = "1"), basicType = "7"), "h")!!.bottomBasicType)

        // One entry without type and link, a relative link without a host, or two entries under
        // one key reject the whole list.
        assertNull(HomeMenuStartupPolicy.prepareRemoteMenu(bean(RemoteMainBottomMenu(id = "1", type = "1"), RemoteMainBottomMenu(id = "2")), "h"))
        assertNull(HomeMenuStartupPolicy.prepareRemoteMenu(bean(RemoteMainBottomMenu(id = "1", type = "1", link = "/home")), ""))
        assertNull(HomeMenuStartupPolicy.prepareRemoteMenu(bean(RemoteMainBottomMenu(id = "1", type = "1"), RemoteMainBottomMenu(id = "1", type = "2")), "h"))
        // An empty menu list is rejected too.
        assertNull(HomeMenuStartupPolicy.prepareRemoteMenu(bean(), "h"))
    }

    @Test
    fun aRefreshedListKeepsTheSelectionAndTheSameMenusPage() {
        val page = androidx.fragment.app.Fragment()
        val mine = RemoteMainBottomMenu(id = "2", type = "2", link = "https://a/mine").apply { mFragment = page }
        val service = RemoteMainBottomMenu(id = "3", type = "10")
        val incoming = listOf(RemoteMainBottomMenu(id = "1", type = "1", link = "https://a/home"), mine.copy(elapsedRealtimeNanos = 5))

        // The incoming copy of mine differs only in elapsedRealtimeNanos, yet it matches the old
        // entry by key and takes over its page, so the key leaves that field out.
        val merged = HomeMenuStartupPolicy.mergeMenus(listOf(mine, service), incoming)
        assertSame(page, merged[1].currentFragment())
        // Looking up the old menu's key finds the merged entry, not the stale instance that was
        // passed in.
        assertSame(merged[1], HomeMenuStartupPolicy.findMenu(HomeMenuStartupPolicy.menuKey(mine), merged))
        // An action menu is never selected; the first eligible menu stands in for it.
        assertSame(merged[0], HomeMenuStartupPolicy.findMenu(HomeMenuStartupPolicy.menuKey(service), merged + service))
        // The local Mine menu maps to the "PersonalCenter" route.
        assertEquals("PersonalCenter", HomeMenuStartupPolicy.menuRoute(LocalMainBottomMenu(LocalMainBottomMenu.LocalMenuType.Mine, "我的")))
    }

    @Test
    fun anActionMenuAsksForTheServicePageOrThePopup() {
        val service = RemoteMainBottomMenu(id = "3", type = "10")
        val followUs = RemoteMainBottomMenu(id = "4", type = "15")
        val mall = LocalMainBottomMenu(LocalMainBottomMenu.LocalMenuType.Mall, "商城")
        val home = RemoteMainBottomMenu(id = "1", type = "1", link = "https://a/#/SortIndex/")

        // The type "10" menu gives "8" with the home menu current and no page link.
        assertEquals("8", HomeMenuActionPolicy.resolveAction(service, home, null))
        assertEquals("8", HomeMenuActionPolicy.resolveAction(followUs, mall, null))
        // For the type "15" menu the answer depends on the current menu and link. It gives "8"
        // under the local mall menu, and also under the home menu when the page link lies below
        // the home link's SortIndex path. It gives "7" under the home menu with no page link.
        assertEquals("8", HomeMenuActionPolicy.resolveAction(followUs, home, "https://a/#/SortIndex/12?x=1"))
        assertEquals("7", HomeMenuActionPolicy.resolveAction(followUs, home, null))
    }

    @Test
    fun goodsAndOrderMenusOpenTheFlutterPagesTheirLinksNameOrElseTheLinkPage() {
        // A type "7" link whose path ends in "product-77" becomes the goods-detail route with
        // goodsId "77".
        val goods = RemoteMainBottomMenu(id = "5", type = "7", link = "https://m.example/live/product-77").resolveFlutterPageSpec("8", "u")!!
        assertEquals("/goods-detail", goods.route)
        assertEquals("77", goods.arguments["goodsId"])
        // A type "104" link ending in "myorder" becomes the order route.
        assertEquals("/order", RemoteMainBottomMenu(id = "6", type = "104", link = "https://m.example/live/myorder").resolveFlutterPageSpec("8", "u")!!.route)
        // A link naming neither page gives null, and so does one with a non-http scheme in the
        // next line.
        assertNull(RemoteMainBottomMenu(id = "7", type = "7", link = "https://m.example/live/page/9").resolveFlutterPageSpec("8", "u"))
        assertNull(RemoteMainBottomMenu(id = "8", type = "7", link = "weixin://live/product-77").resolveFlutterPageSpec("8", "u"))
    }

    @Test
    fun aPageIsRebuiltOnlyAfterThirtySecondsAwayWhenItIsGone() {
        val menus = listOf("a", "b")
        // At 29_999 ms, one below the 30_000 mark, with both flags false, no recovery is made.
        assertNull(HomeMenuResumePolicy.createRecovery(menus, menus[1], 29_999, false, false) { "$it'" })
        // With both flags true, no recovery is made even after 60_000 ms.
        assertNull(HomeMenuResumePolicy.createRecovery(menus, menus[1], 60_000, true, true) { "$it'" })
        // At exactly 30_000 ms, with the first flag true and the second false, only the selected
        // entry goes through the rebuild lambda, so "b" becomes "b'" and "a" is kept.
        val recovery = HomeMenuResumePolicy.createRecovery(menus, menus[1], 30_000, true, false) { "$it'" }!!
        assertEquals(listOf("a", "b'"), recovery.menus)
        assertEquals("b'", recovery.selected)
        // The input list is left unchanged; the recovery holds its own list.
        assertEquals(listOf("a", "b"), menus)
    }
}
