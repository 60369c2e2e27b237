package xyz.doikki.norvovia.example

import android.app.Activity
import android.os.SystemClock
import android.widget.LinearLayout
import belletor.InitConfig
import belletor.Logger
import com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER
import loopback.LoopbackStunServer
import loopback.LoopbackTracker
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import xyz.doikki.norvovia.IH5Player
import xyz.doikki.norvovia.MadeUpHls
import xyz.doikki.norvovia.NorvoViaView
import xyz.doikki.norvovia.PlayerSource
import xyz.doikki.norvovia.export
import zendelin.ZendeLin
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The host's part of the NorvoVia player, in Robolectric: a made-up live HLS stream served here, the
 * player configured through export.Init, and two players on two views playing it, the second a second
 * behind the first in its playlist refreshes, so that the first has each new segment before the second
 * asks for it. The first player's sources name a mirror that is down before the stream. It prints what
 * the players report.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    /** When the live stream's window started, on the players' clock; set by its first request. */
    @Volatile
    private var liveStart = -1L
    private val trafficReports = AtomicInteger()
    private val logRecords = AtomicInteger()
    private val origin = MockWebServer().apply {
        // A live window of 8 segments, one more every 2 s from the first request on, which the first player
        // then repeats just after each change. The players keep 12 s behind the live edge, so a new segment is
        // far enough ahead of them for the engine to share it rather than fetch it at once.
        val stream = MadeUpHls.dispatcher { path ->
            if (path != "/live/show/index.m3u8") return@dispatcher null
            if (liveStart < 0) liveStart = SystemClock.elapsedRealtime() - 100
            val newest = 8 + ((SystemClock.elapsedRealtime() - liveStart) / 2000).toInt()
            MadeUpHls.playlist(newest - 8, newest, vod = false, extraTags = "#EXT-X-SERVER-CONTROL:HOLD-BACK=12.0\n")
        }
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // The traffic-report host: first the upload address, then each report.
                request.path!!.startsWith("/traffic") -> MockResponse().setBody("""{"isok":true,"code":0,"dataObj":""" +
                    """{"url":"http://127.0.0.1:$port/upload?zb_id=1&major_id=1","expires":${System.currentTimeMillis() / 1000 + 3600}}}""")
                request.path!!.startsWith("/upload") -> MockResponse().also { trafficReports.incrementAndGet() }
                // The log host.
                request.path!!.startsWith("/logs") -> MockResponse().also { logRecords.incrementAndGet() }
                else -> stream.dispatch(request)
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** What a player's listener heard: its last page event, its time updates and its last stats. */
    private class Watched(val name: String) {
        @Volatile var lastEvent = "-"
        val timeUpdates = AtomicInteger()
        @Volatile var stat = JSONObject()
    }

    @Test
    fun twoPlayersShareALiveStream() {
        val tracker = LoopbackTracker()
        val stun = LoopbackStunServer()
        PeerConnectionManager.trackerServerUrlSetting = tracker.url
        PeerConnectionManager.stunServerUrlSetting = "stun:127.0.0.1:${stun.primaryPort}"
        TrackerClient.natServerSetting = "stun:127.0.0.1:${stun.primaryPort}"
        XTEST_LABEL_MANAGER.xlabelUrlSetting = origin.url("/xlabel").toString()
        Logger.appServerConfigUrl = origin.url("/config").toString()
        export.Init(InitConfig().apply { userId = 7; appenders = listOf(ZendeLin.APPENDER_ES) }, JSONObject()
            .put("env", "prod")
            .put("logServerConfig", JSONObject().put("domain", "127.0.0.1").put("port", origin.port).put("path", "/logs").put("secure", false))
            .put("appNorvoViaConfigJsonString", JSONObject().put("p2pTrafficUploadUrl", origin.url("/traffic").toString()).toString())
            .toString())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(layout)
        val watched = listOf(Watched("player 1"), Watched("player 2"))
        val players = watched.map { w ->
            val view = NorvoViaView(activity).also { layout.addView(it, 640, 360) }
            export.CreateNorvoVia(view).apply {
                SetOnH5EventListener(object : IH5Player.H5EventListener {
                    override fun OnEvent(event: String) { w.lastEvent = event }
                    override fun OnStat(stat: String) { w.stat = JSONObject(stat) }
                    override fun OnTimeUpdate(time: Long) {
                        w.timeUpdates.incrementAndGet()
                    }
                    override fun OnError(code: Int, msg: String) {}
                })
            }
        }
        val stream = origin.url("/live/show/index.m3u8").toString()
        println("origin ${origin.url("/")}, tracker ${tracker.url}, STUN stun:127.0.0.1:${stun.primaryPort}")

        // The first source names a mirror that is down (a port nobody listens on).
        val mirrorDown = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        players[0].setSources(listOf(PlayerSource("http://127.0.0.1:$mirrorDown/live/show/index.m3u8", PlayerSource.TYPE_P2P),
            PlayerSource(stream, PlayerSource.TYPE_P2P)))
        players[0].play()
        val first = JSONObject(players[0].get_currentsource())
        println("player 1 plays source ${first.getInt("index")}: ${first.getString("src")}")
        runUntil(30_000) { liveStart >= 0 }
        val moved = JSONObject(players[0].get_currentsource())
        println("player 1 source ${first.getInt("index")} failed; it moved to source ${moved.getInt("index")}: ${moved.getString("src")}")

        run(liveStart + 5_100 - SystemClock.elapsedRealtime())
        players[1].setSources(listOf(PlayerSource(stream, PlayerSource.TYPE_P2P)))
        players[1].play()
        println("player 2 plays source 0: $stream")
        println("positions count from the start of the live window, which moves on 2 s every 2 s")
        repeat(8) {
            run(3_000)
            for ((player, w) in players.zip(watched)) println(report(player, w))
        }
        players.forEach { it.destroy() }
        run(500)
        println("the traffic-report host received ${trafficReports.get()} reports of segments shared over P2P; the log host ${logRecords.get()} log records")
        tracker.close()
        stun.close()
        origin.shutdown()
    }

    private fun report(player: IH5Player, w: Watched): String {
        val paused = JSONObject(player.get_pause()).getBoolean("pause")
        val position = JSONObject(player.get_currentTime()).getLong("currentTime")
        return "${w.name}: last event ${w.lastEvent}, paused $paused, position $position s, ${w.timeUpdates.get()} time updates; " +
            "over HTTP ${w.stat.optInt("httpCount")} segments (${w.stat.optLong("httpBytes")} bytes), " +
            "over P2P ${w.stat.optInt("p2pCount")} segments (${w.stat.optLong("p2pBytes")} bytes)"
    }

    /** Lets ms pass on the players' clock, in steps that give the network threads time to answer. */
    private fun run(ms: Long) {
        repeat((ms / 20).toInt()) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
    }

    private fun runUntil(timeoutMs: Long, condition: () -> Boolean) {
        val end = SystemClock.elapsedRealtime() + timeoutMs
        while (!condition() && SystemClock.elapsedRealtime() < end) run(20)
    }
}

fun main() {
    val result = JUnitCore.runClasses(PlayerExample::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
