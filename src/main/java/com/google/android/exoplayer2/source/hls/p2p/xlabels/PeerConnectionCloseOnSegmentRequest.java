/*
 * On a segment request, a coin flip schedules the peer connection to close either at once (0 ms)
 * or after 100 ms. TryClose tells the caller whether to stop sending the current response: true
 * for the immediate close, false for the delayed one. While a close is pending, later requests get
 * the same answer back without rescheduling. Cancel resets both flags and removes the queued
 * close.
 */
package com.google.android.exoplayer2.source.hls.p2p.xlabels;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.SegmentRequest;

import java.util.Locale;
import java.util.Random;

public final class PeerConnectionCloseOnSegmentRequest {
    private static final long IMMEDIATE_CLOSE_DELAY_MS = 0;
    private static final long DELAYED_CLOSE_DELAY_MS = 100;

    private final Handler handler_ = new Handler(Looper.myLooper());
    private final Runnable closeRunnable_ = () -> ClosePeerConnection();
    private final Random random_ = new Random();
    private PeerConnection peerConnection_;
    private boolean closeScheduled_;
    /**
     * Kept so that repeated requests during one pending close all get the same stop decision.
     */
    private boolean stopCurrentSend_;

    public PeerConnectionCloseOnSegmentRequest(PeerConnection peerConnection) {
        peerConnection_ = peerConnection;
    }

    private void ClosePeerConnection() {
        synchronized (this) {
            if (!closeScheduled_) return;
            closeScheduled_ = false;
        }
        // Runs on the peer connection's task thread. The flag check above lets Cancel() suppress
        // a close that is already queued.
        peerConnection_.Close();
    }

    private static String FormatSeconds(long delayMs) {
        // 100 ms prints as "0.100s", and 0 ms prints as "0.000s"; Locale.US keeps the decimal
        // point.
        return String.format(Locale.US, "%.3fs", delayMs / 1000.0);
    }

    public void Cancel() {
        synchronized (this) {
            closeScheduled_ = false;
            stopCurrentSend_ = false;
        }
        handler_.removeCallbacks(closeRunnable_);
    }

    public boolean TryClose(SegmentRequest request) {
        long delayMs;
        boolean stopSend;
        synchronized (this) {
            // A close is already queued, so no new one is posted; the stored decision is returned
            // instead.
            if (closeScheduled_) return stopCurrentSend_;

            delayMs = random_.nextBoolean() ? IMMEDIATE_CLOSE_DELAY_MS : DELAYED_CLOSE_DELAY_MS;
            // An immediate close means the response should stop now, while the 100 ms delay leaves
            // time for the current send to continue.
            stopSend = delayMs == IMMEDIATE_CLOSE_DELAY_MS;
            stopCurrentSend_ = stopSend;
            closeScheduled_ = true;
            // The close is posted while the lock is held, so the flag and the queued runnable are
            // set together for Cancel.
            handler_.postDelayed(closeRunnable_, delayMs);
        }

        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.PeerConnectionCloseOnSegmentRequest.TryClose:45",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.PeerConnectionCloseOnSegmentRequest.TryClose:45",
                        "peer:", peerConnection_.GetPeerId(), "segment:" + request.segmentSeq, "requestId:", request.requestId,
                        "REQUEST_SEGMENT_CLOSE_PEER_CONNECTION",
                        "delay:", FormatSeconds(delayMs), "continueSend:", !stopSend)));
        // The return value tells the caller whether to abort the current send.
        return stopSend;
    }
}
