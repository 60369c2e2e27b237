/*
 * Wraps one WebRTC link to a remote peer and turns its raw byte callbacks into typed segment
 * messages. Buffers and events from the WebRTCConnection listener are moved onto the owning
 * TaskThread, decoded by type in OnMessage and dispatched to handlers for broadcasts, requests,
 * data, ping and pong. An upload to the peer is held in one PendingSegmentSend and pushed in
 * rounds of at most four chunks; a round resumes on OnCanSendMore or from a reposted task. A ping
 * timer measures round trips and closes the connection once no valid message has arrived for over
 * seven seconds. Close unregisters the peer from PeerConnectionManager, notifies listeners and
 * releases the link.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.hls.p2p.HlsP2PLogger;
import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.PeerConnectionStat;
import com.google.android.exoplayer2.source.hls.p2p.Segment;
import com.google.android.exoplayer2.source.hls.p2p.SegmentManager;
import com.google.android.exoplayer2.source.hls.p2p.destroy.AutoDestroy;
import com.google.android.exoplayer2.source.hls.p2p.destroy.IAutoDestroyable;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.CreateTaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InjectCurrentTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.PeerConnectionCloseOnSegmentData;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.PeerConnectionCloseOnSegmentRequest;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.PeerConnectionSlowSend;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条与对端建立的 WebRTC 连接：
 * 上层主要与它面向“分片目录、分片请求、分片数据”进行交互；
 * 底层则通过 {@link WebRTCConnection} 与 {@link MessageBuffer} 完成真实的
 * “收发包 + 收包后的拆包/反序列化”。
 */
@AttachTaskThread
public class PeerConnection implements IAutoDestroyable {
  /**
   * First delay and period of the ping timer; each tick also runs the data timeout check. With
   * data last seen at creation, ticks fall at 3000, 6000 and 9000 ms, and the 9000 ms tick is the
   * first where the silence exceeds PEER_DATA_TIMEOUT_MS, so it closes the connection.
   */
  private static final long PING_INTERVAL_MS = 3 * 1000L;

  private static final long HEARTBEAT_TIMER_INTERVAL_MS = 1 * 1000L;
  /**
   * Caps the SegmentData chunks sent in one ContinueSendSegmentData call; once four are sent and
   * bytes remain, the rest is sent from a new task posted to the task thread instead of within the
   * same call.
   */
  private static final int MAX_SEGMENT_CHUNKS_PER_ROUND = 4;
  /**
   * Minimum gap between two records from LogSendSegmentStateIfNeeded; a call within 500 ms of the
   * last written record is dropped, not deferred.
   */
  private static final long SEND_SEGMENT_STATE_LOG_INTERVAL_MS = 500L;

  /**
   * Close removes this connection from the manager by peer id, and ClosePeerConnectionForXLabel
   * asks it whether this instance is still the one registered.
   */
  private final PeerConnectionManager peerConnectionManager_;

  /**
   * Receives the peer's segment broadcasts and supplies the completed segments served in answer to
   * incoming requests.
   */
  private final SegmentManager segmentManager_;
  /**
   * Called in insertion order. OnSegmentData and Close iterate copies, so a listener may remove
   * itself inside those callbacks; the other notifications iterate the live list.
   */
  private final List<Listener> listeners_; // 监听对应

  /**
   * Read once from the connection in the constructor and never cleared, so logs and the manager
   * removal in Close still have it after the link is released.
   */
  String peerId_;
  /**
   * Nulled by OnClosed and Close; every user checks for null, and a null value makes SendMessage
   * report failure and uploads abort.
   */
  private WebRTCConnection webRTCConnection_; // 底层连接与包读写器
  @InjectCurrentTaskThread
  private TaskThread taskThread_;

  /**
   * Created in the constructor when still null and pointed at pingTimerCallback; Close stops it
   * and nulls the field so no further ticks reach OnPingTimer.
   */
  @AutoDestroy
  @CreateTaskTimer(delayMs = PING_INTERVAL_MS, intervalMs = PING_INTERVAL_MS)
  private TaskTimer pingTimer_;

  /**
   * Fed by the upload and download byte callbacks, read field by field in BuildTrackerSnapshot and
   * handed out through GetStat.
   */
  PeerConnectionStat peerConnectionStat_; // 对端质量统计
  private final Handler pingHandler_;
  /**
   * Pre-incremented before each ping, so the first ping carries id 1 and ids rise by one per tick.
   */
  private long nextPingId_;
  /**
   * Test-label helpers, each created lazily only while its label is open and then reused; the two
   * close helpers are cancelled in Close.
   */
  private PeerConnectionCloseOnSegmentData closeOnSegmentData_;
  private PeerConnectionCloseOnSegmentRequest closeOnSegmentRequest_;
  private PeerConnectionSlowSend slowSend_;
  /**
   * The single upload in progress, or null when none; cleared by FinishPendingSegmentSend and by
   * Close without a completion message.
   */
  private PendingSegmentSend pendingSegmentSend_;
  /**
   * requestId of the incoming request being served. While non-null, OnRequestSegment drops any
   * further request; it is cleared when the upload finishes, by the slow-send listener for a
   * matching id, or by Close.
   */
  private volatile Long sendSegmentRequestId_;

  /**
   * While non-null, RequestSegment refuses a second request and incoming SegmentData is accepted;
   * a chunk flagged isCompleted resets it to null in OnSegmentData.
   */
  private Long requestSegmentId_; // 当前是否有下载请求在进行中

  /**
   * Guard flags for AutoDestroy; once autoDestroyStarted is set, every later call returns at its
   * first check.
   */
  private boolean autoDestroyStarted;
  private boolean autoDestroyed;

  // 收到任意消息时更新，用于判断对端数据超时。
  private long lastReceivedDataTimeMs_;
  /**
   * Starts at zero, so the first send-state record is written as soon as uptime exceeds the 500 ms
   * interval.
   */
  private long lastSendSegmentStateLogTimeMs_;

  /**
   * Dispatch of one incoming message is logged by LogSlowMessage only when it takes strictly
   * longer than 200 ms; exactly 200 ms is not logged.
   */
  private static final long SLOW_MESSAGE_THRESHOLD_MS = 200L;
  /**
   * Same strict limit for single steps: packing, byte conversion, the connection send, chunk
   * copies and a whole upload round.
   */
  private static final long SLOW_FUNCTION_THRESHOLD_MS = 200L;
  /**
   * OnPingTimer closes the connection when more than 7000 ms have passed since the last fully
   * decoded message.
   */
  private static final long PEER_DATA_TIMEOUT_MS = 7 * 1000L;

