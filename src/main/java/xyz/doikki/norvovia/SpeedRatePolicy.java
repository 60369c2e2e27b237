/*
 * Decides, per evaluate call, whether to return 1, -1 or 0 by comparing an average speed against
 * multiples of an average bitrate, unless one of five blocking conditions vetoes the change.
 * Buffering state changes arrive through the BaseVideoView listener methods and become stall start
 * and end events, and durations passed to onNewTs are forwarded too; both go to every condition in
 * conditions_. Each evaluate first ticks all conditions, then checks them in array order, so the
 * first one that blocks supplies the logged reason. A nonzero result is recorded in the
 * adjust-limit window, which can in turn block later evaluations.
 */
package xyz.doikki.norvovia;

import android.os.SystemClock;

import belletor.Logger;

import xyz.doikki.videoplayer.player.BaseVideoView;

public class SpeedRatePolicy implements BaseVideoView.OnStateChangeListener {

    private static final long STALL_WINDOW_MS = 10000;
    private static final long ADJUST_WINDOW_MS = 10000;

    private static final int TS_WINDOW_MIN = 3;
    private static final int TS_WINDOW_MAX = 10;

    private static final long TS_VARIANCE_MAX_MS = 200;
    private static final long STALL_DURATION_MAX_MS = 300;
    private static final int STALL_COUNT_MAX = 2;
    private static final int ADJUST_COUNT_MAX = 3;

    /**
     * Tracks whether the previous evaluation that reached the conditions was blocked, so block and
     * unblock are each logged once per transition.
     */
    private boolean blocked_;
    /**
     * elapsedRealtime at the start of the open stall, or 0 when none is open; repeated
     * onStallStart calls keep the first value.
     */
    private long stallStartElapsed_;
    private final StallCountCondition stallCount_ = new StallCountCondition();
    private final StallDurationCondition stallDuration_ = new StallDurationCondition();
    private final SpeedAdjustLimitCondition speedLimit_ = new SpeedAdjustLimitCondition();
    private final TsVarianceCondition tsVariance_ = new TsVarianceCondition();
    private final LiveOnlyCondition liveOnly_ = new LiveOnlyCondition();
    /**
     * evaluate stops at the first blocking condition in this order, so that condition's reason()
     * is the one logged.
     */
    private final Condition[] conditions_ = {
            stallCount_, stallDuration_, speedLimit_, tsVariance_, liveOnly_
    };

    public interface Condition {
        boolean shouldBlock(long avgSpeed, long avgBitrate, boolean isLiveSource);

        String reason();

        default void onStallStart() {}

        default void onStallEnd(long durationMs) {}

        default void onNewTs(long durationMs) {}

        void tick();
    }

    public SpeedRatePolicy(boolean isLiveSource) {
        // LiveOnlyCondition reads only this flag, not evaluate's isLiveSource argument, so a
        // policy built with false returns 0 from every evaluation.
        liveOnly_.isLive_ = isLiveSource;
    }

    public int evaluate(long avgSpeed, long avgBitrate, boolean isLiveSource) {
        // Ticking comes before the bitrate check, so windows advance even on calls that return
        // early.
        for (Condition c : conditions_) {
            c.tick();
        }

        if (avgBitrate <= 0) return 0;

        for (Condition c : conditions_) {
            if (c.shouldBlock(avgSpeed, avgBitrate, isLiveSource)) {
                if (!blocked_) {
                    Logger.logE("block: " + c.reason());
                    blocked_ = true;
                }
                return 0;
            }
        }

        if (blocked_) {
            Logger.logE("unblock");
            blocked_ = false;
        }

        // Example: avgBitrate 1000 gives thresholds 4000 and 2800, so avgSpeed 5000 returns 1,
        // 2000 returns -1 and 3000 returns 0.
        long upperThreshold = 4L * avgBitrate;
        long lowerThreshold = (long) (avgBitrate * 2.8f);

        // Speed-up and slow-down both apply only when the isLiveSource argument is true.
        if (avgSpeed > upperThreshold && isLiveSource) {
            speedLimit_.record();
            return 1;
        }
        if (avgSpeed < lowerThreshold && isLiveSource) {
            speedLimit_.record();
            return -1;
        }
        return 0;
    }

    public void onNewTs(long durationMs) {
        for (Condition c : conditions_) {
            c.onNewTs(durationMs);
        }
    }

    @Override
    public void onPlayStateChanged(int state) {
        if (state == BaseVideoView.STATE_BUFFERING) {
            onStallStart();
        } else if (state == BaseVideoView.STATE_BUFFERED) {
            onStallEnd();
        }
    }
    @Override
    public void onPlayerStateChanged(int state) {
    }

    public void onStallEnd() {
        // With no open stall this does nothing, so a BUFFERED without a preceding BUFFERING
        // records nothing.
        if (stallStartElapsed_ > 0) {
            long duration = SystemClock.elapsedRealtime() - stallStartElapsed_;
            for (Condition c : conditions_) c.onStallEnd(duration);
            stallStartElapsed_ = 0;
        }
    }

