/*
 * A peer message that carries one chunk of segment bytes, plus flags that mark the last chunk or a
 * failed transfer. Pack and Unpack use a fixed field order: segmentSeq, requestId, size, offset,
 * raw bytes, completed, error. Each method checks the buffer mode first, and rewinds the buffer
 * position when the buffer turns invalid. Unpack assigns the fields only after every read has
 * succeeded, so a failed unpack leaves the object unchanged.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

public class SegmentData implements IMessage {
    public static final int TYPE = 3;

    public long segmentSeq;

    public long requestId;
    public int size;
    public int offset;
    public byte[] data;
    public boolean isCompleted;
    public boolean isError;

    public SegmentData() {
        // The no-argument form starts with an empty payload, so Pack works before any data is set.
        data = new byte[] {};
        isCompleted = false;
        isError = false;
    }

    public SegmentData(long segmentSeq, long requestId,
                       byte[] data, boolean isCompleted, boolean isError) {
        this.segmentSeq = segmentSeq;
        this.requestId = requestId;
        this.data = data != null ? data : new byte[0];
        // size always matches the payload length here, and offset starts at zero.
        this.size = this.data.length;
        this.offset = 0;
        this.isCompleted = isCompleted;
        this.isError = isError;
    }


    @Override
    public int GetType() { return TYPE; }

    @Override
    public boolean Pack(MessageBuffer buffer) {
        if (buffer == null || !buffer.isWriting()) return false;

        byte[] payload = (data != null) ? data : new byte[0];
        if (!isValidPayloadSize(payload.length)) return false;
        // size is recomputed from the bytes that are actually written, so a stale size field can
        // never disagree with the payload on the wire.
        size = payload.length;

        int initalPos = buffer.position();

        buffer.writeLong(segmentSeq);
        buffer.writeLong(requestId);
        buffer.writeInt(size);
        buffer.writeInt(offset);
        buffer.writeRawBytes(payload);
        buffer.writeBoolean(isCompleted);
        buffer.writeBoolean(isError);

        if (!buffer.isValid()) {
            buffer.position(initalPos);
            return false;
        }

        return true;
    }

    @Override
    public boolean Unpack(MessageBuffer buffer) {
        if (buffer == null || !buffer.isReading()) return false;

        int initalPos = buffer.position();
        long segSeq = buffer.readLong();

        long reqId = buffer.readLong();
        int sz = buffer.readInt();
        int off = buffer.readInt();
        // The length is checked before readRawBytes, so a corrupt size (negative, or above 16 MiB)
        // is rejected before any payload read.
        if (!buffer.isValid() || !isValidPayloadSize(sz)) {
            buffer.position(initalPos);
            return false;
        }
        byte[] payload = buffer.readRawBytes(sz);
        boolean completed = buffer.readBoolean();
        boolean error = buffer.readBoolean();

        if (!buffer.isValid()) {
            buffer.position(initalPos);
            return false;
        }

        this.segmentSeq = segSeq;
        this.requestId = reqId;
        this.size = sz;
        this.offset = off;
        this.data = payload;
        this.isCompleted = completed;
        this.isError = error;

        return true;
    }

    private static boolean isValidPayloadSize(int sz) {
        // 16 * 1024 * 1024 = 16,777,216 bytes is the largest payload allowed; zero is allowed, and
        // any negative length is rejected.
        return sz >= 0 && sz <= 16 * 1024 * 1024;
    }
}
