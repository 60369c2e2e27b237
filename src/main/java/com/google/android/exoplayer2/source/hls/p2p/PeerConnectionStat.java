/*
 * Collects per-peer download statistics for one PeerConnection. A listener registered in the
 * constructor turns RTT updates, segment data, timeouts and close events into samples, and the
 * getters derive bandwidth, average RTT, average segment time, recent success rate, idle time and
 * a failure cooldown from them. Bytes are kept in a 15-second sliding window, outcomes in a queue
 * capped at 20, and segment timing runs from a start event to the next successful result. Times
 * come from SystemClock.elapsedRealtime, and a stored time of zero or less is read as "never
 * happened".
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.SegmentData;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;

public class PeerConnectionStat {

  private static final long BANDWIDTH_WINDOW_MS = 15000;
  private static final long FAILURE_COOLDOWN_MS = 3000;        // 3s 冷却
  private static final int MAX_DOWNLOAD_RESULTS = 20;

  /**
   * Timestamps come from a monotonic clock and are appended in order, so the oldest sample is at
   * the head and trimming can stop at the first sample still inside the window.
   */
  private final Queue<BytesSample> bytesSamples_ = new ArrayDeque<BytesSample>();
  private final Queue<Boolean> downloadResults_ = new ArrayDeque<Boolean>();

  /**
   * Running sum of the bytes in bytesSamples_, updated on every offer and poll so bandwidth needs
   * no rescan.
   */
  private long bytesInWindow_;
  private long rttSumMs_;
  private int rttCount_;
  private long uploadedBytes_;
  private long downloadedBytes_;
  private int downloadCount_;
  private long lastDownloadEndTimeMs_;
  private long lastFailureTimeMs_;
  /**
   * -1 means no segment download is being timed; a start event sets it, and any result or a close
   * resets it.
   */
  private long segmentDownloadStartTimeMs_ = -1;
  private long segmentDownloadTimeSumMs_;
  private long segmentDownloadTimeCount_;
  private final PeerConnection.Listener listener_ = new PeerConnection.Listener() {
    @Override
    public void OnRTTUpdate(long rtt) {
      AddRTT(rtt);
    }

    @Override
    public void OnSegmentData(SegmentData data) {
      // A null or error chunk counts as a failed download. Partial chunks only add bytes, and a
      // success is recorded once a chunk marks the segment completed.
      if (data == null || data.isError) {
        AddDownloadResult(false);
        return;
      }
      AddDownloadBytes(data.size);
      if (data.isCompleted) {
        AddDownloadResult(true);
      }
    }

    @Override
    public void OnSegmentDownloadStarted() {
      segmentDownloadStartTimeMs_ = SystemClock.elapsedRealtime();
    }

    @Override
    public void OnSegmentTimeout(Segment segment) {
      AddDownloadResult(false);
    }

    @Override
    public void OnClose() {
      segmentDownloadStartTimeMs_ = -1;
    }

  };

  public PeerConnectionStat(PeerConnection peerConnection) {
    peerConnection.AddListener(listener_);
  }

  private void TrimBytesSamples(long now) {
    // Drops samples more than 15000 ms older than now; the clamp below keeps the running sum from
    // going under zero.
    while (!bytesSamples_.isEmpty() && now - bytesSamples_.peek().timestampMs > BANDWIDTH_WINDOW_MS) {
      BytesSample sample = bytesSamples_.poll();
      bytesInWindow_ -= sample.bytes;
    }
    if (bytesInWindow_ < 0) {
      bytesInWindow_ = 0;
    }
  }

  public void AddDownloadBytes(int bytes) {
    if (bytes <= 0) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    bytesSamples_.offer(new BytesSample(now, bytes));
    bytesInWindow_ += bytes;
    TrimBytesSamples(now);
  }

  public void AddDownloadResult(boolean success) {
    long now = SystemClock.elapsedRealtime();
    // Only a success with a running timer feeds the average. Failures and timeouts discard the
    // timer, so a later success is not charged with their time.
    if (success && segmentDownloadStartTimeMs_ >= 0) {
      segmentDownloadTimeSumMs_ += now - segmentDownloadStartTimeMs_;
      segmentDownloadTimeCount_ += 1;
    }
    segmentDownloadStartTimeMs_ = -1;

    downloadResults_.offer(success);
    // Keeps only the 20 most recent outcomes for the success rate, while downloadCount_ keeps
    // growing.
    while (downloadResults_.size() > MAX_DOWNLOAD_RESULTS) {
      downloadResults_.poll();
    }
    ++downloadCount_;
    lastDownloadEndTimeMs_ = now;
    if (!success) {
      lastFailureTimeMs_ = now;
    }
  }

  public void AddRTT(long rttMs) {
    if (rttMs <= 0) {
      return;
    }
    rttSumMs_ += rttMs;
    rttCount_ += 1;
  }

  public String Dump() {
    return String.format(Locale.US,
        "uploaded:%d downloaded:%d bandwidth:%d rtt:%d segmentDownloadMs:%d success:%.2f idleMs:%d cooldown:%s new:%s",
        GetUploadedBytes(), GetDownloadedBytes(), GetDownloadBandwidth(), GetAverageRttMs(), GetAverageSegmentDownloadTimeMs(),
        GetSuccessRate(), GetIdleTimeMs(), IsInFailureCooldown(), IsNewPeer());
  }

  public long GetAverageRttMs() {
    if (rttCount_ <= 0) {
      return 0;
    }
    // Truncating integer mean, e.g. samples 120 and 85 give 205 / 2 = 102.
    return rttSumMs_ / rttCount_;
  }

  public long GetAverageSegmentDownloadTimeMs() {
    if (segmentDownloadTimeCount_ == 0) {
      return 0;
    }
    return segmentDownloadTimeSumMs_ / segmentDownloadTimeCount_;
  }

  public long GetDownloadBandwidth() {
    long now = SystemClock.elapsedRealtime();
    TrimBytesSamples(now);
    if (bytesInWindow_ <= 0) {
      return 0;
    }
    // Bytes per second over the full 15 s window, e.g. 300000 bytes in the window give 300000 *
    // 1000 / 15000 = 20000.
    return bytesInWindow_ * 1000 / BANDWIDTH_WINDOW_MS;
  }

  public long GetDownloadedBytes() {
    return downloadedBytes_;
  }

  public long GetIdleTimeMs() {
    if (lastDownloadEndTimeMs_ <= 0) {
      // A peer with no recorded result reports 60000 ms, as if long idle.
      return 60000;
    }
    return SystemClock.elapsedRealtime() - lastDownloadEndTimeMs_;
  }

  public double GetSuccessRate() {
    if (downloadResults_.isEmpty()) {
      // With no outcomes the rate is a neutral 0.5; otherwise, e.g., 15 successes among 20 stored
      // results give 0.75.
      return 0.5;
    }
    int success = 0;
    Iterator<Boolean> iterator = downloadResults_.iterator();
    while (iterator.hasNext()) {
      Boolean result = iterator.next();
      if (Boolean.TRUE.equals(result)) {
        ++success;
      }
    }
    return (double)success / downloadResults_.size();
  }

  public long GetUploadedBytes() {
    return uploadedBytes_;
  }

  public boolean HasRttSamples() {
    return rttCount_ > 0;
  }

  public boolean HasSegmentDownloadTimeSamples() {
    return segmentDownloadTimeCount_ > 0;
  }

  public boolean IsInFailureCooldown() {
    if (lastFailureTimeMs_ <= 0) {
      return false;
    }
    return SystemClock.elapsedRealtime() - lastFailureTimeMs_ < FAILURE_COOLDOWN_MS;
  }

  public boolean IsNewPeer() {
    return downloadCount_ <= 0;
  }

  /**
   * These lifetime totals are separate from the windowed bandwidth bytes and change only through
   * these two methods; the listener does not call them.
   */
  public void RecordDownloadedBytes(int bytes) {
    downloadedBytes_ += bytes;
  }

  public void RecordUploadedBytes(int bytes) {
    uploadedBytes_ += bytes;
  }

  public static final class BytesSample {
    final long timestampMs;
    final int bytes;

    public BytesSample(long timestampMs, int bytes) {
      this.timestampMs = timestampMs;
      this.bytes = bytes;
    }
  }

}
