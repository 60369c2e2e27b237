/*
 * Exposes a Segment's buffer to ExoPlayer as a DataSource. open only records the URI and requested
 * length, and read pulls from the segment at an internal position that advances by the bytes
 * returned. A segment failure code becomes an IOException; other Segment.ReadData results,
 * including 0 while data is still downloading and -1 at end, pass straight through to the caller.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.p2p.webrtc.WebRTCGuard;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

import com.google.android.exoplayer2.upstream.TransferListener;

final class SegmentDataSource implements DataSource {

  private final Segment segment_;

  Uri uri_;

  private boolean opened_;
  private long readPosition_;

  public SegmentDataSource(Segment segment) {
    segment_ = segment;
    Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logI(
        "read segment:" + segment_.segmentSeq_);
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    // Do nothing.
  }

  @Override
  public void close() {
    opened_ = false;
  }

  @Nullable
  @Override
  public Uri getUri() {
    return uri_;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    // A pending error taken from WebRTCGuard is rethrown here before any state changes.
    RuntimeException enterError = WebRTCGuard.takePendingError();
    if (enterError != null) {
      throw enterError;
    }
    if (opened_) {
      throw new IOException("Segment data source is already open");
    }

    uri_ = dataSpec.uri;
    // Reports dataSpec.length when set, otherwise -1 for unknown length; dataSpec.position is not
    // applied to readPosition_.
    long bytesRemaining;
    if (dataSpec.length != -1) {
      bytesRemaining = dataSpec.length;
    } else {
      bytesRemaining = -1;
    }
    opened_ = true;
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    if (!opened_) {
      throw new IOException("Segment data source is not open");
    }
    if (readLength == 0) {
      return 0;
    }

    // readPosition_ starts at 0 and only moves forward here, so reads are sequential from the
    // segment start.
    int bytesRead = segment_.ReadData(readPosition_, buffer, offset, readLength);
    if (bytesRead == -2) {
      throw new IOException("segment download failed, segment:" + uri_.toString());
    }
    if (bytesRead > 0) {
      readPosition_ += bytesRead;
    }
    return bytesRead;
  }
}
