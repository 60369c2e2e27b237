/*
 * Holds one HLS segment fetched over HTTP or from P2P peers: its byte buffer, download state,
 * timings and which peers report having it. Each instance binds a TaskThread to the looper of the
 * thread that constructs it. WriteData posts itself onto that thread and ReadData sends itself
 * there and returns the task's result, so the buffer and state are read and changed on that one
 * thread. A download runs StartDownload, which resets the buffer and notifies the SegmentManager,
 * then WriteData calls until one passes isCompleted, which sets COMPLETED and logs the timings.
 * Readers poll ReadData, which returns 0 while the requested bytes have not arrived yet.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.SendTaskResult;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@AttachTaskThread
public class Segment {
  /**
   * Lifecycle used here: INIT at creation, PENDING only from INIT via SetPending, DOWNLOADING on
   * StartDownload, COMPLETED on a completing write, FAILED when a null chunk is written.
   */
  public enum State {
    INIT,
    PENDING,
    DOWNLOADING,
    COMPLETED,
    FAILED
  }

  /**
   * Free-form text appended as "reason:" to the completion log line in WriteData.
   */
  public String windowReason;

  public static class SegmentInfo {
    public long seq = 0; // Segment序号
    public String url;
    public long relativeStartTimeUs;
    public long duration;
    public long byteRangeLength;
    public long byteRangeOffset;

    public String Dump() {
      return String.format(Locale.US, "segment:%d byteRangeOffset:%d byteRangeLength:%d url:%s"
              + " relativeStart:%s duration:%s", seq, byteRangeOffset, byteRangeLength, url,
          relativeStartTimeUs, duration);
    }
  }

  /**
   * Per-peer availability record stored in remoteSegments_ under the peer's id.
   */
  public class RemoteSegment {
    boolean isCompleted;
    String peerId;
  }

  final long MAX_WRITE_DATE_SIZE = 10L * 1024 * 1024; // 单次写入数据的长度限制
  final long MAX_SEGMENT_DATA_SIZE = 30L * 1024 * 1024; // 单个Segment长度限制
  /**
   * With capacity 0, the first write that grows the buffer jumps to at least 65536 bytes in
   * EnsureCapacity.
   */
  final int INIT_SEGMENT_DATA_SIZE = 0; // 单个Segment初始化时的长度

  SegmentManager segmentManager_;
  SegmentInfo segmentInfo_;

  private TaskThread taskThread_;
  private boolean autoDestroyEntered;
  private boolean autoDestroyed;

  long segmentSeq_;
  byte[] data_ = new byte[0]; // 仅用于下载Segment数据
  int dataWrited_ = 0;

  long createTimestamp_ = System.currentTimeMillis(); // Segment创建时间戳
  // Segment开始下载的时间戳，如果此值为0则表示该Segment还未开始下载
  long downloadTimestamp_ = 0;
  // Segment下载完成的时间戳，如果此值为0则表示该Segment未下载完成
  long completedTimestamp_;
  boolean isDownloadFromHttp_; // 标识该Segment是从服务器站点下载，还是从P2P节点下载

  State state_ = State.INIT; // 标识目前Segment的状态
  Map<String, RemoteSegment> remoteSegments_ = new TreeMap<>(); // 标识远程各个节点Segment的状态

  public Segment() {
    if (taskThread_ == null) {
      taskThread_ = new TaskThread(Looper.myLooper());
    }
  }

  public Segment(SegmentManager segmentManager, SegmentInfo segmentInfo) {
    if (taskThread_ == null) {
      taskThread_ = new TaskThread(Looper.myLooper());
    }

    segmentManager_ = segmentManager;
    segmentInfo_ = segmentInfo;
    segmentSeq_ = segmentInfo.seq;

    Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logI("segment:" + segmentSeq_,
        "created, info:", segmentInfo.Dump());
  }

  public Segment(SegmentManager segmentManager, long segmentSeq) {
    if (taskThread_ == null) {
      taskThread_ = new TaskThread(Looper.myLooper());
    }

    segmentManager_ = segmentManager;
    segmentSeq_ = segmentSeq;

    Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logI(
        "segment:" + segmentSeq_, "created, discover");
  }

  /**
   * Grows by doubling with a 64 KiB floor, or to exactly minCapacity if that is larger; e.g.
   * length 0 and minCapacity 1000 gives 65536, and length 65536 with minCapacity 200000 gives
   * 200000 since doubling only reaches 131072.
   */
  @InCurrentThread
  private void EnsureCapacity(int minCapacity) {
    taskThread_.AssertInCurrentThread();

    int oldCapacity = data_.length;
    if (minCapacity <= oldCapacity) {
      return;
    }
    int newCapacity = Math.max(65536, oldCapacity * 2);
    if (newCapacity < minCapacity) {
      newCapacity = minCapacity;
    }
    data_ = Arrays.copyOf(data_, newCapacity);
  }

  public synchronized void AutoDestroy() {
    if (autoDestroyEntered) {
      return;
    }
    autoDestroyEntered = true;
    if (autoDestroyed) {
      if (taskThread_ != null) {
        taskThread_.AutoDestroy();
      }
      return;
    }
    autoDestroyed = true;
    {
      if (taskThread_ != null) {
        taskThread_.AutoDestroy();
      }
    }
    {
      if (taskThread_ != null) {
        taskThread_.AutoDestroy();
      }
    }
  }

  @InCurrentThread
  public byte[] GetData() {
    taskThread_.AssertInCurrentThread();
    return data_;
  }
  @InCurrentThread
  public int GetDataSize() {
    taskThread_.AssertInCurrentThread();
    return dataWrited_;
  }
  /**
   * Milliseconds from creation to download start; 0 until the segment has completed.
   */
  @InCurrentThread
  public long GetDispatchTime() {
    taskThread_.AssertInCurrentThread();
    if (completedTimestamp_ == 0) {
      return 0;
    }
    return downloadTimestamp_ - createTimestamp_;
  }
  /**
   * Milliseconds from download start to completion; 0 until completed.
   */
  @InCurrentThread
  public long GetDownloadTime() {
    taskThread_.AssertInCurrentThread();
    if (completedTimestamp_ == 0) {
      return 0;
    }
    return completedTimestamp_ - downloadTimestamp_;
  }
  @InCurrentThread
  public Map<String, RemoteSegment> GetRemoteSegments() {
    taskThread_.AssertInCurrentThread();
    return remoteSegments_;
  }
  @InCurrentThread
  public long GetSegmentSeq() {
    taskThread_.AssertInCurrentThread();
    return segmentSeq_;
  }
  @InCurrentThread
  public State GetState() {
    taskThread_.AssertInCurrentThread();
    return state_;
  }
  /**
   * Milliseconds from creation to completion, i.e. dispatch time plus download time; 0 until
   * completed.
   */
  @InCurrentThread
  public long GetTotalTime() {
    taskThread_.AssertInCurrentThread();
    if (completedTimestamp_ == 0) {
      return 0;
    }
    return completedTimestamp_ - createTimestamp_;
  }
  @InCurrentThread
  public boolean IsDownloadFromHttp() {
    taskThread_.AssertInCurrentThread();
    return isDownloadFromHttp_;
  }
  /**
   * Returns -2 when the download failed or position is outside 0..Integer.MAX_VALUE, -1 once
   * completed and position is at or past the written end, 0 when the bytes are not written yet,
   * otherwise the count copied. Called off the task thread, it reruns itself there and maps a null
   * result to 0.
   */
  @SendTaskResult
  public int ReadData(
      long position, final byte[] buffer, final int offset, final int length) {
    if (taskThread_ != null) {
      if (!taskThread_.IsCurrentThread()) {
        Object sendTaskResult =
        taskThread_.SendTask("com.google.android.exoplayer2.source.hls.p2p.Segment.ReadData",
            () -> {
              return ReadData(position, buffer, offset, length);
            });
        if (sendTaskResult == null) {
          return 0;
        }
        return ((Number) sendTaskResult).intValue();
      }
    }
    if (taskThread_ == null) {
      return 0;
    }
    if (!taskThread_.IsCurrentThread()) {
      Object sendTaskResult =
      taskThread_.SendTask("com.google.android.exoplayer2.source.hls.p2p.Segment.ReadData",
          () -> {
            return ReadData(position, buffer, offset, length);
          });
      if (sendTaskResult == null) {
        return 0;
      }
      return ((Number) sendTaskResult).intValue();
    }
    if (state_ == State.FAILED) {
      Logger.logE("segment:" + segmentSeq_, "read failed, segment download failed",
          "type:" + (isDownloadFromHttp_ ? "http" : "p2p"));
      return -2;
    }
    if (position < 0 || position > Integer.MAX_VALUE) {
      Logger.logE("segment:" + segmentSeq_, "read failed", "position:", position,
          "reason:invalidPosition");
      return -2;
    }
    int iPosition = (int)position;
    // End of data is reported only after COMPLETED; before that, a position past the written end
    // just means the bytes are still arriving.
    if (state_ == State.COMPLETED && iPosition >= dataWrited_) {
      return -1;
    }

    if (iPosition >= dataWrited_) {
      return 0;
    }

    // Copies at most what has been written past position; e.g. 5000 bytes written, position 4096
    // and length 8192 copies 904.
    int readSize = Math.min(length, dataWrited_ - iPosition);
    System.arraycopy(data_, iPosition, buffer, offset, readSize);
    return readSize;
  }
  @InCurrentThread
  public void Release() {
    taskThread_.AssertInCurrentThread();
  }
  @InCurrentThread
  public void SetPending() {
    taskThread_.AssertInCurrentThread();
    if (state_ == State.INIT) {
      state_ = State.PENDING;
    }
  }
  /**
   * A repeat peerId updates the existing entry's flag instead of adding a second one; the TreeMap
   * keeps peers in id order.
   */
  @InCurrentThread
  public void SetRemoteSegment(String peerId, boolean isCompleted) {
    taskThread_.AssertInCurrentThread();
    if (!remoteSegments_.containsKey(peerId)) {
      RemoteSegment seg = new RemoteSegment();
      seg.peerId = peerId;
      seg.isCompleted = isCompleted;
      remoteSegments_.put(peerId, seg);
    } else {
      remoteSegments_.get(peerId).isCompleted = isCompleted;
    }
  }
  @InCurrentThread
  public void SetSegmentInfo(SegmentInfo info) {
    taskThread_.AssertInCurrentThread();
    segmentInfo_ = info;
    Logger.logI("segment:" + segmentSeq_, "created, info:", info.Dump());
  }
  /**
   * Replaces the buffer and zeroes the written count, so bytes from an earlier attempt are dropped
   * before the new source writes.
   */
  @InCurrentThread
  public void StartDownload(boolean isDownloadFromHttp) {
    taskThread_.AssertInCurrentThread();
    state_ = State.DOWNLOADING;
    isDownloadFromHttp_ = isDownloadFromHttp;

    downloadTimestamp_ = System.currentTimeMillis();
    data_ = new byte[INIT_SEGMENT_DATA_SIZE];
    dataWrited_ = 0;

    segmentManager_.OnSegmentDownloadStarted(segmentSeq_, isDownloadFromHttp_);
  }
  /**
   * Off the task thread this only posts itself and returns at once, so validation failures are
   * only visible in the log. A null chunk marks the segment FAILED; oversize chunks and bad
   * positions are logged and ignored without changing state.
   */
  @PostTask
  public void WriteData(final byte[] data, final long position, final boolean isCompleted) {
    if (taskThread_ != null) {
      if (!taskThread_.IsCurrentThread()) {
        taskThread_.PostTask(
            "com.google.android.exoplayer2.source.hls.p2p.Segment.WriteData",
            () -> {
              WriteData(data, position, isCompleted);
            });
        return;
      }
    } else {
      return;
    }
    if (taskThread_ != null) {
      if (!taskThread_.IsCurrentThread()) {
        taskThread_.PostTask(
            "com.google.android.exoplayer2.source.hls.p2p.Segment.WriteData",
            () -> {
              WriteData(data, position, isCompleted);
            });
        return;
      }
    } else {
      return;
    }
    if (data == null) {
      state_ = State.FAILED;
      Logger.logE("segment:" + segmentSeq_, " write data failed!");
      return;
    }
    if (data.length > MAX_WRITE_DATE_SIZE) {
      Logger.logE("segment:" + segmentSeq_, " buffersize:", data.length, " > ",
          MAX_WRITE_DATE_SIZE);
      return;
    }
    if (position < 0) {
      Logger.logE("segment:" + segmentSeq_, "write failed", "position:", position,
          "reason:invalidPosition");
      return;
    }
    // Rejects writes whose end would pass 30 MiB; e.g. a 1 MiB chunk at 29.5 MiB ends at 30.5 MiB
    // and is dropped. Passing this check keeps position within int range for the cast below.
    if (position > MAX_SEGMENT_DATA_SIZE - data.length) {
      Logger.logE("segment:" + segmentSeq_, " segmentSize:", dataWrited_ + data.length, " > ",
          MAX_SEGMENT_DATA_SIZE);
      return;
    }
    int writePosition = (int)position;

    if (writePosition + data.length >= data_.length) {
      EnsureCapacity(writePosition + data.length);
    }

    System.arraycopy(data, 0, data_, writePosition, data.length);
    // Taking the maximum lets chunks arrive out of order or overlap without shrinking the readable
    // length.
    dataWrited_ = Math.max(dataWrited_, writePosition + data.length);

    if (isCompleted) {
      // Completion timestamp is what turns the GetTotalTime/GetDispatchTime/GetDownloadTime
      // results from 0 into real values in the log below.
      state_ = State.COMPLETED;
      completedTimestamp_ = System.currentTimeMillis();
      Logger.logI("segment:" + segmentSeq_, " size:" + dataWrited_,
          "totalTime:" + GetTotalTime(), "dispatchTime:" + GetDispatchTime(),
          "downloadTime:" + GetDownloadTime(),
          "type:" + (isDownloadFromHttp_ ? "http" : "p2p"),
          segmentManager_.BuildTrimmedStatString(), "reason:" + windowReason);
    }
  }
}
