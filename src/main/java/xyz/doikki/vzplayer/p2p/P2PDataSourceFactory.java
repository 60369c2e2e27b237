/*
 * Creates data sources that wrap sources from the upstream factory and share one SegmentManager. A
 * playlist read through one source therefore drives the segment downloads served through another,
 * and UpdatePlayback feeds position and rate to that shared manager.
 */
package xyz.doikki.vzplayer.p2p;

import com.google.android.exoplayer2.upstream.DataSource;

public class P2PDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory upstreamFactory;
    private SegmentManager tsSegmentLoader_;

    public P2PDataSourceFactory(DataSource.Factory upstreamFactory) {
        tsSegmentLoader_ = new SegmentManager();
        this.upstreamFactory = upstreamFactory;
    }

    public void UpdatePlayback(long positionMs, float rate) {
        tsSegmentLoader_.UpdatePlayback(positionMs, rate);
    }

    @Override
    public DataSource createDataSource() {
        return new P2PDataSource(upstreamFactory.createDataSource(), tsSegmentLoader_);
    }
}
