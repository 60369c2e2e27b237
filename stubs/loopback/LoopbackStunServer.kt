/*
 * Stand-in for the STUN server the HLS P2P engine's NAT probe asks (StunNatProbe through NatBehaviorDetector:
 * stun:turn-alt[-test].example:3478, an outside service); it answers the engine's ICE STUN setting too.
 */
package loopback

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/**
 * A loopback RFC 5780 STUN server: four sockets on 127.0.0.1 and 127.0.0.2, two ports each. Every
 * binding answer carries XOR-MAPPED-ADDRESS, OTHER-ADDRESS and RESPONSE-ORIGIN and, unless
 * honourChange is off, leaves from the IP/port a CHANGE-REQUEST asks for.
 */
class LoopbackStunServer(private val honourChange: Boolean = true) {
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
        for ((key, socket) in sockets) daemon("stun") { serve(key, socket) }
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
            // CHANGE-REQUEST is read only when it is the first attribute, so one placed after
            // another attribute is ignored. An RFC 5780 server honours it wherever it appears in
            // the request.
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

