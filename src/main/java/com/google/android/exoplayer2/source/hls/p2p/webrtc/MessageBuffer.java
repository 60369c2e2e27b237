package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Big-endian wire buffer of the peer messages. MessageBuffer() writes a frame, whose content is
 * everything before position(); MessageBuffer(byte[]) reads one. A read past the end (or a bad
 * length prefix, or a null written) makes the buffer invalid for good and yields 0, false or an
 * empty value. Arrays and lists carry an int count first; raw bytes carry none.
 */
public class MessageBuffer {
    private final boolean writing_;
    private byte[] data_;
    private int position_;
    private int limit_;
    private boolean valid_ = true;

    public MessageBuffer() {
        writing_ = true;
        data_ = new byte[64];
    }

    public MessageBuffer(byte[] data) {
        writing_ = false;
        data_ = data;
        limit_ = data.length;
    }

    public boolean isWriting() {
        return writing_;
    }

    public boolean isReading() {
        return !writing_;
    }

    public boolean isValid() {
        return valid_;
    }

    public int position() {
        return position_;
    }

    public void position(int position) {
        position_ = position;
    }

    public int remaining() {
        return writing_ ? 0 : limit_ - position_;
    }

    public boolean hasRemaining() {
        return remaining() > 0;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data_, position_);
    }

    public void writeInt(int value) {
        ensure(4).putInt(value);
    }

    public void writeLong(long value) {
        ensure(8).putLong(value);
    }

    public void writeBoolean(boolean value) {
        ensure(1).put((byte) (value ? 1 : 0));
    }

    public void writeRawBytes(byte[] bytes) {
        if (bytes == null) {
            valid_ = false;
            return;
        }
        ensure(bytes.length).put(bytes);
    }

    public void writeByteArray(byte[] bytes) {
        if (bytes == null) {
            valid_ = false;
            return;
        }
        writeInt(bytes.length);
        writeRawBytes(bytes);
    }

    public void writeLongList(List<Long> list) {
        if (list == null) {
            valid_ = false;
            return;
        }
        writeInt(list.size());
        for (Long value : list) {
            writeLong(value);
        }
    }

    public int readInt() {
        ByteBuffer buffer = take(4);
        return buffer == null ? 0 : buffer.getInt();
    }

    public long readLong() {
        ByteBuffer buffer = take(8);
        return buffer == null ? 0L : buffer.getLong();
    }

    public boolean readBoolean() {
        ByteBuffer buffer = take(1);
        return buffer != null && buffer.get() != 0;
    }

    public byte[] readRawBytes(int size) {
        ByteBuffer buffer = size < 0 ? null : take(size);
        if (buffer == null) {
            valid_ = false;
            return new byte[0];
        }
        byte[] bytes = new byte[size];
        buffer.get(bytes);
        return bytes;
    }

    public byte[] readByteArray() {
        return readRawBytes(readInt());
    }

    public List<Long> readLongList() {
        int count = readInt();
        List<Long> list = new ArrayList<>();
        // The count is checked against what is left before anything is allocated.
        if (count < 0 || (long) count * 8 > remaining()) {
            valid_ = false;
            return list;
        }
        for (int i = 0; i < count; ++i) {
            list.add(readLong());
        }
        return list;
    }

    /** Room for size more bytes at position, as a big-endian view there; advances position. */
    private ByteBuffer ensure(int size) {
        if (position_ + size > data_.length) {
            data_ = Arrays.copyOf(data_, Math.max(data_.length * 2, position_ + size));
        }
        ByteBuffer buffer = ByteBuffer.wrap(data_, position_, size);
        position_ += size;
        return buffer;
    }

    /** The next size bytes to read, or null (and invalid) when fewer are left. */
    private ByteBuffer take(int size) {
        if (!valid_ || writing_ || size > limit_ - position_) {
            valid_ = false;
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data_, position_, size);
        position_ += size;
        return buffer;
    }
}
