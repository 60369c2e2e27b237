/*
 * Watches a NorvoViaView for failed playback and reports failures through the Event set by
 * SetOnEvent. A state listener marks playback as started or reports failure states with the view's
 * error code and message. A main-thread task polls each second and reports a timeout with reason 3
 * while playback has not started after 8 s. Destroy stops both.
 */
package xyz.doikki.norvovia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import belletor.Logger;

import xyz.doikki.videoplayer.player.BaseVideoView;

public class PlayExceptionChecker implements PlayerExceptionChecker {

    /**
     * Reason code passed to OnException for the timeout.
     */
    private static final int REASON_FAULT_STREAM = 3;

    private static final long FAULT_STREAM_TIMEOUT_MS = 8000;
    private static final long CHECK_INTERVAL_MS = 1000;

    private NorvoViaView norvoViaView_;
    private PlayerExceptionChecker.Event event_;
    private BaseVideoView.OnStateChangeListener listener_;
    private boolean isPlaying_ = false;

    /**
     * Bound to the main looper, so the polling runs on the main thread.
     */
    private final Handler handler_ = new Handler(Looper.getMainLooper());
    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not shift the timeout.
     */
    private final long startElapsed_;

    /**
     * Reschedules itself every second until Destroy nulls norvoViaView_. Since 8000 ms is not
     * exceeded at the 8 s check, the first timeout report comes at about 9 s and repeats each
     * second while playback has not started.
     */
    private final Runnable periodicCheckRunnable_ = new Runnable() {
        @Override
        public void run() {
            checkFaultStream();
            if (norvoViaView_ != null) {
                handler_.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public PlayExceptionChecker(NorvoViaView norvoViaView) {
        norvoViaView_ = norvoViaView;
        // The timeout counts from construction, not from when playback is requested.
        startElapsed_ = SystemClock.elapsedRealtime();
        handler_.postDelayed(periodicCheckRunnable_, CHECK_INTERVAL_MS);
        listener_ = new BaseVideoView.OnStateChangeListener() {

            @Override
            public void onPlayerStateChanged(int playerState) {

            }

            @Override
            public void onPlayStateChanged(int playState) {
                // 3 marks playback as started; -1 and 8 are reported as failures
                if (playState == 3) {
                    isPlaying_ = true;
                }
                if ((playState == -1) || (playState == 8)) {
                    Logger.logE("playState :" + playState + " is exception");
                    // event_ is used directly here, so SetOnEvent must be called before a failure
                    // state can arrive.
                    event_.OnException(norvoViaView_.getErrorCode(), norvoViaView_.getErrorMessage());
                }
            }
        };
        norvoViaView_.addOnStateChangeListener(listener_);

    }

    private void checkFaultStream() {
        // The flag is never cleared, so once playback starts no more timeouts are reported,
        // although polling continues until Destroy.
        if (isPlaying_) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - startElapsed_;
        if (elapsed > FAULT_STREAM_TIMEOUT_MS) {
            Logger.logE("playing event timeout, after " + FAULT_STREAM_TIMEOUT_MS + "ms");
            // Before SetOnEvent is called, timeouts are only logged.
            if (event_ != null) {
                event_.OnException(REASON_FAULT_STREAM, "playing event timeout, after " + FAULT_STREAM_TIMEOUT_MS + "ms");
            }
        }
    }


    @Override
    public void Destroy() {
        // Cancels the pending post. Nulling norvoViaView_ below also stops the runnable from
        // rescheduling itself.
        handler_.removeCallbacks(periodicCheckRunnable_);
        if ((norvoViaView_ != null) && (listener_ != null)) {
            norvoViaView_.removeOnStateChangeListener(listener_);
            listener_ = null;
            norvoViaView_ = null;
        }
    }

    @Override
    public void SetOnEvent(Event event) {
        event_ = event;
    }

}
