/*
 * A DataSource that cannot serve its segment: open always throws an IOException naming the
 * sequence number, so any load through it fails at open.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

import com.google.android.exoplayer2.upstream.TransferListener;

public class NullSegmentDataSource implements DataSource {
	long segmentSeq_;


	public NullSegmentDataSource(long segmentSeq) {
		segmentSeq_ = segmentSeq;
	}

	@Override
	public void close() throws IOException {
		
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		throw new IOException("segment:" + segmentSeq_ + " not found");
	}

	@Override
	@Nullable
	public Uri getUri() {
		return null;
	}

	@Override
	public void addTransferListener(TransferListener transferListener) {
		
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		
		// Reports zero bytes read rather than end of input. close and addTransferListener do
		// nothing, and getUri returns null.
		return 0;
	}


}
