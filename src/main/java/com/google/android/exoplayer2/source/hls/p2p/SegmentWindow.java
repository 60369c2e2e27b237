/*
 * Four constant labels for a segment window, with no fields or behavior.
 */
package com.google.android.exoplayer2.source.hls.p2p;

public enum SegmentWindow {
    HTTP,
    DISPATCH,
    P2P,
    NONE
}
