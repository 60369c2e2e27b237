/*
 * Runs a main-thread loop that wakes once a second, adds the policy's vote to a speed level
 * clamped to -1..1, and applies the new speed only when the level changes. Segment transfers come
 * in as internal events from the view. Only .ts URLs with a status code feed the two time windows
 * and the policy. The constructor starts the loop and registers both listeners, and Destroy undoes
 * all three.
 */
package xyz.doikki.norvovia;

import android.os.Handler;
import android.os.Looper;

import xyz.doikki.videoplayer.player.AbstractPlayer;

/**
 * Steps the view's playback speed once a second by what SpeedRatePolicy decides, between 1 - STEP
 * and 1 + STEP. The policy compares the segments' download speed (their bytes over their download
 * time) with the stream's bitrate (their bytes over the window), both in bytes per second over the
 * last WINDOW_MS.
 */
public class SpeedRateController implements AbstractPlayer.InternalEventListener {

    private static final long EVALUATE_INTERVAL_MS = 1000;
    private static final long WINDOW_MS = 10000;
    private static final float STEP = 0.1f;

    private final NorvoViaView view_;
    private final boolean isLive_;
    private final SpeedRatePolicy policy_;
    /**
     * Two windows of the same length are filled together, so their sums cover the same transfers.
     */
    private final TimeWindow tsBytes_ = new TimeWindow(WINDOW_MS);
    private final TimeWindow tsDownloadMs_ = new TimeWindow(WINDOW_MS);
    private final Handler handler_ = new Handler(Looper.getMainLooper());
    private int level_;
    private int speedUpCount_;
    private int speedDownCount_;

    private final Runnable evaluateRunnable_ = new Runnable() {
        @Override
        public void run() {
            long bytes = tsBytes_.GetCurrentReportValue();
            long downloadMs = tsDownloadMs_.GetCurrentReportValue();
            // Example: 4,000,000 bytes fetched in 2000 ms of download time gives 2,000,000 B/s;
            // with no download time the speed is 0.
            long avgSpeed = downloadMs > 0 ? bytes * 1000 / downloadMs : 0;
            // Divided by the full window even when fewer seconds have passed: 1,000,000 bytes
            // after 2 s still counts as 100,000 B/s.
            long avgBitrate = bytes * 1000 / WINDOW_MS;
            int step = policy_.evaluate(avgSpeed, avgBitrate, isLive_);
            if (step > 0) {
                // The counters record every non-zero vote, including votes that the clamp then
                // ignores.
                speedUpCount_++;
            } else if (step < 0) {
                speedDownCount_++;
            }
            // Level -1, 0 or 1 maps to speed 0.9, 1.0 or 1.1; a vote of +1 at level 1 stays at 1.
            int level = Math.max(-1, Math.min(1, level_ + step));
            if (level != level_) {
                level_ = level;
                view_.setSpeed(1f + level * STEP);
            }
            // Reposts itself on each run, so the loop lasts until Destroy removes the callback.
            handler_.postDelayed(this, EVALUATE_INTERVAL_MS);
        }
    };

    public SpeedRateController(NorvoViaView view, boolean isLive) {
        view_ = view;
        isLive_ = isLive;
        policy_ = new SpeedRatePolicy(isLive);
        // The policy also watches the view's play states, so it must be unregistered in Destroy.
        view_.addOnStateChangeListener(policy_);
        view_.addInternalEventListener(this);
        handler_.postDelayed(evaluateRunnable_, EVALUATE_INTERVAL_MS);
    }

    @Override
    public void onHttpSegment(long durationMs, long bytes, int httpCode, String url) {
        // Failed requests that got no HTTP status (code -1) are not counted.
        if (url == null || httpCode < 0) return;
        int q = url.indexOf('?');
        // The query string is removed before the suffix check: "seg-12.ts?t=1" is counted, while
        // playlists such as ".m3u8" are not.
        if (!(q >= 0 ? url.substring(0, q) : url).endsWith(".ts")) return;
        tsBytes_.feed(bytes);
        tsDownloadMs_.feed(durationMs);
        policy_.onNewTs(durationMs);
    }

    @Override
    public void onInternalError(String source, String description) {
    }

    public int getSpeedUpCount() {
        return speedUpCount_;
    }

    public int getSpeedDownCount() {
        return speedDownCount_;
    }

    public void Destroy() {
        handler_.removeCallbacks(evaluateRunnable_);
        view_.removeOnStateChangeListener(policy_);
        view_.removeInternalEventListener(this);
    }
}