  /**
   * 某个分片的一次完整发送任务。
   * 会把整段分片数据拆成多个 SegmentData，逐块发送。
   */
  public static final class PendingSegmentSend {
    /**
     * Copied from the request, so every chunk of this upload echoes the requester's segment number
     * and request id.
     */
    final long segmentSeq; // 请求的分片
    final long requestId; // 此次下载的id
    final byte[] segmentBytes; // 正在发送分片的内容
    /**
     * Only the first totalSize bytes of segmentBytes are ever copied out; bytes past it are never
     * sent.
     */
    final int totalSize; // 需要发送的分片大小
    /**
     * Upper bound for each chunk's size; OnRequestSegment passes 65471 on both send paths.
     */
    final int maxPayloadSize; // 单条消息的最大数据大小
    /**
     * Starts at the clamped request offset and advances by each sent chunk's size; reaching
     * totalSize means all data has gone out.
     */
    int nextOffset; // 下一次发送的偏移量

    public PendingSegmentSend(SegmentRequest request, byte[] data, int dataSize, int maxPayloadSize) {
      this.segmentSeq = request.segmentSeq;
      this.requestId = request.requestId;
      this.segmentBytes = data;
      this.totalSize = dataSize;
      this.maxPayloadSize = maxPayloadSize;
      // Clamps the requested offset into 0..dataSize, so the int cast cannot overflow: with
      // dataSize 1000, offset -5 gives 0 and offset 1500 gives 1000, which makes the first round
      // send only the empty completion message.
      this.nextOffset = (int) Math.min(Math.max(0L, request.offset), Math.max(0L, (long) dataSize));
    }
  }

  /**
   * Each callback is fired from a task-thread method of this class: timeouts by
   * OnSegmentDownloadTimeout, start by RequestSegment, RTT by OnPongMessage, data by OnSegmentData
   * and close by Close.
   */
  public interface Listener {
    /**
     * 指定分片发生超时
     */
    void OnSegmentTimeout(Segment segment);

    /**
     * Fired by RequestSegment only after the request was handed to the connection successfully.
     */
    default void OnSegmentDownloadStarted() { // 下载开始的回调
    }
    /**
     * Receives the time between the local ping's creation and the arrival of its echoed pong.
     */
    void OnRTTUpdate(long rttMs);

    /**
     * @param segmentData 对应的分片数据
     */
    void OnSegmentData(SegmentData segmentData);

    /**
     * 连接被关闭
     */
    void OnClose();
  }

  public PeerConnection(
      PeerConnectionManager peerConnectionManager,
      SegmentManager segmentManager,
      WebRTCConnection webRTCConnection) {
    // Falls back to the Looper of the thread running the constructor; Looper.myLooper() returns
    // null on a thread that has no Looper.
    if (taskThread_ == null) {
      taskThread_ = new TaskThread(Looper.myLooper());
    }

    this.listeners_ = new ArrayList<>();
    pingHandler_ = new Handler(Looper.getMainLooper());
    // Starts the data timeout clock at creation, so a peer that never sends a valid message is
    // closed on the first tick more than 7 s later.
    lastReceivedDataTimeMs_ = SystemClock.elapsedRealtime();
    this.requestSegmentId_ = null;
    this.sendSegmentRequestId_ = null;

    this.peerConnectionManager_ = peerConnectionManager;
    this.segmentManager_ = segmentManager;
    this.webRTCConnection_ = webRTCConnection;
    // Cached eagerly because webRTCConnection_ is nulled on close while the id is still needed
    // afterwards.
    this.peerId_ = webRTCConnection.GetPeerId();
    // Each callback forwards to a method of this class that reposts itself onto the task thread
    // when it is not already running there.
    this.webRTCConnection_.SetListener(new WebRTCConnection.Listener() {
      @Override
      public void OnClosed() {
        // Captured before OnClosed because, when already on the task thread, OnClosed nulls
        // webRTCConnection_ before returning; the local copy keeps Release aimed at this
        // connection.
        final WebRTCConnection webRTCConnection = webRTCConnection_;
        PeerConnection.this.OnClosed();
        webRTCConnection.Release();
      }

      @Override
      public void OnCanSendMore() {
        PeerConnection.this.OnCanSendMore();
      }

      @Override
      public void OnDownloadedBytes(int bytes) {
        PeerConnection.this.OnDownloadedBytes(bytes);
      }

      @Override
      public void OnUploadedBytes(int bytes) {
        PeerConnection.this.OnUploadedBytes(bytes);
      }

      @Override
      public void OnMessage(final byte[] buffer) {
        PeerConnection.this.OnMessage(buffer);
      }
    });

    peerConnectionStat_ = new PeerConnectionStat(this);
    // The timer is only created when the field is still null; it first fires after
    // PING_INTERVAL_MS and then every PING_INTERVAL_MS.
    if (pingTimer_ == null) {
      pingTimer_ = taskThread_.CreateTimer(this::pingTimerCallback);
      if (pingTimer_ != null) {
        pingTimer_.Start(PING_INTERVAL_MS, PING_INTERVAL_MS);
      }
    }
  }

  /**
   * 尝试向对端发起分片请求，同一时间只允许一个请求。
   *
   * @param segmentSeq 请求的分片
   * @param offset 请求的起始偏移量
   * @return 请求是否发送成功
   */
  @InCurrentThread
  public boolean RequestSegment(long segmentSeq, long offset) {
    // Only one outgoing download may exist per connection; this returns false instead of queueing
    // a second one.
    taskThread_.AssertInCurrentThread();

    // 已经有一个请求，等待传输
    if (requestSegmentId_ != null) {
      return false;
    }

    // Marked active before sending and reset below if the send fails, so a failed attempt leaves
    // IsCanDownload true and fires no start callback.
    requestSegmentId_ = 1L;
    boolean requestSend =
        SendMessage(new SegmentRequest(segmentSeq, requestSegmentId_, offset));

    // 下载请求发送失败
    if (!requestSend) {
      requestSegmentId_ = null;
      return false;
    }

    // Listeners hear of the start only after the request has been accepted by SendMessage.
    for (Listener listener : listeners_) {
      listener.OnSegmentDownloadStarted();
    }

    return true;
  }

