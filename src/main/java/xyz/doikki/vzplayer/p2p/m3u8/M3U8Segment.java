package xyz.doikki.vzplayer.p2p.m3u8;

/**
 * One media segment of an HLS playlist: its url, its media sequence number and its #EXTINF length.
 */
public class M3U8Segment {
    public final String url;
    public final int sequenceNumber;
    public final double durationSec;

    public M3U8Segment(String url, int sequenceNumber, double durationSec) {
        this.url = url;
        this.sequenceNumber = sequenceNumber;
        this.durationSec = durationSec;
    }

    public long durationMs() {
        return Math.round(durationSec * 1000);
    }
}
