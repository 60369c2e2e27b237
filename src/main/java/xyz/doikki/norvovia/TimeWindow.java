package xyz.doikki.norvovia;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Sums values fed over time. feed returns true each time a window of windowMs has closed, whose sum
 * and length getReportValue and getReportWindowMs then give; GetCurrentReportValue is the sum of the
 * values fed within the last windowMs.
 */
public class TimeWindow {

    private final long windowMs_;
    /** Non-zero values fed within the last windowMs, as {elapsedMs, value}. */
    private final ArrayDeque<long[]> samples_ = new ArrayDeque<>();
    private long windowStartMs_ = -1;
    private long windowSum_;
    private long reportValue_;
    private long reportWindowMs_;

    public TimeWindow(long windowMs) {
        windowMs_ = windowMs;
    }

    public boolean feed(long value) {
        long now = SystemClock.elapsedRealtime();
        if (windowStartMs_ < 0) {
            windowStartMs_ = now;
        }
        if (value != 0) {
            samples_.addLast(new long[]{now, value});
        }
        windowSum_ += value;
        if (now - windowStartMs_ < windowMs_) {
            return false;
        }
        reportValue_ = windowSum_;
        reportWindowMs_ = now - windowStartMs_;
        windowSum_ = 0;
        windowStartMs_ = now;
        return true;
    }

    public long getReportValue() {
        return reportValue_;
    }

    public long getReportWindowMs() {
        return reportWindowMs_;
    }

    public long GetCurrentReportValue() {
        long cutoff = SystemClock.elapsedRealtime() - windowMs_;
        while (!samples_.isEmpty() && samples_.peekFirst()[0] <= cutoff) {
            samples_.removeFirst();
        }
        long sum = 0;
        for (long[] sample : samples_) {
            sum += sample[1];
        }
        return sum;
    }
}
