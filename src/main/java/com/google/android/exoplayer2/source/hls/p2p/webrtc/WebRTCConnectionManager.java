/*
 * Drives WebRTC peer connections, each with one ordered data channel, from signaling to an open
 * channel and then teardown. createOffers and handleIncomingOffer park connections in
 * pendingOutgoing_ or pendingIncoming_ under a label, and the local SDP reaches the caller through
 * OfferCallback or AnswerCallback once ICE gathering ends; setRemoteAnswer binds an offer label to
 * the answering peer. A channel reaching OPEN moves its entry into activeConns_ as a
 * WebRTCConnection and notifies the listener, while timers, ICE failure or channel close drop it.
 * Map and counter state is confined to taskThread_: @PostTask methods re-post themselves there
 * from WebRTC callback threads.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.HlsP2PLogger;
import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.destroy.IAutoDestroyable;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InjectCurrentTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import zendelin.ZendeLin;

/**
 * Apart from the synchronized AutoDestroy and the volatile flags, instances take no locks.
 * Correctness rests on every map and counter access happening on taskThread_, so a new method that
 * touches them must either assert the thread or post itself there first.
 */
@AttachTaskThread
public class WebRTCConnectionManager {

    /**
     * Prefix shared by log locations and by the names given to tasks posted to taskThread_.
     */
    private static final String LOG_LOCATION = "com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnectionManager";

    // --- 타임아웃 상수 ---
    private static final int OFFER_TIMEOUT_MS = 50_000;
    /**
     * Starts when an outgoing offer gets its remote answer, or when an incoming offer's answer has
     * been handed to the caller; if no channel opens within it, the pending entry is torn down and
     * counted as a failed connection.
     */
    private static final int CONNECTION_TIMEOUT_MS = 15_000;
    /**
     * Cap on waiting for ICE gathering to reach COMPLETE; past it the SDP is delivered anyway with
     * whatever candidates the local description holds by then.
     */
    private static final int ICE_GATHERING_TIMEOUT_MS = 5_000;
    /**
     * Interval of the gathering poll in waitForIceGathering; with the 5000 ms cap this is about 25
     * checks before giving up.
     */
    private static final int ICE_GATHERING_POLL_MS = 200;

    // --- 콜백 인터페이스 ---
    public interface ConnectionListener {
        /** 연결 성공. */
        void onConnected(WebRTCConnection conn);

        /** 연결 해제. */
        void onDisconnected(String peerId);

        /**
         * Receives the address token of every server-reflexive candidate parsed from any
         * connection's gathering, on the task thread; nothing deduplicates, so the same address
         * can arrive many times.
         */
        void onLocalSrflxAddress(String address);
    }

    /**
     * Both methods are invoked on taskThread_. The label is the generated offer id; onOfferFailed
     * gets the WebRTC error text or "noLocalDesc".
     */
    public interface OfferCallback {
        void onOfferReady(String label, String offerSdp);
        void onOfferFailed(String label, String reason);
    }

    /**
     * Both methods are invoked on taskThread_ with the offer id supplied to handleIncomingOffer.
     */
    public interface AnswerCallback {
        void onAnswerReady(String offerId, String answerSdp);
        void onAnswerFailed(String offerId, String reason);
    }

    // --- 미완성 연결 (시그널링~채널open 사이) ---
    public static class OutgoingPending {
        /**
         * Owned by this entry until the channel opens, when onChannelOpened hands it to a
         * WebRTCConnection; every cleanup path that removes the entry closes and disposes it.
         */
        final PeerConnection pc;
        /**
         * The locally created channel; an offer created after it carries the data section the
         * answering side needs to receive it.
         */
        final DataChannel channel;
        /**
         * Same string as the map key in pendingOutgoing_ and labelToPeerId_ and the label given to
         * the observers.
         */
        final String offerId;
        /**
         * Holds the offer timer at first; setRemoteAnswer swaps it for the shorter connection
         * timer. Null if CreateTimer returned none.
         */
        TaskTimer timeoutTimer;

        public OutgoingPending(PeerConnection pc, DataChannel channel, String offerId) {
            this.pc = pc;
            this.channel = channel;
            this.offerId = offerId;
        }
    }

    /**
     * Answering-side counterpart, keyed in pendingIncoming_ by the remote offer id. It keeps no
     * channel because the offerer creates it and it arrives through
     * ConnectionObserver.onDataChannel.
     */
    public static class IncomingPending {
        final PeerConnection pc;
        final String fromPeerId;
        final String offerId;
        boolean iceReady = false;
        boolean answerCreated = false;
        /**
         * Null until the answer has been delivered; scheduleIncomingConnectionTimeout fills it.
         */
        TaskTimer timeoutTimer;

        public IncomingPending(PeerConnection pc, String fromPeerId, String offerId) {
            this.pc = pc;
            this.fromPeerId = fromPeerId;
            this.offerId = offerId;
        }
    }

    // --- 메인 필드 ---
    @InjectCurrentTaskThread
    private TaskThread taskThread_;
    /**
     * When set, onIceCandidate throws before entering WebRTCGuard.run. Volatile so a flip from any
     * thread is seen by the WebRTC callback threads.
     */
    public static volatile boolean SIMULATE_ON_ICE_CANDIDATE_CRASH = false;

    /** true면 WebRTCGuard.run 안에서 강제로 예외를 던져, 가드가 예외를 삼키는지 확인. */
    public static volatile boolean SIMULATE_GUARDED_EXCEPTION = false;
    /**
     * Obtained through PeerConnectionFactoryHolder.Acquire and given back with
     * PeerConnectionFactoryHolder.Release in ReleaseNativeObjects, after the connections built
     * from it are released.
     */
    private final PeerConnectionFactory factory_;
    /**
     * Source of the incoming and outgoing peer limits, read on every capacity check so a changed
     * config takes effect at the next offer.
     */
    private final ZendeLin config_;
    /**
     * One entry built from the constructor string; every RTCConfiguration is built from this list.
     */
    private final List<PeerConnection.IceServer> iceServers_;
    /**
     * Null until setListener and again after Release, so every call site checks it before
     * notifying.
     */
    private ConnectionListener listener_;

    // peerId → conn
    private final Map<String, WebRTCConnection> activeConns_;

    // offerId(label) → outgoing pending
    private final Map<String, OutgoingPending> pendingOutgoing_;

    // offerId(label) → incoming pending
    private final Map<String, IncomingPending> pendingIncoming_;

    /**
     * Label to remote peer id. setRemoteAnswer adds outgoing labels once answered and
     * onChannelOpened adds labels of both directions; an outgoing label present here is what makes
     * its cleanup count as a failure.
     */
    private final Map<String, String> labelToPeerId_;
    /**
     * Set together with autoDestroyStarted on the first AutoDestroy; both are guarded by the
     * method's monitor.
     */
    private boolean autoDestroyed;
    private boolean autoDestroyStarted;

