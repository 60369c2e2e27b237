/*
 * A type-1 message listing loaded and loading segment sequence numbers plus SegmentInfo records.
 * Pack validates everything before writing, then writes both long lists, an int count, and for
 * each info its seq, UTF-8 url bytes, byte-range offset and length, relative start time and
 * duration. Unpack reads the same order into locals and copies them into the fields only after
 * every read succeeds. On failure it rewinds the buffer position.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import com.google.android.exoplayer2.source.hls.p2p.Segment.SegmentInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SegmentBroadcastMessage  implements IMessage {
    public static final int TYPE = 1;

    /**
     * Final lists, so Unpack replaces their contents in place rather than swapping them.
     */
    public final List<Long> loadedSegments = new ArrayList<Long>();
    public final List<Long> loadingSegments = new ArrayList<Long>();
    /**
     * Not final and may be reassigned. Pack rejects null, more than 100000 entries, or any null
     * entry or url.
     */
    public List<SegmentInfo> segmentInfos = new LinkedList<SegmentInfo>();


    public  SegmentBroadcastMessage(){
    }


    /**
     * Entries are copied, and a null argument leaves that list empty.
     */
    public SegmentBroadcastMessage(List<Long> loadedSegments,List<Long> loadingSegments){
        if (loadedSegments != null) {
            this.loadedSegments.addAll(loadedSegments);
        }
        if (loadingSegments != null) {
            this.loadingSegments.addAll(loadingSegments);
        }
    }

    /**
     * Accepts a non-null list of at most 100000 elements, none null.
     */
    private static boolean isValidList(List<Long> list){
        if (list == null) {
            return false;
        }
        if (list.size() > 100000) {
            return false;
        }
        for (Long item : list) {
            if (item == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Also rejects entries with a null url, since Pack calls url.getBytes on each one.
     */
    private static boolean isValidSegmentInfos(List<SegmentInfo> segmentInfos){
        if (segmentInfos == null) {
            return false;
        }
        if (segmentInfos.size() > 100000) {
            return false;
        }
        for (SegmentInfo item : segmentInfos) {
            if (item == null) {
                return false;
            }
            if (item.url == null) {
                return false;
            }
        }
        return true;
    }


    @Override
    public  int GetType(){
        return 1;
    }


    @Override
    public boolean Pack(MessageBuffer buffer){
        if (buffer != null) {
            if (buffer.isWriting() == false) {
                return false;
            }
            // All checks run before the buffer is touched, so a rejected message writes nothing.
            if (isValidList(this.loadedSegments) == false) {
                return false;
            }
            if (isValidList(this.loadingSegments) == false) {
                return false;
            }
            if (isValidSegmentInfos(this.segmentInfos) == false) {
                return false;
            }
            final int oldPosition = buffer.position();
            buffer.writeLongList( this.loadedSegments);
            buffer.writeLongList( this.loadingSegments);
            // The count goes before the entries so Unpack knows how many to read.
            buffer.writeInt(this.segmentInfos.size());
            for (SegmentInfo item : this.segmentInfos) {
                buffer.writeLong( item.seq);
                buffer.writeByteArray(item.url.getBytes(StandardCharsets.UTF_8));
                buffer.writeLong( item.byteRangeOffset);
                buffer.writeLong( item.byteRangeLength);
                buffer.writeLong( item.relativeStartTimeUs);
                buffer.writeLong( item.duration);
            }
            if (buffer.isValid() == false) {
                buffer.position(oldPosition);
                return false;
            }
        }
        else{
            return false;
        }
        return true;
    }


    @Override
    public boolean Unpack(MessageBuffer buffer){
        if (buffer != null) {
            if (buffer.isReading() == false) {
                return false;
            }
            final int oldPosition = buffer.position();
            List<Long> loadedSegments = buffer.readLongList();
            List<Long> loadingSegments = buffer.readLongList();
            final int segmentInfosCount = buffer.readInt();
            // Each entry needs at least 44 bytes, so a count of 10 requires 440 remaining bytes. A
            // count outside 0 to 100000, or more than the buffer can hold, is rejected before any
            // entry is read. The long cast keeps the product from overflowing int.
            if (buffer.isValid() == false || segmentInfosCount < 0 || segmentInfosCount > 100000 || buffer.remaining() < (long) segmentInfosCount * 44) {
                buffer.position(oldPosition);
                return false;
            }
            final List<SegmentInfo> segmentInfos = new LinkedList<SegmentInfo>();
            for (int i = 0; i < segmentInfosCount; ++i) {
                final SegmentInfo item = new SegmentInfo();
                item.seq = buffer.readLong();
                final byte[] urlBytes = buffer.readByteArray();
                item.byteRangeOffset = buffer.readLong();
                item.byteRangeLength = buffer.readLong();
                item.relativeStartTimeUs = buffer.readLong();
                item.duration = buffer.readLong();
                // Checked per entry before the url bytes are decoded, so bytes from a failed read
                // are never turned into a string.
                if (buffer.isValid() == false) {
                    buffer.position(oldPosition);
                    return false;
                }
                item.url =  new String(urlBytes, StandardCharsets.UTF_8);
                segmentInfos.add(item);
            }
            if (buffer.isValid() == false) {
                buffer.position(oldPosition);
                return false;
            }
            // The fields are committed only here, after all reads passed, so a failed Unpack
            // leaves the previous contents intact.
            this.loadedSegments.clear();
            this.loadedSegments.addAll(loadedSegments);
            this.loadingSegments.clear();
            this.loadingSegments.addAll(loadingSegments);
            this.segmentInfos.clear();
            this.segmentInfos.addAll(segmentInfos);
        }
        else{
            return false;
        }
        return true;
    }
}
