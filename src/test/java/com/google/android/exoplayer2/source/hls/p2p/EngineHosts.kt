package com.google.android.exoplayer2.source.hls.p2p

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager
import loopback.LoopbackTracker
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import zendelin.ZendeLin
import java.time.Duration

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