    /**
     * Set once by Release; the ICE poll and onChannelOpened check it so callbacks that arrive
     * after release do nothing.
     */
    private volatile boolean released_;

    /**
     * Running totals fed by RecordDownloadedBytes and RecordUploadedBytes; kept as long so totals
     * past the int range keep counting.
     */
    private long downloadedBytes_;
    private long uploadedBytes_;
    /**
     * Failures are counted only for connections that had a known peer: incoming pending entries
     * and answered outgoing ones.
     */
    private long connectionFailedCount_;
    private long connectionSuccessCount_;

    // --- 생성자 ---
    public WebRTCConnectionManager(String defaultIceServers,
            Context context,
            ZendeLin config) {
        // When nothing injected the task thread, the manager binds to the Looper of the
        // constructing thread, so that thread becomes the one every @InCurrentThread method must
        // run on.
        if (taskThread_ == null) {
            taskThread_ = new TaskThread(Looper.myLooper());
        }

        if ((taskThread_ = taskThread_) == null) {
            taskThread_ = new TaskThread(Looper.myLooper());
        }
        taskThread_ = taskThread_;

        // Plain HashMaps are enough because access is confined to the task thread.
        activeConns_ = new HashMap<>();
        pendingOutgoing_ = new HashMap<>();
        pendingIncoming_ = new HashMap<>();
        labelToPeerId_ = new HashMap<>();

        config_ = config;
        // The constructor string becomes the URL list of a single ICE server used by every
        // connection.
        iceServers_ = new ArrayList<>();
        iceServers_.add(
                PeerConnection.IceServer.builder(defaultIceServers).createIceServer());

        // Must be balanced by the Release call at the end of ReleaseNativeObjects.
        factory_ = PeerConnectionFactoryHolder.Acquire(context);

        Logger.logI(Logger.insertLocation(LOG_LOCATION + ".<init>:194",
                new Object[] { "webrtcManager", "initialized" }));
    }

    // ============================================================
    // static helpers
    // ============================================================

    /** "typ srflx" candidate 라인이면 토큰 4(후보 주소)를 반환 */
    private static String ParseSrflxIp(IceCandidate candidate) {
        // Example: the candidate line "candidate:F 1 udp P ADDR 5000 typ srflx raddr R rport 5000"
        // splits into tokens where index 4 is ADDR and "typ" is followed by "srflx", so ADDR is
        // returned; a line with "typ host" returns null.
        if (candidate == null || candidate.sdp == null) return null;
        String[] tokens = candidate.sdp.trim().split("\\s+");
        // A complete candidate line has at least foundation, component, transport, priority,
        // address, port, "typ" and the type, which is eight tokens.
        if (tokens.length < 8) return null;
        // Only the first "typ" token is inspected; any type other than srflx (host, relay, prflx)
        // ends the search with null.
        for (int i = 0; i + 1 < tokens.length; ++i) {
            if (!"typ".equals(tokens[i])) continue;
            if (!"srflx".equals(tokens[i + 1])) return null;
            if (tokens.length > 4 && !tokens[4].isEmpty()) return tokens[4];
            return null;
        }
        return null;
    }

    /**
     * Unregisters before closing so the CLOSING and CLOSED state changes caused by close are not
     * routed through ChannelObserver into OnPeerDisconnected for a label already being torn down;
     * dispose frees the native object, so the channel must not be used afterwards.
     */
    @InCurrentThread
    private void ReleaseDataChannel(DataChannel dc) {
        taskThread_.AssertInCurrentThread();
        if (dc == null) return;
        dc.unregisterObserver();
        dc.close();
        dc.dispose();
    }

