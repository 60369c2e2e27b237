/*
 * Raises an exception event when playback stalls too often or too long within the last minute.
 * BUFFERING and BUFFERED play states, received through a listener registered in the constructor,
 * open and close stalls, and each closed stall becomes a StallRecord. A runnable on the main
 * looper re-evaluates every CHECK_INTERVAL_MS, also counting the open stall, and reschedules
 * itself until Destroy clears the view and removes the callback.
 */
package xyz.doikki.norvovia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.LinkedList;

import belletor.Logger;

import xyz.doikki.videoplayer.player.BaseVideoView;

public class StalledExceptionChecker implements PlayerExceptionChecker {

    private static final long TOTAL_STALL_TIME_THRESHOLD_MS = 8000L; // 累计卡顿8秒
    private static final int STALL_COUNT_THRESHOLD = 6;              // 卡顿次数达6次以上
    private static final long STALL_DURATION_MIN_MS = 1000L;         // 单次卡顿时长至少1秒
    private static final long CHECK_INTERVAL_MS = 1000L;             // 检测间隔1秒
    private static final long WINDOW_MS = 60000L;                   // 滑动窗口60秒
    private static final int REASON_STALLED = 2;

    private PlayerExceptionChecker.Event event_;
    private final Handler handler_ = new Handler(Looper.getMainLooper());
    /**
     * Ordered by start time, since a stall is appended only when it closes and only one can be
     * open at once; cleanupStaleRecords relies on this to prune from the head.
     */
    private final LinkedList<StallRecord> stallRecords_ = new LinkedList<>();
    /**
     * 0 means no open stall; onBufferring keeps the first start if BUFFERING repeats.
     */
    private long bufferingStartElapsed_;
    private final Runnable periodicCheckRunnable_ = new Runnable() {
        @Override
        public void run() {
            checkStall();
            // Rescheduling stops once Destroy has set norvoViaView_ to null.
            if (norvoViaView_ != null) {
                handler_.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public static class StallRecord {
        final long elapsedTimestamp;
        final long durationMs;

        public StallRecord(long elapsedTimestamp, long durationMs) {
            this.elapsedTimestamp = elapsedTimestamp;
            this.durationMs = durationMs;
        }
    }

    private NorvoViaView norvoViaView_;
    private BaseVideoView.OnStateChangeListener listener_;

    public StalledExceptionChecker(NorvoViaView view, boolean isHLS) {
        norvoViaView_ = view;
        handler_.postDelayed(periodicCheckRunnable_, CHECK_INTERVAL_MS);
        listener_ = new BaseVideoView.OnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                if (playState == BaseVideoView.STATE_BUFFERING) {
                    onBufferring();
                } else if (playState == BaseVideoView.STATE_BUFFERED) {
                    onBuffered();
                }
            }

            @Override
            public void onPlayerStateChanged(int playerState) {
            }
        };
        norvoViaView_.addOnStateChangeListener(listener_);
    }

    private void checkStall() {
        long totalStallTime = 0;
        int validStallCount = 0;

        // 累计本次正在进行的卡顿（如果有）
        if (bufferingStartElapsed_ > 0) {
            // The open stall always adds to the total, but counts as a stall only after it has
            // lasted STALL_DURATION_MIN_MS.
            long ongoingStall = SystemClock.elapsedRealtime() - bufferingStartElapsed_;
            if (ongoingStall >= STALL_DURATION_MIN_MS) {
                validStallCount++;
            }
            totalStallTime += ongoingStall;
        }
        cleanupStaleRecords();
        for (StallRecord record : stallRecords_) {
            totalStallTime += record.durationMs;
            if (record.durationMs >= STALL_DURATION_MIN_MS) {
                validStallCount++;
            }
        }
        // Example: an open stall of 3000 ms plus records of 2000, 2500 and 1000 ms total 8500 ms,
        // above 8000, so it fires with count 4. Either test triggers, and the event repeats on
        // every check while it still holds.
        if (validStallCount >= STALL_COUNT_THRESHOLD || totalStallTime > TOTAL_STALL_TIME_THRESHOLD_MS) {
            Logger.logE("player stalled, count:" + validStallCount + " time:" + totalStallTime + "ms");
            if (this.event_ != null) {
                this.event_.OnException(REASON_STALLED, "player stalled, count:" + validStallCount + " time:" + totalStallTime + "ms");
            }
        }
    }

    private void cleanupStaleRecords() {
        // Records are dropped by start time, so a stall that began over 60 s ago is removed even
        // if it ended recently.
        long cutoff = SystemClock.elapsedRealtime() - WINDOW_MS;
        while (!stallRecords_.isEmpty() && stallRecords_.getFirst().elapsedTimestamp < cutoff) {
            stallRecords_.removeFirst();
        }
    }

    private void onBuffered() {
        long start = bufferingStartElapsed_;
        if (start > 0) {
            long duration = SystemClock.elapsedRealtime() - start;
            bufferingStartElapsed_ = 0;
            // The record's timestamp is the stall's start, not its end.
            stallRecords_.addLast(new StallRecord(start, duration));
            cleanupStaleRecords();
        }
    }

    private void onBufferring() {
        if (bufferingStartElapsed_ == 0) {
            bufferingStartElapsed_ = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void Destroy() {
        handler_.removeCallbacks(periodicCheckRunnable_);
        stallRecords_.clear();
        // Clearing norvoViaView_ also stops a check that is already running from posting itself
        // again.
        if (norvoViaView_ != null && listener_ != null) {
            norvoViaView_.removeOnStateChangeListener(listener_);
            listener_ = null;
            norvoViaView_ = null;
        }
    }

    @Override
    public void SetOnEvent(PlayerExceptionChecker.Event event) {
        event_ = event;
    }
}
