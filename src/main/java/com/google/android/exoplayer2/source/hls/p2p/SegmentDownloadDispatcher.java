/*
 * Decides, for each HLS media segment, whether to fetch it over HTTP or from a peer connection,
 * starts the matching downloader, and reacts when downloaders close. Segments arrive from a parsed
 * playlist or from broadcast messages. Both paths skip sequence numbers already seen via
 * MarkDispatched, wrap the segment in a DispatchSegment and hand it to Dispatch, which asks
 * SegmentWindowCalcer for a window. Segments left undecided wait in a pending list that a 500 ms
 * timer dispatches again. A failed P2P download falls back to HTTP, and a failed HTTP download is
 * retried a bounded number of times before SegmentManager is told it failed. The collections are
 * used on one TaskThread: entry points either assert they run on it or post or send themselves to
 * it.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.destroy.AutoDestroy;
import com.google.android.exoplayer2.source.hls.p2p.destroy.IAutoDestroyable;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.CreateTaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.SendTaskResult;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import zendelin.ZendeLin;

@AttachTaskThread
public class SegmentDownloadDispatcher implements IAutoDestroyable {

  /**
   * Extra HTTP attempts after a failed HTTP download. Each retry increments httpRetryCount and is
   * allowed only while the count is below 2, so a segment gets at most three HTTP attempts: the
   * first one plus two retries.
   */
  private static final int MAX_HTTP_RETRY_COUNT = 2;
  /**
   * Cap on remembered sequence numbers. Because eviction happens once the size reaches this value,
   * at most 99 are kept.
   */
  private static final long MAX_DISPATCHED_SEGMENT_COUNT = 100L;
  private static final long DISPATCH_PENDING_SEGMENTS_INTERVAL_MS = 500L;

  private TaskThread taskThread_;
  private boolean autoDestroyStarted;
  private boolean autoDestroyed;
  private boolean released_ ;

  /**
   * Live downloaders. A close callback is acted on only if its downloader is still in this set.
   */
  final Set<ISegmentDownloader> segmentDownloaders_;
  /**
   * Maps each segment being downloaded to its DispatchSegment, so a retry or fallback keeps the
   * same retry count and reason string.
   */
  private final Map<Segment, DispatchSegment> downloadingSegments_;
  /**
   * Recently dispatched sequence numbers, kept sorted so the smallest (oldest) can be evicted.
   */
  private final TreeSet<Long> dispatchedSegments_;

  /**
   * Drives OnDispatchPendingSegmentsTimer, first after 500 ms and then every 500 ms. The
   * AutoDestroy method destroys it.
   */
  @AutoDestroy
  @CreateTaskTimer(delayMs = DISPATCH_PENDING_SEGMENTS_INTERVAL_MS,
      intervalMs = DISPATCH_PENDING_SEGMENTS_INTERVAL_MS)
  private TaskTimer dispatchPendingSegmentsTimer_;

  /**
   * Segments whose window came back as DISPATCH. They are kept here until the timer runs them
   * through Dispatch again.
   */
  private final List<DispatchSegment> pendingSegments_;
  /**
   * Written on the task thread in microseconds and read by Dispatch when computing the window. It
   * is declared volatile.
   */
  private volatile long playbackPositionUs_;

  SegmentManager segmentManager_;
  PeerConnectionManager peerConnectionManager_;
  ZendeLin config_;
  final P2PSegmentDownlaoderSelector p2pSegmentDownlaoderSelector_;
  final SegmentWindowCalcer segmentWindowCalcer_;

  /**
   * Builds the task thread, the downloader selector and the window calculator, then starts the
   * pending-segment timer. The calculator is given the selector and the config's
   * randomHttpPercent.
   */
  public SegmentDownloadDispatcher(
      SegmentManager segmentManager, PeerConnectionManager peerConnectionManager,
      ZendeLin config) {
    if (taskThread_ == null) {
      taskThread_ = new TaskThread(Looper.myLooper());
    }
    if (taskThread_ == null) {
      taskThread_ = new TaskThread(Looper.myLooper());
    }
    segmentDownloaders_ = new HashSet<>();
    downloadingSegments_ = new HashMap<>();
    dispatchedSegments_ = new TreeSet<>();
    pendingSegments_ = new LinkedList<>();

    this.segmentManager_ = segmentManager;
    this.peerConnectionManager_ = peerConnectionManager;
    this.config_ = config;
    this.p2pSegmentDownlaoderSelector_ = new P2PSegmentDownlaoderSelector(
        this.config_, this, this.peerConnectionManager_, this.segmentManager_);
    this.segmentWindowCalcer_ = new SegmentWindowCalcer(this.p2pSegmentDownlaoderSelector_,
        this.segmentManager_, this.config_.GetAppNorvoViaConfig().randomHttpPercent);
    if (dispatchPendingSegmentsTimer_ == null) {
      dispatchPendingSegmentsTimer_ = taskThread_.CreateTimer(() -> OnDispatchPendingSegmentsTimer());
      if (dispatchPendingSegmentsTimer_ != null) {
        dispatchPendingSegmentsTimer_.Start(DISPATCH_PENDING_SEGMENTS_INTERVAL_MS,
            DISPATCH_PENDING_SEGMENTS_INTERVAL_MS);
      }
    }
    if (dispatchPendingSegmentsTimer_ == null) {
      dispatchPendingSegmentsTimer_ = taskThread_.CreateTimer(() -> OnDispatchPendingSegmentsTimer());
      if (dispatchPendingSegmentsTimer_ != null) {
        dispatchPendingSegmentsTimer_.Start(DISPATCH_PENDING_SEGMENTS_INTERVAL_MS,
            DISPATCH_PENDING_SEGMENTS_INTERVAL_MS);
      }
    }
  }

  /**
   * SegmentWindowCalcer fills in window, windowReason and, for P2P, p2pPeerConnection before the
   * switch reads them. A re-dispatched pending segment is recalculated with the current playback
   * position.
   */
  @InCurrentThread
  private void Dispatch(DispatchSegment dispatchSegment) {
    taskThread_.AssertInCurrentThread();
    taskThread_.AssertInCurrentThread();
    segmentWindowCalcer_.CalcWindow(dispatchSegment, playbackPositionUs_);
    dispatchSegment.segment.windowReason = dispatchSegment.windowReason;
    ISegmentDownloader downloader = null;
    switch (dispatchSegment.window) {
      case HTTP:
        downloader = new HttpSegmentDownloader(this, segmentManager_, dispatchSegment.segment, false);
        break;
      case P2P:
        downloader = new P2PSegmentDownloader(this, segmentManager_, dispatchSegment.p2pPeerConnection,
            dispatchSegment.segment);
        break;
      case DISPATCH:
        // Not decided yet; retried by the pending segments timer.
        dispatchSegment.segment.SetPending();
        pendingSegments_.add(dispatchSegment);
        break;
      default:
        break;
    }
    // The segment is registered in both collections before Start, so a close callback can find its
    // DispatchSegment and is not dropped as unknown.
    if (downloader != null) {
      downloadingSegments_.put(dispatchSegment.segment, dispatchSegment);
      segmentDownloaders_.add(downloader);
      downloader.Start();
    }
  }

  /** Returns false if the sequence number was already dispatched; keeps only the most recent ones. */
  @InCurrentThread
  private boolean MarkDispatched(long segmentSeq) {
    taskThread_.AssertInCurrentThread();
    taskThread_.AssertInCurrentThread();
    if (dispatchedSegments_.contains(segmentSeq)) {
      return false;
    }
    dispatchedSegments_.add(segmentSeq);
    if (dispatchedSegments_.size() >= MAX_DISPATCHED_SEGMENT_COUNT) {
      dispatchedSegments_.pollFirst();
    }
    return true;
  }

  @InCurrentThread
  private void OnDispatchPendingSegmentsTimer() {
    taskThread_.AssertInCurrentThread();
    taskThread_.AssertInCurrentThread();
    if (!pendingSegments_.isEmpty()) {
      List<DispatchSegment> dispatchSegments = new LinkedList<>(pendingSegments_);
      pendingSegments_.clear();
      for (DispatchSegment dispatchSegment : dispatchSegments) {
        Dispatch(dispatchSegment);
      }
    }
  }

  @Override
  public synchronized void AutoDestroy() {
    if (autoDestroyStarted) {
      return;
    }
    autoDestroyStarted = true;
    if (autoDestroyed) {
      if (dispatchPendingSegmentsTimer_ != null) dispatchPendingSegmentsTimer_.AutoDestroy();
      if(taskThread_!=null)taskThread_.AutoDestroy();
      return;
    }
    autoDestroyed = true;
    if (dispatchPendingSegmentsTimer_ != null) dispatchPendingSegmentsTimer_.AutoDestroy();
    if(taskThread_!=null)taskThread_.AutoDestroy();
    {
      if (dispatchPendingSegmentsTimer_ != null) dispatchPendingSegmentsTimer_.AutoDestroy();
    }
    {
     if(taskThread_!=null)taskThread_.AutoDestroy();
    }
  }

  @InCurrentThread
  public void DispatchBroadcastMessageSegment(List<Segment> broadcastMessageSegments) {
    taskThread_.AssertInCurrentThread();
    taskThread_.AssertInCurrentThread();
    for (Segment segment : broadcastMessageSegments) {
      Segment.SegmentInfo segmentInfo = segment.segmentInfo_;
      // Duplicates, whether from earlier broadcasts or from the playlist, are skipped because both
      // paths share dispatchedSegments_.
      if (!MarkDispatched(segmentInfo.seq)) {
        continue;
      }
      DispatchSegment dispatchSegment = new DispatchSegment();
      dispatchSegment.uri = Uri.parse(segmentInfo.url);
      dispatchSegment.startTimeUs = segmentInfo.relativeStartTimeUs;
      dispatchSegment.endTimeUs = dispatchSegment.startTimeUs + segmentInfo.duration;
      dispatchSegment.byteRangeOffset = segmentInfo.byteRangeOffset;
      dispatchSegment.byteRangeLength = segmentInfo.byteRangeLength;
      dispatchSegment.segment = segment;
      Dispatch(dispatchSegment);
    }
  }

  /**
   * Runs the pending-segment pass at once instead of waiting for the timer. It must be called on
   * the task thread, since the pass asserts that.
   */
  public void DispatchPendingSegments() {
    OnDispatchPendingSegmentsTimer();
  }

  @PostTask
  public void DispatchPlaylist(List<HlsSegment> segments, long baseStartTimeUs) {
    if (taskThread_ != null) {
    } else {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.DispatchPlaylist", () -> DispatchPlaylist(segments, baseStartTimeUs));
      return;
    }
    if (taskThread_ != null) {
    } else {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.DispatchPlaylist", () -> DispatchPlaylist(segments, baseStartTimeUs));
      return;
    }
    for (HlsSegment hlsSegment : segments) {
      // hasGapTag is checked first, so a gap segment is skipped without using up its sequence
      // number in dispatchedSegments_.
      if (hlsSegment.hasGapTag || !MarkDispatched(hlsSegment.mediaSequence)) {
        continue;
      }
      DispatchSegment dispatchSegment = new DispatchSegment();
      dispatchSegment.uri = hlsSegment.uri;
      // -9223372036854775807L is the unset time value (C.TIME_UNSET).
      dispatchSegment.startTimeUs =
          hlsSegment.relativeStartTimeUs == -9223372036854775807L
              ? hlsSegment.startTimeUs
              : hlsSegment.relativeStartTimeUs + baseStartTimeUs;
      dispatchSegment.endTimeUs = dispatchSegment.startTimeUs + hlsSegment.durationUs;
      dispatchSegment.byteRangeOffset = hlsSegment.byteRangeOffset;
      dispatchSegment.byteRangeLength = hlsSegment.byteRangeLength;
      Segment.SegmentInfo  segmentInfo = new Segment.SegmentInfo();
      segmentInfo.seq = hlsSegment.mediaSequence;
      segmentInfo.url = hlsSegment.uri.toString();
      segmentInfo.byteRangeOffset = hlsSegment.byteRangeOffset;
      segmentInfo.byteRangeLength = hlsSegment.byteRangeLength;
      segmentInfo.relativeStartTimeUs = hlsSegment.relativeStartTimeUs;
      segmentInfo.duration = hlsSegment.durationUs;
      // Unlike broadcast segments, playlist segments get a new Segment from SegmentManager, built
      // from the SegmentInfo filled in above.
      dispatchSegment.segment = segmentManager_.CreateSegment(segmentInfo);
      Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.DispatchPlaylist:124",HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.DispatchPlaylist:124",new Object[]{"new segment:" + hlsSegment.mediaSequence})));
      Dispatch(dispatchSegment);
    }
  }

  @SendTaskResult
  public Segment FindSegment(HlsSegment hlsSegment) {
    if (taskThread_ != null) {
    } else {
      return null;
    }
    if (!taskThread_.IsCurrentThread()) {
      return taskThread_.SendTask("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.FindSegment", () -> FindSegment(hlsSegment));
    }
    if (taskThread_ != null) {
    } else {
      return null;
    }
    if (!taskThread_.IsCurrentThread()) {
      return taskThread_.SendTask("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.FindSegment", () -> FindSegment(hlsSegment));
    }
    return segmentManager_.FindSegment(hlsSegment.mediaSequence);
  }

  @InCurrentThread
  public int GetP2PDownloaderCount() {
    taskThread_.AssertInCurrentThread();
    taskThread_.AssertInCurrentThread();
    int p2pDownloaderCount = 0;
    for (ISegmentDownloader segmentDownloader : segmentDownloaders_) {
      if (segmentDownloader instanceof P2PSegmentDownloader) {
        p2pDownloaderCount++;
      }
    }
    return p2pDownloaderCount;
  }

  @PostTask
  public void OnSegemntDownloaderClosed(
      ISegmentDownloader downloader, Segment segment, boolean success) {
    if (taskThread_ != null) {
    } else {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.OnSegemntDownloaderClosed", () -> OnSegemntDownloaderClosed(downloader, segment, success));
      return;
    }
    if (taskThread_ != null) {
    } else {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.OnSegemntDownloaderClosed", () -> OnSegemntDownloaderClosed(downloader, segment, success));
      return;
    }
    // After Release, and for downloaders not in the set (already handled or never registered), the
    // callback does nothing. This stops cancelled downloads from starting new ones.
    if (released_ || !segmentDownloaders_.remove(downloader)) {
      return;
    }
    segmentManager_.OnSegmentDownloadClosed(segment);
    if (success) {
      downloadingSegments_.remove(segment);
      return;
    }
    // The P2P fallback does not increment httpRetryCount, so the HTTP download that follows still
    // has both retries available.
    if (downloader instanceof P2PSegmentDownloader) {
      // P2P download failed: fall back to HTTP.
      DispatchSegment dispatchSegment = downloadingSegments_.get(segment);
      dispatchSegment.window = SegmentWindow.HTTP;
      dispatchSegment.AddWindowReason("pff");
      Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.OnSegemntDownloaderClosed:237",
          Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.OnSegemntDownloaderClosed:237",
              new Object[]{"segment:" + segment.segmentSeq_, "download failed, p2p fallback to http", "windowReason:", dispatchSegment.windowReason})));
      segment.windowReason = dispatchSegment.windowReason;
      // The fallback passes false as the last argument, the same as a first HTTP attempt, while
      // retries further down pass true.
      ISegmentDownloader httpDownloader = new HttpSegmentDownloader(
          this, segmentManager_, segment, false);
      segmentDownloaders_.add(httpDownloader);
      httpDownloader.Start();
      return;
    }
    if (downloader instanceof HttpSegmentDownloader) {
      DispatchSegment dispatchSegment = downloadingSegments_.get(segment);
      // With MAX_HTTP_RETRY_COUNT 2, the counts 0 and 1 allow a retry. Once the count reaches 2,
      // the next failure drops the segment and reports it to SegmentManager as failed.
      if (dispatchSegment != null && dispatchSegment.httpRetryCount < MAX_HTTP_RETRY_COUNT) {
        dispatchSegment.httpRetryCount++;
        dispatchSegment.AddWindowReason("hr");
        Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.OnSegemntDownloaderClosed:247",
            Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.OnSegemntDownloaderClosed:247",
                new Object[]{"segment:" + segment.segmentSeq_, "http download failed, retry:",
                    dispatchSegment.httpRetryCount, "maxRetries:",
                    MAX_HTTP_RETRY_COUNT, "windowReason:", dispatchSegment.windowReason})));
        segment.windowReason = dispatchSegment.windowReason;
        ISegmentDownloader httpDownloader = new HttpSegmentDownloader(
            this, segmentManager_, segment, true);
        segmentDownloaders_.add(httpDownloader);
        httpDownloader.Start();
        return;
      }
      downloadingSegments_.remove(segment);
      Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.OnSegemntDownloaderClosed:255",
          Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.OnSegemntDownloaderClosed:255",
              new Object[]{"segment:" + segment.segmentSeq_, "http download failed, retries exhausted"})));
      segmentManager_.OnSegmentDownloadFailed(segment.segmentSeq_);
    }
  }

  @InCurrentThread
  public void Release() {
    taskThread_.AssertInCurrentThread();
    taskThread_.AssertInCurrentThread();
    released_ = true;
    for (ISegmentDownloader downloader : new ArrayList<>(segmentDownloaders_)) {
      downloader.Cancel();
    }
    segmentDownloaders_.clear();
    downloadingSegments_.clear();
    AutoDestroy();
  }

  @PostTask
  public void UpdatePlaybackPosition(long playbackPositionMs) {
    if (taskThread_ != null) {
    } else {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.UpdatePlaybackPosition", () -> UpdatePlaybackPosition(playbackPositionMs));
      return;
    }
    if (taskThread_ != null) {
    } else {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.SegmentDownloadDispatcher.UpdatePlaybackPosition", () -> UpdatePlaybackPosition(playbackPositionMs));
      return;
    }
    this.playbackPositionUs_ = playbackPositionMs * 1000L;
  }

  /**
   * Per-segment dispatch state shared by Dispatch and the close callback: the chosen window, the
   * peer connection used for P2P, the HTTP retry count and a compact history of reasons.
   */
  public static class DispatchSegment {
    Segment segment;
    Uri uri;
    long startTimeUs;
    long endTimeUs;
    long byteRangeOffset;
    long byteRangeLength;
    PeerConnection p2pPeerConnection;
    /**
     * DISPATCH means no decision has been made yet. If the window calculation leaves it this way,
     * Dispatch queues the segment as pending.
     */
    SegmentWindow window = SegmentWindow.DISPATCH;
    int httpRetryCount;
    private String windowReason = "";
    private String lastWindowReason;
    private int lastWindowReasonStart;
    private int lastWindowReasonCount;

    /** Appends a reason; repeats of the last reason are collapsed into "reason[count]". */
    public void AddWindowReason(String windowReason) {
      if (windowReason.equals(lastWindowReason)) {
        lastWindowReasonCount++;
        this.windowReason = this.windowReason.substring(0, lastWindowReasonStart) +
            windowReason + "[" + lastWindowReasonCount + "]";
      } else {
        this.windowReason += (this.windowReason.isEmpty() ? "" : ",");
        this.lastWindowReasonStart = this.windowReason.length();
        this.windowReason += windowReason;
        this.lastWindowReason = windowReason;
        this.lastWindowReasonCount = 1;
      }
    }
  }
}
