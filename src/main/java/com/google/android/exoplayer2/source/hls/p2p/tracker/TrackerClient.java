/*
 * Keeps one WebSocket connection to a tracker and uses it to announce this peer for an info hash
 * and to relay WebRTC offers and answers between peers. connect() stores the hash and peer id,
 * starts a NAT probe and opens the socket. OkHttp callbacks are re-posted to the task thread,
 * where OnOpen, OnClosed, OnFailure and handleMessage move state_ between DISCONNECTED, CONNECTING
 * and CONNECTED. Once connected, a "started" announce and a full announce go out, then a repeating
 * timer sends announces that may carry newly generated offers. A close or failure schedules one
 * reconnect after a random delay, and Release() sends "stopped", closes everything and sets
 * closed_, which the handlers check first.
 */
package com.google.android.exoplayer2.source.hls.p2p.tracker;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.SegmentManager;
import com.google.android.exoplayer2.source.hls.p2p.Utils;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.InjectCurrentTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.NatBehaviorDetector;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCConnectionManager;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zendelin.ZendeLin;

/**
 * Tracker WebSocket client. Handles connection lifecycle, periodic announce,
 * and answer forwarding via OkHttp.
 */
@AttachTaskThread
public class TrackerClient {

    /**
     * Upper bound on offers per announce; the real count is the smaller of this and the manager's
     * free slots.
     */
    private static final int MAX_OFFERS_PER_ANNOUNCE = 3;
    /**
     * Announce period used until the tracker sends an interval, and also used in place of an
     * interval of 0.
     */
    private static final int DEFAULT_INTERVAL_SEC = 15;
    /**
     * Peer count requested in regular announces; the "started" announce asks for 0.
     */
    private static final int NUMWANT = 50;

    /**
     * The reconnect delay is drawn uniformly from 1 to this many whole seconds, both ends
     * included.
     */
    private static final int MAX_RECONNECT_DELAY_SEC = 30;

    /**
     * When set, replaces the env's NAT probe STUN server (runs and tests here: loopback).
     */
    public static volatile String natServerSetting = null;

    /**
     * Incremented by the reconnect timer just before each attempt and never reset; sent as "rc" in
     * announce stats and written to the logs.
     */
    private long reconnectCount_;

    /**
     * One-shot timer, created on first use and reused; OnOpen stops it and Release stops it and
     * sets it to null.
     */
    private TaskTimer reconnectTimer_;

    @InjectCurrentTaskThread
    private TaskThread taskThread_;

    private final String trackerUrl_;

    private final OkHttpClient okHttpClient_;

    /**
     * STUN server handed to the NAT detector, fixed when the client is constructed.
     */
    private final String natServer_;

    /**
     * Null when the user id is not positive, in which case no "uid" field is sent.
     */
    private final String uid_;

    private final PeerConnectionManager peerConnectionManager_;
    private final SegmentManager segmentManager_;

    private final Context context_;

    private WebRTCConnectionManager webRtcManager_;

    private NatBehaviorDetector natDetector_;

    /**
     * Accepted NAT probe results, attached as "nat" to announces and answers; null until a batch
     * passes OnNatResults' checks.
     */
    private JSONArray pendingNatResults_;

    /**
     * The socket currently in use; callbacks compare against it to ignore events from sockets that
     * were replaced or released.
     */
    private WebSocket webSocket_;

    private Listener listener_;

    private State state_;

    /**
     * Set by Release; when true, callbacks, timers and NAT results are ignored.
     */
    private boolean closed_;

    private String infoHash_;

    private String peerId_;

    /**
     * Set to 0 by the constructor and by connect, and sent as "left" in full announces.
     */
    private long left_;

    /**
     * Interval last applied to the announce timer, compared so that an unchanged interval does not
     * restart it.
     */
    private int intervalSec_;

    private TaskTimer scheduleAnnounceTimer_;

    /**
     * Guard flags for AutoDestroy, read and written only inside that synchronized method.
     */
    private boolean autoDestroyEntered;
    private boolean autoDestroyed;

    // ── Interfaces / enums ────────────────────────────────────────────────

    public interface Listener {
        /**
         * Called from OnOpen once state_ is CONNECTED, before the first announces are sent.
         */
        void onConnected();
        /**
         * Called when the socket closes or fails, and also when the tracker replies with a
         * "failure reason" while the socket stays open.
         */
        void onDisconnected();
        /**
         * Called only with a non-empty list parsed from an announce response.
         */
        void onPeersReceived(List<PeerInfo> peers);
    }

