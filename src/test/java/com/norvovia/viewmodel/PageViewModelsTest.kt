/*
 * Covers the smaller page view models and the web page hosted by H5TopicLiveActivity, all against
 * a shared local mock server. Tests that need replies in a set order queue them with server.answer
 * and read requests back with takeRequest in arrival order. Tests that branch on path install
 * their own dispatcher. Login and message settings live in VzanSPUtils, so each test stores what
 * it needs and tearDown clears both, after cancelling the collectors and any switcher that was
 * created.
 */
package com.norvovia.viewmodel

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.lifecycle.viewModelScope
import com.norvovia.R
import com.norvovia.answer
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.ui.web.AgentActivity
import com.norvovia.ui.web.H5TopicLiveActivity
import com.norvovia.ui.web.NewAndroidInterface
import com.norvovia.ui.web.OpenLinkFragment
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.bean.LiveSubscribeBean
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.utils.VzanSPUtils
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The smaller page view models: push settings, the H5 topic page, the live-room switcher and the
 * web pages' account switch, scans and push subscription.
 */
@RunWith(RobolectricTestRunner::class)
class PageViewModelsTest {

    private val server = loopbackServer()
    private val collectors = CoroutineScope(Dispatchers.Main.immediate)
    // The switcher listens to the process-wide login flow: left alive, it would ask later tests' servers for rooms.
    private val switcher = lazy { ShopLiveSwitchViewModel() }

    @After
    fun tearDown() {
        collectors.cancel()
        // isInitialized keeps tearDown from building a switcher only to cancel it.
        if (switcher.isInitialized()) switcher.value.viewModelScope.cancel()
        server.shutdown()
        // Cleared so that a login or setting saved here is not seen by another test.
        VzanSPUtils.clearLoginMessage(null)
        VzanSPUtils.saveMsgSetting(null)
    }

