/*
 * Start spawns a thread that runs Detect once. Detect splits the STUN URL into host and port,
 * resolves the host, runs the probe on every address, and builds one JSON item from the probe's
 * result. Release sets a volatile flag and cancels the probe. The callback runs on the detector's
 * thread, and only when the flag was not yet set at the time of the check.
 */
package com.google.android.exoplayer2.source.hls.p2p.webrtc;

import android.content.Context;

import com.google.android.exoplayer2.source.hls.p2p.Logger;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classifies this host's NAT once, on its own thread, with StunNatProbe against every address of
 * the STUN server "stun:host[:port]", and hands the result to the tracker as a JSON array. An item
 * with status 1 means the probe got no binding answer, so it tells nothing.
 */
public class NatBehaviorDetector {
    private static final int DEFAULT_STUN_PORT = 3478;

    private final String stunUrl_;
    private final StunNatProbe probe_ = new StunNatProbe();
    private volatile boolean released_;

    /**
     * The context is not kept.
     */
    public NatBehaviorDetector(Context context, String stunUrl) {
        stunUrl_ = stunUrl;
    }

    public void Start(Consumer<String> onResults) {
        // Each Start call makes a new thread and so a new detection.
        Thread thread = new Thread(() -> {
            String results = Detect();
            Logger.logI("nat", "server:" + stunUrl_, "results:" + results);
            // A Release that comes after Detect returns but before this check still suppresses the
            // callback; the log line is written either way.
            if (!released_) {
                onResults.accept(results);
            }
        }, "NatBehaviorDetector");
        // As a daemon thread, a detection still running does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void Release() {
        released_ = true;
        probe_.Cancel();
    }

    private String Detect() {
        JSONObject item = new JSONObject();
        try {
            item.put("server", stunUrl_);
            // "stun:host:19302" gives host "host" and port 19302, while "stun:host" falls back to
            // port 3478; the last colon is the one split on.
            String hostPort = stunUrl_.startsWith("stun:") ? stunUrl_.substring(5) : stunUrl_;
            int colon = hostPort.lastIndexOf(':');
            String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
            // A port that is not a number throws here, and the catch below reports status 1.
            int port = colon < 0 ? DEFAULT_STUN_PORT : Integer.parseInt(hostPort.substring(colon + 1));
            List<InetSocketAddress> targets = new ArrayList<>();
            // An unknown host throws and ends in the catch; otherwise every resolved address
            // becomes a target on the same port.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                targets.add(new InetSocketAddress(address, port));
            }
            // The probe opens its sockets through the plain DatagramSocket constructor given here.
            StunNatProbe.Result result = probe_.RunResolved(targets, DatagramSocket::new);
            // A non-empty mapped address means a binding answer came, giving status 0.
            item.put("status", result.mappedAddress.isEmpty() ? 1 : 0);
            item.put("mapping", result.mapping.name());
            item.put("mappingStatus", result.mappingStatus);
            item.put("filtering", result.filtering.name());
            item.put("filteringStatus", result.filteringStatus);
            item.put("mappedAddress", result.mappedAddress);
            item.put("translated", result.translated);
            item.put("reason", result.reason);
        } catch (Exception e) {
            try {
                item.put("status", 1);
                item.put("reason", e.toString());
            } catch (JSONException ignored) {
            }
        }
        // The result is an array with exactly one item, on success and failure alike.
        return new JSONArray().put(item).toString();
    }
}
