/*
 * Wraps one WebRTC data channel and its peer connection as a binary message link to a single peer,
 * bound to the looper thread that builds it. Data-channel callbacks arrive on WebRTC threads and
 * are posted onto that task thread, where they drive sending, receiving and close notification
 * through a Listener. Outgoing messages go straight to the channel while nothing is queued and the
 * channel's buffered amount is under 512 KiB. Otherwise they wait in a FIFO capped at 8 MiB, which
 * is drained when the channel opens or its buffered amount changes. Byte counts go to both the
 * listener and the connection manager, and Release tears down the channel, the peer connection and
 * the manager's entry.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

import org.webrtc.DataChannel;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Methods marked PostTask may be called from any thread and re-post themselves onto the task
 * thread. Methods marked InCurrentThread assert that they already run there, so the send queue,
 * its byte count and the flags are only touched on that thread.
 */
@AttachTaskThread
public final class WebRTCConnection {

    /**
     * Snapshot of the remote candidate used by the selected candidate pair, built only from a
     * stats report; port is -1 and protocol or candidateType are null when the report lacks them
     * or holds another type.
     */
    public static final class RemoteAddress {
        public final String ip;
        public final int port;
        public final String protocol;
        public final String candidateType;

        private RemoteAddress(String ip, int port, String protocol, String candidateType) {
            this.ip = ip;
            this.port = port;
            this.protocol = protocol;
            this.candidateType = candidateType;
        }
    }

    /**
     * One queued outgoing payload; the array passed to Send is stored by reference, not copied, so
     * later changes by the caller change what is sent.
     */
    public static final class PendingMessage {
        final byte[] data;

        public PendingMessage(byte[] data) {
            this.data = data;
        }
    }

    /**
     * Every callback is invoked on the task thread. OnClosed can be delivered again to a listener
     * that is set after the close was seen.
     */
    public interface Listener {
        void OnMessage(byte[] data);
        void OnCanSendMore();
        void OnClosed();

        /**
         * Called once per received message with its length, before OnMessage.
         */
        default void OnDownloadedBytes(int bytes) {
        }

        /**
         * Called only after the data channel accepted a message, with its length.
         */
        default void OnUploadedBytes(int bytes) {
        }
    }

    public enum Direction {
        INCOMING,
        OUTGOING,
    }

    /**
     * Send rejects anything longer than this, and also empty or null payloads.
     */
    public static final int MAX_MESSAGE_SIZE_BYTES = 65535;
    private static final long SLOW_FUNCTION_THRESHOLD_MS = 200;
    /**
     * High-water mark for the channel's native buffer: at or above it, Send queues instead of
     * sending and draining stops.
     */
    private static final long MAX_BUFFERED_AMOUNT_BYTES = 512 * 1024;
    /**
     * Minimum gap between two backpressure warnings from LogSendStateIfNeeded.
     */
    private static final long SEND_STATE_LOG_INTERVAL_MS = 500;
    /**
     * Cap on the total bytes waiting in sendQueue_; a message is refused only if it would push the
     * total above this.
     */
    private static final long MAX_SEND_QUEUE_BYTES = 8 * 1024 * 1024;

    private final Queue<PendingMessage> sendQueue_;
    /**
     * Sum of data.length over sendQueue_; Enqueue, DrainSendQueue and Release keep it equal to the
     * queue's contents.
     */
    private long sendQueueBytes_;
    private long lastSendStateLogTimeMs_;

    private final DataChannel dataChannel_;
    private final org.webrtc.PeerConnection peerConnection_;
    private Listener listener_;
    private final String connectionId_;
    final String peerId_;
    private final Direction direction_;
    private WebRTCConnectionManager webRTCConnectionManager_;
    /**
     * Volatile because it is written on the task thread but read through GetRemoteAddress, which
     * has no thread check.
     */
    private volatile RemoteAddress remoteAddress_;
    private TaskThread taskThread_;
    /**
     * Once set, late callbacks, listener changes and further releases are ignored.
     */
    private boolean released_;
    /**
     * Records that a closing or closed state was seen, so NotifyClosed reports it only once.
     */
    private boolean closed_;
    private boolean autoDestroyStarted;
    private boolean autoDestroyed;

