package com.google.android.exoplayer2.source.hls.p2p.tracker;

/**
 * One entry of the tracker's "peers" list.
 */
public class PeerInfo {
    public String peerId;
    public String ip;
    public int port;
}
