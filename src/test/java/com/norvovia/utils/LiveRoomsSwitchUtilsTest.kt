/*
 * Checks LiveRoomsSwitchUtils.doSwitch. For a room id it asks the server for the room's mall,
 * bottom-navigation setting and domain. On success it publishes the result in mLiveRoomInfoFlow
 * and makes the room current for getZBId, getDomainUrl and isNativeHome. The replies are
 * path-to-body pairs for route, so each test picks which endpoints answer. A refused domain, a
 * clear after the request version was read, and audit mode each change what is asked or kept.
 */
package com.norvovia.utils

import com.norvovia.loopbackServer
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveRoomsSwitchUtilsTest {

    private val server = loopbackServer()

    private val mall = "/VNLive/IsAppMallOpen" to """{"isok":true,"dataObj":{"Id":"42","Name":"Shop 42"}}"""
    /**
     * isNative 1 is the reply under which isNativeHome is checked true. openDecoration false keeps
     * the decoration endpoints out, which is why the first test sees exactly three requests.
     */
    private val nav = "/generic/v1/wx/indexTemplate/get_bottomnaviga_setting" to
        """{"isok":true,"data":{"openDecoration":false,"isNative":1}}"""
    private val domain = "/VNLive/GetDomain" to """{"isok":true,"dataObj":"https://room42.example"}"""

    @Before
    fun logIn() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7"))
        VzanSPUtils.setAuditVersion(false)
        // Cleared before as well as after, so no room from an earlier test is current.
        LiveRoomsSwitchUtils.clear()
    }

    @After
    fun tearDown() {
        LiveRoomsSwitchUtils.clear()
        server.shutdown()
    }

    @Test
    fun aSwitchLoadsTheRoomsMallNavigationAndDomainAndMakesItCurrent() = runBlocking {
        server.route(mall, nav, domain)

        val info = LiveRoomsSwitchUtils.doSwitch("42")

        assertEquals("42", info?.mShopSwitch?.id)
        assertEquals(info, LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value)
        assertEquals("42", LiveRoomsSwitchUtils.getZBId())
        assertEquals("https://room42.example", LiveRoomsSwitchUtils.getDomainUrl())
        assertTrue(LiveRoomsSwitchUtils.isNativeHome())
        // requestCount is read after doSwitch returns, so every request the switch made is taken
        // here.
        val requests = List(server.requestCount) { server.takeRequest() }
        val mallForm = requests.first { it.path == "/VNLive/IsAppMallOpen" }.body.readUtf8()
        assertTrue(mallForm, mallForm.contains("zbid=42"))
        assertEquals(3, requests.size)
    }

    @Test
    fun aDecoratedRoomsThemeColourIsKeptForItsPagesFromTheFirstSwitch() = runBlocking {
        // With openDecoration true, the switch also asks for the site attribute cache and the
        // bottom-navigation info. The colour sits in attrval as a JSON string inside the JSON
        // reply.
        server.route(
            mall, domain,
            "/generic/v1/wx/indexTemplate/get_bottomnaviga_setting" to """{"isok":true,"data":{"openDecoration":true,"isNative":1}}""",
            "/api/v1/siteinfo/get_site_attribute_value_cache" to """{"isok":true,"data":{"attrval":"{\"color\":\"#123456\"}"}}""",
            "/generic/v1/wx/indexTemplate/bottomnaviga_info" to """{"isok":true,"data":{"menus":[{"type":"1","title":"Home"}]}}""",
        )

        assertEquals("#123456", LiveRoomsSwitchUtils.doSwitch("42")?.mDecorationThemeColor)
        // The colour is also saved in SiteInfoDataStore, not only on the returned info.
        assertEquals("#123456", SiteInfoDataStore.getThemeColor())
    }

    @Test
    fun aRoomWhoseDomainIsRefusedIsNotSwitchedTo() = runBlocking {
        server.route(mall, nav, "/VNLive/GetDomain" to """{"isok":false,"msg":"no domain"}""")

        // The failed domain reply fails the whole switch, even though the mall and navigation
        // replies succeed.
        assertNull(LiveRoomsSwitchUtils.doSwitch("42"))
        assertNull(LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value)
        assertEquals("0", LiveRoomsSwitchUtils.getZBId())
    }

    @Test
    fun aSwitchAskedForBeforeALogoutClearIsDropped() = runBlocking {
        server.route(mall, nav, domain)
        // requestVersion is read before clear, so the version passed below is out of date by the
        // time of the switch.
        val version = LiveRoomsSwitchUtils.requestVersion

        LiveRoomsSwitchUtils.clear()

        // With an out-of-date launchVersion, the switch returns null before any request is sent.
        assertNull(LiveRoomsSwitchUtils.doSwitch("42", launchVersion = version))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun inAuditModeTheDemoMallIsAskedForAndTheNavigationStaysOff() = runBlocking {
        // The navigation path is left out of route here, so asking for it would get 404. The
        // sorted path list below shows it is not asked at all.
        VzanSPUtils.setAuditVersion(true)
        server.route(mall, domain)

        val info = LiveRoomsSwitchUtils.doSwitch("42")

        assertEquals(false, info?.mNavSetting?.openDecoration)
        assertFalse(LiveRoomsSwitchUtils.isNativeHome())
        val requests = List(server.requestCount) { server.takeRequest() }
        assertEquals(listOf("/VNLive/GetDomain", "/VNLive/IsAppMallOpen"), requests.map { it.path!! }.sorted())
        val mallForm = requests.first { it.path == "/VNLive/IsAppMallOpen" }.body.readUtf8()
        // Audit mode asks for the mall with zbid 0 and isDemo 1 in place of room 42.
        assertTrue(mallForm, mallForm.contains("zbid=0") && mallForm.contains("isDemo=1"))
    }

    @Test
    fun theSavedAuditFlagIsPublishedToThePages() = runBlocking {
        // UNDISPATCHED runs the collector up to first() before onAuditVersion is called, so an
        // emission made at once is not missed. The timeout ends the test if nothing comes.
        val published = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { LiveRoomsSwitchUtils.mAuditVersionFlow.first() }
        }

        LiveRoomsSwitchUtils.onAuditVersion()

        // false is the flag that setAuditVersion(false) saved in logIn.
        assertEquals(false, published.await())
    }
}
