/*
 * Checks P2PDataSourceFactory wrapped around a DefaultHttpDataSource factory. Reading a playlist
 * through one of its data sources starts downloads of the segments near position 0. Later reads of
 * segment URLs then return those segments' bodies. The server answers a three-segment playlist
 * with absolute URIs, records each segment path, and replies "segment <name>". readAll opens,
 * drains and closes a data source, so every read ends with a close.
 */
package xyz.doikki.vzplayer.p2p

import android.net.Uri
import belletor.InitConfig
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.doikki.norvovia.export
import zendelin.ZendeLin
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class P2PDataSourceTest {
    private val server = MockWebServer()
    private val segmentRequests = mutableListOf<String>()

    /**
     * Init runs before any data source is created.
     */
    @Before
    fun setUp() = export.Init(InitConfig().apply { appenders = listOf(ZendeLin.APPENDER_CONSOLE) }, """{"env":"prod"}""")

    @After
    fun tearDown() = server.shutdown()

    /**
     * Reads in 4 KB chunks until RESULT_END_OF_INPUT and decodes the whole body as UTF-8.
     */
    private fun readAll(source: DataSource, url: String): String {
        source.open(DataSpec(Uri.parse(url)))
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val n = source.read(buffer, 0, buffer.size)
            if (n == C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, n)
        }
        source.close()
        return out.toString("UTF-8")
    }

    @Test
    fun thePlaylistStartsTheDownloadsOfTheSegmentsNearThePlayheadAndTheirReadsComeFromThem() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                if (path.endsWith(".m3u8")) {
                    return MockResponse().setBody(
                        "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n" +
                            (7..9).joinToString("") { "#EXTINF:6.0,\n${server.url("/live/$it.ts")}\n" }
                    )
                }
                // The lock is needed because the server's thread adds paths while the test thread
                // copies the list.
                synchronized(segmentRequests) { segmentRequests += path }
                return MockResponse().setBody("segment " + path.substringAfterLast('/'))
            }
        }
        val factory = P2PDataSourceFactory(DefaultHttpDataSource.Factory())

        // The check that follows reads the recorded paths without waiting, so the downloads of 7
        // and 8 must already have reached the server by the time reading the playlist returns.
        readAll(factory.createDataSource(), server.url("/live/index.m3u8").toString())
        // At position 0: 7 (0-6 s) lies in the 3 s window and 8 (6-12 s) in the 8 s one; 9 (12-18 s)
        // only in the 20 s P2P window, which starts no HTTP download.
        assertEquals(listOf("/live/7.ts", "/live/8.ts"), synchronized(segmentRequests) { segmentRequests.toList() })

        assertEquals("segment 7.ts", readAll(factory.createDataSource(), server.url("/live/7.ts").toString()))
        // Segment 9 was not among the downloads the playlist started, yet its read still returns
        // its body.
        assertEquals("segment 9.ts", readAll(factory.createDataSource(), server.url("/live/9.ts").toString()))
    }
}
