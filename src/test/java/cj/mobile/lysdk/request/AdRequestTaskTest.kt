/*
 * Runs AdRequestTask against a local server, checks the body it posts, and checks that a block
 * answer ends in an error and moves DeviceBlock.blockUntil forward. It then calls
 * DeviceBlock.applyBlock directly with values that must and must not block. tearDown resets
 * blockUntil to 0, so a block set by one test does not carry into the other.
 */
package cj.mobile.lysdk.request

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdRequestTaskTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        DeviceBlock.blockUntil = 0L
    }

    @Test
    fun postsASignedRequestAndABlockAnswerStopsTheDevice() {
        // The answer has code 0, but its data carries blockDeviceId "1" with nbt 5; the test
        // expects onError with -3 and a block of about five minutes.
        server.enqueue(MockResponse().setBody("""{"code":0,"data":[{"blockDeviceId":"1","nbt":5}]}"""))
        // The trailing slash is cut, so the request path comes out as "/ads/cloud/route".
        ServerConfig.baseUrl = server.url("/").toString().trimEnd('/')
        SdkContext.INSTANCE.appContext = RuntimeEnvironment.getApplication()
        SdkContext.INSTANCE.personalizedAdAllowed = false
        SdkKeys.publicKey = "pk"
        SdkKeys.keySalt = "salt"
        val errors = mutableListOf<Int>()
        val done = CountDownLatch(1)
        val callback = object : AdCallback {
            override fun onSuccess(response: JSONObject) = done.countDown()
            override fun onError(code: Int, message: String) {
                errors += code
                done.countDown()
            }
        }

        // The position id is passed as " 1234 " with spaces; the body must still carry the number
        // 1234.
        AdRequestTask("req-1", " 1234 ", 3000, false, callback).run()

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/ads/cloud/route", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("req-1", body.getString("requestId"))
        assertEquals(1234, body.getJSONArray("impInfo").getJSONObject(0).getInt("posId"))
        // The token is recomputed from publicKey, keySalt and the body's own timeStamp, so the
        // check holds whenever the request was built.
        assertEquals(TokenSigner.sign("pk" + "salt" + body.getString("timeStamp")), body.getString("apiToken"))
        assertEquals(1, body.getInt("personalizedAd"))
        assertEquals(RuntimeEnvironment.getApplication().packageName, body.getJSONObject("appInfo").getString("packageName"))
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(-3), errors)
        val left = DeviceBlock.blockUntil - System.currentTimeMillis()
        // nbt 5 is read as minutes: blockUntil lands 4 to 5 minutes ahead, and the lower bound
        // leaves slack for the time the request took.
        assertTrue(left in 4 * 60_000L..5 * 60_000L)
    }

    @Test
    fun onlyATrueNonZeroOrNonEmptyIdBlocks() {
        // A top-level "0" does not block, even though the nested data entry says true.
        assertFalse(DeviceBlock.applyBlock(JSONObject("""{"blockDeviceId":"0","data":[{"blockDeviceId":true}]}""")))
        assertFalse(DeviceBlock.applyBlock(JSONObject("""{"blockDeviceId":false}""")))
        // Spaces around "false" do not turn it into a blocking value.
        assertFalse(DeviceBlock.applyBlock(JSONObject("""{"blockDeviceId":" false "}""")))
        assertEquals(0L, DeviceBlock.blockUntil)
        assertTrue(DeviceBlock.applyBlock(JSONObject("""{"blockDeviceId":2}""")))
        val left = DeviceBlock.blockUntil - System.currentTimeMillis()
        // Without nbt the block lasts about 60 s; the 50 000 lower bound leaves room for elapsed
        // time.
        assertTrue(left in 50_000L..60_000L)
    }
}
