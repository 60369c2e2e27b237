/*
 * Drives NativeHomeViewModel through dispatched intents against a local mock HTTP server and
 * checks its state and the effects it emits. Tests put response bodies into answers, keyed by
 * request path. The dispatcher records each request and replies with the matching body or with a
 * bare success object. A collector started at construction copies eventFlow items into effects,
 * and tests poll with idleUntil because the view model's requests complete asynchronously.
 */
package com.norvovia.viewmodel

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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeHomeViewModelTest {

    private val server = loopbackServer()
    /**
     * Keyed by the encoded path without its query, so one entry answers every request to that
     * endpoint; a path with no entry gets {"isok":true}.
     */
    private val answers = mutableMapOf<String, String>()
    /**
     * Written on the server's thread and read on the test thread, so every access locks the list
     * itself.
     */
    private val requests = mutableListOf<RecordedRequest>()
    private val collectors = CoroutineScope(Dispatchers.Main.immediate)
    private val viewModel = NativeHomeViewModel()
    private val effects = mutableListOf<SettingsIntent>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests += request }
                return MockResponse().setBody(answers[request.requestUrl!!.encodedPath] ?: """{"isok":true}""")
            }
        }
        // Started before any intent is dispatched, so the first effect a test triggers already has
        // a listener.
        collectors.launch { viewModel.eventFlow.collect { effects += it } }
    }

    @After
    fun tearDown() {
        collectors.cancel()
        server.shutdown()
    }

    /**
     * Returns the latest recorded request for the path; List.last throws NoSuchElementException
     * when none was made.
     */
    private fun request(path: String) = synchronized(requests) { requests.last { it.requestUrl!!.encodedPath == path } }

    @Test
    fun loadingThePageAppliesTheTemplateAndFillsItsShopComponent() {
        val tempJson = """[{"id":"c1","type":"16","data":{"source":1,"count":1}}]"""
        // tempJson travels as a JSON string inside the template response, hence JSONObject.quote.
        answers["/generic/v1/wx/indexTemplate/get_inusetemplate"] =
            """{"isok":true,"data":{"id":"t1","title":"首页","pageBgColor":"#ffffff","tempJson":${org.json.JSONObject.quote(tempJson)}}}"""
        answers["/api/v2/product/getproductlistbyindex"] =
            """{"isok":true,"data":[{"id":"p1","storeDisplay":false},{"id":"p2"},{"id":"p3"}]}"""

        viewModel.dispatch(ScanIntent.LoadLiveInfo)
        idleUntil { viewModel.getCurrentState().isHomeDataReady }

        val state = viewModel.getCurrentState()
        assertEquals("首页", state.title)
        assertEquals("#ffffff", state.pageBgColor)
        // Hidden products are dropped, then the component's count keeps the first.
        assertEquals(listOf("p2"), state.tempJsonList.single().data?.shopList?.map { it.id })
        val shopRequest = request("/api/v2/product/getproductlistbyindex").requestUrl!!
        assertEquals("addtime", shopRequest.queryParameter("Sort"))
        assertEquals("c1", shopRequest.queryParameter("indexVerId"))
    }

    @Test
    fun followingTheRoomFlipsTheFollowStateOnlyWhenTheServerAgrees() {
        answers["/liveajax/savefocus"] = """{"isok":true}"""
        // From the initial unfollowed state the request asks to follow, which shows up as
        // cancleFlag=1 in the request body.
        viewModel.dispatch(ScanIntent.ToggleFollow)
        idleUntil { effects.isNotEmpty() }

        assertTrue(viewModel.getCurrentState().isFollowed)
        assertEquals(SettingsIntent.ShowToast("关注成功"), effects.single())
        assertTrue(request("/liveajax/savefocus").body.readUtf8().contains("cancleFlag=1"))

        // A refusal must leave the follow state as it was and toast the server's msg instead.
        answers["/liveajax/savefocus"] = """{"isok":false,"msg":"稍后再试"}"""
        viewModel.dispatch(ScanIntent.ToggleFollow)
        idleUntil { effects.size == 2 }

        assertTrue(viewModel.getCurrentState().isFollowed)
        assertEquals(SettingsIntent.ShowToast("稍后再试"), effects.last())
    }

    @Test
    fun aRefusedAgentBindShowsTheMessageAndFreesTheNextBind() {
        // When the bind is refused, the server's msg becomes the toast and isBindingAgentById
        // drops back to false, so a later bind is not blocked; the id goes out as followId in a
        // JSON body.
        answers["/health/v1/h5/customer/bindAgent"] = """{"isok":false,"msg":"代理不存在"}"""

        viewModel.dispatch(ScanIntent.BindAgentById("a-1"))
        idleUntil { effects.isNotEmpty() }

        assertEquals(SettingsIntent.ShowToast("代理不存在"), effects.single())
        assertFalse(viewModel.getCurrentState().isBindingAgentById)
        assertTrue(request("/health/v1/h5/customer/bindAgent").body.readUtf8().contains("\"followId\":\"a-1\""))
    }
}
