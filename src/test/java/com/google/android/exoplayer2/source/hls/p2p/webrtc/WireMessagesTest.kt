/*
 * Round-trips one sample of each of the five peer message types through frame() and accepts(). It
 * then checks that every truncated prefix and several forged frames are refused. all() fixes the
 * order in which the tests pair samples with fresh instances.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc

import com.google.android.exoplayer2.source.hls.p2p.Segment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The peer data-channel frames: int type, then the message body (PeerConnection.SendMessage / OnMessage). */
class WireMessagesTest {

    /**
     * Pack must report success here, so a failing sample fails the test at framing rather than at
     * decoding.
     */
    private fun frame(msg: IMessage): ByteArray {
        val buffer = MessageBuffer()
        buffer.writeInt(msg.GetType())
        assertTrue(msg.Pack(buffer))
        return buffer.toByteArray()
    }

    /** What OnMessage accepts: a known type, a successful unpack and no bytes left over. */
    private fun accepts(bytes: ByteArray, into: IMessage): Boolean {
        val buffer = MessageBuffer(bytes)
        val type = buffer.readInt()
        // Short-circuiting keeps Unpack from running on a wrong type. The second isValid and the
        // hasRemaining check reject frames that ran short or carry trailing bytes.
        return buffer.isValid && type == into.GetType() && into.Unpack(buffer) && buffer.isValid && !buffer.hasRemaining()
    }

    /**
     * Loaded 7 and 8, loading 9, plus one info for segment 9 carrying a byte range and timing.
     */
    private fun broadcast() = SegmentBroadcastMessage(listOf(7L, 8L), listOf(9L)).apply {
        segmentInfos.add(Segment.SegmentInfo().apply {
            seq = 9; url = "http://cdn/live/s/9.ts"; byteRangeOffset = 100; byteRangeLength = 2000
            relativeStartTimeUs = 36_000_000; duration = 4_000_000
        })
    }

    private fun all(): List<IMessage> = listOf(
        broadcast(),
        SegmentRequest(9, 1, 65_471),
        SegmentData(9, 1, ByteArray(300) { it.toByte() }, false, false),
        PingMessage(5, 1_700_000_000_000),
        PongMessage(5, 1_700_000_000_123),
    )

    @Test
    fun everyMessageRoundTripsThroughItsFrame() {
        val fresh = listOf(SegmentBroadcastMessage(), SegmentRequest(), SegmentData(), PingMessage(), PongMessage())
        // zip pairs by position, so fresh must list the types in the same order as all().
        for ((sent, received) in all().zip(fresh)) {
            assertTrue(sent.javaClass.simpleName, accepts(frame(sent), received))
        }
        val b = fresh[0] as SegmentBroadcastMessage
        assertEquals(listOf(7L, 8L), b.loadedSegments)
        assertEquals(listOf(9L), b.loadingSegments)
        val info = b.segmentInfos.single()
        assertEquals("http://cdn/live/s/9.ts", info.url)
        assertEquals(listOf(9L, 100L, 2000L, 36_000_000L, 4_000_000L),
            listOf(info.seq, info.byteRangeOffset, info.byteRangeLength, info.relativeStartTimeUs, info.duration))
        val r = fresh[1] as SegmentRequest
        assertEquals(listOf(9L, 1L, 65_471L), listOf(r.segmentSeq, r.requestId, r.offset))
        val d = fresh[2] as SegmentData
        assertEquals(300, d.size)
        assertArrayEquals(ByteArray(300) { it.toByte() }, d.data)
        assertFalse(d.isCompleted || d.isError)
        val ping = fresh[3] as PingMessage
        val pong = fresh[4] as PongMessage
        assertEquals(5L, ping.pingId)
        assertEquals(1_700_000_000_123L, pong.localTimeMs)
    }

    @Test
    fun everyTruncatedFrameIsRejectedAndLeavesTheMessageUntouched() {
        for (msg in all()) {
            val bytes = frame(msg)
            // Cuts run from 4 to one less than the full length, so every prefix lacks at least one
            // byte.
            for (cut in 4 until bytes.size) {
                // Rebuilt for each cut and prefilled with 1, 2, 3, so a rejected request can be
                // checked for untouched fields.
                val target = SegmentRequest(1, 2, 3)
                val into: IMessage = when (msg) {
                    is SegmentBroadcastMessage -> SegmentBroadcastMessage()
                    is SegmentRequest -> target
                    is SegmentData -> SegmentData()
                    is PingMessage -> PingMessage()
                    else -> PongMessage()
                }
                assertFalse("${msg.javaClass.simpleName} cut at $cut", accepts(bytes.copyOf(cut), into))
                if (into === target) {
                    assertEquals(listOf(1L, 2L, 3L), listOf(target.segmentSeq, target.requestId, target.offset))
                }
            }
        }
    }

    @Test
    fun forgedCountsAndSizesAreRejectedBeforeReading() {
        // A broadcast claiming 1000 infos with none following.
        val forged = MessageBuffer().apply {
            // Two empty long lists, then an info count of 1000 with no bytes behind it.
            writeInt(SegmentBroadcastMessage.TYPE); writeLongList(listOf()); writeLongList(listOf()); writeInt(1000)
        }
        assertFalse(accepts(forged.toByteArray(), SegmentBroadcastMessage()))
        // A loaded list claiming more longs than the frame holds.
        val list = MessageBuffer().apply { writeInt(SegmentBroadcastMessage.TYPE); writeInt(Int.MAX_VALUE); writeLong(1) }
        assertFalse(accepts(list.toByteArray(), SegmentBroadcastMessage()))
        // A chunk declaring a negative payload size.
        val data = MessageBuffer().apply {
            writeInt(SegmentData.TYPE); writeLong(1); writeLong(1); writeInt(-1); writeInt(0); writeBoolean(true); writeBoolean(false)
        }
        assertFalse(accepts(data.toByteArray(), SegmentData()))
        // Bytes after a complete message.
        assertFalse(accepts(frame(PingMessage(1, 2)) + byteArrayOf(0), PingMessage()))
    }
}
