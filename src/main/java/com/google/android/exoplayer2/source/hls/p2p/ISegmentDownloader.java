/*
 * Start and Cancel contract for one segment download.
 */
package com.google.android.exoplayer2.source.hls.p2p;

public interface ISegmentDownloader {
		 void Start();
		 void Cancel();
}
