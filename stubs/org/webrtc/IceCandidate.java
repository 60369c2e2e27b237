/*
 * Stand-in for Google WebRTC (org.webrtc, native and not served here): peer connections of one process
 * that exchange real SDP strings, gather one loopback host candidate and carry data-channel frames to
 * each other in memory. Only what the HLS P2P engine calls.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
