/*
 * Checks that PangolinOpenGrayUtils.refreshGray sets grayFlow from the list of names the isGray
 * route returns. The route is replaced between calls, so each refresh reads the answer set just
 * before it.
 */
package vzan.live.chuan_shan_jia.utils

import com.norvovia.loopbackServer
import com.norvovia.utils.route
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PangolinOpenGrayUtilsTest {

    private val server = loopbackServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun theDramaTabOpensWhereTheServiceListsItAndAFailedAnswerChangesNothing() = runBlocking {
        // The answer lists "drama", so the flag turns true, and the request names "drama" in its
        // names query parameter.
        server.route("/shortplay/isGray" to """{"isok":true,"data":["drama"]}""")
        PangolinOpenGrayUtils.refreshGray()
        assertEquals(true, PangolinOpenGrayUtils.grayFlow.value)
        assertEquals("drama", server.takeRequest().requestUrl!!.queryParameter("names"))

        // An answer with isok false leaves the earlier true in place.
        server.route("/shortplay/isGray" to """{"isok":false,"msg":"busy"}""")
        PangolinOpenGrayUtils.refreshGray()
        assertEquals(true, PangolinOpenGrayUtils.grayFlow.value)

        // A successful answer that does not list "drama" turns the flag back to false.
        server.route("/shortplay/isGray" to """{"isok":true,"data":["mall"]}""")
        PangolinOpenGrayUtils.refreshGray()
        assertEquals(false, PangolinOpenGrayUtils.grayFlow.value)
    }
}
