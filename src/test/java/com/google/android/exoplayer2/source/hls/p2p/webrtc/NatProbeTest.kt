/*
 * Runs NatBehaviorDetector against a LoopbackStunServer that honours or ignores change requests,
 * or against a socket that never answers. Each test checks the first JSON object of the result the
 * detector reports. Servers a test starts are collected so tearDown can close them.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import loopback.LoopbackStunServer
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NatProbeTest {
    private val servers = mutableListOf<LoopbackStunServer>()

    @After
    fun tearDown() = servers.forEach { it.close() }

    private fun detect(port: Int): org.json.JSONObject {
        // A one-slot queue carries the detector's callback result to the test thread, which waits
        // up to 30 s for it.
        val results = ArrayBlockingQueue<String>(1)
        NatBehaviorDetector(RuntimeEnvironment.getApplication(), "stun:127.0.0.1:$port")
            .Start { results.put(it) }
        return JSONArray(results.poll(30, TimeUnit.SECONDS)).getJSONObject(0)
    }

    @Test
    fun detectorClassifiesAnOpenLoopbackAsEndpointIndependent() {
        // With change requests honoured, the detector reports a mapped loopback address and
        // classifies both mapping and filtering.
        val result = detect(LoopbackStunServer(honourChange = true).also { servers += it }.primaryPort)
        assertEquals(0, result.getInt("status"))
        assertEquals("ENDPOINT_INDEPENDENT", result.getString("mapping"))
        assertEquals("OBSERVED", result.getString("mappingStatus"))
        assertEquals("ENDPOINT_INDEPENDENT", result.getString("filtering"))
        assertTrue(result.getString("mappedAddress").contains("127.0.0.1"))
    }

    @Test
    fun aServerIgnoringChangeRequestsLeavesFilteringUnknown() {
        val result = detect(LoopbackStunServer(honourChange = false).also { servers += it }.primaryPort)
        assertEquals(0, result.getInt("status"))
        assertEquals("UNKNOWN", result.getString("filtering"))
        // The status stays 0 even though filtering could not be classified.
        assertTrue(result.getString("reason"), result.getString("reason").contains("change_request_ignored"))
    }

    @Test
    fun noAnswerGivesAStatusTheTrackerDiscards() {
        // The socket is bound to a free port but never read, so the binding request gets no
        // answer.
        val silent = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        val result = detect(silent.localPort)
        silent.close()
        assertEquals(1, result.getInt("status"))
        assertEquals("binding_timeout", result.getString("reason"))
    }
}
