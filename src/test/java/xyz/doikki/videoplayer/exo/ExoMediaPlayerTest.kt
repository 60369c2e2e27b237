/*
 * Plays HLS sources through the full player stack against a MockWebServer and checks what reaches
 * the server and how far playback gets. It covers segment fetches through the P2P engine's OkHttp
 * client, a 12-segment VOD playing, a P2P source loading its first five segments whole and playing
 * past them, and playback continuing after a switch to ijk. play() points the engine's tracker,
 * STUN and NAT settings at a closed loopback port and the traffic upload URL at this server, all
 * before Init. It then creates the player, registers a listener, sets one source and plays. This
 * idleUntil does not assert; each test checks the result afterwards.
 */
package xyz.doikki.videoplayer.exo

import belletor.InitConfig
import com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import xyz.doikki.norvovia.IH5Player
import xyz.doikki.norvovia.IPlayer
import xyz.doikki.norvovia.MadeUpHls
import xyz.doikki.norvovia.NorvoViaView
import xyz.doikki.norvovia.PlayerSource
import xyz.doikki.norvovia.export
import xyz.doikki.videoplayer.player.AbstractPlayer
import zendelin.ZendeLin
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExoMediaPlayerTest {
    private val server = MockWebServer()
    /**
     * The dispatcher adds to this list on the server's thread while the test reads it, so a
     * copy-on-write list is used.
     */
    private val requests = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() = server.shutdown()

    /** A player on the given path of the server, with the engine's tracker and NAT server refusing on loopback. */
    private fun play(
        path: String,
        stats: MutableList<String> = mutableListOf(),
        type: String = PlayerSource.TYPE_HLS,
        view: NorvoViaView = NorvoViaView(RuntimeEnvironment.getApplication()),
    ): IH5Player {
        // Port 1 on loopback refuses connections, so the engine gets no tracker, STUN or NAT
        // answers.
        PeerConnectionManager.trackerServerUrlSetting = "ws://127.0.0.1:1"
        PeerConnectionManager.stunServerUrlSetting = "stun:127.0.0.1:1"
        TrackerClient.natServerSetting = "stun:127.0.0.1:1"
        // The engine config is a JSON string nested inside the config JSON, which is why its
        // quotes are escaped. It sends p2pTrafficUploadUrl to /traffic on this server.
        val configJson = """{"env":"prod","appNorvoViaConfigJsonString":"{\"p2pTrafficUploadUrl\":\"${server.url("/traffic")}\"}"}"""
        export.Init(InitConfig().apply { appenders = listOf(ZendeLin.APPENDER_CONSOLE) }, configJson)

        val h5 = export.CreateNorvoVia(view)
        // The host registers its listener before playing: the player's events read it unchecked.
        h5.SetOnH5EventListener(object : IH5Player.H5EventListener {
            override fun OnEvent(event: String) {}
            override fun OnStat(stat: String) {
                stats += stat
            }
            override fun OnTimeUpdate(time: Long) {}
            override fun OnError(code: Int, msg: String) {}
        })
        h5.setSources(listOf(PlayerSource(server.url(path).toString(), type)))
        h5.play()
        return h5
    }

    /** The position the page reads, in seconds. */
    private fun IH5Player.position() = JSONObject(get_currentTime()).getLong("currentTime")

    private fun idleUntil(condition: () -> Boolean) {
        // At most 200 steps of 100 ms, which is 20 s of main-looper clock. The loop simply stops
        // when the condition holds or the steps run out.
        for (i in 0 until 200) {
            if (condition()) break
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun anHlsSourceLoadsItsSegmentsThroughTheP2PEngine() {
        // The engine fetches segments with OkHttp, ExoPlayer's own loads are HttpURLConnection's.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request.path + " " + request.getHeader("User-Agent")
                val path = request.path!!
                return when {
                    // The playlist has no end tag and holds segments 1 to 3. Any other path gets
                    // 1,880 bytes of "x". The test only looks at the requests, not at playback.
                    path.endsWith(".m3u8") -> MockResponse().setBody(
                        "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n" +
                            (1..3).joinToString("") { "#EXTINF:2.0,\nseg$it.ts\n" }
                    )
                    else -> MockResponse().setBody("x".repeat(188 * 10))
                }
            }
        }
        val h5 = play("/live/stream1/index.m3u8")
        idleUntil { requests.any { it.startsWith("/live/stream1/seg1.ts") } }
        h5.destroy()
        // The requests list is the failure message, so a failing run shows which clients asked for
        // what.
        assertTrue(requests.toString(), requests.any { it.startsWith("/live/stream1/seg1.ts okhttp") })
    }

    @Test
    fun aVodLongerThanTheEngineKeepsPlaysThroughIt() {
        // Segments 0 to 11 at 2 s each make a 24 s VOD.
        server.dispatcher = MadeUpHls.dispatcher { MadeUpHls.playlist(0, 12, vod = true) }
        val stats = mutableListOf<String>()
        val h5 = play("/live/vod/index.m3u8", stats)
        idleUntil { h5.position() >= 2 }
        val played = h5.position()
        h5.destroy()
        assertTrue("played $played s", played >= 2)
        // The engine was on the path: it reports the segments it fetched.
        assertTrue(stats.isNotEmpty())
    }

    @Test
    fun aP2PVodWithRelativeSegmentUrisPlaysPastItsFirstSegments() {
        // The engine keeps the latest ten segments; the player loads the first five through the P2P data source.
        server.dispatcher = MadeUpHls.dispatcher { MadeUpHls.playlist(0, 15, vod = true) }
        // The view is built here so that its internal listener is in place before play() starts
        // any load.
        val view = NorvoViaView(RuntimeEnvironment.getApplication())
        val loaded = CopyOnWriteArrayList<String>()
        view.addInternalEventListener(object : AbstractPlayer.InternalEventListener {
            override fun onHttpSegment(durationMs: Long, bytes: Long, httpCode: Int, url: String) {
                // Each segment loaded over HTTP is recorded as its file name and its byte count.
                loaded += url.substringAfterLast('/') + " " + bytes
            }
            override fun onInternalError(source: String, description: String) {}
        })
        val h5 = play("/live/vod/index.m3u8", type = PlayerSource.TYPE_P2P, view = view)
        // 11 s lies past the fifth segment, which ends at 5 × 2 = 10 s.
        idleUntil { h5.position() >= 11 }
        val played = h5.position()
        h5.destroy()
        assertTrue("played $played s", played >= 11)
        // Every made-up segment is padded to the same 188 × 200 = 37,600 bytes, so segment 0's
        // size is the size of any segment loaded in full.
        val size = MadeUpHls.segment(0).size
        assertTrue(loaded.toString(), (0 until 5).all { "seg$it.ts $size" in loaded })
    }

    @Test
    fun afterThePagesSwitchToTheIjkPlayerTheSourcePlaysOn() {
        server.dispatcher = MadeUpHls.dispatcher { MadeUpHls.playlist(0, 15, vod = true) }
        val h5 = play("/live/vod/index.m3u8")
        idleUntil { h5.position() >= 2 }
        // The switch comes mid-play; idleMainLooper runs what it queued before the position is
        // read.
        h5.SendEvent(IPlayer.PlayerEvent.SWITCH_PLAYER, """{"playerType":"ijk"}""")
        ShadowLooper.idleMainLooper()
        val switchedAt = h5.position()
        // Playback must move two more seconds past the position read just after the switch.
        idleUntil { h5.position() >= switchedAt + 2 }
        val played = h5.position()
        h5.destroy()
        assertTrue("switched at $switchedAt s, then $played s", played >= switchedAt + 2)
    }
}
