/*
 * Runs WebRTC callback bodies so that no Throwable escapes into the caller. A failure is logged
 * and kept as a pending error, which takePendingError later hands over once. safeSdpObserver wraps
 * each of the four SdpObserver callbacks through run, labeled with the prefix and the method name,
 * such as "offer.onSetSuccess".
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.p2p.Logger;

import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class WebRTCGuard {
  /**
   * Holds only the first unclaimed failure; later failures are logged but not stored until this is
   * taken.
   */
  private static final AtomicReference<RuntimeException> pendingError_ = new AtomicReference<>();

  private WebRTCGuard() {
  }

  public static void run(String callback, Runnable action) {
    try {
      action.run();
    } catch (Throwable e) {
      try {
        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCGuard.run:61",
            Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCGuard.run:61", "invalid exception.", "callback:" + callback, "error:" + e.getClass().getName(), "msg:" + e.getMessage())));
        // compareAndSet with null keeps the earliest error and does not overwrite one that has not
        // been collected.
        pendingError_.compareAndSet(null, new RuntimeException("webrtc callback failed: " + callback, e));
      } catch (Throwable logFailed) {
        // If logging itself throws, the compareAndSet above is skipped, so that failure never
        // becomes a pending error.
        Log.e("default", "should not happend:" + callback + " e:" + logFailed + " orig:" + e);
      }
    }
  }

  public static SdpObserver safeSdpObserver(String prefix, SdpObserver observer) {
    return new SdpObserver() {
      @Override
      public void onCreateSuccess(SessionDescription sessionDescription) {
        run(prefix + ".onCreateSuccess", () -> observer.onCreateSuccess(sessionDescription));
      }

      @Override
      public void onSetSuccess() {
        run(prefix + ".onSetSuccess", observer::onSetSuccess);
      }

      @Override
      public void onCreateFailure(String error) {
        run(prefix + ".onCreateFailure", () -> observer.onCreateFailure(error));
      }

      @Override
      public void onSetFailure(String error) {
        run(prefix + ".onSetFailure", () -> observer.onSetFailure(error));
      }
    };
  }

  @Nullable
  public static RuntimeException takePendingError() {
    // getAndSet clears the slot, so each stored error is returned once; null means nothing has
    // failed since the last call.
    return pendingError_.getAndSet(null);
  }
}
