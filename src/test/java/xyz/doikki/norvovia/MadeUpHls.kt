package xyz.doikki.norvovia

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream

/**
 * A made-up HLS stream that ExoPlayer plays without any decoder: MPEG-TS segments of 2 s whose only
 * track is timed ID3 metadata, one sample a second, padded with null packets to 37,600 bytes.
 */
object MadeUpHls {
    const val SEGMENT_SECONDS = 2

    fun segment(seq: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(packet(0, pat, 0))
        out.write(packet(0x1000, pmt, 0))
        for (i in 0 until SEGMENT_SECONDS) out.write(packet(0x100, pes(90_000L * (10 + seq * SEGMENT_SECONDS + i)), i))
        while (out.size() < 188 * 200) out.write(packet(0x1fff, ByteArray(184), 0, start = false))
        return out.toByteArray()
    }

    /** A media playlist of the segments first until end, closed with an end tag for a VOD. */
    fun playlist(first: Int, end: Int, vod: Boolean, extraTags: String = "") =
        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n#EXT-X-MEDIA-SEQUENCE:$first\n$extraTags" +
            (first until end).joinToString("") { "#EXTINF:$SEGMENT_SECONDS.0,\nseg$it.ts\n" } + if (vod) "#EXT-X-ENDLIST\n" else ""

    /** Answers segN.ts with a segment and the paths the given block names with its playlist; 404 otherwise. */
    fun dispatcher(playlistFor: (path: String) -> String?) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path!!
            val name = path.substringAfterLast('/')
            if (name.startsWith("seg") && name.endsWith(".ts")) {
                return MockResponse().setBody(Buffer().write(segment(name.removePrefix("seg").removeSuffix(".ts").toInt())))
            }
            return playlistFor(path)?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
    }

    private fun packet(pid: Int, payload: ByteArray, counter: Int, start: Boolean = true): ByteArray {
        val packet = ByteArray(188) { 0xff.toByte() }
        packet[0] = 0x47
        packet[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
        packet[2] = pid.toByte()
        // An adaptation field of stuffing bytes fills what the payload leaves of the 184.
        val stuffing = 184 - payload.size
        packet[3] = ((if (stuffing > 0) 0x30 else 0x10) or counter).toByte()
        if (stuffing > 0) packet[4] = (stuffing - 1).toByte()
        if (stuffing > 1) packet[5] = 0
        payload.copyInto(packet, 188 - payload.size)
        return packet
    }

    private fun section(body: ByteArray): ByteArray {
        var crc = -1
        for (b in body) {
            crc = crc xor ((b.toInt() and 0xff) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return byteArrayOf(0) + body + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    /** Program 1 in PID 0x1000. */
    private val pat = section(bytes(0, 0xb0, 13, 0, 1, 0xc1, 0, 0, 0, 1, 0xf0, 0))

    /** One elementary stream of type 0x15 (ID3 in PES) in PID 0x100. */
    private val pmt = section(bytes(2, 0xb0, 18, 0, 1, 0xc1, 0, 0, 0xe1, 0, 0xf0, 0, 0x15, 0xe1, 0, 0xf0, 0))

    /** A private-stream PES with a PTS and data alignment, holding an ID3v2.4 tag with one TXXX frame. */
    private fun pes(pts: Long): ByteArray {
        val frame = bytes('T'.code, 'X'.code, 'X'.code, 'X'.code, 0, 0, 0, 3, 0, 0, 3, 0, 'x'.code)
        val id3 = bytes('I'.code, 'D'.code, '3'.code, 4, 0, 0, 0, 0, 0, frame.size) + frame
        val timestamp = bytes(0x21 or ((pts shr 29).toInt() and 0x0e), (pts shr 22).toInt(), ((pts shr 14).toInt() and 0xfe) or 1,
            (pts shr 7).toInt(), ((pts shl 1).toInt() and 0xfe) or 1)
        val length = 3 + timestamp.size + id3.size
        return bytes(0, 0, 1, 0xbd, length shr 8, length, 0x84, 0x80, timestamp.size) + timestamp + id3
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
