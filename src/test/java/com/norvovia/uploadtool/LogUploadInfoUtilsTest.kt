/*
 * Checks that LogUploadInfoUtils sends events only for a logged-in user who has accepted the
 * protocol. Events go to the sink URL that the sink_config endpoint returns. Before each test a
 * user is saved as logged in, and route answers both the config path and the sink path. The config
 * is fetched once and reused: two events give one config request and two posts.
 */
package com.norvovia.uploadtool

import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.utils.route
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import com.google.gson.JsonParser
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogUploadInfoUtilsTest {

    private val server = loopbackServer()

    @Before
    fun logIn() {
        // User id 7 and nickname Ann are what the event's nickname field is built from, giving
        // userId=7&userName=Ann.
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", nickname = "Ann"))
        server.route(
            "/v1/common/sink_config" to
                """{"isok":true,"data":{"now":1000,"ywSinkExpires":999999,"ywSinkUrl":"https://sink.example/es/app","ywSinkMd5":"m5"}}""",
            "/es/app" to "",
        )
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun anEventIsPostedToTheSinkTheServerNamesWhichIsAskedForOnce() {
        VzanSPUtils.setProtocolShown()

        LogUploadInfoUtils.uploadInfo(7102, "&event=H5Player&info=first")
        LogUploadInfoUtils.uploadInfo(7102, "&event=H5Player&info=second")

        // Three requests are expected, one config fetch and one post per event. Waiting on the
        // count first keeps the blocking takeRequest calls from waiting on a request that never
        // comes.
        idleUntil { server.requestCount == 3 }
        val requests = List(3) { server.takeRequest() }
        assertEquals(listOf("/v1/common/sink_config", "/es/app", "/es/app"), requests.map { it.requestUrl!!.encodedPath })
        // The two posts run side by side, so either may arrive first.
        val events = requests.drop(1).map { JsonParser.parseString(URLDecoder.decode(it.body.readUtf8(), "UTF-8")).asJsonObject }
        val event = events.single { it["info"].asJsonObject["msg"].asString.endsWith("first") }
        assertEquals(7102, event["eventType"].asInt)
        assertEquals("&event=H5Player&info=first", event["info"].asJsonObject["msg"].asString)
        assertEquals("userId=7&userName=Ann&tpId=0", event["nickname"].asString)
    }

    @Test
    fun nothingIsSentBeforeConsentOrForAnotherAccount() = runBlocking {
        LogUploadInfoUtils.uploadInfo(7102, "before consent")
        VzanSPUtils.setProtocolShown()

        // Consent is given by now, but the call names someone-else as the account while the saved
        // user is u7 with id 7, so it must fail and send nothing.
        val result = LogUploadInfoUtils.uploadInfoAwait(7301, "{}", "someone-else", "7", "Ann")

        assertTrue(result.isFailure)
        // The failure comes back at once, so the sleep gives any stray request time to reach the
        // server before the count is read. That includes one from the pre-consent call.
        Thread.sleep(300)
        assertEquals(0, server.requestCount)
    }
}