    @Test
    fun switchingLiveAlertsSavesTheCachedSettingAndReportsTheNewState() {
        // The cached setting supplies the id s9 sent with the save. The server's reply, with
        // alerts on, becomes both the emitted value true and the new cached liveStreamAlertEnable
        // "1".
        VzanSPUtils.saveMsgSetting(MsgSettingBean(id = "s9", liveStreamAlertEnable = "0"))
        server.answer("""{"isok":true,"data":{"id":"s9","liveStreamAlertEnable":"1"}}""")
        val viewModel = PushSetViewModel()
        val alerts = mutableListOf<Boolean>()
        collectors.launch { viewModel.alertFlow.collect { alerts += it } }

        viewModel.saveMsgSetting("1")
        idleUntil { alerts.isNotEmpty() }

        assertEquals(listOf(true), alerts)
        assertEquals("1", VzanSPUtils.getMsgSetting()?.liveStreamAlertEnable)
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body, body.contains("\"id\":\"s9\"") && body.contains("\"liveStreamAlertEnable\":\"1\""))
    }

    @Test
    fun aTopicIsRecordProtectedOnlyByItsAttribute1332() {
        // Replies are served in queue order: the first sets attribute 1332 to "1" and gives true,
        // and the second sets it to "0" and gives false.
        server.answer("""{"isok":true,"data":{"attributes":[{"type":1331,"attrVal":"1"},{"type":1332,"attrVal":"1"}]}}""")
        server.answer("""{"isok":true,"data":{"attributes":[{"type":1332,"attrVal":"0"}]}}""")
        val viewModel = H5TopicLiveViewModel().apply { topicLink = "https://live.example/live/page/3" }

        viewModel.getLiveRecordProtectSetting()
        // protectFlow replays its value, so the result is read from replayCache rather than
        // collected; single() below also shows that the cache holds only the latest value.
        idleUntil { viewModel.protectFlow.replayCache.isNotEmpty() }
        val first = viewModel.protectFlow.replayCache.single()
        viewModel.getLiveRecordProtectSetting()
        idleUntil { server.requestCount == 2 && viewModel.protectFlow.replayCache.single() == false }

        assertTrue(first)
        // takeRequest returns the first call's request, whose link query is the topicLink set
        // above.
        assertEquals("https://live.example/live/page/3", server.takeRequest().requestUrl!!.queryParameter("link"))
    }

    @Test
    fun theSwitcherListsRecentRoomsForTheSignedInUserOnly() {
        val viewModel = switcher.value
        // While signed out, the switcher emits an empty list and makes no request at all.
        viewModel.loadRecentWatchedLiveRooms()
        idleUntil { viewModel.recentRoomsFlow.replayCache.isNotEmpty() }
        assertTrue(viewModel.recentRoomsFlow.replayCache.single().isEmpty())
        assertEquals(0, server.requestCount)

        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "u3", encryId = "e3"))
        server.answer("""{"isok":true,"dataObj":[{"id":"21","name":"A"},{"id":"22","name":"B"}]}""")
        val rooms = mutableListOf<List<LiveItemBean>>()
        // Collected only from here on. Its first item may be the empty list still replayed, so the
        // wait below looks for a non-empty one.
        collectors.launch { viewModel.recentRoomsFlow.collect { rooms += it } }
        viewModel.loadRecentWatchedLiveRooms()
        idleUntil { rooms.lastOrNull()?.isNotEmpty() == true }

        assertEquals(listOf("21", "22"), rooms.last().map { it.id })
        // The signed-in user's encryId goes out as cookieVal.
        assertTrue(server.takeRequest().body.readUtf8().contains("cookieVal=e3"))
    }

    @Test
    fun anAccountSwitchHandsTheWebPageTheServersAccountWithTheLocalUnionId() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "u1", encryId = "e1", unionid = "un1"))
        // The server's account has no unionid. The emitted account must take un1 from the stored
        // login while keeping the server's id u2, and the request sends the new encryId e2 as
        // cookieVal.
        server.answer("""{"isok":true,"dataObj":{"id":"u2","encryId":"e2"}}""")
        val viewModel = BaseWebViewViewModel()
        val accounts = mutableListOf<CookieBean>()
        collectors.launch { viewModel.cookieFlow.collect { accounts += it } }

        viewModel.accountChanged("e2")
        idleUntil { accounts.isNotEmpty() }
        viewModel.releaseCurrentToken()

        assertEquals("u2", accounts.single().id)
        assertEquals("un1", accounts.single().unionid)
        assertTrue(server.takeRequest().body.readUtf8().contains("cookieVal=e2"))
    }

    @Test
    fun anAgentCodeScannedOnAWebPageOpensTheAgentPageForThisUser() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "u3", encryId = "e3"))
        val matched = mutableListOf<String>()
        // Only AppMatchLink succeeds, with linkType "2" and an agent link; every other request the
        // page makes is refused.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl!!.encodedPath.endsWith("/AppMatchLink")) {
                    matched += request.body.readUtf8()
                    MockResponse().setBody("""{"isok":true,"dataObj":{"linkType":"2","link":"https://m.example/agent?a=1","zbId":"0"}}""")
                } else {
                    MockResponse().setBody("""{"isok":false}""")
                }
        }
        val page = openPage()
        val activity = page.requireActivity()

        page.onScanResult(ActivityResult(Activity.RESULT_OK, Intent().putExtra("scan_result", "https://m.example/s/7")))
        // peekNextStartedActivity leaves the started intent in place, so nextStartedActivity can
        // take it below.
        idleUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == AgentActivity::class.java.name }

        // The agent link gets the signed-in user's encryId appended as uid, and the scanned URL is
        // what was sent to AppMatchLink.
        assertEquals("https://m.example/agent?a=1&uid=e3", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        assertTrue(matched.single(), matched.single().contains("m.example/s/7"))
    }

    @Test
    fun aPageTurningItsRoomsPushOffSavesTheRoomUnsubscribedOnceTheUserConfirms() {
        // Subscribed, with flag "1", for the current room id, or for "0" when that id is blank.
        val room = LiveRoomsSwitchUtils.getZBId().ifBlank { "0" }
        VzanSPUtils.saveMsgSetting(MsgSettingBean(id = "s4", liveSubscribe = mutableListOf(LiveSubscribeBean("1", room))))
        val saved = mutableListOf<String>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.requestUrl!!.encodedPath.endsWith("/app-msg-setting/save")) saved += request.body.readUtf8()
                return MockResponse().setBody("""{"isok":true}""")
            }
        }
        val page = openPage()

        (shadowOf(page.webView!!).getJavascriptInterface("android") as NewAndroidInterface).setOpenSubscribeMsg("0")
        // Passing "0" to the page's android JavaScript bridge raises a dialog before anything is
        // saved.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Clicking the dialog's cancelButton is what sends the save.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelButton).performClick()
        idleUntil { saved.isNotEmpty() }

        assertTrue(saved.single(), saved.single().contains("\"subscribeFlag\":\"0\""))
        // The cache may change after the request reaches the server, so it gets its own wait.
        idleUntil { VzanSPUtils.getMsgSetting()?.liveSubscribe?.single()?.subscribeFlag == "0" }
    }

    /**
     * Starts the topic activity on a fixed URL and returns the OpenLinkFragment it places in
     * frame_container; the tests then use that fragment's web view and scan handling.
     */
    private fun openPage(): OpenLinkFragment {
        val intent = Intent().putExtra(H5TopicLiveActivity.EXTRA_URL, "https://m.example/topic/1")
        val activity = Robolectric.buildActivity(H5TopicLiveActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.frame_container) as OpenLinkFragment
    }

    @Test
    fun templateJsonWithMistypedNumbersStillParses() {
        // A non-numeric source becomes null instead of failing the parse, the numeric count
        // survives, and an entry without data is still kept in order.
        val templates = NativeHomeViewModel().parseTempJsonList(
            """[{"id":"a","type":"16","data":{"source":"x","count":2}},{"id":"b","type":"13"}]"""
        )

        assertEquals(listOf("a", "b"), templates.map { it.id })
        assertNull(templates[0].data?.source)
        assertEquals(2, templates[0].data?.count)
    }
}