  @Override
  public synchronized void AutoDestroy() {
    // Synchronized with a started flag, so only the first call reaches the teardown of the timer
    // and task thread.
    if (autoDestroyStarted) {
      return;
    }
    autoDestroyStarted = true;

    if (autoDestroyed) {
      if (pingTimer_ != null) {
        pingTimer_.AutoDestroy();
      }
      if (taskThread_ != null) {
        taskThread_.AutoDestroy();
      }
      return;
    }

    autoDestroyed = true;
    // 销毁定时器与任务线程
    if (pingTimer_ != null) {
      pingTimer_.AutoDestroy();
    }
    if (taskThread_ != null) {
      taskThread_.AutoDestroy();
    }

    if (pingTimer_ != null) {
      pingTimer_.AutoDestroy();
    }
    if (taskThread_ != null) {
      taskThread_.AutoDestroy();
    }
  }

  @InCurrentThread
  public JSONObject BuildTrackerSnapshot() throws JSONException {
    taskThread_.AssertInCurrentThread();

    // A missing or unopened link yields null instead of a partial object, so callers must skip
    // such peers.
    if (webRTCConnection_ == null || !webRTCConnection_.IsOpen()) {
      return null;
    }

    JSONObject root = new JSONObject();
    webRTCConnection_.GetConnectionId();
    root.put("pid", peerId_);
    root.put("dir",
             webRTCConnection_.GetDirection() == WebRTCConnection.Direction.INCOMING ? "in" : "out");
    // Always "connected", because closed or unopened links returned null above.
    root.put("st", "connected");

    WebRTCConnection.RemoteAddress remoteAddress = webRTCConnection_.GetRemoteAddress();
    // No known remote address is written as JSON null under "addr" rather than an empty object.
    JSONObject addr = remoteAddress == null ? null : new JSONObject();
    if (addr != null) {
      addr.put("ip", remoteAddress.ip);
      // A negative port is written as JSON null, as are a missing protocol or candidate type.
      addr.put("pt", remoteAddress.port >= 0 ? Integer.valueOf(remoteAddress.port) : JSONObject.NULL);
      addr.put("pr", remoteAddress.protocol == null ? JSONObject.NULL : remoteAddress.protocol);
      addr.put("ct", remoteAddress.candidateType == null ? JSONObject.NULL : remoteAddress.candidateType);
    }
    root.put("addr", addr == null ? JSONObject.NULL : addr);

    JSONObject stat = new JSONObject();
    stat.put("bw", peerConnectionStat_.GetDownloadBandwidth());
    stat.put("up", peerConnectionStat_.GetUploadedBytes());
    stat.put("dl", peerConnectionStat_.GetDownloadedBytes());
    // The average download time, average RTT and success rate are JSON null when there are no
    // samples or the peer is new, so a reader can tell missing data from a real zero.
    stat.put("sdt",
             peerConnectionStat_.HasSegmentDownloadTimeSamples()
             ? Long.valueOf(peerConnectionStat_.GetAverageSegmentDownloadTimeMs())
             : JSONObject.NULL);
    stat.put("rtt",
             peerConnectionStat_.HasRttSamples()
             ? Long.valueOf(peerConnectionStat_.GetAverageRttMs())
             : JSONObject.NULL);
    stat.put("sr",
             peerConnectionStat_.IsNewPeer()
             ? JSONObject.NULL
             : Double.valueOf(peerConnectionStat_.GetSuccessRate()));
    stat.put("idle", peerConnectionStat_.GetIdleTimeMs());
    stat.put("cd", peerConnectionStat_.IsInFailureCooldown());
    stat.put("new", peerConnectionStat_.IsNewPeer());
    root.put("stat", stat);
    return root;
  }

  @PostTask
  private void OnUploadedBytes(final int uploadedBytes) {
    // With no task thread there is nowhere to run the update, so the byte count is dropped.
    if (taskThread_ == null) {
      return;
    }
    // Off the task thread the call is reposted with the same argument and returns; the reposted
    // call then passes this check and records the bytes.
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask(
          "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnUploadedBytes",
          () -> PeerConnection.this.OnUploadedBytes(uploadedBytes));
      return;
    }

    if (taskThread_ == null) {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask(
          "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnUploadedBytes",
          () -> PeerConnection.this.OnUploadedBytes(uploadedBytes));
      return;
    }

