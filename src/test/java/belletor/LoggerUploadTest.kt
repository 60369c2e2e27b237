/*
 * Checks that Logger, set up with the ES appender and level 0, gathers single lines, merged
 * repeats and stats into one JSON record and posts it to the log server when flushLog is called.
 * Only one empty 200 answer is queued. tearDown destroys the Logger so the next test starts
 * without it.
 */
package belletor

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zendelin.ZendeLin
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoggerUploadTest {
    /**
     * Bound to loopback on a free port; that port goes into logServerConfig so the upload lands
     * here.
     */
    private val logServer = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() {
        Logger.destroy()
        logServer.shutdown()
    }

    @Test
    fun flushedLogsMergedLogsAndStatsReachTheLogServerInOneRecord() {
        logServer.enqueue(MockResponse())
        val config = ZendeLin().apply {
            env = "prod"
            userId = 77
            topicId = "t1"
            appenders = listOf(ZendeLin.APPENDER_ES)
            logConfig.level = 0
            // With a 60 s interval no timed upload falls inside the test, so the one request comes
            // from flushLog.
            logConfig.uploadIntervalSeconds = 60
            logServerConfig.domain = "127.0.0.1"
            logServerConfig.port = logServer.port
            logServerConfig.secure = false
        }
        Logger.init(config, "", "device", "custom", null, null, false)

        Logger.logD("debug detail")
        Logger.logI("[a.b.Player.play:12] started", 3)
        // Two logMI calls under the same id 50 become one message: the last text with "(x2)" after
        // it.
        Logger.logMI(50, "stalled {}", "once")
        Logger.logMI(50, "stalled {}", "twice")
        Logger.logSI("fps", 25)
        Logger.flushLog()

        val request = logServer.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/live/zbmonitor?bury_content=stream_VPlayerLog-prod_stat", request.path)
        val record = JSONObject(request.body.readUtf8())
        assertEquals(77, record.getInt("userId"))
        assertEquals("t1", record.getString("topicId"))
        assertEquals("device", record.getJSONObject("globalPlayerInfo").getString("deviceInfo"))
        val messages = record.getJSONArray("messages")
        val texts = (0 until messages.length()).map { messages.getJSONObject(it).getString("msg") }
        // The "a.b." package path is cut from the tagged line and the extra argument 3 follows the
        // text after a space; level 0 lets the debug line through.
        assertEquals(listOf("debug detail ", "[Player.play:12] started 3 ", "stalled twice (x2)"), texts)
        assertEquals("Info", messages.getJSONObject(1).getString("level"))
        assertEquals(25, record.getJSONObject("statLogs").getJSONArray("fps").getInt(0))
        // No second upload comes within a second, so the flush sent everything in one record.
        assertTrue(logServer.takeRequest(1, TimeUnit.SECONDS) == null)
    }
}
