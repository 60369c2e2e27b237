/*
 * Wraps ExoPlayer's default load control to log its buffering decisions without altering them.
 * shouldContinueLoading takes the parent's decision and labels it with a reason derived from the
 * buffered time. It logs only when ShouldLog allows, which compares against the last logged
 * result, reason and time kept in three fields. shouldStartPlayback logs each decision with no
 * throttling.
 */
package xyz.doikki.videoplayer.exo;

import android.os.SystemClock;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.util.Log;

import mediautil.TimeUtil;

public final class VZLoggingLoadControl extends DefaultLoadControl {
    private static final String TAG = "VZLoadControl";
    /**
     * Minimum gap between log lines whose result and reason both repeat the last logged ones.
     */
    private static final long LOG_INTERVAL_MS = 500L;

    /**
     * Last logged state; the empty starting reason never equals a computed one, so the first call
     * always logs.
     */
    private long lastContinueLogTimeMs_;
    private boolean lastShouldContinueLoading_;
    private String lastContinueReason_ = "";

    // Describes why loading continues or stops, judged against the 50000 ms buffer bounds.
    private String GetContinueReason(boolean shouldContinueLoading, long bufferedDurationMs) {
        // For example, continuing with 30000 ms buffered gives belowMinBuffer, while continuing
        // with 60000 ms gives keepLoading.
        if (shouldContinueLoading) {
            if (bufferedDurationMs < 50000) {
                return "belowMinBuffer";
            }
            return "keepLoading";
        }
        if (bufferedDurationMs >= 50000) {
            return "maxBufferReached";
        }
        if (bufferedDurationMs < 50000) {
            return "targetBufferBytesReachedBeforeMin";
        }
        return "hysteresisOrTargetBufferReached";
    }

    // Logs on any change of result or reason, otherwise at most once per interval.
    private boolean ShouldLog(long nowMs, boolean shouldContinueLoading, String reason) {
        if (shouldContinueLoading != lastShouldContinueLoading_) {
            return true;
        }
        if (!reason.equals(lastContinueReason_)) {
            return true;
        }
        // With result and reason unchanged and the last line at 1000 ms, a call at 1400 ms is
        // skipped; one at 1500 ms logs.
        return nowMs - lastContinueLogTimeMs_ >= LOG_INTERVAL_MS;
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs,
                                         long bufferedDurationUs,
                                         float playbackSpeed) {
        boolean shouldContinueLoading = super.shouldContinueLoading(playbackPositionUs,
                bufferedDurationUs, playbackSpeed);
        long bufferedDurationMs = TimeUtil.usToMs(bufferedDurationUs);
        String reason = GetContinueReason(shouldContinueLoading, bufferedDurationMs);
        // A monotonic clock since boot, so wall clock changes cannot distort the interval.
        long nowMs = SystemClock.elapsedRealtime();
        if (ShouldLog(nowMs, shouldContinueLoading, reason)) {
            Log.i(TAG, "loadControl shouldContinueLoading"
                    + " result:" + shouldContinueLoading
                    + " reason:" + reason
                    + " playbackPositionMs:" + TimeUtil.usToMs(playbackPositionUs)
                    + " bufferedDurationMs:" + bufferedDurationMs
                    + " playbackSpeed:" + playbackSpeed
                    + " minBufferMs:" + 50000
                    + " maxBufferMs:" + 50000);
            // Updated only when a line is written, so the interval runs from the last logged call.
            lastShouldContinueLoading_ = shouldContinueLoading;
            lastContinueReason_ = reason;
            lastContinueLogTimeMs_ = nowMs;
        }
        return shouldContinueLoading;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs,
                                       float playbackSpeed,
                                       boolean rebuffering,
                                       long targetLiveOffsetUs) {
        boolean shouldStartPlayback = super.shouldStartPlayback(bufferedDurationUs, playbackSpeed,
                rebuffering, targetLiveOffsetUs);
        // Logged on every call; a target offset equal to that sentinel prints as -1 rather than
        // converted.
        Log.i(TAG, "loadControl shouldStartPlayback"
                + " result:" + shouldStartPlayback
                + " bufferedDurationMs:" + TimeUtil.usToMs(bufferedDurationUs)
                + " playbackSpeed:" + playbackSpeed
                + " rebuffering:" + rebuffering
                + " targetLiveOffsetMs:" + ((targetLiveOffsetUs == -9223372036854775807L) ? -1L : TimeUtil.usToMs(targetLiveOffsetUs)));
        return shouldStartPlayback;
    }
}
