/*
 * Checks NativeMineViewModel's refresh and navigation against a local mock server, plus
 * MinePageBuilder's badge text. The dispatcher answers the config, user-info and coupon endpoints
 * by path and keeps each coupon request body; any other path gets a bare success. Navigation
 * events are gathered from eventFlow by a collector started at construction. Tests poll with
 * idleUntil because the work completes asynchronously.
 */
package com.norvovia.viewmodel

import com.norvovia.bean.MineDestination
import com.norvovia.bean.MineMenuLayout
import com.norvovia.bean.MineMenuSectionUiModel
import com.norvovia.bean.MineOrderBadgeBean
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeMineViewModelTest {

    /**
     * Four config entries: type 1 holds the coupon entry, whose childNode values are 0 and 1.
     * Types 20 and 21 are visible sections with index 2 and 1 and page_style 1 and 2. Type 22 is a
     * hidden section, and section 20 also holds one hidden item.
     */
    private val config = """[
        {"type":1,"menu_setting":[{"type":3,"visible":1,"name":"优惠券","childNode":{"value":["0","1"]}}]},
        {"type":20,"name":"常用功能","visible":1,"index":2,"page_style":1,
         "menu_setting":[{"type":10,"visible":1,"title":"拼团"},{"type":11,"visible":0,"title":"抽奖"}]},
        {"type":21,"name":"更多","visible":1,"index":1,"page_style":2,"menu_setting":[{"type":24,"visible":1,"title":"账户"}]},
        {"type":22,"name":"隐藏","visible":0,"index":0,"page_style":1,"menu_setting":[{"type":25,"visible":1,"title":"课程"}]}
    ]"""

    private val server = loopbackServer()
    private val couponBodies = mutableListOf<String>()
    private val collectors = CoroutineScope(Dispatchers.Main.immediate)
    private val viewModel = NativeMineViewModel()
    private val events = mutableListOf<NavigationEvent>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
                when (request.requestUrl!!.encodedPath) {
                    "/generic/v1/homepage/personal/getConfig" -> """{"isok":true,"data":$config}"""
                    "/api/v1/wx/indextemplate/get_user_info" -> """{"isok":true,"data":{"nickname":"小明","userId":"u1"}}"""
                    "/yxapi/api/v1/coupon/getusercouponbaseinfo" -> {
                        // Locked because the server thread appends while the test thread reads.
                        synchronized(couponBodies) { couponBodies += request.body.readUtf8() }
                        """{"isok":true,"data":{"couponNumber":5}}"""
                    }
                    else -> """{"isok":true}"""
                }
            )
        }
        collectors.launch { viewModel.eventFlow.collect { events += it } }
    }

    @After
    fun tearDown() {
        collectors.cancel()
        server.shutdown()
    }

    @Test
    fun refreshingBuildsTheOverviewAndTheVisibleSectionsInTheirOrder() {
        viewModel.dispatch(MineIntent.Refresh)
        idleUntil { viewModel.getCurrentState().overview != null }

        val state = viewModel.getCurrentState()
        val overview = state.overview!!
        assertEquals("小明", overview.displayName)
        assertEquals("u1", overview.userId)
        // couponNumber 5 becomes the badge text "5". The childNode values joined with a comma,
        // 0,1, appear both in the page URL as showType and in the coupon request as
        // couponShowType.
        val coupon = overview.quickEntries.single { it.id == "coupon" }
        assertEquals("5", coupon.badgeText)
        assertTrue(coupon.destination.url, coupon.destination.url.contains("showType=0,1"))
        assertTrue(couponBodies.single(), couponBodies.single().contains("\"couponShowType\":\"0,1\""))
        val sections = state.menuSections.map { it as MineMenuSectionUiModel }
        // Sections are sorted by index, so index 1 comes before index 2, and the hidden type 22
        // section is gone; page_style 2 maps to MineMenuLayout.LIST.
        assertEquals(listOf("更多", "常用功能"), sections.map { it.title })
        assertEquals(MineMenuLayout.LIST, sections[0].layout)
        // Only the visible item of section 20 survives, and its destination embeds the overview's
        // liveId as zbId.
        assertEquals(listOf("拼团"), sections[1].items.map { it.title })
        assertTrue(sections[1].items.single().destination.url.endsWith("/live/m/group/record?zbId=${overview.liveId}"))
    }

    @Test
    fun openingAnEntryLeadsToThePageItsDestinationNames() {
        // Events must arrive in dispatch order. A drama: prefix opens the drama centre with the
        // rest of the string, an empty URL on menu_66 opens the scanner, the order list opens in
        // Flutter and the account page as H5, each with its URL unchanged.
        viewModel.dispatch(MineIntent.Open(MineDestination("menu_75", "drama:collection")))
        viewModel.dispatch(MineIntent.Open(MineDestination("menu_66", "")))
        viewModel.dispatch(MineIntent.Open(MineDestination("menu_-6", "https://m.example/live/m/order/myorder?zbid=1&tpid=0&state=1")))
        viewModel.dispatch(MineIntent.Open(MineDestination("menu_24", "https://m.example/plug-ins/#/Account?zbid=1")))
        idleUntil { events.size == 4 }

        assertEquals(
            listOf(
                NavigationEvent.OpenDramaCenterPage("collection"),
                NavigationEvent.OpenScan,
                NavigationEvent.OpenFlutter("https://m.example/live/m/order/myorder?zbid=1&tpid=0&state=1"),
                NavigationEvent.OpenH5("https://m.example/plug-ins/#/Account?zbid=1"),
            ),
            events,
        )
    }

    @Test
    fun orderBadgesShowTheirCountUpToNinetyNine() {
        // Worked through: code -4 reads deliveryOrder 3 and gives "3"; -5 reads waitingOrder 0,
        // and a zero count gives null; -6 reads unpaidOrder 120, which is capped to "99+"; 10 is
        // not an order code and gives null.
        val badges = MineOrderBadgeBean(deliveryOrder = 3, waitingOrder = 0, unpaidOrder = 120)

        assertEquals("3", MinePageBuilder.buildBadgeText(badges, -4))
        assertNull(MinePageBuilder.buildBadgeText(badges, -5))
        assertEquals("99+", MinePageBuilder.buildBadgeText(badges, -6))
        assertNull(MinePageBuilder.buildBadgeText(badges, 10))
    }
}
