/*
 * Stand-in for Google WebRTC (org.webrtc, native and not served here): peer connections of one process
 * that exchange real SDP strings, gather one loopback host candidate and carry data-channel frames to
 * each other in memory. Only what the HLS P2P engine calls.
 */
package org.webrtc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Offers and answers are SDP text with an ICE ufrag and, once gathered, a host candidate on
 * 127.0.0.1 whose port names this connection in the process. Setting a remote answer looks that
 * candidate up; when the answerer holds this side's offer, the two connect, the answerer is handed
 * a counterpart of each channel created here (onDataChannel) and every channel opens. Observer and
 * SDP callbacks run on one network thread, in order.
 */
public class PeerConnection {
    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public enum BundlePolicy {
        MAXBUNDLE
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum TcpCandidatePolicy {
        ENABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE
    }

    public enum KeyType {
        ECDSA
    }

    public static class IceServer {
        public final String url;

        private IceServer(String url) {
            this.url = url;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    /** The stand-in gathers host candidates only, so the ICE servers go unused. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onRemoveTrack(RtpReceiver receiver);
    }

    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-network");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<Integer, PeerConnection> HOSTS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);

    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceGatheringState gatheringState = IceGatheringState.NEW;
    private volatile int port;
    private volatile PeerConnection remote;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * The init argument is ignored, so even a channel with negotiated set reaches the answerer
     * through onDataChannel. In WebRTC, a negotiated channel raises no onDataChannel on the other
     * side.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    /**
     * The constraints are ignored, and the offer always holds one data-channel m-section even when
     * no channel has been created. In WebRTC's unified plan, an application section appears only
     * once a data channel exists.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        NETWORK.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass"))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        NETWORK.execute(() -> {
            SessionDescription offer = remoteDescription;
            if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
        });
    }

    /** Starts gathering: one host candidate, which the local description then carries. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        // A description is stored whatever the signaling state, so a local answer is accepted with
        // no remote offer present. WebRTC instead reports onSetFailure for a description set in
        // the wrong state.
        NETWORK.execute(() -> {
            if (closed) {
                sdpObserver.onSetFailure("closed");
                return;
            }
            localDescription = description;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            gatheringState = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            port = NEXT_PORT.getAndIncrement();
            HOSTS.put(port, this);
            String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host";
            localDescription = new SessionDescription(description.type,
                    description.description + "a=" + candidate + "\r\n");
            observer.onIceCandidate(new IceCandidate("0", 0, candidate));
            gatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /**
     * An answer is accepted and connect runs even when no local offer is pending. WebRTC instead
     * fails a remote answer set in the stable state, through onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        NETWORK.execute(() -> {
            if (closed) {
                sdpObserver.onSetFailure("closed");
                return;
            }
            remoteDescription = description;
            sdpObserver.onSetSuccess();
            boolean answer = description.type == SessionDescription.Type.ANSWER;
            observer.onSignalingChange(answer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER);
            if (answer) {
                connect();
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public IceGatheringState iceGatheringState() {
        return gatheringState;
    }

    /** Delivers the selected pair's remote host candidate, as transport, pair and candidate stats. */
    public void getStats(RTCStatsCollectorCallback callback) {
        NETWORK.execute(() -> {
            Map<String, RTCStats> stats = new HashMap<>();
            PeerConnection peer = remote;
            if (peer != null) {
                Map<String, Object> transport = new HashMap<>();
                transport.put("selectedCandidatePairId", "CP1");
                stats.put("T1", new RTCStats("transport", "T1", transport));
                Map<String, Object> pair = new HashMap<>();
                pair.put("remoteCandidateId", "RC1");
                stats.put("CP1", new RTCStats("candidate-pair", "CP1", pair));
                Map<String, Object> candidate = new HashMap<>();
                candidate.put("address", "127.0.0.1");
                candidate.put("port", peer.port);
                candidate.put("protocol", "udp");
                candidate.put("candidateType", "host");
                stats.put("RC1", new RTCStats("remote-candidate", "RC1", candidate));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    /** Closes every channel (and so the other ends) and leaves the process's host table. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        HOSTS.remove(port);
        for (DataChannel channel : channels) {
            channel.close();
        }
        NETWORK.execute(() -> observer.onSignalingChange(SignalingState.CLOSED));
    }

    public void dispose() {
        close();
    }

    private String sdp(String setup) {
        return "v=0\r\n"
                + "o=- " + Math.abs(ufrag.hashCode()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + ufrag + "\r\n"
                + "a=setup:" + setup + "\r\n"
                + "a=mid:0\r\n"
                + "a=sctp-port:5000\r\n";
    }

    private static String attribute(SessionDescription description, String name) {
        if (description == null) {
            return null;
        }
        for (String line : description.description.split("\r\n")) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3);
            }
        }
        return null;
    }

    /** Offerer side, on the network thread: the ICE check against the answer's host candidate. */
    private void connect() {
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        String candidate = attribute(remoteDescription, "candidate");
        String[] tokens = candidate == null ? new String[0] : candidate.split(" ");
        PeerConnection peer = tokens.length > 5 ? HOSTS.get(Integer.parseInt(tokens[5])) : null;
        if (peer == null || peer.closed || !ufrag.equals(attribute(peer.remoteDescription, "ice-ufrag"))) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            return;
        }
        remote = peer;
        peer.remote = this;
        peer.observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        peer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        for (DataChannel channel : channels) {
            DataChannel counterpart = new DataChannel(channel.label());
            peer.channels.add(counterpart);
            channel.remote = counterpart;
            counterpart.remote = channel;
            peer.observer.onDataChannel(counterpart);
            channel.setState(DataChannel.State.OPEN);
            counterpart.setState(DataChannel.State.OPEN);
        }
    }
}
