/*
 * Sends a segment in timed chunks. Send copies the request fields into shared state under the
 * object lock, then SendNextChunk builds the next chunk with CreateSegmentData, passes it to the
 * peer connection, and either posts itself again through the handler or calls Finish. All mutable
 * fields are read and written only inside synchronized(this), while the network send and the
 * listener callback run outside the lock. Cancel and Finish both clear sending_, which stops any
 * pending run. Only Finish calls the listener, so a cancelled send reports nothing.
 */
package com.google.android.exoplayer2.source.hls.p2p.xlabels;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.SegmentData;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.SegmentRequest;

import java.util.Locale;

/**
 * Sends one segment to a peer in chunks of at most maxPayloadSize, one chunk per SEND_INTERVAL_MS
 * on the peer connection's task thread, and reports the end once through the listener.
 */
public final class PeerConnectionSlowSend {
    public interface Listener {
        void OnFinished(long requestId);
    }

    private static final long SEND_INTERVAL_MS = 500L;

    private final PeerConnection peerConnection_;
    private final String peerId_;
    private final Listener listener_;
    /**
     * Bound to the looper of the thread that builds this object, so delayed chunks run on that
     * thread; that thread must have a looper.
     */
    private final Handler handler_ = new Handler(Looper.myLooper());
    /**
     * One shared Runnable instance, so that removeCallbacks in Cancel and Finish can find and drop
     * the pending post.
     */
    private final Runnable sendRunnable_ = () -> SendNextChunk();

    private boolean sending_;
    private byte[] segmentBytes_;
    private long segmentSeq_;
    private long requestId_;
    /**
     * Count of bytes already sent; it moves forward only after a successful chunk that is not the
     * last one.
     */
    private int offset_;
    private int totalSize_;
    private int maxPayloadSize_;

    public PeerConnectionSlowSend(PeerConnection peerConnection, String peerId, Listener listener) {
        peerConnection_ = peerConnection;
        peerId_ = peerId;
        listener_ = listener;
    }

    /**
     * A SendNextChunk that is already inside SendMessage sees sending_ false at its second check
     * and does not post again.
     */
    public void Cancel() {
        synchronized (this) {
            sending_ = false;
            segmentBytes_ = null;
        }
        handler_.removeCallbacks(sendRunnable_);
    }

    /**
     * A Send while another is running is dropped, not queued. The first chunk goes out on the
     * caller's thread and later ones on that task thread.
     */
    public void Send(SegmentRequest req, byte[] data, int totalSize, int maxPayloadSize) {
        synchronized (this) {
            if (sending_) {
                return;
            }
            sending_ = true;
            segmentSeq_ = req.segmentSeq;
            requestId_ = req.requestId;
            segmentBytes_ = data;
            totalSize_ = totalSize;
            maxPayloadSize_ = maxPayloadSize;
            offset_ = 0;
        }
        Logger.logI("peer:", peerId_, "segment:" + req.segmentSeq,
                "requestId:", req.requestId, "REQUEST_SEGMENT_SLOW_SEND",
                "interval:", FormatSeconds(SEND_INTERVAL_MS));
        SendNextChunk();
    }

    private void SendNextChunk() {
        SegmentData msg;
        synchronized (this) {
            // Catches a post that fires after Cancel or Finish has cleared the state.
            if (!sending_ || segmentBytes_ == null) {
                return;
            }
            // The chunk is built under the lock, so offset, sizes and buffer are read as one
            // consistent snapshot.
            msg = CreateSegmentData();
        }

        // The send happens outside the lock, so a slow SendMessage never blocks Cancel or a new
        // Send.
        boolean result = peerConnection_.SendMessage(msg);
        Logger.logI("peer:", peerId_, "segment:" + msg.segmentSeq, "requestId:", msg.requestId,
                "REQUEST_SEGMENT_SLOW_SEND chunk",
                "offset:", msg.offset, "size:", msg.size, "completed:", msg.isCompleted,
                "result:", result);

        // A failed send ends the transfer the same way the last chunk does; there is no retry.
        if (!result || msg.isCompleted) {
            Finish();
            return;
        }

        synchronized (this) {
            // Checked again because Cancel may have run while SendMessage was in progress.
            if (!sending_) {
                return;
            }
            offset_ += msg.size;
            handler_.postDelayed(sendRunnable_, SEND_INTERVAL_MS);
        }
    }

    private SegmentData CreateSegmentData() {
        // Bounded by totalSize_ and not by the array length. With totalSize 2500 and
        // maxPayloadSize 1000 the chunks are 1000, 1000 and 500 bytes; with totalSize 0 a single
        // empty chunk is sent.
        int dataSize = Math.min(maxPayloadSize_, Math.max(0, totalSize_ - offset_));
        byte[] data = new byte[dataSize];
        if (dataSize > 0) {
            System.arraycopy(segmentBytes_, offset_, data, 0, dataSize);
        }

        SegmentData msg = new SegmentData();
        msg.isError = false;
        msg.requestId = requestId_;
        msg.segmentSeq = segmentSeq_;
        msg.offset = offset_;
        // On the third chunk above, 2000 + 500 >= 2500, so it is marked complete.
        msg.isCompleted = offset_ + dataSize >= totalSize_;
        msg.data = data;
        msg.size = dataSize;
        return msg;
    }

    /**
     * The sending_ check makes repeat calls do nothing, so the listener fires at most once, and it
     * fires outside the lock.
     */
    private void Finish() {
        long requestId;
        synchronized (this) {
            if (!sending_) {
                return;
            }
            sending_ = false;
            requestId = requestId_;
            segmentBytes_ = null;
        }
        handler_.removeCallbacks(sendRunnable_);
        listener_.OnFinished(requestId);
    }

    private static String FormatSeconds(long ms) {
        // Locale.US keeps a dot as the decimal sign; 500 ms gives "0.500s".
        return String.format(Locale.US, "%.3fs", ms / 1000.0);
    }
}
