/*
 * Triggered by an incoming data chunk that is non-empty, not the last chunk and not an error. It
 * queues one run of closeAction on the handler of the looper of the thread that built this object.
 * closeScheduled_ keeps at most one close pending at a time. Cancel clears the flag and removes
 * the queued runnable.
 */
package com.google.android.exoplayer2.source.hls.p2p.xlabels;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.SegmentData;

public final class PeerConnectionCloseOnSegmentData {
    /**
     * Bound to the looper of the constructing thread, so the close runs on that thread.
     */
    private final Handler handler_ = new Handler(Looper.myLooper());
    private final Runnable closeAction_;
    private final Runnable closeRunnable_ = () -> ClosePeerConnection();
    private final String peerId_;
    private boolean closeScheduled_;

    public PeerConnectionCloseOnSegmentData(String peerId, Runnable closeAction) {
        peerId_ = peerId;
        closeAction_ = closeAction;
    }

    private void ClosePeerConnection() {
        synchronized (this) {
            // A queued close whose flag was cleared by Cancel does nothing here.
            if (!closeScheduled_) return;
            closeScheduled_ = false;
        }
        // closeAction runs outside the lock.
        closeAction_.run();
    }

    public void Cancel() {
        synchronized (this) {
            closeScheduled_ = false;
        }
        handler_.removeCallbacks(closeRunnable_);
    }

    public void TryClose(SegmentData data) {
        // An empty, final or failed chunk does not trigger a close; only a non-empty chunk in the
        // middle of a transfer does.
        if (data == null || data.isError || data.isCompleted || data.size <= 0) return;
        synchronized (this) {
            // While a close is pending, further chunks are ignored.
            if (closeScheduled_) return;
            closeScheduled_ = true;
        }

        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.PeerConnectionCloseOnSegmentData.TryClose:36",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.PeerConnectionCloseOnSegmentData.TryClose:36",
                        "peer:", peerId_, "segment:" + data.segmentSeq, "requestId:", data.requestId, "offset:", data.offset,
                        "RECEIVE_SEGMENT_DATA_CLOSE_CONNECTION", "size:", data.size, "delay:",
                        "0.000s")));
        // Posted with no delay, but it still runs later on the peer connection's task thread,
        // never inline on this call.
        handler_.post(closeRunnable_);
    }
}
