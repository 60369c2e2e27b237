/*
 * Starts an engine whose hosts point at a LoopbackTracker and a UDP socket that never answers,
 * then waits for an announce carrying offers. It then checks the recorded announces: the first
 * must be the started event, and the first with offers a plain announce from the same peer. The
 * tracker and socket are closed after each test.
 */
package com.google.android.exoplayer2.source.hls.p2p

import loopback.LoopbackTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

@RunWith(RobolectricTestRunner::class)
class TrackerAnnounceTest {
    private val tracker = LoopbackTracker()
    /**
     * Port 0 lets the system choose a free port; the socket is bound but never read, so anything
     * sent there gets no reply.
     */
    private val silent = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))

    @After
    fun tearDown() {
        tracker.close()
        silent.close()
    }

    @Test
    fun engineAnnouncesStartedThenOffers() {
        pointEngineHostsAt(tracker, silent.localPort)
        val engine = startEngine(engineConfig(12345, "http://127.0.0.1:${silent.localPort}/traffic"),
            "http://127.0.0.1/live/stream-a/index.m3u8")
        // The engine is released right after, so all checks below read what the tracker had
        // recorded by then.
        waitUntil(10_000, "an announce with an offer") { tracker.received.any { it.getJSONArray("offers").length() > 0 } }
        engine.release()

        val started = tracker.received.first()
        assertEquals("started", started.getString("event"))
        assertEquals(0, started.getInt("numwant"))
        // info_hash: the bytes of "stream-a-0", one char per byte.
        assertEquals("stream-a-0", String(started.getString("info_hash").toByteArray(StandardCharsets.ISO_8859_1)))
        val peerId = started.getString("peer_id")
        assertEquals(20, peerId.length)
        // 12345 is the first argument given to engineConfig, and it reappears as the uid field.
        assertTrue(peerId.startsWith("12345-"))
        assertEquals("12345", started.getString("uid"))

        val withOffer = tracker.received.first { it.getJSONArray("offers").length() > 0 }
        assertFalse(withOffer.has("event"))
        assertEquals(50, withOffer.getInt("numwant"))
        assertEquals(peerId, withOffer.getString("peer_id"))
        val offer = withOffer.getJSONArray("offers").getJSONObject(0)
        assertEquals("offer", offer.getJSONObject("offer").getString("type"))
        // Non-trickle: the SDP already carries the gathered candidate.
        assertTrue(offer.getJSONObject("offer").getString("sdp").contains("a=candidate:"))
        // At most three offers go out in one announce.
        assertTrue(withOffer.getJSONArray("offers").length() <= 3)
        val stats = withOffer.getJSONObject("stat_infos")
        assertEquals(25, stats.getLong("maxPeerCount"))
        assertEquals(0, stats.getInt("activePeerCount"))
        assertTrue(stats.getJSONObject("pcm").has("pcs"))
    }
}
