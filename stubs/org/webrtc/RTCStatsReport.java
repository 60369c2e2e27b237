/*
 * Stand-in for Google WebRTC (org.webrtc, native and not served here): peer connections of one process
 * that exchange real SDP strings, gather one loopback host candidate and carry data-channel frames to
 * each other in memory. Only what the HLS P2P engine calls.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
