package com.google.android.exoplayer2.source.hls.p2p

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import zendelin.ZendeLin
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A loopback WebTorrent-style tracker for the engine's tests: it answers each announce with a 1 s
 * interval, hands every offer to the other peers and an answer to the peer it is addressed to, and
 * keeps every message it received.
 */
class LoopbackTracker {
    val received = CopyOnWriteArrayList<JSONObject>()
    private val peers = ConcurrentHashMap<String, WebSocket>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) = relay(webSocket, JSONObject(text))
            })
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url: String get() = "ws://127.0.0.1:${server.port}/announce"

    private fun relay(from: WebSocket, msg: JSONObject) {
        received += msg
        val peerId = msg.getString("peer_id")
        peers[peerId] = from
        val base = { JSONObject().put("action", "announce").put("info_hash", msg.getString("info_hash")).put("peer_id", peerId) }
        if (msg.has("answer")) {
            peers[msg.getString("to_peer_id")]?.send(
                base().put("offer_id", msg.getString("offer_id")).put("answer", msg.getJSONObject("answer")).toString())
            return
        }
        from.send(JSONObject().put("action", "announce").put("interval", 1).toString())
        val offers = msg.getJSONArray("offers")
        for (i in 0 until offers.length()) {
            val offer = offers.getJSONObject(i)
            for ((id, socket) in peers) {
                if (id != peerId) socket.send(base().put("offer_id", offer.getString("offer_id")).put("offer", offer.getJSONObject("offer")).toString())
            }
        }
    }

    /** Under a loaded machine the server's threads may take longer than its 5 s to wind down. */
    fun close() {
        runCatching { server.shutdown() }
    }
}

/** Points the engine's fixed hosts at loopback: the tracker here and a NAT server port nobody answers. */
fun pointEngineHostsAt(tracker: LoopbackTracker, silentUdpPort: Int) {
    PeerConnectionManager.trackerServerUrlSetting = tracker.url
    PeerConnectionManager.stunServerUrlSetting = "stun:127.0.0.1:$silentUdpPort"
    TrackerClient.natServerSetting = "stun:127.0.0.1:$silentUdpPort"
}

fun engineConfig(userId: Long, trafficUrl: String, randomHttpPercent: Int = 75): ZendeLin = ZendeLin.fromJson(
    JSONObject().put("env", "prod").put("userId", userId).put("appNorvoViaConfigJsonString",
        JSONObject().put("p2pTrafficUploadUrl", trafficUrl).put("randomHttpPercent", randomHttpPercent).toString()).toString())

fun startEngine(config: ZendeLin, playlistUrl: String, stats: HlsP2PEngine.StatCallback? = null): DefaultHlsP2PEngine =
    DefaultHlsP2PEngine(RuntimeEnvironment.getApplication(), recordingLogger, config).apply {
        if (stats != null) setStatCallback(stats)
        onMediaSourceCreated(MediaItem.fromUri(playlistUrl))
    }

/**
 * Waits in real time while moving Robolectric's clock along with it, so that the engine's timers
 * (which read SystemClock) fire; fails after timeoutMs.
 */
fun waitUntil(timeoutMs: Long, what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        ShadowSystemClock.advanceBy(Duration.ofMillis(20))
    }
}
