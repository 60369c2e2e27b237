/*
 * Checks NetWorkHttpManager against a MockWebServer bound to the API port that the build supplies.
 * A Retrofit interface with one suspend GET is created through the manager. ping calls it and
 * turns either a failed answer or a thrown exception into a BaseResponse. One test checks that the
 * saved login adds the Authorization header and the session cookie. The other checks that a
 * refused answer, an HTTP error and unparsable JSON each give a failed response with its own code
 * and message.
 */
package com.vellevik.lib_base.network

import com.vellevik.lib_base.R
import com.vellevik.lib_base.base.HomeService
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.http.GET

interface PingApi {
    @GET("api/ping")
    suspend fun ping(): BaseResponse<String>
}

@RunWith(RobolectricTestRunner::class)
class NetWorkHttpManagerTest {

    // The build points the API host at this port of this machine (lib_base.network.host).
    private val server = MockWebServer().apply {
        start(InetAddress.getByName("127.0.0.1"), System.getProperty("lib_base.network.host")!!.toHttpUrl().port)
    }

    @After
    fun stopServer() {
        server.shutdown()
        // Clears the saved login so it cannot affect the next test.
        VzanSPUtils.clearLoginMessage(null)
    }

    private fun ping(): BaseResponse<String> = runBlocking {
        try {
            // withFailureMessage fills in the message for an answer with isok false; HTTP and
            // parse errors are thrown and go through toRequestErrorResponse.
            NetWorkHttpManager.create(PingApi::class.java).ping().withFailureMessage()
        } catch (e: Exception) {
            e.toRequestErrorResponse()
        }
    }

    @Test
    fun callsTheServerWithTheLoginTokenAndSessionCookie() {
        // The key and encryId form the cookie vzk=enc, and authorization is sent unchanged.
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(key = "vzk", encryId = "enc", authorization = "Bearer tok"))
        server.enqueue(MockResponse().setBody("""{"isok":true,"data":"pong"}"""))

        val response = ping()

        assertEquals("pong", response.dataBean)
        val request = server.takeRequest()
        assertEquals("/api/ping", request.path)
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        assertEquals("vzk=enc", request.getHeader("Cookie"))
    }

    @Test
    fun aFailedAnswerOrStatusBecomesAFailedResponseWithAMessage() {
        // One answer for each of the three ping calls below, in order.
        server.enqueue(MockResponse().setBody("""{"isok":false,"code":"7"}"""))
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("{not json"))

        val refused = ping()
        assertFalse(refused.isSuccess)
        // A refused answer keeps the server's code and gets the generic failure text.
        assertEquals("7", refused.code)
        assertEquals(HomeService.getString(R.string.base_request_failed), refused.msg)

        val unavailable = ping()
        // An HTTP 503 is reported with the status number as its code.
        assertEquals("503", unavailable.code)
        assertEquals(HomeService.getString(R.string.base_http_unavailable), unavailable.msg)

        val malformed = ping()
        // A body that is not JSON maps to the parse error code and its message.
        assertEquals(RequestResponseCode.ERROR_PARSE, malformed.code)
        assertEquals(RequestResponseCode.INSTANCE.getERROR_PARSE_MSG(), malformed.msg)
    }
}