    // Runs only on the task thread, so the statistics are updated from a single thread.
    peerConnectionStat_.RecordUploadedBytes(uploadedBytes);
  }

  @PostTask
  private void OnCanSendMore() {
    // Same repost pattern as OnUploadedBytes: a null task thread drops the event, another thread
    // reposts it.
    if (taskThread_ == null) {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask(
          "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnCanSendMore",
          () -> PeerConnection.this.OnCanSendMore());
      return;
    }

    if (taskThread_ == null) {
      return;
    }

    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask(
          "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnCanSendMore",
          () -> PeerConnection.this.OnCanSendMore());
      return;
    }

    // Resumes an upload that stopped on backpressure; returns at once when no upload is pending.
    ContinueSendSegmentData();
  }

  @PostTask
  private void OnDownloadedBytes(final int downloadedBytes) {
    // Same repost pattern as OnUploadedBytes, applied to download byte counts.
    if (taskThread_ == null) {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask(
          "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnDownloadedBytes",
          () -> PeerConnection.this.OnDownloadedBytes(downloadedBytes));
      return;
    }

    if (taskThread_ == null) {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask(
          "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnDownloadedBytes",
          () -> PeerConnection.this.OnDownloadedBytes(downloadedBytes));
      return;
    }

    peerConnectionStat_.RecordDownloadedBytes(downloadedBytes);
  }

  @PostTask
  private void OnClosed() {
    // Same repost pattern; the close work itself only runs on the task thread.
    if (taskThread_ == null) {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask(
          "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnClosed",
          () -> PeerConnection.this.OnClosed());
      return;
    }

    if (taskThread_ == null) {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask(
          "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnClosed",
          () -> PeerConnection.this.OnClosed());
      return;
    }

    // Nulled before Close so Close skips Release here; the constructor's listener releases the
    // captured connection itself after this call.
    webRTCConnection_ = null;

    // 这里调用关闭的话也需要将自己在map中删除
    Close();
  }

  @PostTask
  private void OnMessage(final byte[] buffer) {
    // Same repost pattern; the buffer reference is carried into the posted task.
    if (taskThread_ == null) {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage",
                           () -> PeerConnection.this.OnMessage(buffer));
      return;
    }

    if (taskThread_ == null) {
      return;
    }
    if (!taskThread_.IsCurrentThread()) {
      taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage",
                           () -> PeerConnection.this.OnMessage(buffer));
      return;
    }

    // Messages that arrive after the link is gone are logged and dropped without parsing.
    if (webRTCConnection_ == null) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:239",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:239",
                  new Object[]{
                      "peer:", peerId_,
                      "webRTCConnectio is closed"})));
      return;
    }
    // 开始消息处理
    if (buffer == null) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:243",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:243",
                  new Object[]{
                      "peer:", peerId_,
                      "receive message failed",
                      "reason:emptyBuffer"})));
      return;
    }

    // A frame under four bytes cannot hold the leading type int, and frames above 65535 bytes are
    // rejected before any parsing.
    int size = buffer.length;
    if (size < Integer.BYTES || size > 65535) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:249",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:249",
                  new Object[]{
                      "peer:", peerId_,
                      "receive message failed",
                      "bytes:", size,
                      "reason:invalidSize"})));
      return;
    }

    MessageBuffer msgBuf = new MessageBuffer(buffer);

    // 消息读取处理
    int type = msgBuf.readInt();
    IMessage msg = CreateMessage(type);
    // isValid is checked after reading the type to catch a failed read; CreateMessage returns null
    // for any type outside 1 to 5.
    if (!msgBuf.isValid() || msg == null) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:261",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:261",
                  new Object[]{
                      "peer:", peerId_,
                      "type:", type,
                      "receive message failed",
                      "bytes:", size,
                      "reason:unknownType"})));
      return;
    }

    // 消息解包失败
    if (!msg.Unpack(msgBuf) || !msgBuf.isValid() || msgBuf.hasRemaining()) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:273",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnMessage:273",
                  new Object[]{
                      "peer:", peerId_,
                      "type:", type,
                      "receive message failed",
                      "bytes:", size,
                      "remainingBytes:", msgBuf.remaining(),
                      "reason:unpackFailed"})));
      return;
    }

    // Only fully decoded messages refresh the timeout clock; rejected frames do not keep the peer
    // alive.
    lastReceivedDataTimeMs_ = SystemClock.elapsedRealtime();
    DispatchMessage(msg);
  }

  // message is valid
  @InCurrentThread
  private void DispatchMessage(IMessage msg) {
    // Receives only messages that OnMessage fully unpacked, of one of the five known types.
    taskThread_.AssertInCurrentThread();

    // The timing wraps the whole handler in try/finally, so slow handling is logged even on an
    // early return or an exception.
    long startTimeMs = SystemClock.elapsedRealtime();
    try {
      if (msg instanceof SegmentBroadcastMessage) {
        SegmentBroadcastMessage segmentBroadcastMessage = (SegmentBroadcastMessage) msg;
        OnSegmentsBroadcast(segmentBroadcastMessage);
      } else if (msg instanceof SegmentRequest) {
        SegmentRequest segmentRequest = (SegmentRequest) msg;
        OnRequestSegment(segmentRequest);
      } else if (msg instanceof SegmentData) {
        SegmentData segmentData = (SegmentData) msg;
        // SegmentData with no outgoing download is dropped; once a chunk flagged isCompleted
        // clears requestSegmentId_, any later chunk ends here.
        if (requestSegmentId_ == null) {
          Logger.logW(
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.DispatchMessage:347",
                  Logger.insertLocation(
                      "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.DispatchMessage:347",
                      new Object[]{
                          "peer:", peerId_,
                          "segment:" + segmentData.segmentSeq,
                          "requestId:", segmentData.requestId,
                          "receive message ignored",
                          "reason:noRequest"})));
          return;
        }
        OnSegmentData(segmentData);
      } else if (msg instanceof PingMessage) {
        PingMessage pingMessage = (PingMessage) msg;
        OnPingMessage(pingMessage);
      } else if (msg instanceof PongMessage) {
        PongMessage pongMessage = (PongMessage) msg;
        OnPongMessage(pongMessage);
      }
    } finally {
      LogSlowMessage(msg, SystemClock.elapsedRealtime() - startTimeMs);
    }
  }

  @InCurrentThread
  private void OnPongMessage(PongMessage msg) {
    taskThread_.AssertInCurrentThread();
    // Both timestamps come from this side's clock, because the peer echoes localTimeMs unchanged:
    // a ping created at 10000 ms whose pong arrives at 10120 ms gives 120 ms.
    long rttMs = SystemClock.elapsedRealtime() - msg.localTimeMs;

    for (Listener listener : listeners_) {
      listener.OnRTTUpdate(rttMs);
    }
  }

  @InCurrentThread
  private void OnSegmentsBroadcast(SegmentBroadcastMessage msg) {
    taskThread_.AssertInCurrentThread();
    // Tags the broadcast with this peer's id so the segment manager knows who holds the listed
    // segments.
    segmentManager_.OnSegmentsBroadcast(peerId_, msg);
  }

  @InCurrentThread
  private void OnPingMessage(PingMessage msg) {
    taskThread_.AssertInCurrentThread();

    // Echoes the peer's ping id and timestamp unchanged so the peer computes RTT on its own clock;
    // a failed send is ignored.
    PongMessage pongMessage = new PongMessage(msg.pingId, msg.localTimeMs);
    SendMessage(pongMessage);
  }

  @InCurrentThread
  private void OnRequestSegment(SegmentRequest msg) {
    taskThread_.AssertInCurrentThread();

    // Test label: the helper may close the connection and consume the request.
    if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.REQUEST_SEGMENT_CLOSE_PEER_CONNECTION)) {
      if (closeOnSegmentRequest_ == null) {
        closeOnSegmentRequest_ = new PeerConnectionCloseOnSegmentRequest(this);
      }

      if (closeOnSegmentRequest_.TryClose(msg)) {
        return;
      }
    }

    // Test label: every request gets the same data-less SegmentData reply used below for missing
    // segments.
    if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.PEER_CONNECTION_REJECT_SEGMENT_REQUEST)) {
      SendMessage(new SegmentData(msg.segmentSeq, msg.requestId, null, true, true));
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnRequestSegment:483",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnRequestSegment:483",
                  new Object[]{
                      "segment:" + msg.segmentSeq,
                      "PEER_CONNECTION_REJECT_SEGMENT_REQUEST"})));
      return;
    }

    // Only one upload is served at a time; a request arriving during an upload is logged and
    // dropped with no reply to the peer.
    if (sendSegmentRequestId_ != null) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnRequestSegment:489",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnRequestSegment:489",
                  new Object[]{
                      "peer:", peerId_,
                      "segment:" + msg.segmentSeq,
                      "requestId:", msg.requestId,
                      "reject segment request",
                      "activeRequestId:", sendSegmentRequestId_})));
      return;
    }

    // Unknown segments and those not yet COMPLETED are answered at once with a data-less
    // SegmentData.
    Segment segment = segmentManager_.FindSegment(msg.segmentSeq);
    if (segment == null || segment.GetState() != Segment.State.COMPLETED) {
      SendMessage(new SegmentData(msg.segmentSeq, msg.requestId, null, true, true));
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnRequestSegment:502",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnRequestSegment:502",
                  new Object[]{
                      "peer:", peerId_,
                      "segment:" + msg.segmentSeq,
                      "segment is not found or is not completed"})));
      return;
    }

    // Set before either send path starts, so requests arriving mid-upload are rejected by the
    // check above.
    sendSegmentRequestId_ = msg.requestId; // 准备发送分片
    byte[] sendBytes = segment.GetData();
    int dataSize = segment.GetDataSize();

    if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.REQUEST_SEGMENT_SLOW_SEND)) {
      if (slowSend_ == null) {
        slowSend_ = new PeerConnectionSlowSend(this,
                                               peerId_,
                                               new PeerConnectionSlowSend.Listener() {
                                                 @Override
                                                 public void OnFinished(long requestId) {
                                                   // Compares by unboxing; the id is cleared only if it
                                                   // still belongs to the finished request, leaving any
                                                   // newer request's id in place.
                                                   if (sendSegmentRequestId_ != null
                                                       && sendSegmentRequestId_ == requestId) {
                                                     sendSegmentRequestId_ = null;
                                                   }
                                                 }
                                               });
      }

      // The test-label path hands the upload to the slow sender and skips PendingSegmentSend
      // altogether.
      slowSend_.Send(msg, sendBytes, dataSize, 65471);
      return;
    }

    // Replaces pendingSegmentSend_; the id check above means no other upload is pending at this
    // point.
    pendingSegmentSend_ = new PendingSegmentSend(msg, sendBytes, dataSize, 65471);

    Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logI(
        HlsP2PLogger.insertLocation(
            "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnRequestSegment:533",
            HlsP2PLogger.insertLocation(
                "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnRequestSegment:533",
                new Object[]{
                    "peer:", peerId_,
                    "segment:" + msg.segmentSeq,
                    "requestId:", msg.requestId,
                    "offset:", pendingSegmentSend_.nextOffset,
                    "totalSize:", dataSize,
                    "send segment start"})));

    // The first round starts at once; later rounds come from OnCanSendMore or the task posted
    // after four chunks.
    ContinueSendSegmentData();
  }

  @InCurrentThread
  private void ContinueSendSegmentData() {
    taskThread_.AssertInCurrentThread();

    long startTimeMs = SystemClock.elapsedRealtime();
    int chunkCount = 0;
    int sentBytes = 0;
    // Kept in a local so the finally block logs the upload this round worked on even after
    // FinishPendingSegmentSend clears the field.
    PendingSegmentSend pendingSend = pendingSegmentSend_;
    try {
      if (pendingSend == null) {
        return;
      }

      if (webRTCConnection_ == null) { // 表示连接已经被关闭,所以这里的发送的话并没有实际的意义
        FinishPendingSegmentSend(false);
        return;
      }

      // Reached only when a round starts with nothing left, e.g. offset clamped to dataSize or a
      // zero-size segment; a single empty message flagged completed at offset totalSize is sent
      // instead of data.
      if (pendingSend.nextOffset >= pendingSend.totalSize) {
        SegmentData endMsg = new SegmentData(); // 这里发送的数据为空,只是标记结束
        endMsg.isError = false;
        endMsg.requestId = pendingSend.requestId;
        endMsg.segmentSeq = pendingSend.segmentSeq;
        endMsg.offset = pendingSend.totalSize;
        endMsg.isCompleted = true;
        endMsg.data = new byte[0];
        endMsg.size = 0;

        // 发送失败则不再继续发送
        if (!SendMessage(endMsg)) {
          FinishPendingSegmentSend(false);
        } else {
          FinishPendingSegmentSend(true);
        }
        return;
      }

      // Each pass sends one chunk; the loop stops when the data runs out or four chunks have gone
      // out this round.
      while (pendingSend.nextOffset < pendingSend.totalSize && chunkCount < MAX_SEGMENT_CHUNKS_PER_ROUND) {
        // Returning here leaves pendingSegmentSend_ intact at the current offset, so the next
        // OnCanSendMore picks up where this stopped.
        if (!webRTCConnection_.CanSendMore()) { // 阻塞后等待 OnCanSendMore 再继续发送
          LogSendSegmentStateIfNeeded(pendingSend, "backpressure");
          return;
        }

        int offset = pendingSend.nextOffset;
        // Chunks are maxPayloadSize until the tail: with totalSize 150000 and maxPayloadSize 65471
        // the sizes are 65471, 65471 and 19058.
        int chunkSize =
            Math.min(pendingSend.maxPayloadSize, pendingSend.totalSize - offset);
        long copyStartTimeMs = SystemClock.elapsedRealtime();
        // Copies the slice into a fresh array sized to the chunk, which becomes the message's data
        // field.
        byte[] chunkData = new byte[chunkSize];
        System.arraycopy(pendingSend.segmentBytes, offset, chunkData, 0, chunkSize);
        LogSlowSendFunction("copySegmentChunk", pendingSend,
                            SystemClock.elapsedRealtime() - copyStartTimeMs,
                            chunkSize);

        // 发送数据的话包括数据的具体索引
        SegmentData dataMsg = new SegmentData();
        dataMsg.isError = false;
        dataMsg.requestId = pendingSend.requestId;
        dataMsg.segmentSeq = pendingSend.segmentSeq;
        dataMsg.offset = offset;
        // The chunk reaching totalSize carries the completed flag, which lets the receiver clear
        // its outstanding request; in the example above that is the 19058-byte chunk.
        dataMsg.isCompleted = offset + chunkSize >= pendingSend.totalSize;
        dataMsg.data = chunkData;
        dataMsg.size = chunkSize;
        long sendStartTimeMs = SystemClock.elapsedRealtime();

        // A failed send abandons the whole upload; the peer gets no further chunks and no
        // completion message.
        if (!SendMessage(dataMsg)) {
          FinishPendingSegmentSend(false);
          return;
        }
        LogSlowSendFunction("sendSegmentDataMessage", pendingSend,
                            SystemClock.elapsedRealtime() - sendStartTimeMs,
                            chunkSize);

        // The offset moves only after a successful send, so a chunk stopped by backpressure is
        // retried from the same offset.
        pendingSend.nextOffset += chunkSize;
        chunkCount++;
        sentBytes += chunkSize;
      }

      // 分片全部传输完成
      if (pendingSend.nextOffset >= pendingSend.totalSize) {
        FinishPendingSegmentSend(true);
      } else if (chunkCount >= MAX_SEGMENT_CHUNKS_PER_ROUND) {
        LogSendSegmentStateIfNeeded(pendingSend, "yield");
        taskThread_.PostTask(
            "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.ContinueSendSegmentData",
            () -> PeerConnection.this.ContinueSendSegmentData());
      }
    } finally {
      // Logs the round when it took over 200 ms, covering the early returns as well.
      LogSlowContinueSendSegmentData(pendingSend,
                                     SystemClock.elapsedRealtime() - startTimeMs,
                                     chunkCount,
                                     sentBytes);
    }
  }

  @InCurrentThread
  private void LogSendSegmentStateIfNeeded(PendingSegmentSend pendingSend, String reason) {
    taskThread_.AssertInCurrentThread();

    long nowMs = SystemClock.elapsedRealtime();
    // Throttled by time alone, whatever the reason string, so a yield record can suppress a
    // backpressure record that follows within 500 ms.
    if (nowMs - lastSendSegmentStateLogTimeMs_ < SEND_SEGMENT_STATE_LOG_INTERVAL_MS) {
      return;
    }
    lastSendSegmentStateLogTimeMs_ = nowMs;

    // Both byte counts are logged as -1 when the connection is gone.
    long bufferedAmount = webRTCConnection_ == null
                             ? -1L
                             : webRTCConnection_.GetBufferedAmount();
    long queuedBytes = webRTCConnection_ == null
                          ? -1L
                          : webRTCConnection_.GetSendQueueBytes();

    Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logW(
        HlsP2PLogger.insertLocation(
            "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSendSegmentStateIfNeeded:651",
            HlsP2PLogger.insertLocation(
                "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSendSegmentStateIfNeeded:651",
                new Object[]{
                    "peer:", peerId_,
                    "segment:" + pendingSend.segmentSeq,
                    "requestId:", pendingSend.requestId,
                    "offset:", pendingSend.nextOffset,
                    "totalSize:", pendingSend.totalSize,
                    "bufferedBytes:", bufferedAmount,
                    "queuedBytes:", queuedBytes,
                    "reason:", reason})));
  }

  @InCurrentThread
  private void FinishPendingSegmentSend(boolean success) {
    taskThread_.AssertInCurrentThread();

    PendingSegmentSend pendingSend = pendingSegmentSend_;
    // Does nothing without a pending upload, so repeated calls are harmless.
    if (pendingSend == null) {
      return;
    }

    if (!success) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.FinishPendingSegmentSend:623",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.FinishPendingSegmentSend:623",
                  new Object[]{
                      "peer:", peerId_,
                      "segment:" + pendingSend.segmentSeq,
                      "requestId:", pendingSend.requestId,
                      "send segment failed",
                      "offset:", pendingSend.nextOffset})));
    } else {
      Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logI(
          HlsP2PLogger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.FinishPendingSegmentSend:630",
              HlsP2PLogger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.FinishPendingSegmentSend:630",
                  new Object[]{
                      "peer:", peerId_,
                      "segment:" + pendingSend.segmentSeq,
                      "requestId:", pendingSend.requestId,
                      "offset:", pendingSend.nextOffset,
                      "totalSize:", pendingSend.totalSize,
                      "send segment completed"})));
    }

    // Clearing both fields ends the upload and lets OnRequestSegment accept the next request.
    pendingSegmentSend_ = null;
    sendSegmentRequestId_ = null;
  }

  @InCurrentThread
  public boolean SendMessage(IMessage msg) {
    taskThread_.AssertInCurrentThread();

    long startTimeMs = SystemClock.elapsedRealtime();
    // A null message is logged and reported as not sent.
    if (msg == null) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.SendMessage:735",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.SendMessage:735",
                  new Object[]{
                      "peer:", peerId_,
                      "send message failed",
                      "reason:invalidArgument"})));
      return false;
    }

    MessageBuffer buffer = new MessageBuffer();
    // The type int goes first so the receiver's OnMessage can choose the message class before
    // unpacking the body.
    buffer.writeInt(msg.GetType());
    long packStartTimeMs = SystemClock.elapsedRealtime();
    msg.Pack(buffer);
    // Bytes are reported as 0 for the packing step because the byte array does not exist yet.
    LogSlowMessageFunction(msg, "Pack", SystemClock.elapsedRealtime() - packStartTimeMs, 0);

    long toBytesStartTimeMs = SystemClock.elapsedRealtime();
    byte[] msgBytes = buffer.toByteArray();
    LogSlowMessageFunction(
        msg,
        "toByteArray",
        SystemClock.elapsedRealtime() - toBytesStartTimeMs,
        msgBytes.length);

    boolean sendSuccess = false;
    // Without a connection the message is still packed, but false is returned and nothing is sent.
    if (webRTCConnection_ != null) {
      long webRTCSendStartTimeMs = SystemClock.elapsedRealtime();
      sendSuccess = webRTCConnection_.Send(msgBytes);
      LogSlowMessageFunction(
          msg,
          "WebRTCConnection.Send",
          SystemClock.elapsedRealtime() - webRTCSendStartTimeMs,
          msgBytes.length);
    }
    LogSlowMessageFunction(msg, "SendMessage", SystemClock.elapsedRealtime() - startTimeMs, msgBytes.length);
    return sendSuccess;
  }

  // 根据消息类型创建对应的message
  @InCurrentThread
  private IMessage CreateMessage(int type) {
    taskThread_.AssertInCurrentThread();

    // Codes 1 to 5 map to the five message classes and must agree with the type each message's
    // GetType writes in SendMessage; any other code gives null, reported by OnMessage as
    // unknownType.
    switch (type) {
      case 1:
        return new SegmentBroadcastMessage();
      case 2:
        return new SegmentRequest();
      case 3:
        return new SegmentData();
      case 4:
        return new PingMessage();
      case 5:
        return new PongMessage();
      default:
        return null;
    }
  }

  @InCurrentThread
  private void OnSegmentData(SegmentData msg) {
    taskThread_.AssertInCurrentThread();

    // requestSegmentId_ is cleared before the listeners run, so IsCanDownload is already true
    // inside OnSegmentData and a listener may call RequestSegment for the next segment. A copy is
    // iterated, because a finished download removes its listener from inside the callback.
    if (msg.isCompleted) {
      requestSegmentId_ = null;
    }
    for (Listener listener : new ArrayList<>(listeners_)) {
      listener.OnSegmentData(msg);
    }

    // Test label: after listeners have handled the data, the helper may close this connection
    // through ClosePeerConnectionForXLabel.
    if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.RECEIVE_SEGMENT_DATA_CLOSE_CONNECTION)) {
      if (closeOnSegmentData_ == null) {
        closeOnSegmentData_ = new
            PeerConnectionCloseOnSegmentData(peerId_, () -> ClosePeerConnectionForXLabel());
      }
      closeOnSegmentData_.TryClose(msg);
    }
  }

  @InCurrentThread
  public WebRTCConnection.RemoteAddress GetRemoteAddress() {
    taskThread_.AssertInCurrentThread();
    // Returns null once the connection has been closed or released.
    if (webRTCConnection_ == null) {
      return null;
    }
    return webRTCConnection_.GetRemoteAddress();
  }

  @InCurrentThread
  public void AddListener(Listener listener) {
    taskThread_.AssertInCurrentThread();
    // ArrayList permits duplicates, so a listener added twice is notified twice.
    this.listeners_.add(listener);
  }

  @InCurrentThread
  public void RemoveListener(Listener listener) {
    taskThread_.AssertInCurrentThread();
    // Removes only the first matching entry, so a listener added twice must be removed twice.
    this.listeners_.remove(listener);
  }

  @InCurrentThread
  public PeerConnectionStat GetStat() {
    taskThread_.AssertInCurrentThread();
    return peerConnectionStat_;
  }

  @InCurrentThread
  public void OnSegmentDownloadTimeout(Segment segment) {
    taskThread_.AssertInCurrentThread();
    // Fans the timeout out to every registered listener on the task thread.
    for (Listener listener : listeners_) {
      listener.OnSegmentTimeout(segment);
    }
  }

  @InCurrentThread
  public boolean IsCanDownload() {
    taskThread_.AssertInCurrentThread();
    // True exactly when no outgoing download is outstanding, i.e. when RequestSegment would try to
    // send.
    return requestSegmentId_ == null;
  }

  @InCurrentThread
  public void Close() {
    // 需要在任务线程中调用
    taskThread_.AssertInCurrentThread();
    taskThread_.AutoDestroy();

    // Unregisters this connection from the manager by its peer id.
    peerConnectionManager_.RemovePeerConnection(peerId_);
    // Any upload in progress is dropped without a completion message to the peer.
    pendingSegmentSend_ = null;
    sendSegmentRequestId_ = null;

    // 下面通知
    if (!listeners_.isEmpty()) {
      List<Listener> listeners = new ArrayList<>(listeners_);
      listeners_.clear();

      for (Listener listener : listeners) {
        listener.OnClose();
      }
    }

    if (closeOnSegmentData_ != null) {
      closeOnSegmentData_.Cancel();
    }
    if (closeOnSegmentRequest_ != null) {
      closeOnSegmentRequest_.Cancel();
    }

    // Stopping and nulling the timer ends ping ticks and the timeout checks for this connection.
    if (pingTimer_ != null) {
      pingTimer_.Stop();
      pingTimer_ = null;
    }
    // Releases the link only when OnClosed has not already nulled it; on that path the
    // constructor's listener releases it.
    if (webRTCConnection_ != null) {
      webRTCConnection_.Release();
      webRTCConnection_ = null;
    }

    Logger.logE(
        Logger.insertLocation(
            "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.Close:460",
            Logger.insertLocation(
                "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.Close:460",
                new Object[]{
                    "peer:", peerId_,
                    "peer connection closed"})));
  }

  @InCurrentThread
  private void ClosePeerConnectionForXLabel() {
    taskThread_.AssertInCurrentThread();
    // Closes only when the manager still maps this peer id to this instance, leaving a newer
    // connection with the same id alone.
    PeerConnection current = peerConnectionManager_.FindPeerConnection(peerId_);
    if (current == this) {
      Close();
    }
  }

  public String GetPeerId() {
    return peerId_;
  }

  private void pingTimerCallback() {
    // Timer target created in the constructor; it forwards to OnPingTimer.
    OnPingTimer();
  }

  @InCurrentThread
  private void OnPingTimer() { // 对应保活的操作
    taskThread_.AssertInCurrentThread();
    // Silence is measured from the last fully decoded message, or from construction when none has
    // arrived.
    long lastReceivedDataElapsedMs = SystemClock.elapsedRealtime() - lastReceivedDataTimeMs_;
    if (lastReceivedDataElapsedMs > PEER_DATA_TIMEOUT_MS) {
      Logger.logI(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnPingTimer:308",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.OnPingTimer:308",
                  new Object[]{
                      "peer:", peerId_,
                      "peer data timeout"})));
      Close();
      return;
    }

    // A failed ping send is ignored; only the silence check above closes the connection.
    PingMessage pingMessage = new PingMessage(++nextPingId_, SystemClock.elapsedRealtime());
    SendMessage(pingMessage);
  }

  @InCurrentThread
  private void LogSlowMessage(IMessage msg, long elapsedMs) {
    taskThread_.AssertInCurrentThread();
    // Only handling strictly longer than 200 ms is logged; the branches add each message type's
    // identifying fields.
    if (elapsedMs <= SLOW_MESSAGE_THRESHOLD_MS) {
      return;
    }

    if (msg instanceof SegmentBroadcastMessage) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:372",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:372",
                  new Object[]{
                      "peer:", peerId_,
                      "message:", "SegmentBroadcast",
                      "elapsedMs:", elapsedMs})));
    } else if (msg instanceof SegmentRequest) {
      SegmentRequest segmentRequest = (SegmentRequest) msg;
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:378",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:378",
                  new Object[]{
                      "peer:", peerId_,
                      "message:", "SegmentRequest",
                      "segment:" + segmentRequest.segmentSeq,
                      "requestId:", segmentRequest.requestId,
                      "elapsedMs:", elapsedMs})));
    } else if (msg instanceof SegmentData) {
      SegmentData segmentData = (SegmentData) msg;
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:386",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:386",
                  new Object[]{
                      "peer:", peerId_,
                      "message:", "SegmentData",
                      "segment:" + segmentData.segmentSeq,
                      "requestId:", segmentData.requestId,
                      "offset:", segmentData.offset,
                      "size:", segmentData.size,
                      "completed:", segmentData.isCompleted,
                      "elapsedMs:", elapsedMs})));
    } else if (msg instanceof PingMessage) {
      PingMessage pingMessage = (PingMessage) msg;
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:397",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:397",
                  new Object[]{
                      "peer:", peerId_,
                      "message:", "Ping",
                      "pingId:", pingMessage.pingId,
                      "elapsedMs:", elapsedMs})));
    } else if (msg instanceof PongMessage) {
      PongMessage pongMessage = (PongMessage) msg;
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:404",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:404",
                  new Object[]{
                      "peer:", peerId_,
                      "message:", "Pong",
                      "pingId:", pongMessage.pingId,
                      "elapsedMs:", elapsedMs})));
    } else {
      // Falls back to the numeric type for a message outside the five known classes.
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:410",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessage:410",
                  new Object[]{
                      "peer:", peerId_,
                      "message:", msg.GetType(),
                      "elapsedMs:", elapsedMs})));
    }
  }

  @InCurrentThread
  private void LogSlowMessageFunction(IMessage msg, String method, long elapsedMs, int bytes) {
    taskThread_.AssertInCurrentThread();
    if (elapsedMs <= SLOW_FUNCTION_THRESHOLD_MS) {
      return;
    }

    // SegmentData records add offset and completion and SegmentRequest records add request ids, so
    // a slow step can be matched to its transfer.
    if (msg instanceof SegmentData) {
      SegmentData segmentData = (SegmentData) msg;
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessageFunction:769",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessageFunction:769",
                  new Object[]{
                      "peer:", peerId_,
                      "segment:" + segmentData.segmentSeq,
                      "requestId:", segmentData.requestId,
                      "function:", method,
                      "message:", GetMessageName(msg),
                      "elapsedMs:", elapsedMs,
                      "offset:", segmentData.offset,
                      "bytes:", bytes,
                      "completed:", segmentData.isCompleted})));
    } else if (msg instanceof SegmentRequest) {
      SegmentRequest segmentRequest = (SegmentRequest) msg;
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessageFunction:783",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessageFunction:783",
                  new Object[]{
                      "peer:", peerId_,
                      "segment:" + segmentRequest.segmentSeq,
                      "requestId:", segmentRequest.requestId,
                      "function:", method,
                      "message:", GetMessageName(msg),
                      "elapsedMs:", elapsedMs,
                      "bytes:", bytes})));
    } else {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessageFunction:793",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowMessageFunction:793",
                  new Object[]{
                      "peer:", peerId_,
                      "function:", method,
                      "message:", GetMessageName(msg),
                      "elapsedMs:", elapsedMs,
                      "bytes:", bytes})));
    }
  }

  @InCurrentThread
  private void LogSlowContinueSendSegmentData(PendingSegmentSend pendingSend, long elapsedMs, int chunkCount, int sentBytes) {
    taskThread_.AssertInCurrentThread();
    if (elapsedMs <= SLOW_FUNCTION_THRESHOLD_MS) {
      return;
    }

    // A null pending send means the round found no upload, so only counts and timing are logged.
    if (pendingSend == null) {
      Logger.logE(
          Logger.insertLocation(
              "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowContinueSendSegmentData:668",
              Logger.insertLocation(
                  "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowContinueSendSegmentData:668",
                  new Object[]{
                      "peer:", peerId_,
                      "function:", "ContinueSendSegmentData",
                      "elapsedMs:", elapsedMs,
                      "sentCount:", chunkCount,
                      "sentBytes:", sentBytes})));
      return;
    }

    Logger.logE(
        Logger.insertLocation(
            "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowContinueSendSegmentData:676",
            Logger.insertLocation(
                "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowContinueSendSegmentData:676",
                new Object[]{
                    "peer:", peerId_,
                    "segment:" + pendingSend.segmentSeq,
                    "requestId:", pendingSend.requestId,
                    "function:", "ContinueSendSegmentData",
                    "elapsedMs:", elapsedMs,
                    "offset:", pendingSend.nextOffset,
                    "totalSize:", pendingSend.totalSize,
                    "sentCount:", chunkCount,
                    "sentBytes:", sentBytes})));
  }

  @InCurrentThread
  private void LogSlowSendFunction(String method, PendingSegmentSend pendingSend, long elapsedMs, int bytes) {
    taskThread_.AssertInCurrentThread();
    if (elapsedMs <= SLOW_FUNCTION_THRESHOLD_MS) {
      return;
    }

    // The offset logged is the chunk's start for both the copy and the send step, because
    // nextOffset advances only after a successful send.
    Logger.logE(
        Logger.insertLocation(
            "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowSendFunction:693",
            Logger.insertLocation(
                "com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnection.LogSlowSendFunction:693",
                new Object[]{
                    "peer:", peerId_,
                    "segment:" + pendingSend.segmentSeq,
                    "requestId:", pendingSend.requestId,
                    "function:", method,
                    "elapsedMs:", elapsedMs,
                    "offset:", pendingSend.nextOffset,
                    "bytes:", bytes})));
  }

  @InCurrentThread
  private String GetMessageName(IMessage msg) {
    taskThread_.AssertInCurrentThread();
    if (msg instanceof SegmentBroadcastMessage) {
      return "SegmentBroadcast";
    }
    if (msg instanceof SegmentRequest) {
      return "SegmentRequest";
    }
    if (msg instanceof SegmentData) {
      return "SegmentData";
    }
    if (msg instanceof PingMessage) {
      return "Ping";
    }
    if (msg instanceof PongMessage) {
      return "Pong";
    }
    // Falls back to the numeric type for messages outside the five known classes.
    return String.valueOf(msg.GetType());
  }

}