    public void onStallStart() {
        if (stallStartElapsed_ == 0) {
            stallStartElapsed_ = SystemClock.elapsedRealtime();
        }
        // Conditions are notified on every call, even while a stall is already open; all
        // conditions here keep the no-op default.
        for (Condition c : conditions_) c.onStallStart();
    }

    /**
     * Each stall end feeds 1 and each tick feeds 0 into the window; it blocks when the window's
     * report value exceeds STALL_COUNT_MAX.
     */
    public class StallCountCondition implements Condition {

        private final TimeWindow window_ = new TimeWindow(STALL_WINDOW_MS);

        @Override
        public boolean shouldBlock(long avgSpeed, long avgBitrate, boolean isLiveSource) {
            return window_.GetCurrentReportValue() > STALL_COUNT_MAX;
        }

        @Override
        public String reason() {
            return "stallCount=" + window_.GetCurrentReportValue() + " > " + STALL_COUNT_MAX + " in " + STALL_WINDOW_MS + "ms";
        }

        @Override
        public void onStallEnd(long durationMs) {
            window_.feed(1);
        }

        @Override
        public void tick() {
            window_.feed(0);
        }
    }

    /**
     * Same pattern as the stall counter, but each stall end feeds its duration in milliseconds
     * instead of 1.
     */
    public class StallDurationCondition implements Condition {

        private final TimeWindow window_ = new TimeWindow(STALL_WINDOW_MS);

        @Override
        public boolean shouldBlock(long avgSpeed, long avgBitrate, boolean isLiveSource) {
            return window_.GetCurrentReportValue() > STALL_DURATION_MAX_MS;
        }

        @Override
        public String reason() {
            return "stallDuration=" + window_.GetCurrentReportValue() + "ms > "
                    + STALL_DURATION_MAX_MS + "ms in " + STALL_WINDOW_MS + "ms";
        }

        @Override
        public void onStallEnd(long durationMs) {
            window_.feed(durationMs);
        }

        @Override
        public void tick() {
            window_.feed(0);
        }
    }

    /**
     * Blocks at ADJUST_COUNT_MAX (>=, not >), with one entry fed through record for each nonzero
     * evaluate result.
     */
    public class SpeedAdjustLimitCondition implements Condition {

        private final TimeWindow window_ = new TimeWindow(ADJUST_WINDOW_MS);

        @Override
        public boolean shouldBlock(long avgSpeed, long avgBitrate, boolean isLiveSource) {
            return window_.GetCurrentReportValue() >= ADJUST_COUNT_MAX;
        }

        @Override
        public String reason() {
            return "speedAdjust=" + window_.GetCurrentReportValue() + " >= " + ADJUST_COUNT_MAX
                    + " in " + ADJUST_WINDOW_MS + "ms";
        }

        public void record() {
            window_.feed(1);
        }

        @Override
        public void tick() {
            window_.feed(0);
        }
    }

    /**
     * A ring buffer of the last TS_WINDOW_MAX durations; it blocks on their max-minus-min spread
     * rather than on a time window, so tick does nothing.
     */
    public class TsVarianceCondition implements Condition {

        private final long[] durations_ = new long[TS_WINDOW_MAX];
        private int index_;
        private int size_;

        @Override
        public boolean shouldBlock(long avgSpeed, long avgBitrate, boolean isLiveSource) {
            return range() > TS_VARIANCE_MAX_MS;
        }

        @Override
        public String reason() {
            return "tsRange=" + range() + "ms > " + TS_VARIANCE_MAX_MS + "ms in " + size_ + " ts";
        }

        @Override
        public void onNewTs(long durationMs) {
            durations_[index_ % TS_WINDOW_MAX] = durationMs;
            index_++;
            // size_ caps at 10, after which each write overwrites the oldest slot.
            if (size_ < TS_WINDOW_MAX) size_++;
        }

        @Override
        public void tick() {}

        private long range() {
            if (size_ < TS_WINDOW_MIN) return 0;
            // Once the buffer is full, index_ % TS_WINDOW_MAX is the oldest slot; before that,
            // data starts at slot 0. Example: 1000, 1100 and 1250 give a range of 250, above 200,
            // so it blocks; fewer than three samples always give 0.
            int start = size_ < TS_WINDOW_MAX ? 0 : index_ % TS_WINDOW_MAX;
            long max = durations_[start];
            long min = max;
            for (int i = 1; i < size_; i++) {
                long v = durations_[(start + i) % TS_WINDOW_MAX];
                if (v > max) max = v;
                if (v < min) min = v;
            }
            return max - min;
        }
    }

    /**
     * Blocks every evaluation when the policy was built for a non-live source.
     */
    public class LiveOnlyCondition implements Condition {

        private boolean isLive_;

        @Override
        public boolean shouldBlock(long avgSpeed, long avgBitrate, boolean isLiveSource) {
            return !isLive_;
        }

        @Override
        public String reason() {
            return "source isLive=false";
        }

        @Override
        public void tick() {}
    }
}
