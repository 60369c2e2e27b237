/*
 * Manages one stream's set of peer connections on a single task thread. The constructor picks
 * tracker and STUN endpoints from config.env or from the static overrides. Start builds a
 * WebRTCConnectionManager and a TrackerClient, then connects using an info hash and a peer id.
 * Each WebRTC connection reported back is wrapped in a PeerConnection and stored by peer id.
 * Callbacks arriving on other threads are reposted onto the task thread, and most public methods
 * assert they run there. Start must run before BuildTrackerPeerSnapshots, OnWebRTCConnection and
 * Release, because only Start sets segmentManager_, webRTCConnectionManager_ and trackerClient_.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.HlsP2PLogger;
import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.SegmentManager;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.CreateTaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InjectCurrentTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zendelin.ZendeLin;

@AttachTaskThread
public class PeerConnectionManager {
    /**
     * Callbacks are delivered on the task thread to a copy of listeners_, so a listener may add or
     * remove listeners during dispatch without disturbing the loop.
     */
    public interface Listener {
        void OnLocalSrflxAddress(String address);
        void OnPeerConnectionConnected(PeerConnection peerConnection);
    }

    /**
     * Static, and rewritten by every constructor, so the most recently constructed manager's env
     * decides the URL that any instance later passes to TrackerClient in Start.
     */
    private static String TRACKER_SERVER_URL = "wss://tracker-dev.p2p.example";

    /**
     * Limit for the raw "streamId-version" bytes. A key of at most 40 bytes is hex-encoded as is,
     * giving up to 80 characters. A longer key is replaced by its 20-byte SHA-1 digest, giving 40
     * characters.
     */
    private static final int MAX_INFO_HASH_BYTES = 40;
    /**
     * Alphabet of 62 digits and letters used for the random padding in generatePeerId.
     */
    private static final char[] PEER_ID_SUFFIX_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Appended to the stream id in the info hash, so the same stream under a different protocol
     * value hashes differently.
     */
    private static final int P2P_PROTOCOL_VERSION = 0;

    /**
     * Static like the tracker URL: rewritten in each constructor and read in Start when the
     * WebRTCConnectionManager is built.
     */
    private static String STUN_SERVER_URL = "stun:stun-dev.p2p.example:3478";

    /**
     * When set, replace the env's tracker and STUN URLs (runs and tests here: loopback).
     */
    public static volatile String trackerServerUrlSetting = null;
    /**
     * Both settings are read only in the constructor, so a change takes effect for managers
     * constructed afterwards.
     */
    public static volatile String stunServerUrlSetting = null;

    @InjectCurrentTaskThread
    private TaskThread taskThread_;

    /**
     * Together with autoDestroyStarted, lets AutoDestroy do its work on the first call only.
     */
    private boolean autoDestroyed;
    private boolean autoDestroyStarted;
    private final List<Listener> listeners_;


    ZendeLin config_;
    SegmentManager segmentManager_;
    /**
     * A TreeMap keyed by peer id, so logging, broadcasts and snapshots all visit peers in sorted
     * id order.
     */
    Map<String, PeerConnection> peerConnections_;
    private WebRTCConnectionManager webRTCConnectionManager_;
    TrackerClient trackerClient_;

    /**
     * Used only to build the info hash passed to the tracker.
     */
    String streamId_;


    private void printPeerConnectionsTimerCallback(){
        OnPrintPeerConnectionsTimer();
    }

    /**
     * Annotated for a 5 s first delay and a 5 s period. If injection leaves it null, the
     * constructor creates and starts it with the same timings.
     */
    @CreateTaskTimer(delayMs = 5000, intervalMs = 5000, isStart = true)
    private TaskTimer printPeerConnectionsTimer_;


    public PeerConnectionManager(String streamId, ZendeLin config){
        if (taskThread_ == null) {
            taskThread_ = new TaskThread(Looper.myLooper());
        }
        taskThread_ = taskThread_;
        if (taskThread_ == null) {
            taskThread_ = new TaskThread(Looper.myLooper());
        }
        taskThread_ = taskThread_;



        // 1.1 存储集
        this.peerConnections_ = new TreeMap<String, PeerConnection>();
        this.listeners_ = new ArrayList<Listener>();

        this.streamId_ = streamId;
        this.config_ = config;
        // config and config.env must be non-null here. "prod" selects the production hosts, and
        // any other env gets hosts named after it.
        if (config.env.equals("prod")) {
            TRACKER_SERVER_URL = "wss://tracker.p2p.example";
            STUN_SERVER_URL = "stun:stun.p2p.example:3478";
        }
        else {
            TRACKER_SERVER_URL = "wss://tracker-"+ config.env + ".p2p.example";
            STUN_SERVER_URL = "stun:stun-"+ config.env + ".p2p.example:3478";
        }
        // Applied after the env choice, so a non-null override always wins.
        if (trackerServerUrlSetting != null) {
            TRACKER_SERVER_URL = trackerServerUrlSetting;
        }
        if (stunServerUrlSetting != null) {
            STUN_SERVER_URL = stunServerUrlSetting;
        }

        if (printPeerConnectionsTimer_ == null) {
            printPeerConnectionsTimer_ = taskThread_.CreateTimer( this::printPeerConnectionsTimerCallback);
            if (printPeerConnectionsTimer_ != null) {
                printPeerConnectionsTimer_.Start(5000L, 5000L);
            }
        }
        if (printPeerConnectionsTimer_ == null) {
            printPeerConnectionsTimer_ = taskThread_.CreateTimer( this::printPeerConnectionsTimerCallback);
            if (printPeerConnectionsTimer_ != null) {
                printPeerConnectionsTimer_.Start(5000L, 5000L);
            }
        }
    }


    /**
     * Does nothing unless the timing-print label is open. Otherwise it logs each peer's id and
     * download flag between two separator lines.
     */
    private void OnPrintPeerConnectionsTimer() {
        if ((!(XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.TIMING_PRINT_PEERCONNECIONT_INFOS)))) {
            return;
        }
        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnPrintPeerConnectionsTimer:262",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnPrintPeerConnectionsTimer:262",
                new Object[]{"------------------"})));
        for (PeerConnection  peer : peerConnections_.values() ) {
            Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnPrintPeerConnectionsTimer:264",
                    Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnPrintPeerConnectionsTimer:264",
                    new Object[]{"peer:", peer.GetPeerId(), "isCanDownload:", peer.IsCanDownload()})));
        }
        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnPrintPeerConnectionsTimer:266",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnPrintPeerConnectionsTimer:266",
                new Object[]{"==================="})));
    }


    /**
     * Builds the tracker info hash as lowercase hex of "streamId-0". For stream "abc", the key
     * "abc-0" is 5 bytes and becomes "6162632d30". A key over 40 bytes is first reduced with
     * SHA-1, so the result is always 40 or fewer hex characters for long keys and exactly twice
     * the key length otherwise.
     */
    @InCurrentThread
    private String generateInfoHash() {
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();

        // 2.1 构造indexHash
        try {
            byte[] indexHash = (this.streamId_ + "-" + P2P_PROTOCOL_VERSION).getBytes(StandardCharsets.UTF_8);
            // The comparison is strict, so a key of exactly 40 bytes stays raw and yields 80 hex
            // characters.
            if (indexHash.length > MAX_INFO_HASH_BYTES) {
                // 2.2 如果太长，则用sha1算法
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                indexHash = messageDigest.digest(indexHash);
            }

            // 2.3 bytes转字符串
            char[] infoHash = new char[indexHash.length * 2];
            char[] hexChars = "0123456789abcdef".toCharArray();
            // b & 0xFF stops sign extension. Byte -1 becomes 255, and its two nibbles select "ff".
            for (int i = 0; i < indexHash.length; ++i) {
                byte b = indexHash[i];
                int v = b & 0xFF;
                infoHash[i * 2] = hexChars[v >>> 4];
                infoHash[i * 2 + 1] = hexChars[v & 0x0F];
            }

            // 2.4 返回字符串
            return new String(infoHash);
        }
        catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so that Start, the only caller, need not declare it.
            throw new IllegalStateException("SHA-1 is unavailable", e);
        }
    }

    /**
     * Returns a 20-character id. A positive userId of 18 digits or fewer is used as a prefix
     * followed by '-', and SecureRandom characters fill the rest. For userId 12345, the id is
     * "12345-" plus 14 random characters. A 19-digit userId is skipped and all 20 characters are
     * random.
     */
    @InCurrentThread
    private String generatePeerId() {
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();

        // 3.1 构造peerId (20)
        Random random = new SecureRandom();
        StringBuilder peerId = new StringBuilder(20);

        // 3.2 加用户id前缀
        if (this.config_.userId > 0L) {
            String uidStr = Long.toString(this.config_.userId);
            // An 18-digit prefix plus '-' takes 19 characters, so at least one random character
            // always follows.
            if (uidStr.length() <= 18) {
                peerId.append(uidStr);
                peerId.append('-');
            }
        }

        // 3.3 补充成20位
        while (peerId.length() < 20) {
            int idx = random.nextInt(PEER_ID_SUFFIX_CHARS.length);
            peerId.append(PEER_ID_SUFFIX_CHARS[idx]);
        }

        // 3.4 返回
        return peerId.toString();
    }

    /**
     * Duplicates are not checked, so adding the same listener twice makes it receive each event
     * twice.
     */
    @InCurrentThread
    public void AddListener(Listener listener){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        this.listeners_.add(listener);
    }


    /**
     * Synchronized, and autoDestroyStarted is set before any work, so only the first call destroys
     * the timer and task thread. Later calls return at once.
     */
    public synchronized void AutoDestroy(){
        if (this.autoDestroyStarted) {
            return;
        }
        this.autoDestroyStarted = true;
        if (this.autoDestroyed) {
            if (this.printPeerConnectionsTimer_ != null) {
                this.printPeerConnectionsTimer_.AutoDestroy();
            }
            if (this.taskThread_ != null) {
                this.taskThread_.AutoDestroy();
            }
            return;
        }
        this.autoDestroyed = true;
        if (this.printPeerConnectionsTimer_ != null) {
            this.printPeerConnectionsTimer_.AutoDestroy();
        }
        if (this.taskThread_ != null) {
            this.taskThread_.AutoDestroy();
        }
        if (this.printPeerConnectionsTimer_ != null) {
            this.printPeerConnectionsTimer_.AutoDestroy();
        }
        if (this.taskThread_ != null) {
            this.taskThread_.AutoDestroy();
        }

    }

    /**
     * Sends the same message instance to every peer in id order while holding the same lock
     * AutoDestroy uses.
     */
    @InCurrentThread
    public void BroadcastMessage(SegmentBroadcastMessage message){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        synchronized (this) {
            for (PeerConnection peerConnection : peerConnections_.values()) {
                peerConnection.SendMessage(message);
            }
        }
    }

    /**
     * Returns {"csc": success count, "cfc": failure count, "pcs": [...]}. Peers whose snapshot is
     * null are left out, so three peers with one null snapshot give two entries. It dereferences
     * webRTCConnectionManager_, so Start must have run.
     */
    @InCurrentThread
    public JSONObject BuildTrackerPeerSnapshots()
            throws JSONException {
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();

        // 10.1 构造json数组
        final JSONArray result = new JSONArray();

        // 10.2 遍历peerConnections_
        for (PeerConnection peerConnection : peerConnections_.values()) {
            // 10.3 构造json对象
            final JSONObject item = peerConnection.BuildTrackerSnapshot();

            // 10.4 跳过空对象
            if (item == null) {
                continue;
            }

            // 10.5 添加到json数组
            result.put(item);
        }

        // 10.6 返回
        final JSONObject payload = new JSONObject();
        payload.put("csc" , webRTCConnectionManager_.GetConnectionSusscessCount());
        payload.put("cfc" , webRTCConnectionManager_.GetConnectionFailedCount());

        payload.put("pcs" , result);
        return payload;
    }

    /**
     * Returns null when no peer with that id is stored.
     */
    @InCurrentThread
    public PeerConnection FindPeerConnection(String peerId){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        return peerConnections_.get(peerId);
    }

    /**
     * Returns 0.0 before Start has created the connection manager.
     */
    @InCurrentThread
    public Double GetConnectionSuccessRate(){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        if (webRTCConnectionManager_ == null) {
            return 0.0;
        }
        return webRTCConnectionManager_.GetConnectionSuccessRate();
    }

    /**
     * Returns a new map, so callers can iterate or change it without touching peerConnections_.
     * The PeerConnection objects themselves are shared.
     */
    @InCurrentThread
    public Map<String, PeerConnection> GetPeerConnections(){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        return new TreeMap<String, PeerConnection>(this.peerConnections_);
    }

    /**
     * Callable from any thread: off the task thread it reposts itself and returns. On it, it
     * notifies listeners and records the "stun_ip" stat with value 1.
     */
    @PostTask
    public void OnLocalSrflxAddress(String  address){
        if (this.taskThread_ != null) {
            if (this.taskThread_.IsCurrentThread() == false) {
                this.taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnLocalSrflxAddress" , ()->this.OnLocalSrflxAddress(address));
                return;
            }
        }

        // With no task thread, the event is dropped.
        if (this.taskThread_ == null) {
            return;
        }
        if (this.taskThread_.IsCurrentThread() == false) {
            this.taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnLocalSrflxAddress" , ()->this.OnLocalSrflxAddress(address));
            return;
        }


        for (PeerConnectionManager.Listener listener : new ArrayList<PeerConnectionManager.Listener>(this.listeners_)) {
            listener.OnLocalSrflxAddress(address);
        }
        Logger.logSI("stun_ip" ,1);
    }

    /**
     * Reposts itself when called off the task thread. On the task thread it rejects a connection
     * whose peer id is already stored; otherwise it wraps the connection, stores it, triggers a
     * segment broadcast, notifies listeners and logs the new peer count.
     */
    @PostTask
    public void OnWebRTCConnection(WebRTCConnection connection){

        if (this.taskThread_ != null) {
            if (this.taskThread_.IsCurrentThread() == false) {
                this.taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnWebRTCConnection" , ()->this.OnWebRTCConnection(connection));
                return;
            }
        }

        if (this.taskThread_ == null) {
            return;
        }
        if (this.taskThread_.IsCurrentThread() == false) {
            this.taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnWebRTCConnection" , ()->this.OnWebRTCConnection(connection));
            return;
        }

        // 4.1 获取对方id
        final String peerId = connection.GetPeerId();

        // 4.2 判断对方id是否重复了
        if (this.peerConnections_.containsKey(peerId)) {
            // 4.3 如果重复了，则返回
            Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnWebRTCConnection:206",
                    Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnWebRTCConnection:206",
                    new Object[]{"peer:", peerId, "reject duplicate peer connection"})));
            // The existing entry for this id is kept, and only the newly reported connection is
            // released.
            connection.Release();
            return;
        }

        // 4.4 构造peerConnection
        final PeerConnection peerConnection = new PeerConnection(this, this.segmentManager_, connection);
        // Stored before BroadcastSegments runs, so any broadcast that iterates this map already
        // includes the new peer.
        this.peerConnections_.put(peerId, peerConnection);

        this.segmentManager_.BroadcastSegments();
        // 4.6 broadcast event
        for (PeerConnectionManager.Listener listener : new ArrayList<PeerConnectionManager.Listener>(this.listeners_)) {
            listener.OnPeerConnectionConnected(peerConnection);
        }

        // 4.7 输出log
        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).
        	logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnWebRTCConnection:218",
                    HlsP2PLogger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager.OnWebRTCConnection:218",
                    new Object[]{"peer:", peerId, "add peer connection"})));
        Logger.logSI("peer_count" , peerConnections_.size());

    }

    /**
     * Must run after Start, since it dereferences webRTCConnectionManager_, trackerClient_ and the
     * timer. Clearing the listener on the connection manager before releasing it keeps teardown
     * callbacks from reaching this manager.
     */
    @InCurrentThread
    public void Release(){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AutoDestroy();
        // 5.1 销毁监听器
        this.listeners_.clear();

        // 5.2 解除webRTCConnectionManager的监听
        this.webRTCConnectionManager_.setListener(null);

        // 5.3 销毁PeerConnections
        final Map<String, PeerConnection> peerConnections_ = new TreeMap<String, PeerConnection>(this.peerConnections_);
        // Cleared before closing and iterated over the copy, so a Close that calls back into
        // RemovePeerConnection neither finds an entry nor alters the map being looped over.
        this.peerConnections_.clear();
        for (PeerConnection peerConnection : peerConnections_.values()) {
            peerConnection.Close();
        }

        // 5.4 销毁webRTCConnectionManager
        this.webRTCConnectionManager_.Release();

        // 5.5 销毁trackerClient
        this.trackerClient_.Release();

        // 5.6 销毁timers
        this.printPeerConnectionsTimer_.Stop();
    }

    /**
     * Removes one occurrence of the listener; a listener added twice needs two calls.
     */
    @InCurrentThread
    public void RemoveListener(Listener listener){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        this.listeners_.remove(listener);
    }

    /**
     * Only drops the map entry and does not close the connection. An unknown id is a no-op.
     */
    @InCurrentThread
    public void RemovePeerConnection(String peerId){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        this.peerConnections_.remove(peerId);
    }


    /**
     * Order matters here. The connection manager and its listener must exist before TrackerClient
     * receives them, and connect runs last. Each Start generates a fresh random peer id.
     * onDisconnected does nothing, so entries leave the map only through RemovePeerConnection or
     * Release.
     */
    @InCurrentThread
    public void Start(SegmentManager segmentManager,Context context){
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();

        this.segmentManager_ = segmentManager;

        // 1.2 创建webRTCConnectionManager_
        this.webRTCConnectionManager_ = new WebRTCConnectionManager(STUN_SERVER_URL,context, this.config_);
        this.webRTCConnectionManager_.setListener(new WebRTCConnectionManager.ConnectionListener() {
            @Override
            public void onConnected(WebRTCConnection connection) {
                OnWebRTCConnection(connection);
            }
            @Override
            public void onDisconnected(String peerId) {
            }
            @Override
            public void onLocalSrflxAddress(String address ){
                OnLocalSrflxAddress(address);
            }
        });

        // 1.3 创建trackerClient
        this.trackerClient_ = new TrackerClient(TRACKER_SERVER_URL, context,this.webRTCConnectionManager_, this.config_, this.segmentManager_, this);

        // 1.4 连接trackerServer
        this.trackerClient_.connect(generateInfoHash(), generatePeerId());
    }
}
