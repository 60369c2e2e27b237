/*
 * The mock server acts as CDN, traffic-report host and upload target at once. It counts segment
 * requests by name, answers "/traffic" with an upload address, and collects each "upload" body as
 * JSON. The test moves both engines through playlist refreshes and waits on those counters, on the
 * tracker's received messages and on B's stat callback. It then checks that segments 3 to 5
 * reached B over P2P, that each of them was reported, and that B's data source yields the bytes A
 * fetched. tearDown releases each engine before it closes the tracker, the server and the socket.
 */
package com.google.android.exoplayer2.source.hls.p2p

import android.net.Uri
import com.google.android.exoplayer2.ext.okhttp.OkHttpHolder
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser
import com.google.android.exoplayer2.upstream.DataSpec
import loopback.LoopbackTracker
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Two engines of one JVM on one stream: A fetches the segments from the loopback CDN, B finds A
 * through the loopback tracker, connects over the WebRTC stand-in and takes A's segments from it.
 */
@RunWith(RobolectricTestRunner::class)
class EnginesShareSegmentTest {
    private val tracker = LoopbackTracker()
    /**
     * A bound UDP socket that never replies. Its port serves as STUN and NAT server, so those
     * lookups reach a live port that stays silent.
     */
    private val silent = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
    private val cdnHits = ConcurrentHashMap<String, AtomicInteger>()
    private val trafficReports = CopyOnWriteArrayList<JSONObject>()
    private val cdn = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val name = request.path!!.substringAfterLast('/')
                if (name == "traffic") {
                    // zb_id 9 and major_id 5 come back in each report B uploads, and the test
                    // checks for them.
                    val upload = "http://127.0.0.1:$port/upload?zb_id=9&major_id=5"
                    val expires = System.currentTimeMillis() / 1000 + 3600
                    return MockResponse().setBody("""{"isok":true,"code":0,"dataObj":{"url":"$upload","expires":$expires}}""")
                }
                if (name.startsWith("upload")) {
                    trafficReports += JSONObject(request.body.readUtf8().trim())
                    return MockResponse()
                }
                cdnHits.getOrPut(name) { AtomicInteger() }.incrementAndGet()
                // For example, "seg4.ts" gives seq 4 and the same bytes as segmentBytes(4), so
                // content read later can be compared with the generator.
                return MockResponse().setBody(Buffer().write(segmentBytes(name.removeSuffix(".ts").removePrefix("seg").toInt())))
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val playlistUrl = "http://127.0.0.1:${cdn.port}/live/stream-b/index.m3u8"
    private val engines = mutableListOf<DefaultHlsP2PEngine>()

    @After
    fun tearDown() {
        engines.forEach { it.release() }
        tracker.close()
        // Under a loaded machine the server's threads may take longer than its 5 s to wind down.
        runCatching { cdn.shutdown() }
        silent.close()
    }

    /** 100 000 bytes, so a peer sends each segment in two chunks. */
    private fun segmentBytes(seq: Int) = ByteArray(100_000) { (it * 31 + seq).toByte() }

    private fun playlist(count: Int): HlsMediaPlaylist {
        // Media sequence 0 and 4 s segments; playlist(7) differs from playlist(6) only by seg6
        // appended at the end.
        val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n")
        for (i in 0 until count) text.append("#EXTINF:4.0,\nseg$i.ts\n")
        return HlsPlaylistParser().parse(Uri.parse(playlistUrl), text.toString().byteInputStream()) as HlsMediaPlaylist
    }

    /**
     * Picks from a six-segment list, so seq must be 0..5.
     */
    private fun segment(seq: Int) = HlsSegment.fromMediaPlaylist(playlist(6), 0)[seq]

    private fun hits(seq: Int) = cdnHits["seg$seq.ts"]?.get() ?: 0

    @Test
    fun secondEngineTakesTheSegmentsFromTheFirstOverWebRtc() {
        pointEngineHostsAt(tracker, silent.localPort)
        engineLog.clear()
        val traffic = "http://127.0.0.1:${cdn.port}/traffic"
        // A is built with randomHttpPercent 100 and B with 0. A gets the playlist before B exists,
        // so the first fetch of each of seg0..seg5 is A's.
        val a = startEngine(engineConfig(1, traffic, randomHttpPercent = 100), playlistUrl).also { engines += it }
        a.onPrimaryPlaylistRefreshed(playlist(6), 0)
        waitUntil(10_000, "A's HTTP downloads") { (0..5).all { hits(it) == 1 } }

        var p2pCount = 0
        val b = startEngine(engineConfig(2, traffic, randomHttpPercent = 0), playlistUrl) {
            p2pCount = JSONObject(it).getInt("p2pCount")
        }.also { engines += it }
        waitUntil(15_000, "B connected to A") {
            // B's peer id starts with its userId 2 and a dash. The wait ends when one of B's
            // tracker reports lists one active peer, which can only be A.
            tracker.received.any { it.getString("peer_id").startsWith("2-") && it.optJSONObject("stat_infos")?.optInt("activePeerCount") == 1 }
        }
        // The first three segments start playback over HTTP; the later ones wait for a peer that has them.
        b.onPrimaryPlaylistRefreshed(playlist(6), 0)
        // Each of seg0..seg2 is now hit twice: once by A and once by B.
        waitUntil(10_000, "B's start-up HTTP downloads") { (0..2).all { hits(it) == 2 } }
        // A's next segment makes A tell its peers what it holds.
        a.onPrimaryPlaylistRefreshed(playlist(7), 0)
        waitUntil(20_000, "B's P2P downloads") { p2pCount == 3 }

        // seg3..seg5 were fetched only by A, so B's three P2P segments cost no CDN request.
        assertEquals(listOf(1, 1, 1), (3..5).map { hits(it) })
        // Each segment B took from a peer is reported, and only those.
        waitUntil(5_000, "B's traffic reports") { trafficReports.size == 3 }
        val report = trafficReports.first { it.getString("url").endsWith("seg4.ts") }
        // uid "2" is B's userId; zb_id and major_id come from the upload address the traffic host
        // gave out.
        assertEquals(listOf("9", "5", "2", "app_p2p_engine"), listOf("zb_id", "major_id", "uid", "referer").map { report.getString(it) })
        // traffic_size equals the whole 100 000-byte segment.
        assertEquals(100_000, report.getInt("traffic_size"))
        // A's CDN fetches went through OkHttpHolder, which keeps their timings.
        val metrics = OkHttpHolder.getCachedMetrics(segment(4).uri.toString())!!
        assertEquals(listOf(200L, 100_000L), listOf(metrics.code.toLong(), metrics.bytesReceived))
        assertEquals(emptyList<String>(), engineLog.filter { "task crashed" in it })
        val segment = segment(4)
        // Reading seg4 through B's data source in 16 KiB chunks until -1 must give back exactly
        // the bytes the CDN served to A.
        val source = b.createDataSourceForSegment(segment, null, DataSpec(segment.uri))
        source.open(DataSpec(segment.uri))
        val read = ByteArrayOutputStream()
        val chunk = ByteArray(16_384)
        while (true) {
            val n = source.read(chunk, 0, chunk.size)
            if (n == -1) break
            read.write(chunk, 0, n)
        }
        assertArrayEquals(segmentBytes(4), read.toByteArray())
    }
}
