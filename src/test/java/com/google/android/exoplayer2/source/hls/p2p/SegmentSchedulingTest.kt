/*
 * Checks two decisions made around SegmentDownloadDispatcher, with a PeerConnectionManager and
 * SegmentManager shared by both tests. One is the reason recorded for each segment of a ten-entry
 * playlist when there are no peers. The other is how often its peer selector picks a peer whose
 * last download failed. Each test builds its own dispatcher and releases it at the end; only the
 * first passes it to SegmentManager.Init before dispatching.
 */
package com.google.android.exoplayer2.source.hls.p2p

import android.net.Uri
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager
import com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnection
import com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnectionManager
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import org.webrtc.DataChannel
import org.webrtc.PeerConnectionFactory
import java.time.Duration

/** The engine's per-segment decisions, made on the test's own looper as the engine makes them on its thread. */
@RunWith(RobolectricTestRunner::class)
class SegmentSchedulingTest {
    private val config = engineConfig(3, "http://127.0.0.1:1/traffic")
    private val peerConnectionManager = PeerConnectionManager("stream-c", config)
    /**
     * Both tests share these two, and peer() passes them into every PeerConnection it builds.
     */
    private val segmentManager = SegmentManager(peerConnectionManager)

    /** Ten 4 s segments on a port nobody listens on; their HTTP downloads fail off-looper, unseen. */
    private fun playlist(): HlsMediaPlaylist {
        // Media sequence 100 numbers the ten entries 100 to 109, which are the values FindSegment
        // is asked for below.
        val text = StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:100\n")
        for (i in 0 until 10) text.append("#EXTINF:4.0,\nseg$i.ts\n")
        val url = "http://127.0.0.1:1/live/stream-c/index.m3u8"
        return HlsPlaylistParser().parse(Uri.parse(url), text.toString().byteInputStream()) as HlsMediaPlaylist
    }

    @Test
    fun withoutPeersStartUpAndNearSegmentsAndTheRestGoOverHttpForTheirOwnReasons() {
        val dispatcher = SegmentDownloadDispatcher(segmentManager, peerConnectionManager, config)
        segmentManager.Init(dispatcher)
        // 20_000 is 20 s, the start of seg5. seg3 to seg7 start at 12, 16, 20, 24 and 28 s, and
        // seg8 at 32 s lies 12 s past the position.
        dispatcher.UpdatePlaybackPosition(20_000)
        dispatcher.DispatchPlaylist(HlsSegment.fromMediaPlaylist(playlist(), 0), 0)

        val reasons = (100L..109L).map { segmentManager.FindSegment(it).windowReason }
        // 0-2 start playback; 3-7 start at most 10 s and two durations (8 s) past 20 s; 8-9 have no peer to ask.
        assertEquals(listOf("ih", "ih", "ih", "pd", "pd", "pd", "pd", "pd", "hd", "hd"), reasons)
        dispatcher.Release()
    }

    private fun peer(manager: WebRTCConnectionManager, id: String): PeerConnection {
        // Builds a real WebRTC peer connection with no ICE servers, observed by the manager under
        // this id. It adds a data channel and wraps the result as an outgoing WebRTCConnection
        // inside a PeerConnection.
        val pc = PeerConnectionFactory.builder().createPeerConnectionFactory()
            .createPeerConnection(org.webrtc.PeerConnection.RTCConfiguration(emptyList()), manager.ConnectionObserver(id))
        val channel = pc.createDataChannel("p2p", DataChannel.Init())
        val connection = WebRTCConnection(id, pc, channel, WebRTCConnection.Direction.OUTGOING, manager, id)
        return PeerConnection(peerConnectionManager, segmentManager, connection)
    }

    @Test
    fun aPeerThatJustFailedIsRarelyPickedUntilItsCooldownEnds() {
        val dispatcher = SegmentDownloadDispatcher(segmentManager, peerConnectionManager, config)
        val manager = WebRTCConnectionManager("stun:127.0.0.1:1", RuntimeEnvironment.getApplication(), config)
        val fresh = peer(manager, "fresh")
        val failed = peer(manager, "failed")
        // One failed result is the only history recorded for this peer; fresh has none.
        failed.GetStat().AddDownloadResult(false)
        val selector = dispatcher.p2pSegmentDownlaoderSelector_
        // Each call makes 200 picks from the same two peers and counts those that return the
        // failed one, compared by identity.
        val picks = { (1..200).count { selector.SelectBestCandidatePeer(listOf(fresh, failed)) === failed } }

        val whileCooling = picks()
        // Moves the Robolectric clock 3 s ahead, past the cooldown the test expects one failure to
        // start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        val afterCooldown = picks()
        // Weights 0.01 against 0.575 while cooling (about 2 %), then 0.2 against 0.575 (about 26 %).
        assertTrue("picked $whileCooling of 200 while cooling", whileCooling < 25)
        assertTrue("picked $afterCooldown of 200 after cooling", afterCooldown > 20)
        dispatcher.Release()
        manager.Release()
    }
}
