/*
 * A peer message that asks for segment segmentSeq starting at offset, tagged with requestId so the
 * reply can be matched. Pack and Unpack write or read the three longs in that order, and rewind
 * the buffer position on failure. Unpack commits the fields only after the buffer is still valid.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

public class SegmentRequest implements IMessage {
    public static final int TYPE = 2;
    public long segmentSeq;
    public long requestId;
    /**
     * offset is a long here, while SegmentData carries its offset as an int.
     */
    public long offset;

    public SegmentRequest() {}

    public SegmentRequest(long segmentSeq, long requestId, long offset) {
        this.segmentSeq = segmentSeq;
        this.requestId = requestId;
        this.offset = offset;
    }

    @Override
    public int GetType() { return TYPE; }

    @Override
    public boolean Pack(MessageBuffer buffer) {
        if (buffer == null || !buffer.isWriting()) return false;

        int initialPos = buffer.position();
        buffer.writeLong(segmentSeq);
        buffer.writeLong(requestId);
        buffer.writeLong(offset);

        if (!buffer.isValid()) {
            buffer.position(initialPos);
            return false;
        }

        return true;
    }

    @Override
    public boolean Unpack(MessageBuffer buffer) {
        if (buffer == null || !buffer.isReading()) return false;

        int initialPos = buffer.position();
        long seq = buffer.readLong();
        long reqId = buffer.readLong();
        long off = buffer.readLong();

        // All three values are read before the single validity check, so a short buffer leaves the
        // fields untouched.
        if (!buffer.isValid()) {
            buffer.position(initialPos);
            return false;
        }

        this.segmentSeq = seq;
        this.requestId = reqId;
        this.offset = off;
        return true;
    }
}
