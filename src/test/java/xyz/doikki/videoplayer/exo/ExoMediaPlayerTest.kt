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
import xyz.doikki.norvovia.MadeUpHls
import xyz.doikki.norvovia.NorvoViaView
import xyz.doikki.norvovia.PlayerSource
import xyz.doikki.norvovia.export
import zendelin.ZendeLin
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExoMediaPlayerTest {
    private val server = MockWebServer()
    private val requests = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() = server.shutdown()

    /** A player on the given path of the server, with the engine's tracker and NAT server refusing on loopback. */
    private fun play(path: String, stats: MutableList<String> = mutableListOf()): IH5Player {
        PeerConnectionManager.trackerServerUrlSetting = "ws://127.0.0.1:1"
        PeerConnectionManager.stunServerUrlSetting = "stun:127.0.0.1:1"
        TrackerClient.natServerSetting = "stun:127.0.0.1:1"
        val configJson = """{"env":"prod","appNorvoViaConfigJsonString":"{\"p2pTrafficUploadUrl\":\"${server.url("/traffic")}\"}"}"""
        export.Init(InitConfig().apply { appenders = listOf(ZendeLin.APPENDER_CONSOLE) }, configJson)

        val h5 = export.CreateNorvoVia(NorvoViaView(RuntimeEnvironment.getApplication()))
        // The host registers its listener before playing: the player's events read it unchecked.
        h5.SetOnH5EventListener(object : IH5Player.H5EventListener {
            override fun OnEvent(event: String) {}
            override fun OnStat(stat: String) {
                stats += stat
            }
            override fun OnTimeUpdate(time: Long) {}
            override fun OnError(code: Int, msg: String) {}
        })
        h5.setSources(listOf(PlayerSource(server.url(path).toString(), PlayerSource.TYPE_HLS)))
        h5.play()
        return h5
    }

    private fun idleUntil(condition: () -> Boolean) {
        for (i in 0 until 100) {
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
        assertTrue(requests.toString(), requests.any { it.startsWith("/live/stream1/seg1.ts okhttp") })
    }

    @Test
    fun aVodLongerThanTheEngineKeepsPlaysThroughIt() {
        server.dispatcher = MadeUpHls.dispatcher { MadeUpHls.playlist(0, 12, vod = true) }
        val stats = mutableListOf<String>()
        val h5 = play("/live/vod/index.m3u8", stats)
        idleUntil { JSONObject(h5.get_currentTime()).getLong("currentTime") >= 2 }
        val played = JSONObject(h5.get_currentTime()).getLong("currentTime")
        h5.destroy()
        assertTrue("played $played s", played >= 2)
        // The engine was on the path: it reports the segments it fetched.
        assertTrue(stats.isNotEmpty())
    }
}