    /**
     * Runs on the task thread, re-posting itself with the same lists when called from elsewhere.
     * It works on snapshots taken by Release, after the maps are already cleared, so no late
     * callback can reach these objects through the maps while they are freed.
     */
    @PostTask
    private void ReleaseNativeObjects(List<OutgoingPending> pendingOutgoing,
            List<IncomingPending> pendingIncoming,
            List<WebRTCConnection> conns) {
        if (taskThread_ == null) {
            return;
        }
        // Posting re-enters this method on the task thread with the same arguments, so the body
        // below runs only there.
        if (!taskThread_.IsCurrentThread()) {
            TaskThread taskThread = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".ReleaseNativeObjects",
                    () -> ReleaseNativeObjects(pendingOutgoing, pendingIncoming, conns));
            return;
        }
        TaskThread taskThread = taskThread_;
        if (taskThread == null) {
            return;
        }
        if (!taskThread.IsCurrentThread()) {
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".ReleaseNativeObjects",
                    () -> ReleaseNativeObjects(pendingOutgoing, pendingIncoming, conns));
            return;
        }

        // Timers are cancelled before the channel and connection go, so a timeout cannot fire into
        // cleanup of an entry that no longer exists.
        for (OutgoingPending pending : pendingOutgoing)
        {
            cancelTimeout(pending.timeoutTimer);
            ReleaseDataChannel(pending.channel);
            ReleasePeerConnection(pending.pc);
        }
        for (IncomingPending pending : pendingIncoming)
        {
            cancelTimeout(pending.timeoutTimer);
            ReleasePeerConnection(pending.pc);
        }
        for (WebRTCConnection conn : conns)
        {
            conn.Release();
        }

        // The factory is handed back last, after every pending connection is disposed and each
        // active connection released.
        PeerConnectionFactoryHolder.Release();

        Logger.logI(Logger.insertLocation(LOG_LOCATION + ".ReleaseNativeObjects:492",
                new Object[] { "webrtcManager", "released" }));
    }

    /**
     * Close then dispose: dispose frees the native peer connection, so the reference is dead
     * afterwards. Null is tolerated for callers passing possibly-missing entries.
     */
    @InCurrentThread
    private void ReleasePeerConnection(PeerConnection pc) {
        taskThread_.AssertInCurrentThread();
        if (pc == null) return;
        pc.close();
        pc.dispose();
    }

    /**
     * Entries start without a timer and CreateTimer can return null, hence the null check.
     */
    @InCurrentThread
    private void cancelTimeout(TaskTimer timer) {
        taskThread_.AssertInCurrentThread();
        if (timer == null)
        {
            return;
        }

        timer.AutoDestroy();
    }

    @PostTask
    private void cleanupIncomingPending(String fromPeerId) {
        if (taskThread_ == null) {
            return;
        }
        if (!taskThread_.IsCurrentThread()) {
            TaskThread taskThread = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".cleanupIncomingPending",
                    () -> cleanupIncomingPending(fromPeerId));
            return;
        }
        TaskThread taskThread = taskThread_;
        if (taskThread == null) {
            return;
        }
        if (!taskThread.IsCurrentThread()) {
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".cleanupIncomingPending",
                    () -> cleanupIncomingPending(fromPeerId));
            return;
        }
        IncomingPending pending = pendingIncoming_.remove(fromPeerId);
        if (pending != null)
        {
            // Counted only when an entry was still pending; an entry that already opened its
            // channel left the map and is not counted.
            connectionFailedCount_++;
            cancelTimeout(pending.timeoutTimer);
            ReleasePeerConnection(pending.pc);
        }
        labelToPeerId_.remove(fromPeerId);
    }

    @PostTask
    final void cleanupOutgoingPending(String label) {
        if (taskThread_ == null) {
            return;
        }
        if (!taskThread_.IsCurrentThread()) {
            TaskThread taskThread = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".cleanupOutgoingPending",
                    () -> cleanupOutgoingPending(label));
            return;
        }
        TaskThread taskThread = taskThread_;
        if (taskThread == null) {
            return;
        }
        if (!taskThread.IsCurrentThread()) {
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".cleanupOutgoingPending",
                    () -> cleanupOutgoingPending(label));
            return;
        }
        OutgoingPending pending = pendingOutgoing_.remove(label);
        if (pending != null)
        {
            if (labelToPeerId_.containsKey(label))
            {
                connectionFailedCount_++;
            }
            cancelTimeout(pending.timeoutTimer);
            ReleaseDataChannel(pending.channel);
            ReleasePeerConnection(pending.pc);
        }
        labelToPeerId_.remove(label);
    }

    @InCurrentThread
    private DataChannel createDataChannel(PeerConnection pc, String label) {
        taskThread_.AssertInCurrentThread();
        DataChannel.Init dcInit = new DataChannel.Init();
        dcInit.ordered = true;
        dcInit.negotiated = false;

        DataChannel dc = pc.createDataChannel("p2p", dcInit);
        dc.registerObserver(new ChannelObserver(label, dc));
        return dc;
    }

    @InCurrentThread
    private void createIncomingAnswer(PeerConnection pc, String fromPeerId, String offerId,
            AnswerCallback callback) {
        taskThread_.AssertInCurrentThread();
        MediaConstraints constraints = new MediaConstraints();
        // SDP callbacks arrive on a WebRTC thread; OnAnswerReady and OnAnswerFailed move the
        // result to the task thread. The unused callback methods stay empty because each observer
        // serves one operation.
        pc.createAnswer(WebRTCGuard.safeSdpObserver("incomingAnswer", new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription desc) {
                pc.setLocalDescription(WebRTCGuard.safeSdpObserver("incomingAnswer.setLocal", new SdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                                .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$3$1.onSetSuccess:641",
                                        new Object[] { "webrtcAnswer", "localSet",
                                                "peerId:" + fromPeerId, "offerId:" + offerId }));
                        // If the pending entry was removed in the meantime, waitForIceGathering
                        // returns without running this block, so neither answer callback fires.
                        waitForIceGathering(pc, fromPeerId, () -> {
                            SessionDescription localDesc = pc.getLocalDescription();
                            if (localDesc != null)
                            {
                                OnAnswerReady(callback, offerId, localDesc.description);
                            }
                            else
                            {
                                OnAnswerFailed(callback, offerId, "noLocalDesc");
                            }
                        });
                    }

                    @Override
                    public void onSetFailure(String error) {
                        Logger.logE(Logger.insertLocation(LOG_LOCATION + "$3$1.onSetFailure:657",
                                new Object[] { "webrtcAnswer", "setLocalFailed", "error:" + error }));
                        OnAnswerFailed(callback, offerId, error);
                    }

                    @Override
                    public void onCreateSuccess(SessionDescription d) {
                    }

                    @Override
                    public void onCreateFailure(String e) {
                    }
                }), desc);
            }

            @Override
            public void onCreateFailure(String error) {
                Logger.logE(Logger.insertLocation(LOG_LOCATION + "$3.onCreateFailure:664",
                        new Object[] { "webrtcAnswer", "createAnswerFailed", "error:" + error }));
                OnAnswerFailed(callback, offerId, error);
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(String e) {
            }
        }), constraints);
    }

    @InCurrentThread
    private void createOutgoingOffer(PeerConnection pc, String label, OfferCallback callback) {
        taskThread_.AssertInCurrentThread();
        MediaConstraints constraints = new MediaConstraints();
        pc.createOffer(WebRTCGuard.safeSdpObserver("outgoingOffer", new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription desc) {
                pc.setLocalDescription(WebRTCGuard.safeSdpObserver("outgoingOffer.setLocal", new SdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                                .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$2$1.onSetSuccess:595",
                                        new Object[] { "webrtcOffer", "localSet",
                                                "offerId:" + label }));
                        // If the offer already timed out and its entry is gone, the wait ends
                        // silently and the caller gets neither ready nor failed.
                        waitForIceGathering(pc, label, () -> {
                            SessionDescription localDesc = pc.getLocalDescription();
                            if (localDesc != null)
                            {
                                OnOfferReady(callback, label, localDesc.description);
                            }
                            else
                            {
                                OnOfferFailed(callback, label, "noLocalDesc");
                                cleanupOutgoingPending(label);
                            }
                        });
                    }

                    @Override
                    public void onSetFailure(String error) {
                        Logger.logE(Logger.insertLocation(LOG_LOCATION + "$2$1.onSetFailure:610",
                                new Object[] { "webrtcOffer", "setLocalFailed", "error:" + error }));
                        OnOfferFailed(callback, label, error);
                        cleanupOutgoingPending(label);
                    }

                    @Override
                    public void onCreateSuccess(SessionDescription d) {
                    }

                    @Override
                    public void onCreateFailure(String e) {
                    }
                }), desc);
            }

            @Override
            public void onCreateFailure(String error) {
                Logger.logE(Logger.insertLocation(LOG_LOCATION + "$2.onCreateFailure:618",
                        new Object[] { "webrtcOffer", "createOfferFailed", "error:" + error }));
                OnOfferFailed(callback, label, error);
                cleanupOutgoingPending(label);
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(String e) {
            }
        }), constraints);
    }

    @InCurrentThread
    private PeerConnection createPeerConnection(String label) {
        taskThread_.AssertInCurrentThread();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers_);
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        PeerConnection.Observer observer = new ConnectionObserver(label);
        return factory_.createPeerConnection(rtcConfig, observer);
    }

    @InCurrentThread
    private String generateOfferId() {
        taskThread_.AssertInCurrentThread();
        return UUID.randomUUID().toString();
    }

    @InCurrentThread
    private boolean IsPeerConnectionPending(PeerConnection pc) {
        taskThread_.AssertInCurrentThread();
        for (OutgoingPending op : pendingOutgoing_.values())
        {
            if (op.pc == pc)
            {
                return true;
            }
        }
        for (IncomingPending ip : pendingIncoming_.values())
        {
            if (ip.pc == pc)
            {
                return true;
            }
        }
        return false;
    }

    @InCurrentThread
    private boolean IsPendingIncoming(String fromPeerId) {
        taskThread_.AssertInCurrentThread();
        for (IncomingPending ip : pendingIncoming_.values())
        {
            if (ip.fromPeerId.equals(fromPeerId))
            {
                return true;
            }
        }
        return false;
    }

    @InCurrentThread
    private void markDisconnected(String label) {
        taskThread_.AssertInCurrentThread();
        String peerId = labelToPeerId_.remove(label);
        if (peerId == null)
        {
            peerId = label;
        }

        // active connection
        WebRTCConnection conn = activeConns_.get(peerId);
        if (conn != null && label.equals(conn.GetConnectionId()))
        {
            activeConns_.remove(peerId);
            conn.Release();
            Logger.logE(Logger.insertLocation(LOG_LOCATION + ".markDisconnected:1024",
                    new Object[] { "peerDisconnected", "peerId:" + peerId,
                            "label:" + label, "activeCount:" + activeConns_.size() }));
            if (listener_ != null)
            {
                listener_.onDisconnected(peerId);
            }
        }

        // incoming pending
        IncomingPending ip = pendingIncoming_.remove(label);
        // A label normally sits in at most one of the two pending maps, so only one of these
        // branches releases anything.
        if (ip != null)
        {
            cancelTimeout(ip.timeoutTimer);
            ReleasePeerConnection(ip.pc);
            Logger.logE(Logger.insertLocation(LOG_LOCATION + ".markDisconnected:1038",
                    new Object[] { "incomingPendingRemoved", "peerId:" + ip.fromPeerId,
                            "label:" + label }));
        }

        // outgoing pending
        OutgoingPending op = pendingOutgoing_.remove(label);
        if (op != null)
        {
            cancelTimeout(op.timeoutTimer);
            ReleaseDataChannel(op.channel);
            ReleasePeerConnection(op.pc);
            Logger.logE(Logger.insertLocation(LOG_LOCATION + ".markDisconnected:1049",
                    new Object[] { "outgoingPendingRemoved", "label:" + label }));
        }
    }

    @InCurrentThread
    private void scheduleConnectionTimeout(String label) {
        taskThread_.AssertInCurrentThread();
        OutgoingPending op = pendingOutgoing_.get(label);
        if (op == null)
        {
            return;
        }
        cancelTimeout(op.timeoutTimer);
        TaskTimer timer = taskThread_.CreateTimer(() -> {
            cleanupOutgoingPending(label);
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + ".lambda$scheduleConnectionTimeout$1:295",
                            new Object[] { "webrtcManager", "outgoingConnectionTimeout",
                                    "offerId:" + label, "timeoutMs:" + CONNECTION_TIMEOUT_MS }));
        });
        if (timer == null)
        {
            return;
        }
        op.timeoutTimer = timer;
        timer.StartOnce(CONNECTION_TIMEOUT_MS);
    }

    @InCurrentThread
    private void scheduleIncomingConnectionTimeout(IncomingPending pending) {
        taskThread_.AssertInCurrentThread();
        TaskTimer timer = taskThread_.CreateTimer(() -> {
            cleanupIncomingPending(pending.offerId);
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + ".lambda$scheduleIncomingConnectionTimeout$2:313",
                            new Object[] { "webrtcManager", "incomingConnectionTimeout",
                                    "peerId:" + pending.fromPeerId, "label:" + pending.offerId,
                                    "timeoutMs:" + CONNECTION_TIMEOUT_MS }));
        });
        if (timer == null)
        {
            return;
        }
        pending.timeoutTimer = timer;
        timer.StartOnce(CONNECTION_TIMEOUT_MS);
    }

    @InCurrentThread
    private void scheduleOfferTimeout(String label) {
        taskThread_.AssertInCurrentThread();
        OutgoingPending op = pendingOutgoing_.get(label);
        if (op == null)
        {
            return;
        }
        TaskTimer timer = taskThread_.CreateTimer(() -> {
            cleanupOutgoingPending(label);
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + ".lambda$scheduleOfferTimeout$0:271",
                            new Object[] { "webrtcManager", "offerTimeout",
                                    "offerId:" + label, "timeoutMs:" + OFFER_TIMEOUT_MS }));
        });
        if (timer == null)
        {
            return;
        }
        op.timeoutTimer = timer;
        timer.StartOnce(OFFER_TIMEOUT_MS);
    }

    @PostTask
    final void waitForIceGathering(PeerConnection pc, String peerId, Runnable callback) {
        if (taskThread_ == null) {
            return;
        }
        if (!taskThread_.IsCurrentThread()) {
            TaskThread taskThread = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".waitForIceGathering",
                    () -> waitForIceGathering(pc, peerId, callback));
            return;
        }
        TaskThread taskThread = taskThread_;
        if (taskThread == null) {
            return;
        }
        if (!taskThread.IsCurrentThread()) {
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".waitForIceGathering",
                    () -> waitForIceGathering(pc, peerId, callback));
            return;
        }
        if (released_ || IsPeerConnectionPending(pc) == false)
        {
            return;
        }
        final long startTime = System.currentTimeMillis();
        // The anonymous Runnable is built before the timer exists and can only capture effectively
        // final variables, so the one-slot array lets it reach and destroy its own timer.
        final TaskTimer[] timerHolder = new TaskTimer[1];
        TaskTimer iceTimer = taskThread_.CreateTimer(new Runnable() {
            @Override
            public void run() {
                if (released_ || IsPeerConnectionPending(pc) == false)
                {
                    if (released_ == false)
                    {
                        Logger.logI(Logger.insertLocation(LOG_LOCATION + "$4.run:702",
                                new Object[] { "webrtcIceGathering: not release, but pc is closed" }));
                    }
                    timerHolder[0].AutoDestroy();
                    return;
                }

                PeerConnection.IceGatheringState state = pc.iceGatheringState();
                long elapsed = System.currentTimeMillis() - startTime;
                if (state == PeerConnection.IceGatheringState.COMPLETE)
                {
                    timerHolder[0].AutoDestroy();
                    Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                            .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$4.run:711",
                                    new Object[] { "webrtcIceGathering", "done",
                                            "label:" + peerId, "elapsedMs:" + elapsed }));
                    callback.run();
                }
                else
                if (elapsed >= ICE_GATHERING_TIMEOUT_MS)
                {
                    timerHolder[0].AutoDestroy();
                    Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                            .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$4.run:715",
                                    new Object[] { "webrtcIceGathering", "timeout",
                                            "label:" + peerId,
                                            "state:" + state.name(),
                                            "elapsedMs:" + elapsed }));
                    callback.run();
                }
            }
        });

        timerHolder[0] = iceTimer;
        if (iceTimer != null)
        {
            // Starts at once and repeats every poll interval until a branch in run destroys the
            // timer.
            iceTimer.Start(0, ICE_GATHERING_POLL_MS);
        }
    }

    @InCurrentThread
    public void ClosePeerConnection(String label) {
        taskThread_.AssertInCurrentThread();
        markDisconnected(label);
    }

    /**
     * Only the first call does anything: it destroys the task thread through its IAutoDestroyable
     * interface. It does not free WebRTC objects; Release does that. Synchronized because it can
     * be called from any thread.
     */
    public synchronized void AutoDestroy() {
        if (autoDestroyStarted) {
            return;
        }
        autoDestroyStarted = true;
        if (autoDestroyed) {
            IAutoDestroyable taskThreadDestroyable = taskThread_;
            if (taskThreadDestroyable != null) {
                taskThreadDestroyable.AutoDestroy();
            }
            return;
        }
        autoDestroyed = true;
        IAutoDestroyable taskThreadDestroyable = taskThread_;
        if (taskThreadDestroyable != null) {
            taskThreadDestroyable.AutoDestroy();
        }
        IAutoDestroyable taskThreadAgain = taskThread_;
        if (taskThreadAgain != null) {
            taskThreadAgain.AutoDestroy();
        }
    }

    @InCurrentThread
    public int GetActivePeerCount() {
        taskThread_.AssertInCurrentThread();
        return activeConns_.size();
    }

    @InCurrentThread
    public long GetConnectionFailedCount() {
        taskThread_.AssertInCurrentThread();
        return connectionFailedCount_;
    }

    @InCurrentThread
    public Double GetConnectionSuccessRate() {
        taskThread_.AssertInCurrentThread();
        long total = connectionSuccessCount_ + connectionFailedCount_;
        return total == 0 ? 0.0 : (double) connectionSuccessCount_ / (double) total;
    }

    @InCurrentThread
    public long GetConnectionSusscessCount() {
        taskThread_.AssertInCurrentThread();
        return connectionSuccessCount_;
    }

    @InCurrentThread
    private int GetIncommingPeerCount() {
        taskThread_.AssertInCurrentThread();
        int count = pendingIncoming_.size();
        Collection<WebRTCConnection> conns = activeConns_.values();
        for (WebRTCConnection conn : conns)
        {
            if (conn.GetDirection() == WebRTCConnection.Direction.INCOMING)
            {
                count++;
            }
        }
        return count;
    }

    @InCurrentThread
    private int GetMaxIncommingPeerCount() {
        taskThread_.AssertInCurrentThread();
        return Math.max(0, config_.appNorvoViaConfig_.maxIncommingPeerCount);
    }

    @InCurrentThread
    public long GetDownloadedBytes() {
        taskThread_.AssertInCurrentThread();
        return downloadedBytes_;
    }

    @InCurrentThread
    private int GetMaxOutcommingPeerCount() {
        taskThread_.AssertInCurrentThread();
        return Math.max(0, config_.appNorvoViaConfig_.maxOutcommingPeerCount);
    }

    @InCurrentThread
    public long GetMaxPeerCount() {
        taskThread_.AssertInCurrentThread();
        return (long) GetMaxIncommingPeerCount() + (long) GetMaxOutcommingPeerCount();
    }

    @InCurrentThread
    private int GetOutcommingPeerCount() {
        taskThread_.AssertInCurrentThread();
        int count = pendingOutgoing_.size();
        Collection<WebRTCConnection> conns = activeConns_.values();
        for (WebRTCConnection conn : conns)
        {
            if (conn.GetDirection() == WebRTCConnection.Direction.OUTGOING)
            {
                count++;
            }
        }
        return count;
    }

    @InCurrentThread
    public int GetPendingPeerCount() {
        taskThread_.AssertInCurrentThread();
        return pendingOutgoing_.size() + pendingIncoming_.size();
    }

    @InCurrentThread
    public long GetUploadedBytes() {
        taskThread_.AssertInCurrentThread();
        return uploadedBytes_;
    }

    @InCurrentThread
    public void onChannelOpened(String peerId, DataChannel dc) {
        taskThread_.AssertInCurrentThread();
        if (released_)
        {
            return;
        }

        // incoming pending 확인
        IncomingPending ip = pendingIncoming_.remove(peerId);
        String actualPeerId = null;
        PeerConnection pc = null;
        WebRTCConnection.Direction direction = WebRTCConnection.Direction.OUTGOING;
        TaskTimer timer = null;
        // The entry leaves the pending map here, before the duplicate check, so a rejected
        // duplicate is disposed below with nothing else referring to it.
        if (ip != null)
        {
            actualPeerId = ip.fromPeerId;
            pc = ip.pc;
            direction = WebRTCConnection.Direction.INCOMING;
            timer = ip.timeoutTimer;
            cancelTimeout(timer);
        }

        // outgoing pending 확인 (answer를 받은 label만 peerId 매핑이 있음)
        String mappedPeerId = labelToPeerId_.get(peerId);
        if (mappedPeerId != null)
        {
            actualPeerId = mappedPeerId;
            direction = WebRTCConnection.Direction.OUTGOING;
            OutgoingPending op = pendingOutgoing_.remove(peerId);
            if (op != null)
            {
                pc = op.pc;
                timer = op.timeoutTimer;
                cancelTimeout(timer);
            }
        }

        if (pc == null || actualPeerId == null)
        {
            Logger.logI(Logger.insertLocation(LOG_LOCATION + ".onChannelOpened:936",
                    new Object[] { "webrtcManager", "ignoreChannelOpened",
                            "label:" + peerId, "reason:noPendingConnection" }));
            return;
        }

        // 중복 PC 체크
        if (activeConns_.containsKey(actualPeerId))
        {
            Logger.logE(Logger.insertLocation(LOG_LOCATION + ".onChannelOpened:943",
                    new Object[] { "webrtcManager", "rejectDuplicatePeer",
                            "peerId:" + actualPeerId, "label:" + peerId }));
            dc.unregisterObserver();
            dc.close();
            dc.dispose();
            pc.close();
            pc.dispose();
            return;
        }

        labelToPeerId_.put(peerId, actualPeerId);

        // WebRTCConnection 생성
        WebRTCConnection conn = new WebRTCConnection(
                actualPeerId, pc, dc, direction, this, peerId);
        activeConns_.put(actualPeerId, conn);

        // Counted before listener notification, so a listener reading the rate sees this
        // connection included.
        connectionSuccessCount_++;

        // Asks the new connection for its remote address; the result is handled inside
        // WebRTCConnection.
        conn.FetchRemoteAddress();

        Logger.logI(Logger.insertLocation(LOG_LOCATION + ".onChannelOpened:961",
                new Object[] { "peerConnected", "peerId:" + actualPeerId,
                        "activeCount:" + activeConns_.size() }));

        if (listener_ != null)
        {
            listener_.onConnected(conn);
        }
    }

    @PostTask
    final void OnAnswerFailed(AnswerCallback callback, String offerId, String reason) {
        if (taskThread_ != null)
        {
            if (!taskThread_.IsCurrentThread()) {
                TaskThread taskThread = taskThread_;
                taskThread_.PostTask(LOG_LOCATION + ".OnAnswerFailed",
                        () -> OnAnswerFailed(callback, offerId, reason));
                return;
            }
            TaskThread taskThread = taskThread_;
            if (taskThread == null) return;
            if (taskThread.IsCurrentThread()) {
                callback.onAnswerFailed(offerId, reason);
                return;
            }
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".OnAnswerFailed",
                    () -> OnAnswerFailed(callback, offerId, reason));
        }
    }

    @PostTask
    final void OnAnswerReady(AnswerCallback callback, String offerId, String answerSdp) {
        if (taskThread_ != null)
        {
            if (!taskThread_.IsCurrentThread()) {
                TaskThread taskThread = taskThread_;
                taskThread_.PostTask(LOG_LOCATION + ".OnAnswerReady",
                        () -> OnAnswerReady(callback, offerId, answerSdp));
                return;
            }
            TaskThread taskThread = taskThread_;
            if (taskThread == null) return;
            if (taskThread.IsCurrentThread()) {
                callback.onAnswerReady(offerId, answerSdp);
                return;
            }
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".OnAnswerReady",
                    () -> OnAnswerReady(callback, offerId, answerSdp));
        }
    }

    @PostTask
    private void OnChannelOpened(String label, DataChannel dc) {
        if (taskThread_ != null)
        {
            if (!taskThread_.IsCurrentThread()) {
                TaskThread taskThread = taskThread_;
                taskThread_.PostTask(LOG_LOCATION + ".OnChannelOpened",
                        () -> OnChannelOpened(label, dc));
                return;
            }
            TaskThread taskThread = taskThread_;
            if (taskThread == null) return;
            if (taskThread.IsCurrentThread()) {
                onChannelOpened(label, dc);
                return;
            }
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".OnChannelOpened",
                    () -> OnChannelOpened(label, dc));
        }
    }

    @PostTask
    private void OnLocalSrflxAddress(String address) {
        if (taskThread_ != null)
        {
            if (!taskThread_.IsCurrentThread())
            {
                TaskThread taskThread = taskThread_;
                taskThread_.PostTask(LOG_LOCATION + ".OnLocalSrflxAddress",
                        () -> OnLocalSrflxAddress(address));
                return;
            }
            TaskThread taskThread = taskThread_;
            if (taskThread == null) return;
            if (taskThread.IsCurrentThread())
            {
                if (listener_ != null)
                {
                    listener_.onLocalSrflxAddress(address);
                }
                return;
            }
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".OnLocalSrflxAddress",
                    () -> OnLocalSrflxAddress(address));
        }
    }

    @PostTask
    final void OnOfferFailed(OfferCallback callback, String label, String reason) {
        if (taskThread_ != null)
        {
            if (!taskThread_.IsCurrentThread()) {
                TaskThread taskThread = taskThread_;
                taskThread_.PostTask(LOG_LOCATION + ".OnOfferFailed",
                        () -> OnOfferFailed(callback, label, reason));
                return;
            }
            TaskThread taskThread = taskThread_;
            if (taskThread == null) return;
            if (taskThread.IsCurrentThread()) {
                callback.onOfferFailed(label, reason);
                return;
            }
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".OnOfferFailed",
                    () -> OnOfferFailed(callback, label, reason));
        }
    }

    @PostTask
    final void OnOfferReady(OfferCallback callback, String label, String offerSdp) {
        if (taskThread_ != null)
        {
            if (!taskThread_.IsCurrentThread()) {
                TaskThread taskThread = taskThread_;
                taskThread_.PostTask(LOG_LOCATION + ".OnOfferReady",
                        () -> OnOfferReady(callback, label, offerSdp));
                return;
            }
            TaskThread taskThread = taskThread_;
            if (taskThread == null) return;
            if (taskThread.IsCurrentThread()) {
                callback.onOfferReady(label, offerSdp);
                return;
            }
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".OnOfferReady",
                    () -> OnOfferReady(callback, label, offerSdp));
        }
    }

    @PostTask
    private void OnPeerDisconnected(String label) {
        if (taskThread_ != null)
        {
            if (!taskThread_.IsCurrentThread())
            {
                TaskThread taskThread = taskThread_;
                taskThread_.PostTask(LOG_LOCATION + ".OnPeerDisconnected",
                        () -> OnPeerDisconnected(label));
                return;
            }
            TaskThread taskThread = taskThread_;
            if (taskThread == null) return;
            if (taskThread.IsCurrentThread())
            {
                if (pendingIncoming_.containsKey(label) ||
                        (pendingOutgoing_.containsKey(label) && labelToPeerId_.containsKey(label)))
                {
                    connectionFailedCount_++;
                }
                Logger.logE(Logger.insertLocation(LOG_LOCATION + ".OnPeerDisconnected:761",
                        new Object[] { "label:" + label, "webrtcIce is failed or disconnected",
                                "peerId:" + labelToPeerId_.get(label) }));

                markDisconnected(label);
                return;
            }
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".OnPeerDisconnected",
                    () -> OnPeerDisconnected(label));
        }
    }

    @InCurrentThread
    public void RecordDownloadedBytes(int bytes) {
        taskThread_.AssertInCurrentThread();
        downloadedBytes_ += bytes;
    }

    @InCurrentThread
    public void RecordUploadedBytes(int bytes) {
        taskThread_.AssertInCurrentThread();
        uploadedBytes_ += bytes;
    }

    @PostTask
    public void Release() {
        if (taskThread_ == null) {
            return;
        }
        if (!taskThread_.IsCurrentThread()) {
            TaskThread taskThread = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".Release", this::Release);
            return;
        }
        TaskThread taskThread = taskThread_;
        if (taskThread == null) {
            return;
        }
        if (!taskThread.IsCurrentThread()) {
            TaskThread taskThread2 = taskThread_;
            taskThread_.PostTask(LOG_LOCATION + ".Release", this::Release);
            return;
        }
        if (released_) {
            return;
        }
        released_ = true;
        listener_ = null;

        // 収集されたリソースをdrain
        List<OutgoingPending> pendingOutgoing = new ArrayList<>(pendingOutgoing_.values());
        List<IncomingPending> pendingIncoming = new ArrayList<>(pendingIncoming_.values());
        List<WebRTCConnection> conns = new ArrayList<>(activeConns_.values());

        // labelToPeerId_ is cleared too, so a disconnect event arriving after release cannot reach
        // any connection.
        pendingOutgoing_.clear();
        pendingIncoming_.clear();
        activeConns_.clear();
        labelToPeerId_.clear();

        // Already on the task thread here, so the native release runs immediately rather than
        // being posted.
        ReleaseNativeObjects(pendingOutgoing, pendingIncoming, conns);
    }

    // ============================================================
    // createOffers: 슬롯 즉시 예약 → SDP 콜백에서 실패 시 해제
    // ============================================================

    /** 비동기 SDP 완료 대기 중인 outgoing 연결 수 포함 */
    @InCurrentThread
    public int availableSlots() {
        // Example: a limit of 4 with 1 open outgoing connection and 2 offers in flight leaves 1
        // slot; a limit lowered below current use gives 0, not a negative count.
        taskThread_.AssertInCurrentThread();
        return Math.max(0, GetMaxOutcommingPeerCount() - GetOutcommingPeerCount());
    }

    @InCurrentThread
    public void createOffers(int need, OfferCallback callback) {
        taskThread_.AssertInCurrentThread();
        int count = Math.min(need, availableSlots());
        if (count <= 0)
        {
            return;
        }

        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + ".createOffers:241",
                        new Object[] { "webrtcManager", "createOffers", "count:" + count }));

        for (int i = 0; i < count; i++)
        {
            String offerId = generateOfferId();
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + ".createOffers:247",
                            new Object[] { "webrtcManager", "createOutgoingOffer",
                                    "offerId:" + offerId }));

            // PeerConnection + DataChannel 생성
            PeerConnection pc = createPeerConnection(offerId);
            // The channel must exist before the offer is created so the SDP carries the data
            // section.
            DataChannel dc = createDataChannel(pc, offerId);

            // pending에 등록
            OutgoingPending op = new OutgoingPending(pc, dc, offerId);
            // Registered before any asynchronous step so failure cleanup and the gathering poll,
            // which checks pending membership, can find it.
            pendingOutgoing_.put(offerId, op);

            // 타임아웃 스케줄
            scheduleOfferTimeout(offerId);

            // SDP Offer 생성
            createOutgoingOffer(pc, offerId, callback);
        }
    }

    @InCurrentThread
    public boolean handleIncomingOffer(String fromPeerId, String offerId,
            String offerSdp,
            AnswerCallback callback) {
        taskThread_.AssertInCurrentThread();

        // 중복 체크
        if (activeConns_.containsKey(fromPeerId))
        {
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logE(HlsP2PLogger.insertLocation(LOG_LOCATION + ".handleIncomingOffer:365",
                            new Object[] { "rejectIncomingOffer", "reason:alreadyConnected",
                                    "fromPeerId:" + fromPeerId }));
            return false;
        }

        if (IsPendingIncoming(fromPeerId))
        {
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logE(HlsP2PLogger.insertLocation(LOG_LOCATION + ".handleIncomingOffer:371",
                            new Object[] { "webrtcManager", "rejectIncomingOffer",
                                    "reason:duplicatePending", "fromPeerId:" + fromPeerId }));
            return false;
        }

        int incomingCount = GetIncommingPeerCount();
        int maxIncomingCount = GetMaxIncommingPeerCount();
        // Example: a limit of 3 with 2 pending and 1 open incoming connection gives 3 >= 3, so the
        // offer is rejected.
        if (incomingCount >= maxIncomingCount)
        {
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logE(HlsP2PLogger.insertLocation(LOG_LOCATION + ".handleIncomingOffer:379",
                            new Object[] { "peer:", fromPeerId,
                                    "incomingPeerCount:", incomingCount,
                                    "maxIncomingPeerCount:", maxIncomingCount,
                                    "reject incoming offer", "reason:full" }));
            return false;
        }

        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + ".handleIncomingOffer:388",
                        new Object[] { "webrtcManager", "acceptIncomingOffer",
                                "fromPeerId:" + fromPeerId, "offerId:" + offerId }));

        // The remote offer id becomes the local label: pending key, observer label and, once open,
        // labelToPeerId_ key.
        PeerConnection pc = createPeerConnection(offerId);

        String label = offerId;
        IncomingPending pending = new IncomingPending(pc, fromPeerId, label);
        // Stored before the SDP steps start so the gathering poll sees the connection as pending.
        pendingIncoming_.put(label, pending);

        // remote Offer 설정
        SessionDescription remoteDesc = new SessionDescription(
                SessionDescription.Type.OFFER, offerSdp);

        // The result is only logged here; the outcome reaches the caller through the answer
        // callback below.
        pc.setRemoteDescription(WebRTCGuard.safeSdpObserver("setRemoteIncoming", new LoggingSdpObserver("setRemoteIncoming")), remoteDesc);

        // Answer 생성
        createIncomingAnswer(pc, fromPeerId, label, new AnswerCallback() {
            @Override
            public void onAnswerReady(String offerId, String answerSdp) {
                // Runs on the task thread; starting the timer here makes the 15-second window
                // cover the remote applying the answer and the channel opening.
                scheduleIncomingConnectionTimeout(pending);
                callback.onAnswerReady(offerId, answerSdp);
            }

            @Override
            public void onAnswerFailed(String failedOfferId, String reason) {
                // Runs on the task thread, so the connection is freed and the failure counted
                // before the caller hears of it.
                cleanupIncomingPending(label);
                callback.onAnswerFailed(failedOfferId, reason);
            }
        });

        return true;
    }

    @InCurrentThread
    public void setListener(ConnectionListener listener) {
        taskThread_.AssertInCurrentThread();
        listener_ = listener;
    }

    @InCurrentThread
    public void setRemoteAnswer(String offerId, String fromPeerId, String answerSdp) {
        taskThread_.AssertInCurrentThread();
        OutgoingPending op = pendingOutgoing_.get(offerId);
        if (op == null)
        {
            Logger.logE(Logger.insertLocation(LOG_LOCATION + ".setRemoteAnswer:426",
                    new Object[] { "webrtcManager", "ignoreRemoteAnswer",
                            "reason:noPending", "offerId:" + offerId }));
            return;
        }

        // peerId 등록 + 타임아웃 교체
        labelToPeerId_.put(offerId, fromPeerId);
        // The 50-second offer timer is no longer relevant once an answer arrives.
        cancelTimeout(op.timeoutTimer);
        scheduleConnectionTimeout(offerId);

        SessionDescription remoteDesc = new SessionDescription(
                SessionDescription.Type.ANSWER, answerSdp);

        // A rejected answer is only logged; no channel opens and the connection timeout then
        // cleans up and counts the failure.
        op.pc.setRemoteDescription(WebRTCGuard.safeSdpObserver("setRemoteOutgoing", new LoggingSdpObserver("setRemoteOutgoing")), remoteDesc);

        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + ".setRemoteAnswer:442",
                        new Object[] { "webrtcManager", "remoteAnswerSet",
                                "offerId:" + offerId, "peerId:" + fromPeerId }));
    }

    /**
     * Used for setRemoteDescription calls whose outcome is only logged, with the action name
     * prefixed to each line.
     */
    public static class LoggingSdpObserver implements SdpObserver {
        private final String action_;

        public LoggingSdpObserver(String s) {
            action_ = s;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription)
        {
        }

        @Override
        public void onSetSuccess()
        {
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$LoggingSdpObserver.onSetSuccess:1068",
                            new Object[] { "webrtcSdp", action_ + ":success" }));
        }

        @Override
        public void onCreateFailure(String s)
        {
            Logger.logE(Logger.insertLocation(LOG_LOCATION + "$LoggingSdpObserver.onCreateFailure:1073",
                    new Object[] { "webrtcSdp", action_ + ":createFailed", "error:" + s }));
        }

        @Override
        public void onSetFailure(String s)
        {
            Logger.logE(Logger.insertLocation(LOG_LOCATION + "$LoggingSdpObserver.onSetFailure:1078",
                    new Object[] { "webrtcSdp", action_ + ":setFailed", "error:" + s }));
        }
    }

    @InCurrentThread
    public boolean shouldGenerateOffers() {
        taskThread_.AssertInCurrentThread();
        int outgoingCount = GetOutcommingPeerCount();
        int maxOutgoingCount = GetMaxOutcommingPeerCount();
        if (outgoingCount >= maxOutgoingCount)
        {
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                    .logE(HlsP2PLogger.insertLocation(LOG_LOCATION + ".shouldGenerateOffers:211",
                            new Object[] { "outgoingPeerCount:", outgoingCount,
                                    "maxOutgoingPeerCount:", maxOutgoingCount,
                                    "skip generating offers", "reason:full" }));
            return false;
        }
        return true;
    }

    public class ChannelObserver implements DataChannel.Observer {
        private final String label_;
        private final DataChannel channel_;

        public ChannelObserver(String label, DataChannel channel) {
            label_ = label;
            channel_ = channel;
        }

        @Override
        public void onStateChange() {
            WebRTCGuard.run("ChannelObserver.onStateChange:" + label_, () -> {
                DataChannel.State state = channel_.state();
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                        .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$ChannelObserver.lambda$onStateChange$0:884",
                                new Object[] { "webrtcChannelState", "label:" + label_,
                                        "state:" + state.name() }));
                if (state == DataChannel.State.OPEN)
                {
                    OnChannelOpened(label_, channel_);
                }
                else
                if (state == DataChannel.State.CLOSED ||
                        state == DataChannel.State.CLOSING)
                {
                    OnPeerDisconnected(label_);
                }
            });
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
        }
    }

    // -------------------------------------------------------

    public class ConnectionObserver implements PeerConnection.Observer {
        private final String label_;

        public ConnectionObserver(String label)
        {
            label_ = label;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
            WebRTCGuard.run("ConnectionObserver.onSignalingChange:" + label_, () -> {
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                        .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$ConnectionObserver.lambda$onSignalingChange$1:819",
                                new Object[] { "webrtcSignaling", "label:" + label_,
                                        "state:" + state.name() }));
            });
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            WebRTCGuard.run("ConnectionObserver.onIceConnectionChange:" + label_, () -> {
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                        .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$ConnectionObserver.lambda$onIceConnectionChange$2:825",
                                new Object[] { "webrtcIce", "label:" + label_,
                                        "state:" + state.name() }));
                // Both states lead to full teardown of the label, whether it is still pending or
                // already open.
                if (state == PeerConnection.IceConnectionState.FAILED ||
                        state == PeerConnection.IceConnectionState.DISCONNECTED)
                {
                    OnPeerDisconnected(label_);
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean isReceiving) {
        }

        /**
         * Called for each locally gathered candidate; only server-reflexive ones are forwarded to
         * the listener.
         */
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // 1) 크래시 시뮬레이션: guard 밖에서 throw → network thread로 전파 → libjingle abort.
            // 2) 가드 시뮬레이션: guard 안에서 throw → WebRTCGuard.run catch가 받아야 함(스레드 생존).
            if (SIMULATE_ON_ICE_CANDIDATE_CRASH)
            {
                throw new RuntimeException(
                        "SIMULATED CRASH: exception escaping onIceCandidate -> " +
                                "pending JNI exception on network_thread -> libjingle CHECK_EXCEPTION -> abort()",
                        new IllegalStateException("simulated-cause-for-testing"));
            }
            WebRTCGuard.run("ConnectionObserver.onIceCandidate:" + label_, () -> {
                if (SIMULATE_GUARDED_EXCEPTION || XTEST_LABEL_MANAGER.IS_OPEN(
                        XTEST_LABEL_MANAGER.Label.SIMULATE_JAVA_EXCEPTION_IN_CPPTHREAD))
                {
                    throw new RuntimeException(
                            "SIMULATED: exception INSIDE WebRTCGuard -> should be swallowed",
                            new IllegalStateException("simulated-cause-for-guard-test"));
                }
                String addr = ParseSrflxIp(candidate);
                if (addr == null)
                {
                    return;
                }

                // Posts to the task thread, where the listener is read.
                OnLocalSrflxAddress(addr);
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            WebRTCGuard.run("ConnectionObserver.onIceGatheringChange:" + label_, () -> {
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                        .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$ConnectionObserver.lambda$onIceGatheringChange$3:839",
                                new Object[] { "webrtcIceGatheringState", "label:" + label_,
                                        "state:" + state.name() }));
            });
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            // On the answering side the offerer's in-band channel arrives here; registering a
            // ChannelObserver under this connection's label lets its OPEN find the
            // pendingIncoming_ entry in onChannelOpened.
            WebRTCGuard.run("ConnectionObserver.onDataChannel:" + label_, () -> {
                Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.BELLETOR_WEBRTC_LOG)
                        .logI(HlsP2PLogger.insertLocation(LOG_LOCATION + "$ConnectionObserver.lambda$onDataChannel$4:851",
                                new Object[] { "webrtcRemoteChannel", "label:" + label_,
                                        "channelLabel:" + channel.label() }));
                channel.registerObserver(new ChannelObserver(label_, channel));
            });
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        @Override
        public void onRemoveTrack(RtpReceiver receiver) {
        }
    }
}