    /**
     * Runs on WebRTC's callback thread. Each callback is wrapped in WebRTCGuard.run with a
     * peer-tagged label and forwards to a method that moves the work onto the task thread.
     */
    private class DataChannelObserver implements DataChannel.Observer {
        private final WebRTCConnection connection;

        public DataChannelObserver(WebRTCConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onBufferedAmountChange(long bytes) {
            WebRTCGuard.run(
                    "WebRTCConnection.onBufferedAmountChange:" + peerId_,
                    connection::OnBufferedAmountChange);
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            WebRTCGuard.run("WebRTCConnection.onMessage:" + peerId_, () -> {
                // Null buffers and text frames are dropped with an error log; only binary frames
                // are passed on.
                if ((buffer == null) || (buffer.data == null)) {
                    Logger.logE("peer:", peerId_, "receive failed", "reason:emptyBuffer");
                    return;
                }
                if (!buffer.binary) {
                    Logger.logE("peer:", peerId_, "receive failed", "reason:notBinary");
                    return;
                }
                // Reading through a duplicate leaves the channel buffer's position untouched. The
                // bytes are copied into a fresh array because the array, not the buffer, is what
                // gets posted to the task thread.
                ByteBuffer data = buffer.data.duplicate();
                byte[] result = new byte[data.remaining()];
                data.get(result);
                connection.OnMessage(result);
            });
        }

        @Override
        public void onStateChange() {
            WebRTCGuard.run("WebRTCConnection.onStateChange:" + peerId_, connection::OnStateChange);
        }
    }

    /**
     * Binds the connection to the calling thread's Looper, so the caller's thread becomes the task
     * thread for all later work.
     */
    public WebRTCConnection(
            String peerId,
            org.webrtc.PeerConnection peerConnection,
            DataChannel dataChannel,
            Direction direction,
            WebRTCConnectionManager webRTCConnectionManager,
            String connectionId) {
        if (taskThread_ == null) taskThread_ = new TaskThread(Looper.myLooper());
        if (taskThread_ == null) taskThread_ = new TaskThread(Looper.myLooper());
        sendQueue_ = new ArrayDeque<>();
        this.connectionId_ = connectionId;
        this.peerId_ = peerId;
        peerConnection_ = peerConnection;
        dataChannel_ = dataChannel;
        direction_ = direction;
        this.webRTCConnectionManager_ = webRTCConnectionManager;
        // The observer is registered last, so callbacks only start once every field is assigned.
        dataChannel.registerObserver(new DataChannelObserver(this));
    }

    /**
     * Reacts to channel state changes on the task thread. OPEN flushes queued messages first and
     * then signals OnCanSendMore only if the flush emptied the queue and the buffer stays below
     * the mark. CLOSING and CLOSED both lead to a single close notification.
     */
    @PostTask
    final void OnStateChange() {
        if (taskThread_ == null) return;
        if (!taskThread_.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnection.OnStateChange", this::OnStateChange);
            return;
        }
        // A task posted before Release can still run afterwards; released_ makes it a no-op.
        if (taskThread_ == null || !taskThread_.IsCurrentThread() || released_) return;
        DataChannel.State state = dataChannel_.state();
        if (state == DataChannel.State.OPEN) {
            DrainSendQueue();
            LogSendStateIfNeeded("stateOpen");
            if (CanSendMore() && listener_ != null) listener_.OnCanSendMore();

            return;
        }
        if ((state == DataChannel.State.CLOSING) || (state == DataChannel.State.CLOSED)) NotifyClosed();
    }

    /**
     * A change in the buffered amount is the cue that room may have opened, so queued messages are
     * flushed and the listener is told it can send more. The whole handler is timed and logged
     * only if it exceeds 200 ms.
     */
    @PostTask
    final void OnBufferedAmountChange() {
        if (taskThread_ == null) return;
        if (!taskThread_.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnection.OnBufferedAmountChange", this::OnBufferedAmountChange);
            return;
        }
        if (taskThread_ == null || !taskThread_.IsCurrentThread() || released_) return;
        long startTimeMs = SystemClock.elapsedRealtime();
        try {
            DrainSendQueue();
            LogSendStateIfNeeded("bufferedAmountChange");
            if (CanSendMore() && listener_ != null) listener_.OnCanSendMore();
        } finally {
            LogSlowFunction("OnBufferedAmountChange", SystemClock.elapsedRealtime() - startTimeMs, 0);
        }
    }

