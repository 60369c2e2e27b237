/*
 * Sends requests from AppManager and HomeManager to a MockWebServer on the port the build
 * configures. Each test queues the JSON a call should get, then reads what the server recorded:
 * method, path, form or JSON body and headers. One test checks which exceptions
 * shouldFallbackDirectConnect accepts, without any server. After each test the server stops and
 * the saved login is cleared.
 */
package com.norvovia.api

import com.norvovia.answer
import com.norvovia.loopbackServer
import com.vellevik.lib_base.utils.VzanSPUtils
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import okhttp3.ResponseBody.Companion.toResponseBody

@RunWith(RobolectricTestRunner::class)
class AppManagerTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server.
     */
    private val server = loopbackServer()

    @After
    fun stopServer() {
        server.shutdown()
        VzanSPUtils.clearLoginMessage(null)
    }

    @Test
    fun liveApiCallsReachTheHostSettingWithTheCommonParams() = runBlocking {
        server.answer("""{"isok":true,"dataObj":{"id":"42","encryId":"e42"}}""")

        val response = AppManager.accountChanged(mapOf("cookieVal" to "enc"))

        assertEquals("42", response.dataObj?.id)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/VNLive/AccountChanged", request.requestUrl!!.encodedPath)
        val form = request.body.readUtf8()
        assertTrue(form, form.contains("cookieVal=enc"))
        // platform=android appears in the form even though the call passed only cookieVal.
        assertTrue(form, form.contains("platform=android"))
    }

    @Test
    fun messageSettingsAreSavedAsTheirJsonBody() = runBlocking {
        server.answer("""{"code":"0","data":{"appid":"a","liveStreamAlertEnable":"1"}}""")

        val response = AppManager.saveMsgSetting("""{"appid":"a","liveStreamAlertEnable":"1"}""")

        assertTrue(response.isSuccess)
        assertEquals("1", response.data?.liveStreamAlertEnable)
        val request = server.takeRequest()
        assertEquals("/v1/app-msg-setting/save", request.requestUrl!!.encodedPath)
        assertEquals("""{"appid":"a","liveStreamAlertEnable":"1"}""", request.body.readUtf8())
        assertTrue(request.getHeader("Content-Type")!!.startsWith("application/json"))
    }

    @Test
    fun siteCallsWithAnErrorBodyAnswerAFailedResponseInsteadOfThrowing() = runBlocking {
        // Answers are served in queue order: the first call gets the 503 and the second the JSON.
        server.enqueue(MockResponse().setResponseCode(503))
        server.answer("""{"isok":true,"data":{"followId":"9","agentId":"a1"}}""")

        val failed = HomeManager.getFollowInfo(hashMapOf("zbId" to "7"))
        val followed = HomeManager.getFollowInfo(hashMapOf("zbId" to "7"))

        assertFalse(failed.isSuccess)
        // The HTTP status comes back as the response code, as a string.
        assertEquals("503", failed.code)
        assertEquals("9", followed.dataBean?.followId)
        // takeRequest returns the earliest request, the one that got the 503.
        assertEquals("/health/v1/h5/customer/getFollowInfo", server.takeRequest().requestUrl!!.encodedPath)
    }

    @Test
    fun onlyNetworkFailuresFallBackToTheDirectConnectHost() {
        val httpError = HttpException(Response.error<Any>(502, "".toResponseBody()))

        // An IOException counts directly or as a cause. An HttpException does not, even as the
        // cause of an IOException, and neither does any other exception.
        assertTrue(AppManager.shouldFallbackDirectConnect(IOException("reset")))
        assertTrue(AppManager.shouldFallbackDirectConnect(RuntimeException(IOException("reset"))))
        assertFalse(AppManager.shouldFallbackDirectConnect(httpError))
        assertFalse(AppManager.shouldFallbackDirectConnect(IOException("wrapped", httpError)))
        assertFalse(AppManager.shouldFallbackDirectConnect(IllegalStateException("parse")))
    }
}