    /**
     * DISCONNECTED becomes CONNECTING in doConnect and CONNECTED in OnOpen; close, failure and
     * Release set it back to DISCONNECTED.
     */
    public enum State {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    // ── Constructor ───────────────────────────────────────────────────────

    public TrackerClient(String trackerUrl, Context context,
                         WebRTCConnectionManager webRtcManager,
                         ZendeLin zendeLin,
                         SegmentManager segmentManager,
                         PeerConnectionManager peerConnectionManager) {
        // An injected thread is kept; otherwise one is built on the calling thread's Looper, which
        // Android returns as null for a thread without a Looper.
        if (taskThread_ == null) {
            taskThread_ = new TaskThread(Looper.myLooper());
        }

        if (taskThread_ == null) {
            taskThread_ = new TaskThread(Looper.myLooper());
        }

        taskThread_ = taskThread_;

        state_ = State.DISCONNECTED;
        closed_ = false;
        left_ = 0L;
        intervalSec_ = 0;

        this.peerConnectionManager_ = peerConnectionManager;
        this.segmentManager_ = segmentManager;

        // Only the application context is kept, so the client does not hold on to a shorter-lived
        // context it was given.
        this.context_ = context.getApplicationContext();
        String env = zendeLin.env;
        // An explicit setting wins; otherwise environment "dev" or "test" selects the test STUN
        // server and any other value selects the production one.
        if (natServerSetting != null) {
            natServer_ = natServerSetting;
        } else if ("dev".equals(env) || "test".equals(env)) {
            natServer_ = "stun:turn-alt-test.example:3478";
        } else {
            natServer_ = "stun:turn-alt.example:3478";
        }
        long xzUserId = zendeLin.userId;
        // For example, a user id of 0 or -5 gives null, and 42 gives "42".
        this.uid_ = xzUserId > 0 ? Long.toString(xzUserId) : null;
        this.webRtcManager_ = webRtcManager;
        this.trackerUrl_ = trackerUrl;
        // A read timeout of 0 turns the timeout off, so the socket is not dropped while it sits
        // idle between announces.
        this.okHttpClient_ = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Takes the JSON array reported by the NAT detector and keeps it only if it is non-empty and
     * no entry has status 1. Previous results are cleared first, so an empty, rejected or
     * unparsable batch leaves none. For example, [{"status":0},{"status":2}] is kept, while
     * [{"status":0},{}] is dropped because a missing status counts as 1.
     */
    @PostTask
    private void OnNatResults(final String natResultsJson) {
    	TaskThread taskThread = this.taskThread_;
    	if(taskThread != null) {
    		if(!taskThread.IsCurrentThread()) {
    			// The detector callback may arrive on another thread; posting the same call runs
    			// the body on the task thread.
    			taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnNatResults", () -> {
    				this.OnNatResults(natResultsJson);
    			});
    			return;
    		} else {
	    		taskThread = this.taskThread_;
	    		if(taskThread != null) {
	    			if(!taskThread.IsCurrentThread()) {
	    				taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnNatResults", () -> {
	    					this.OnNatResults(natResultsJson);
	    				});
	    				return;
	    			} else {
	    				try {
	    					if (closed_) {
	    		                return;
	    		            }
	    					// Cleared before parsing, so a batch that fails any later check leaves
	    					// no stale results attached to announces.
	    					pendingNatResults_ = null;
	    					
	    					JSONArray arr = new JSONArray(natResultsJson);
	    		            if (arr.length() == 0) {
	    		            	return;
	    		            }
	    		            
	    		            // Results are kept only when no entry reports status 1
	    		            for (int i = 0; i < arr.length(); i++) {
	    		                JSONObject item = arr.getJSONObject(i);
	    		                int status = item.optInt("status", 1);
	    		                if (status == 1) {
	    		                    return;
	    		                }
	    		            }
	
	    		            pendingNatResults_ = arr;
	    				} catch (JSONException e) {
	    					Logger.logW("peer:" + peerId_, "tracker invalid natResults:" + e.getMessage());
	    				}
	    			}
	    		}
    		}
    	}
    	
    }

    // ── Connection management ─────────────────────────────────────────────

    @InCurrentThread
    private void doConnect() {
        // Runs only when the client is open and fully disconnected, so a call while CONNECTING or
        // CONNECTED does nothing.
        taskThread_.AssertInCurrentThread();

        if (closed_ || state_ != State.DISCONNECTED) {
            return;
        }

        state_ = State.CONNECTING;

        Request request = new Request.Builder()
                .url(trackerUrl_)
                .build();

         // The listener runs on OkHttp threads; every callback that touches state forwards to a
         // method that re-posts itself to the task thread.
         webSocket_ = okHttpClient_.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket webSocket, Response response) {
                TrackerClient.this.OnOpen(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Replying to the server's close frame with 1000 completes the close handshake,
                // which lets onClosed follow.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                TrackerClient.this.OnClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Only collects error details for the log; a failure to read the response body is
                // ignored and the body stays empty.
                String error = (t != null) ? t.getMessage() : "null";
                String errorClass = (t != null) ? t.getClass().getSimpleName() : "null";
                int responseCode = -1;
                String responseBody = "";
                if (response != null) {
                    responseCode = response.code();
                    if (response.body() != null) {
                        try {
                            responseBody = response.body().string();
                        } catch (Exception e) {
                        }
                    }
                }
                Logger.logE("tracker failure",
                        "error:" + error,
                        "errorClass:" + errorClass,
                        "responseCode:" + responseCode,
                        "responseBody:" + responseBody);
                TrackerClient.this.OnFailure(webSocket);
            }
        });
    }

    /**
     * Handles a closed socket on the task thread: events for a released client or a stale socket
     * are dropped, otherwise the state is reset, the listener is told, and a reconnect is
     * scheduled.
     */
    @PostTask
    public void OnClosed(final WebSocket webSocket, final int code, final String reason) {
    	TaskThread taskThread = this.taskThread_;
    	if (taskThread == null) {
    		return;
    	}
    	
    	if(!taskThread.IsCurrentThread()) {
    		taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnClosed", () -> {
    			this.OnClosed(webSocket, code, reason);
    		});
    		return;
    	}
    	
    	taskThread = this.taskThread_;
    	if(taskThread == null) {
    		return;
    	}
    	
    	if(!taskThread.IsCurrentThread()) {
    		taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnClosed", () -> {
    			this.OnClosed(webSocket, code, reason);
    		});
    		return;
    	}
    	
    	// A socket that is no longer webSocket_ (replaced, or cleared by Release) must not reset
    	// the current connection's state.
    	if (closed_ || webSocket != webSocket_) {
            return;
        }
    	
    	Logger.logE("tracker closed", "reconnectCount:" + reconnectCount_, "code:" + code, "reason:" + reason);
    	
        state_ = State.DISCONNECTED;
        webSocket_ = null;
        
        if (listener_ != null) listener_.onDisconnected();
        
        // scheduleReconnect needs state_ to be DISCONNECTED, which was set just above.
        scheduleReconnect();
    }

    /**
     * Same path as OnClosed, taken when OkHttp reports a connection or protocol failure instead of
     * a clean close.
     */
    @PostTask
    public void OnFailure(final WebSocket webSocket) {
    	TaskThread taskThread = this.taskThread_;
    	if (taskThread == null) {
    		return;
    	}
    	
    	if(!taskThread.IsCurrentThread()) {
    		taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnFailure", () -> {
    			this.OnFailure(webSocket);
    		});
    		return;
    	}
    	
    	taskThread = this.taskThread_;
    	if(taskThread == null) {
    		return;
    	}
    	
    	if(!taskThread.IsCurrentThread()) {
    		taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnFailure", () -> {
    			this.OnFailure(webSocket);
    		});
    		return;
    	}

    	if (closed_ || webSocket != webSocket_) {
            return;
        }
    	
    	Logger.logE("tracker disconnected", "reconnectCount:" + reconnectCount_, "reason:failure");
    	
        state_ = State.DISCONNECTED;
        webSocket_ = null;
        
        if (listener_ != null) listener_.onDisconnected();
        
        scheduleReconnect();
    	
    }

    /**
     * Marks the current socket connected on the task thread and starts announcing; events for a
     * stale socket or a released client are ignored.
     */
    @PostTask
    public void OnOpen(final WebSocket webSocket) {
    	TaskThread taskThread = this.taskThread_;
    	if(taskThread == null) {
    		return;
    	}
    	
    	if(!taskThread.IsCurrentThread()) {
    		taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnOpen", () -> {
    			this.OnOpen(webSocket);
    		});
    		return;
    	}
    	taskThread = this.taskThread_;
    	if(taskThread == null) {
    		return;
    	}
    	
    	if(!taskThread.IsCurrentThread()) {
    		taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnOpen", () -> {
    			this.OnOpen(webSocket);
    		});
    		return;
    	}

    	if(closed_ || webSocket != webSocket_) {
    		return;
    	}
    	
    	// Stopping the reconnect timer keeps a delayed attempt from firing while this socket is
    	// up.
    	if(reconnectTimer_ != null) {
    		reconnectTimer_.Stop();
    	}
    	
    	state_ = State.CONNECTED;
    	Logger.logI("tracker connected", "url:" + trackerUrl_);
    	
        if (listener_ != null) listener_.onConnected();
        
    	// The periodic timer is set up first, so its first tick comes one default interval after
    	// these two immediate announces.
    	scheduleAnnounce(DEFAULT_INTERVAL_SEC);
    	// The "started" announce goes first, with zero counters and no offers, then a full
    	// announce follows that may carry offers.
    	sendStartAnnounce();
    	sendAnnounce("");
    }
    
    // ── Message handling ──────────────────────────────────────────────────

    @PostTask
    private void handleMessage(final String text) {
    	TaskThread taskThread = this.taskThread_;
    	if(taskThread != null) {
    		if(!taskThread.IsCurrentThread()) {
    			taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.handleMessage", () -> {
    				this.handleMessage(text);
    			});
    			return;
    		} else {
    			taskThread = this.taskThread_;
    			if(taskThread != null) {
    				if(!taskThread.IsCurrentThread()) {
    					taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.handleMessage", () -> {
    						this.handleMessage(text);
    					});
    					return;
    				} else {
    					 try {
    						 JSONObject json = new JSONObject(text);

    						 if (json.has("failure reason")) {
    							 String reason = json.optString("failure reason");
    							 Logger.logE("tracker failure", "reconnectCount:" + reconnectCount_, "reason:" + reason);
    							 if (listener_ != null) listener_.onDisconnected();
    							 return;
    						 }

    						 if (json.has("warning message")) {
    							 Logger.logI("tracker warning", "message:" + json.optString("warning message"));
    						 }

    						 String action = json.optString("action", "");
    						 if (!"announce".equals(action)) {
    							 Logger.logI("tracker message", "ignored:action not announce", "action:" + action);
    							 return;
    						 }

    						 // For example, interval 30 while the timer runs at 15 restarts it at
    						 // 30; 0, a negative value or a non-number is only logged.
    						 if (json.has("interval")) {
    							 int interval = json.optInt("interval", -1);
    							 if (interval > 0) {
    								 scheduleAnnounce(interval);
    							 } else {
    								 Logger.logW("tracker response", "ignored:invalid interval");
    							 }	
    						 }

    						 // Offers and answers are handled before peers are parsed, so a
    						 // malformed peer list still lets them through.
    						 handleIncomingOffer(json);
    						 handleIncomingAnswer(json);

    						 List<PeerInfo> peers = parsePeers(json);
    						 if (peers != null && !peers.isEmpty()) {
    							 if (listener_ != null) listener_.onPeersReceived(peers);
    						 }
    					 } catch (JSONException e) {
    						 Logger.logE("tracker parse message error", "error:" + e.getMessage());
    					 } 
    				}
    			}
    		}
    	}   
    }

    /**
     * Hands a remote peer's offer to the WebRTC manager and, once the answer SDP is ready, sends
     * it back through the tracker, addressed to the peer that made the offer. An offer with no or
     * empty SDP is logged and dropped.
     */
    @InCurrentThread
    private void handleIncomingOffer(JSONObject json) {
        taskThread_.AssertInCurrentThread();
        if (!json.has("offer")) return;

        final String offerId = json.optString("offer_id", "");
        final String fromPeerId = json.optString("peer_id", "");
        final JSONObject offer = json.optJSONObject("offer");
        String sdp = (offer != null) ? offer.optString("sdp", "") : "";
        String sdpType = (offer != null) ? offer.optString("type", "") : "";

        if (sdp.isEmpty()) {
            Logger.logE("tracker webrtc offer", "reason:empty sdp", "offerId:" + offerId);
            return;
        }

        webRtcManager_.handleIncomingOffer(fromPeerId, offerId, sdp,
                new WebRTCConnectionManager.AnswerCallback() {
                    @Override
                    public void onAnswerReady(String offerId, String answerSdp) {
                        // sendAnswer re-posts itself, so this callback may run on any thread.
                        sendAnswer(offerId, fromPeerId, answerSdp);
                    }
                    @Override
                    public void onAnswerFailed(String offerId, String error) {
                        Logger.logE("tracker webrtc answer failed", "forPeerId:" + fromPeerId, "reason:" + error);
                    }
                });
    }

    @InCurrentThread
    private void handleIncomingAnswer(JSONObject json) {
        taskThread_.AssertInCurrentThread();
        if (!json.has("answer")) return;
        String offerId = json.optString("offer_id", "");
        String fromPeerId = json.optString("peer_id", "");
        JSONObject answer = json.optJSONObject("answer");
        String sdp = (answer != null) ? answer.optString("sdp", "") : "";
        if (!sdp.isEmpty()) {
            webRtcManager_.setRemoteAnswer(offerId, fromPeerId, sdp);
        }
    }

    @InCurrentThread
    private List<PeerInfo> parsePeers(JSONObject json) throws JSONException {
        taskThread_.AssertInCurrentThread();

        JSONArray peersArr = json.optJSONArray("peers");
        if (peersArr == null) return null;

        List<PeerInfo> peers = new ArrayList<>();
        for (int i = 0; i < peersArr.length(); i++) {
            JSONObject p = peersArr.getJSONObject(i);
            PeerInfo peer = new PeerInfo();
            peer.peerId = p.optString("peer_id", "");
            peer.ip = p.optString("ip", "");
            peer.port = p.optInt("port", 0);
            peers.add(peer);
        }
        return peers;
    }

    // ── Periodic announce scheduling ──────────────────────────────────────

    private void scheduleAnnounce(int intervalSec) {
        if (intervalSec == 0) {
            intervalSec = DEFAULT_INTERVAL_SEC;
            Logger.logE("intervalSec is 0, set it:" + DEFAULT_INTERVAL_SEC);
        }
        if (this.intervalSec_ == intervalSec && this.scheduleAnnounceTimer_ != null && this.scheduleAnnounceTimer_.IsRunning()) {
            return;
        }

        this.intervalSec_ = intervalSec;
        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.DUMP_TRACKER_CLIENT_LOG).logI("intervalSec:" + intervalSec);

        if (this.scheduleAnnounceTimer_ != null) {
            this.scheduleAnnounceTimer_.Stop();
        }

        this.scheduleAnnounceTimer_ = this.taskThread_.CreateTimer(new Runnable() {
            @Override
            public void run() {
                // A tick may come after a disconnect and before the timer is stopped, so state is
                // checked again here.
                if (state_ == State.CONNECTED && !closed_) {
                    sendAnnounce("");
                }
            }
        });
        // Both arguments are the interval in milliseconds, for example 15000 and 15000 for 15
        // seconds.
        this.scheduleAnnounceTimer_.Start(intervalSec_ * 1000L, intervalSec_ * 1000);
    }

    // ── Signaling sender methods ──────────────────────────────────────────

    @InCurrentThread
    private void sendStartAnnounce() {
        taskThread_.AssertInCurrentThread();
        if (webSocket_ == null || state_ != State.CONNECTED) return;

        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "announce");
            // The hex hash becomes raw bytes, then a string with one char per byte; for example
            // "0aff" gives the chars with codes 10 and 255.
            payload.put("info_hash", bytesToBinaryString(hexToBytes(infoHash_)));
            payload.put("peer_id", peerIdTo20Bytes(peerId_));
            if (uid_ != null) {
                payload.put("uid", uid_);
            }
            JSONObject stats = new JSONObject();
            stats.put("uploaded", 0);
            payload.put("version", Logger.GetVersion());
            stats.put("downloaded", 0);
            stats.put("networkType", Utils.GetNetworkType(context_));
            stats.put("activePeerCount", 0);
            stats.put("pendingPeerCount", 0);
            stats.put("maxPeerCount", 0);
            payload.put("httpDownloadedBytes", 0);
            payload.put("p2pDownloadedBytes", 0);
            JSONObject statInfos = new JSONObject();
            if (pendingNatResults_ != null) {
                statInfos.put("nat", pendingNatResults_);
            }
            payload.put("stat_infos", statInfos);
            payload.put("uploaded", 0);
            payload.put("downloaded", 0);
            payload.put("left", 0);
            payload.put("numwant", 0);
            payload.put("event", "started");
            JSONArray emptyOffers = new JSONArray();
            payload.put("offers", emptyOffers);

            final String payloadStr = payload.toString();

            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.DUMP_TRACKER_CLIENT_LOG).logI("event:started", "payload:" + payloadStr);

            webSocket_.send(payloadStr);
        } catch (Exception e) {
            Logger.logE("tracker announce error", "error:" + e.getMessage());
        }
    }

    @InCurrentThread
    private void sendAnnounce(final String eventValue) {
        taskThread_.AssertInCurrentThread();
        if (webSocket_ == null || state_ != State.CONNECTED) return;

        if (webRtcManager_.shouldGenerateOffers()) {
            generateOffersThenAnnounce(eventValue);
        } else {
            doSendAnnounce(eventValue, new JSONArray());
        }
    }

    @InCurrentThread
    private void generateOffersThenAnnounce(final String eventValue) {
        taskThread_.AssertInCurrentThread();
        final int count = Math.min(webRtcManager_.availableSlots(), MAX_OFFERS_PER_ANNOUNCE);
        if (count <= 0) {
            doSendAnnounce(eventValue, new JSONArray());
            return;
        }

        final List<String[]> pendingOffers = new ArrayList<>(); // {connId, sdp}
        final int[] doneCount = {0};
        final boolean[] anyFailure = {false};

        webRtcManager_.createOffers(count, new WebRTCConnectionManager.OfferCallback() {
            @Override
            public void onOfferReady(String connId, String sdp) {
                synchronized (pendingOffers) {
                    pendingOffers.add(new String[]{connId, sdp});
                }
                checkDone();
            }

            @Override
            public void onOfferFailed(String connId, String error) {
                anyFailure[0] = true;
                checkDone();
            }

            private void checkDone() {
                // For example, with count 3, two ready offers and one failure: the third callback
                // triggers the announce, and it carries 2 offers.
                if (++doneCount[0] >= count) {
                    OnGeneratedOffers(eventValue, pendingOffers);
                }
            }
        });
    }

    /**
     * Builds offer entries from the collected {connId, sdp} pairs on the task thread and sends the
     * announce; doSendAnnounce checks the connection again because the socket may have dropped
     * while offers were being created.
     */
    @PostTask
    public void OnGeneratedOffers(final String eventValue, final List<String[]> pendingOffers) {
    	TaskThread taskThread = this.taskThread_;
    	if (taskThread == null) {
    		return;
    	}
    	
    	if(!taskThread.IsCurrentThread()) {
    		taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnGeneratedOffers", () -> {
    			this.OnGeneratedOffers(eventValue, pendingOffers);
    		});
    		return;
    	}
    	
    	taskThread = this.taskThread_;
    	if (taskThread == null) {
    		return;
    	}
    	
    	if(!taskThread.IsCurrentThread()) {
    		taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.OnGeneratedOffers", () -> {
    			this.OnGeneratedOffers(eventValue, pendingOffers);
    		});
    		return;
    	}
    	
        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.DUMP_TRACKER_CLIENT_LOG).logI("generated offers done");
        JSONArray offersArr = new JSONArray();
        for (String[] pair : pendingOffers) {
            offersArr.put(buildOfferEntry(pair[0], pair[1]));
        }

        doSendAnnounce(eventValue, offersArr);
    }

    @InCurrentThread
    private void doSendAnnounce(String eventValue, JSONArray offersArr) {
        taskThread_.AssertInCurrentThread();
        if (webSocket_ == null || state_ != State.CONNECTED) return;

        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "announce");
            payload.put("info_hash", bytesToBinaryString(hexToBytes(infoHash_)));
            payload.put("peer_id", peerIdTo20Bytes(peerId_));
            if (uid_ != null) {
                payload.put("uid", uid_);
            }
            JSONObject stats = new JSONObject();
            stats.put("uploaded", webRtcManager_.GetUploadedBytes());
            payload.put("version", Logger.GetVersion());
            stats.put("downloaded", webRtcManager_.GetDownloadedBytes());
            stats.put("networkType", Utils.GetNetworkType(context_));
            stats.put("activePeerCount", webRtcManager_.GetActivePeerCount());
            stats.put("pendingPeerCount", webRtcManager_.GetPendingPeerCount());
            stats.put("maxPeerCount", webRtcManager_.GetMaxPeerCount());
            stats.put("rc", GetReconnectCount());
            stats.put("pcm", peerConnectionManager_.BuildTrackerPeerSnapshots());
            JSONObject _ts = taskThread_.BuildErrorSnapshot();
            // The error snapshot is sent only when present, as a one-element array.
            if (_ts != null) stats.put("tts", new JSONArray().put(_ts));
            payload.put("httpDownloadedBytes", segmentManager_.GetHttpDownloadedBytes());
            payload.put("p2pDownloadedBytes", segmentManager_.GetP2pDownloadedBytes());
            payload.put("stat_infos", stats);
            // stat_infos is added before "nat", but org.json keeps the object by reference, so
            // "nat" still appears in the payload built from toString below.
            if (pendingNatResults_ != null) stats.put("nat", pendingNatResults_);
            payload.put("uploaded", webRtcManager_.GetUploadedBytes());
            payload.put("downloaded", webRtcManager_.GetDownloadedBytes());
            payload.put("left", left_);
            payload.put("numwant", NUMWANT);
            if (eventValue != null && eventValue.length() > 0) {
                payload.put("event", eventValue);
            }
            payload.put("offers", offersArr);

            final String payloadStr = payload.toString();
            Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.DUMP_TRACKER_CLIENT_LOG).logI("event:" + eventValue,
            		"reconnectCount:" + reconnectCount_,
            		"offerCount:" + offersArr.length(),
            		"payload:" + payloadStr);
            
            webSocket_.send(payloadStr);
        } catch (Exception e) {
            Logger.logE("tracker announce error", "error:" + e.getMessage());
        }
    }

    /**
     * Sends this peer's answer to an offer back through the tracker. It can be called from any
     * thread and re-posts itself to the task thread, and it is dropped when not connected.
     */
    @PostTask
    public void sendAnswer(final String offerId, final String peerId, final String sdp) {
    	TaskThread taskThread = this.taskThread_;
        if (taskThread == null) {
        	return;
        }
        if(!taskThread.IsCurrentThread()) {
        	taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.sendAnswer", () -> {
        		this.sendAnswer(offerId, peerId, sdp);
        	});
        	return;
        }
        taskThread = this.taskThread_;
        if (taskThread == null) {
        	return;
        }
        if(!taskThread.IsCurrentThread()) {
        	taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.tracker.TrackerClient.sendAnswer", () -> {
        		this.sendAnswer(offerId, peerId, sdp);
        	});
        	return;
        }
        
        if (webSocket_ == null || state_ != State.CONNECTED) return;
        
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "announce");
            payload.put("info_hash", bytesToBinaryString(hexToBytes(infoHash_)));
            payload.put("peer_id", peerIdTo20Bytes(peerId_));
            if (uid_ != null) {
                payload.put("uid", uid_);
            }

            JSONObject answer = new JSONObject();
            payload.put("version", Logger.GetVersion());
            answer.put("type", "answer");
            answer.put("sdp", sdp);
            payload.put("answer", answer);
            if (pendingNatResults_ != null) {
                JSONObject answerStatInfos = new JSONObject();
                answerStatInfos.put("nat", pendingNatResults_);
                payload.put("stat_infos", answerStatInfos);
            }

            // The offer id is echoed back so the offering peer can match the answer; to_peer_id is
            // the offerer, padded the same way as our own id.
            payload.put("offer_id", offerId);
            payload.put("to_peer_id", peerIdTo20Bytes(peerId));
            payload.put("offers", new JSONArray());

            final String payloadStr = payload.toString();
            webSocket_.send(payloadStr);
        } catch (Exception e) {
            Logger.logE("tracker answer error", "error:" + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    @InCurrentThread
    private JSONObject buildOfferEntry(String connId, String sdp) {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();

        JSONObject entry = new JSONObject();
        JSONObject offer = new JSONObject();
        try {
            offer.put("type", "offer");
            offer.put("sdp", sdp);
            entry.put("offer", offer);
            entry.put("offer_id", connId);
        } catch (JSONException ignored) {
        }
        return entry;
    }

    @InCurrentThread
    private void scheduleReconnect() {
       taskThread_.AssertInCurrentThread();
       
       if (closed_ || state_ != State.DISCONNECTED) {
    	   return;
       }
       
       // 既然与服务器断开连接， 就停止announce定时器
       if (scheduleAnnounceTimer_ != null) {
           scheduleAnnounceTimer_.Stop();
       }
       
       if (reconnectTimer_ == null) {
    	   reconnectTimer_ = TrackerClient.this.taskThread_.CreateTimer(new Runnable() {
               @Override
               public void run() {
            	   // Checked again at fire time because Release or another connect may have run
            	   // during the delay.
            	   if (closed_ || state_ != State.DISCONNECTED) {
            		   return;
            	   }
            	   reconnectCount_++;
                   doConnect();
               }
           });
       }
       
       if (reconnectTimer_ != null && !reconnectTimer_.IsRunning()) {
    	   // nextInt's upper bound is exclusive, so this picks 1 to 30 seconds; for example, a
    	   // draw of 7 gives 7000 ms.
    	   long delayMs = TimeUnit.SECONDS.toMillis(ThreadLocalRandom.current().nextInt(1, MAX_RECONNECT_DELAY_SEC + 1));

    	   // The log line is written only when StartOnce reports that the timer was started.
    	   boolean i = reconnectTimer_.StartOnce(delayMs);
    	   if (i) {
    		   Logger.logE("tracker reconnect scheduled", "delaySeconds:" + (delayMs / 1000.0));
    	   }
       }
    }
    
    @InCurrentThread
    private byte[] hexToBytes(String hex) {
        taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        int len = hex.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    @InCurrentThread
    private static String bytesToBinaryString(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @InCurrentThread
    private static String peerIdTo20Bytes(String peerId) {
        byte[] src = peerId.getBytes(StandardCharsets.US_ASCII);
        if (src.length == 20) {
            return bytesToBinaryString(src);
        }
        byte[] padded = Arrays.copyOf(src, 20);
        return bytesToBinaryString(padded);
    }

    // ── Public API ────────────────────────────────────────────────────────

    @InCurrentThread
    public void connect(String infoHash, String peerId) {
    	taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();

        if (state_ != State.DISCONNECTED) return;

        Logger.logI("my infoHash:" + infoHash, "peerId:" + peerId);
        infoHash_ = infoHash;
        peerId_ = peerId;
        closed_ = false;
        left_ = 0L;

        if (natDetector_ == null) {
            natDetector_ = new NatBehaviorDetector(context_, natServer_);
            natDetector_.Start(natResultsJson -> TrackerClient.this.OnNatResults(natResultsJson));
        }

        doConnect();
    }

    @InCurrentThread
    public void disconnect() {
    	taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();

        Release();
    }

    @InCurrentThread
    public long GetReconnectCount() {
    	taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        return this.reconnectCount_;
    }
    
    /**
     * Reads the field directly, without checking which thread is calling.
     */
    public State getState() {
        return state_;
    }

    /**
     * Replaces the listener; Release sets it back to null.
     */
    public synchronized void setListener(Listener listener) {
        this.listener_ = listener;
    }

    /** Exposes the WebRTC connection manager. */
    public WebRTCConnectionManager getWebRtcManager() {
        return webRtcManager_;
    }

    @InCurrentThread
    public void Release() {
    	taskThread_.AssertInCurrentThread();
        taskThread_.AssertInCurrentThread();
        
        if (natDetector_ != null) {
            natDetector_.Release();
            natDetector_ = null;
        }

        if (webSocket_ != null && state_ == State.CONNECTED) {
            doSendAnnounce("stopped", new JSONArray());
        }
        
        if (webSocket_ != null) {
            webSocket_.close(1000, "client release");
        }
        
        this.webSocket_ = null;
        closed_ = true;
        this.listener_ = null;
        this.state_ = State.DISCONNECTED;

        this.okHttpClient_.dispatcher().cancelAll();
        this.okHttpClient_.connectionPool().evictAll();
        this.okHttpClient_.dispatcher().executorService().shutdown();
        
        if (scheduleAnnounceTimer_ != null) {
            scheduleAnnounceTimer_.Stop();
            scheduleAnnounceTimer_ = null;
        }
        if (reconnectTimer_ != null) {
        	reconnectTimer_.Stop();
        	reconnectTimer_ = null;
        }
        
        this.taskThread_.AutoDestroy();
        
        Logger.logE("tracker released");
    }
    
    /**
     * Only the first call has any effect: it sets both flags and asks the task thread to
     * auto-destroy. Unlike Release, it sends no "stopped" announce and does not close the socket.
     */
    public synchronized void AutoDestroy() {
    	if(this.autoDestroyEntered) {
    		return;
    	}
    	this.autoDestroyEntered = true;
    	
    	if(autoDestroyed) {
        	TaskThread taskThread = this.taskThread_;
        	if(taskThread != null) {
        		taskThread.AutoDestroy();
        	}
        	return;
        } else {
        	this.autoDestroyed = true;
        	
        	TaskThread taskThread = this.taskThread_;
        	if(taskThread != null) {
        		taskThread.AutoDestroy();
        	}
        	
        	taskThread = this.taskThread_;
        	if(taskThread != null) {
        		taskThread.AutoDestroy();
        	}
        	return;
        }
    }

}
