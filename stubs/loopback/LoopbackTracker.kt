/*
 * Stand-in for the HLS P2P engine's tracker (wss://tracker[-env].p2p.example, an outside service): a
 * WebTorrent-style tracker on a WebSocket of this machine, as TrackerClient speaks it. It answers each
 * announce with a 1 s interval, hands each offer to another peer of the same info_hash, relays an answer to
 * the peer it is addressed to and forgets a peer that stops or goes away. It keeps every message it got.
 */
package loopback

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LoopbackTracker {
    val received = CopyOnWriteArrayList<JSONObject>()
    /** info_hash to the peers announcing it, by peer_id. */
    private val swarms = ConcurrentHashMap<String, MutableMap<String, Peer>>()
    private val connections = CopyOnWriteArrayList<Socket>()
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    init {
        daemon("tracker") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                connections += socket
                daemon("tracker-peer") { Peer(socket).serve() }
            }
        }
    }

    val url: String get() = "ws://127.0.0.1:${server.localPort}/announce"

    fun close() {
        server.close()
        connections.forEach { it.close() }
    }

    private fun relay(from: Peer, msg: JSONObject) {
        received += msg
        val infoHash = msg.getString("info_hash")
        val peerId = msg.getString("peer_id")
        val swarm = swarms.getOrPut(infoHash) { ConcurrentHashMap() }
        if (msg.optString("event") == "stopped") {
            swarm.remove(peerId)
            return
        }
        swarm[peerId] = from
        from.swarm = swarm
        from.peerId = peerId
        val base = { JSONObject().put("action", "announce").put("info_hash", infoHash).put("peer_id", peerId) }
        if (msg.has("answer")) {
            swarm[msg.getString("to_peer_id")]?.send(
                base().put("offer_id", msg.getString("offer_id")).put("answer", msg.getJSONObject("answer")))
            return
        }
        // The announce reply carries only action and interval, while a WebTorrent tracker also
        // returns info_hash and the complete and incomplete peer counts.
        from.send(JSONObject().put("action", "announce").put("interval", 1))
        val offers = msg.optJSONArray("offers") ?: return
        val others = swarm.filterKeys { it != peerId }.values.shuffled()
        for (i in 0 until minOf(offers.length(), others.size)) {
            val offer = offers.getJSONObject(i)
            others[i].send(base().put("offer_id", offer.getString("offer_id")).put("offer", offer.getJSONObject("offer")))
        }
    }

    /** One WebSocket connection (RFC 6455): the upgrade, then text, ping and close frames. */
    private inner class Peer(private val socket: Socket) {
        private val output: OutputStream = socket.getOutputStream()
        var swarm: MutableMap<String, Peer>? = null
        var peerId: String? = null

        fun serve() = try {
            val input = DataInputStream(socket.getInputStream())
            // The request line and other headers are not checked. Without a Sec-WebSocket-Key
            // header, first() throws and the connection closes with no HTTP reply, where an RFC
            // 6455 server answers with an HTTP error status.
            val key = generateSequence { input.readHttpLine() }.takeWhile { it.isNotEmpty() }.toList()
                .first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            val message = ByteArrayOutputStream()
            while (true) {
                val head = input.readUnsignedByte()
                val second = input.readUnsignedByte()
                val length = when (val n = second and 0x7f) {
                    126 -> input.readUnsignedShort().toLong()
                    127 -> input.readLong()
                    else -> n.toLong()
                }
                // An unmasked frame is read with a zero mask and accepted, whereas RFC 6455 has a
                // server close the connection on any unmasked client frame.
                val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
                val payload = ByteArray(length.toInt()).also { input.readFully(it) }
                for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (head and 0x0f) {
                    0, 1 -> {
                        message.write(payload)
                        if (head and 0x80 != 0) {
                            relay(this, JSONObject(message.toString("UTF-8")))
                            message.reset()
                        }
                    }
                    8 -> { frame(0x88, payload); break }
                    9 -> frame(0x8a, payload)
                }
            }
        } catch (e: Exception) {
            // The peer went away.
        } finally {
            peerId?.let { swarm?.remove(it, this) }
            connections -= socket
            socket.close()
        }

        fun send(msg: JSONObject) = runCatching { frame(0x81, msg.toString().toByteArray(Charsets.UTF_8)) }

        @Synchronized
        private fun frame(head: Int, payload: ByteArray) {
            val size = payload.size
            output.write(head)
            when {
                size < 126 -> output.write(size)
                size < 65536 -> output.write(byteArrayOf(126, (size shr 8).toByte(), size.toByte()))
                else -> output.write(byteArrayOf(127, 0, 0, 0, 0, (size shr 24).toByte(), (size shr 16).toByte(), (size shr 8).toByte(), size.toByte()))
            }
            output.write(payload)
            output.flush()
        }
    }
}

private fun DataInputStream.readHttpLine(): String {
    val line = StringBuilder()
    while (true) {
        val c = read()
        if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
        line.append(c.toChar())
    }
}

internal fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }
