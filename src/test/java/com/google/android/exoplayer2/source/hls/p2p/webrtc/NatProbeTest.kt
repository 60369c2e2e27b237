package com.google.android.exoplayer2.source.hls.p2p.webrtc

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A loopback RFC 5780 STUN server: four sockets on 127.0.0.1 and 127.0.0.2, two ports each. Every
 * binding answer carries XOR-MAPPED-ADDRESS, OTHER-ADDRESS and RESPONSE-ORIGIN and, unless
 * honourChange is off, leaves from the IP/port a CHANGE-REQUEST asks for.
 */
private class LoopbackStunServer(private val honourChange: Boolean) {
    private val ip1 = InetAddress.getByName("127.0.0.1")
    private val ip2 = InetAddress.getByName("127.0.0.2")
    private val sockets: Map<Pair<Int, Int>, DatagramSocket>

    init {
        val a = DatagramSocket(InetSocketAddress(ip1, 0))
        val b = DatagramSocket(InetSocketAddress(ip1, 0))
        sockets = mapOf(
            (0 to 0) to a, (0 to 1) to b,
            (1 to 0) to DatagramSocket(InetSocketAddress(ip2, a.localPort)),
            (1 to 1) to DatagramSocket(InetSocketAddress(ip2, b.localPort)),
        )
        for ((key, socket) in sockets) Thread({ serve(key, socket) }, "stun").apply { isDaemon = true; start() }
    }

    val primaryPort get() = sockets.getValue(0 to 0).localPort

    private fun serve(key: Pair<Int, Int>, socket: DatagramSocket) {
        val packet = DatagramPacket(ByteArray(1500), 1500)
        while (!socket.isClosed) {
            try { socket.receive(packet) } catch (e: Exception) { return }
            val request = ByteBuffer.wrap(packet.data, 0, packet.length)
            if (request.short.toInt() != 1) continue
            val length = request.short.toInt()
            val cookieAndTx = ByteArray(16).also { request.get(it) }
            var change = 0
            if (length >= 8 && request.short.toInt() == 3) { request.short; change = request.int }
            val from = if (honourChange) {
                (key.first xor (if (change and 4 != 0) 1 else 0)) to (key.second xor (if (change and 2 != 0) 1 else 0))
            } else key
            val out = sockets.getValue(from)
            val other = sockets.getValue(1 - key.first to 1 - key.second)
            val client = InetSocketAddress(packet.address, packet.port)
            val attrs = ByteBuffer.allocate(36)
            attribute(attrs, 0x0020, client, cookieAndTx)
            attribute(attrs, 0x802c, other.localSocketAddress as InetSocketAddress, null)
            attribute(attrs, 0x802b, out.localSocketAddress as InetSocketAddress, null)
            val reply = ByteBuffer.allocate(20 + 36).putShort(0x0101).putShort(36).put(cookieAndTx).put(attrs.array())
            out.send(DatagramPacket(reply.array(), reply.capacity(), client))
        }
    }

    private fun attribute(out: ByteBuffer, type: Int, address: InetSocketAddress, xorKey: ByteArray?) {
        val ip = address.address.address
        var port = address.port
        if (xorKey != null) {
            port = port xor 0x2112
            for (i in ip.indices) ip[i] = (ip[i].toInt() xor xorKey[i].toInt()).toByte()
        }
        out.putShort(type.toShort()).putShort(8).put(0).put(1).putShort(port.toShort()).put(ip)
    }

    fun close() = sockets.values.forEach { it.close() }
}

@RunWith(RobolectricTestRunner::class)
class NatProbeTest {
    private val servers = mutableListOf<LoopbackStunServer>()

    @After
    fun tearDown() = servers.forEach { it.close() }

    private fun detect(port: Int): org.json.JSONObject {
        val results = ArrayBlockingQueue<String>(1)
        NatBehaviorDetector(RuntimeEnvironment.getApplication(), "stun:127.0.0.1:$port")
            .Start { results.put(it) }
        return JSONArray(results.poll(30, TimeUnit.SECONDS)).getJSONObject(0)
    }

    @Test
    fun detectorClassifiesAnOpenLoopbackAsEndpointIndependent() {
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
        assertTrue(result.getString("reason"), result.getString("reason").contains("change_request_ignored"))
    }

    @Test
    fun noAnswerGivesAStatusTheTrackerDiscards() {
        val silent = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        val result = detect(silent.localPort)
        silent.close()
        assertEquals(1, result.getInt("status"))
        assertEquals("binding_timeout", result.getString("reason"))
    }
}