    /**
     * A released or disposed channel reads as not open; an IllegalStateException from the native
     * state query is turned into false.
     */
    @InCurrentThread
    private boolean IsOpenPriv() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if (released_) return false;
        try {
            return dataChannel_.state() == DataChannel.State.OPEN;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    /**
     * Returns 0 when released or disposed. Callers pair it with IsOpenPriv, which is false in
     * those cases, so a 0 here never lets a send through.
     */
    @InCurrentThread
    private long SafeBufferedAmount() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if (released_) return 0L;
        try {
            return dataChannel_.bufferedAmount();
        } catch (IllegalStateException ex) {
            return 0L;
        }
    }

    /**
     * Sends queued messages from the head in FIFO order while the channel is open and its buffer
     * is below the mark. A message is polled only after SendPriv succeeds, so a rejected one stays
     * at the head for the next drain. For example, with a buffered amount of 500000 the loop
     * sends; once the channel reports 524288 or more, it stops with the rest still queued.
     */
    @InCurrentThread
    private void DrainSendQueue() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        long startTimeMs = SystemClock.elapsedRealtime();
        int count = 0;
        int bytes = 0;

        while (!sendQueue_.isEmpty() && IsOpenPriv() && (SafeBufferedAmount() < MAX_BUFFERED_AMOUNT_BYTES)) {
            PendingMessage message = sendQueue_.peek();
            if (message == null || !SendPriv(message.data)) {
                LogSlowFunction("DrainSendQueue", SystemClock.elapsedRealtime() - startTimeMs, bytes);
                return;
            }
            sendQueue_.poll();
            // The byte total is reduced in the same step as poll so it stays equal to what is
            // queued.
            sendQueueBytes_ -= message.data.length;
            count++;
            bytes += message.data.length;
        }

        // A drain over 200 ms is logged with the count and bytes it managed to send.
        long elapsedMs = SystemClock.elapsedRealtime() - startTimeMs;
        if (elapsedMs > SLOW_FUNCTION_THRESHOLD_MS) {
            Logger.logE(
                    "peer:",
                    peerId_,
                    "function:",
                    "DrainSendQueue",
                    "elapsedMs:",
                    elapsedMs,
                    "sendCount:",
                    count,
                    "sendBytes:",
                    bytes,
                    "bufferedBytes:",
                    SafeBufferedAmount(),
                    "queuedBytes:",
                    sendQueueBytes_);
        }
    }

    /**
     * Appends a message unless the total would exceed 8 MiB. For example, with 8388500 bytes
     * queued, a 100-byte message is accepted, since 8388600 is not above 8388608, but a 200-byte
     * one is refused and dropped.
     */
    @InCurrentThread
    private boolean Enqueue(byte[] data) {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if ((sendQueueBytes_ + data.length) > MAX_SEND_QUEUE_BYTES) {
            Logger.logE(
                    "peer:",
                    peerId_,
                    "queue message failed",
                    "bytes:",
                    data.length,
                    "queuedBytes:",
                    sendQueueBytes_,
                    "reason:queueFull");
            return false;
        }
        sendQueue_.offer(new PendingMessage(data));
        sendQueueBytes_ += data.length;
        LogSendStateIfNeeded("enqueue");
        return true;
    }

    @InCurrentThread
    private void LogSendStateIfNeeded(String reason) {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        long bufferedAmount = SafeBufferedAmount();
        if ((bufferedAmount < MAX_BUFFERED_AMOUNT_BYTES) && (sendQueueBytes_ <= 0L)) return;
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - lastSendStateLogTimeMs_ < SEND_STATE_LOG_INTERVAL_MS) return;
        lastSendStateLogTimeMs_ = nowMs;
        Logger.logW(
                "peer:",
                peerId_,
                "bufferedBytes:",
                bufferedAmount,
                "queuedBytes:",
                sendQueueBytes_,
                "queueCount:",
                sendQueue_.size(),
                "reason:",
                reason);
    }

    @InCurrentThread
    private void LogSlowFunction(String function, long elapsedMs, int bytes) {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if (elapsedMs <= SLOW_FUNCTION_THRESHOLD_MS) return;
        Logger.logE(
                "peer:",
                peerId_,
                "function:",
                function,
                "elapsedMs:",
                elapsedMs,
                "bytes:",
                bytes,
                "bufferedBytes:",
                SafeBufferedAmount(),
                "queuedBytes:",
                sendQueueBytes_,
                "queueCount:",
                sendQueue_.size());
    }

    @InCurrentThread
    private void NotifyClosed() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if (released_ || closed_) return;
        closed_ = true;
        if (listener_ != null) listener_.OnClosed();
    }

    /**
     * The manager's download counter is updated even after Release; only the listener is skipped
     * once released.
     */
    @PostTask
    final void OnMessage(byte[] data) {
        if (taskThread_ == null) return;
        if (!taskThread_.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnection.OnMessage", () -> OnMessage(data));
            return;
        }
        if (taskThread_ == null || !taskThread_.IsCurrentThread()) return;
        webRTCConnectionManager_.RecordDownloadedBytes(data.length);
        if (!released_ && listener_ != null) {
            listener_.OnDownloadedBytes(data.length);
            listener_.OnMessage(data);
        }
    }

    /**
     * Asynchronous: the stats callback runs on a WebRTC thread, is guarded, and is posted back
     * through OnRemoteAddressStats. The result appears later through GetRemoteAddress.
     */
    @PostTask
    public void FetchRemoteAddress() {
        if (taskThread_ == null) return;
        if (!taskThread_.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnection.FetchRemoteAddress", this::FetchRemoteAddress);
            return;
        }
        if (taskThread_ == null || !taskThread_.IsCurrentThread() || released_ || closed_) return;
        peerConnection_.getStats(report -> WebRTCGuard.run("WebRTCConnection.getStats:" + peerId_, () -> OnRemoteAddressStats(report)));
    }

    @PostTask
    private void OnRemoteAddressStats(RTCStatsReport report) {
        if (taskThread_ == null) return;
        if (!taskThread_.IsCurrentThread()) {
            taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnection.OnRemoteAddressStats", () -> OnRemoteAddressStats(report));
            return;
        }
        if (taskThread_ == null || !taskThread_.IsCurrentThread() || released_ || closed_) return;
        // Cleared first, so a failed lookup leaves null rather than an address from an earlier
        // report.
        remoteAddress_ = null;
        Map<String, RTCStats> statsMap = report.getStatsMap();
        for (RTCStats stats : statsMap.values()) {
            if (!"transport".equals(stats.getType())) continue;
            Map<String, Object> transportMembers = stats.getMembers();
            RTCStats selectedCandidatePair = statsMap.get(transportMembers.get("selectedCandidatePairId"));
            if (selectedCandidatePair == null) continue;
            Map<String, Object> candidatePairMembers = selectedCandidatePair.getMembers();
            RTCStats remoteCandidate = statsMap.get(candidatePairMembers.get("remoteCandidateId"));
            // A pair whose remote id points at a stat that is not a remote candidate is skipped
            // like a missing one.
            if (remoteCandidate == null || !"remote-candidate".equals(remoteCandidate.getType())) continue;
            Map<String, Object> candidateMembers = remoteCandidate.getMembers();
            Object addressValue = candidateMembers.get("address");
            if (!(addressValue instanceof String) || ((String) addressValue).isEmpty()) continue;
            Object portValue = candidateMembers.get("port");
            Object protocolValue = candidateMembers.get("protocol");
            Object candidateTypeValue = candidateMembers.get("candidateType");
            remoteAddress_ = new RemoteAddress(
                    (String) addressValue,
                    portValue instanceof Number ? ((Number) portValue).intValue() : -1,
                    protocolValue instanceof String ? (String) protocolValue : null,
                    candidateTypeValue instanceof String ? (String) candidateTypeValue : null);
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logI(
                    "peer:",
                    peerId_,
                    "remoteIp:",
                    remoteAddress_.ip,
                    "remotePort:",
                    remoteAddress_.port,
                    "protocol:",
                    remoteAddress_.protocol,
                    "candidateType:",
                    remoteAddress_.candidateType);
            return;
        }
        Logger.logI("peer:", peerId_, "remote address unavailable");
    }

    @InCurrentThread
    public boolean Send(byte[] data) {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if ((data == null) || (data.length == 0) || (data.length > MAX_MESSAGE_SIZE_BYTES)) {
            Logger.logE(
                    "peer:",
                    peerId_,
                    "send failed",
                    "bytes:",
                    data == null ? 0 : data.length,
                    "reason:invalidData");
            return false;
        }
        if (!IsOpenPriv()) {
            Logger.logE("peer:", peerId_, "send failed", "reason:channelNotOpen");
            return false;
        }
        // Draining first keeps older queued messages ahead of this one; sending directly while
        // others wait would reorder them.
        DrainSendQueue();
        if (!sendQueue_.isEmpty() || (SafeBufferedAmount() >= MAX_BUFFERED_AMOUNT_BYTES)) {
            LogSendStateIfNeeded("sendBackpressure");
            return Enqueue(data);
        }
        // If the channel refuses despite having room, the message is queued so a later drain
        // retries it.
        return SendPriv(data) || Enqueue(data);
    }

    @InCurrentThread
    private boolean SendPriv(byte[] data) {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        boolean sent;
        long startTimeMs = SystemClock.elapsedRealtime();
        try {
            sent = dataChannel_.send(new DataChannel.Buffer(ByteBuffer.wrap(data), true));
        } catch (IllegalStateException ex) {
            Logger.logE("peer:", peerId_, "send failed", "bytes:", data.length, "reason:dataChannelDisposed");
            return false;
        }
        long elapsedMs = SystemClock.elapsedRealtime() - startTimeMs;
        if (elapsedMs > SLOW_FUNCTION_THRESHOLD_MS) {
            Logger.logE(
                    "peer:",
                    peerId_,
                    "function:",
                    "SendPriv",
                    "elapsedMs:",
                    elapsedMs,
                    "bytes:",
                    data.length,
                    "sent:",
                    sent,
                    "bufferedBytes:",
                    SafeBufferedAmount(),
                    "queuedBytes:",
                    sendQueueBytes_);
        }
        if (!sent) {
            Logger.logE(
                    "peer:",
                    peerId_,
                    "data channel rejected message",
                    "bytes:",
                    data.length,
                    "bufferedBytes:",
                    SafeBufferedAmount());
            return false;
        }
        webRTCConnectionManager_.RecordUploadedBytes(data.length);
        if (listener_ != null) listener_.OnUploadedBytes(data.length);
        return true;
    }

    @InCurrentThread
    public boolean CanSendMore() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        return IsOpenPriv()
                && sendQueue_.isEmpty()
                && (SafeBufferedAmount() < MAX_BUFFERED_AMOUNT_BYTES);
    }

    @InCurrentThread
    public long GetBufferedAmount() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        return SafeBufferedAmount();
    }

    @InCurrentThread
    public long GetSendQueueBytes() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        return sendQueueBytes_;
    }

    public String GetConnectionId() {
        return connectionId_;
    }

    public String GetPeerId() {
        return peerId_;
    }

    public org.webrtc.PeerConnection GetPeerConnection() {
        return peerConnection_;
    }

    public DataChannel GetDataChannel() {
        return dataChannel_;
    }

    public Direction GetDirection() {
        return direction_;
    }

    /**
     * Null until a stats lookup succeeds, and again after a lookup that finds no address. It is
     * safe to read from any thread because the field is volatile.
     */
    public RemoteAddress GetRemoteAddress() {
        return remoteAddress_;
    }

    @InCurrentThread
    public boolean IsOpen() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        return IsOpenPriv();
    }

    @InCurrentThread
    public void SetListener(Listener listener) {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if (released_) return;
        listener_ = listener;
        if (closed_ && listener_ != null) listener_.OnClosed();
    }

    @InCurrentThread
    public void Release() {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        if (released_) return;
        released_ = true;
        listener_ = null;
        sendQueue_.clear();
        sendQueueBytes_ = 0L;
        dataChannel_.unregisterObserver();
        dataChannel_.close();
        dataChannel_.dispose();
        if (peerConnection_ != null) {
            peerConnection_.close();
            peerConnection_.dispose();
        }
        webRTCConnectionManager_.ClosePeerConnection(connectionId_);
    }

    /**
     * Synchronized and guarded by autoDestroyStarted, so only the first call does anything,
     * handing teardown to the task thread.
     */
    public synchronized void AutoDestroy() {
        if (autoDestroyStarted) return;
        autoDestroyStarted = true;
        if (autoDestroyed) {
            if (taskThread_ != null) taskThread_.AutoDestroy();
            return;
        }
        autoDestroyed = true;
        if (taskThread_ != null) taskThread_.AutoDestroy();
        if (taskThread_ != null) taskThread_.AutoDestroy();
    }
}
