/*
 * Splits HLS loading in two so the P2P engine sees every variant media playlist and can serve its
 * segments. Playlist parsing is wrapped: each parsed media playlist is placed on one continuous
 * period timeline, published as the segment list, and handed to the engine. Media data sources are
 * wrapped: a segment load whose uri and byte range match a published segment opens through the
 * engine, and anything else opens upstream. Until the first media playlist is parsed, the segment
 * list is empty, so every load goes upstream.
 */
package xyz.doikki.videoplayer.exo;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.p2p.HlsP2PEngine;
import com.google.android.exoplayer2.source.hls.p2p.HlsSegment;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Joins an HLS media source to the HLS P2P engine. Each variant media playlist, as soon as it is parsed and
 * before the source loads from it, goes to the engine with where it starts in the period; a load of
 * one of its segments then goes through the data source the engine gives for that segment.
 * Playlists, keys and segments of no such playlist load upstream.
 */
final class HlsP2PEngineAdapter implements HlsDataSourceFactory, HlsPlaylistParserFactory {

    private final DataSource.Factory upstreamFactory_;
    private final HlsP2PEngine engine_;
    private final HlsPlaylistParserFactory parserFactory_ = new DefaultHlsPlaylistParserFactory();
    /**
     * Replaced whole by the thread that parses playlists and read by SegmentSource.open on the
     * loading threads; volatile so a reader sees the complete new list.
     */
    private volatile List<HlsSegment> segments_ = Collections.emptyList();
    /** Start in the period of each media sequence number of the last playlist. */
    private final TreeMap<Long, Long> segmentStartsUs_ = new TreeMap<>();
    /**
     * End, in period time, of the last playlist seen; 0 before any, so the first playlist starts
     * the period at 0.
     */
    private long lastPlaylistEndUs_;

    HlsP2PEngineAdapter(DataSource.Factory upstreamFactory, HlsP2PEngine engine) {
        upstreamFactory_ = upstreamFactory;
        engine_ = engine;
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        // This form has no multivariant context, for example when the source url is itself a media
        // playlist, so every media playlist it parses goes to the engine.
        return tell(parserFactory_.createPlaylistParser());
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist,
                                                                 HlsMediaPlaylist previousMediaPlaylist) {
        ParsingLoadable.Parser<HlsPlaylist> parser =
                parserFactory_.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist);
        ParsingLoadable.Parser<HlsPlaylist> primaryParser = tell(parser);
        // Audio or subtitle rendition playlists use the plain parser so they never replace the
        // variant's timeline or segment list; variant playlists go through tell.
        return (uri, inputStream) -> isRendition(multivariantPlaylist, uri)
                ? parser.parse(uri, inputStream) : primaryParser.parse(uri, inputStream);
    }

    /**
     * A uri listed as a variant never counts as a rendition, even if mediaPlaylistUrls also holds
     * it; a uri in neither list is treated as a variant.
     */
    private static boolean isRendition(HlsMultivariantPlaylist multivariantPlaylist, Uri uri) {
        for (HlsMultivariantPlaylist.Variant variant : multivariantPlaylist.variants) {
            if (variant.url.equals(uri)) {
                return false;
            }
        }
        return multivariantPlaylist.mediaPlaylistUrls.contains(uri);
    }

    private ParsingLoadable.Parser<HlsPlaylist> tell(ParsingLoadable.Parser<HlsPlaylist> parser) {
        return (uri, inputStream) -> {
            HlsPlaylist playlist = parser.parse(uri, inputStream);
            if (playlist instanceof HlsMediaPlaylist) {
                onMediaPlaylist((HlsMediaPlaylist) playlist);
            }
            return playlist;
        };
    }

    /**
     * The period starts with the first playlist; a later one starts where its first segment started
     * in the one before, or, sharing none, where that one ended.
     */
    private synchronized void onMediaPlaylist(HlsMediaPlaylist playlist) {
        // Example: the last playlist had mediaSequence 100 with three 6 s segments starting at 0,
        // so the map holds 100→0, 101→6 s and 102→12 s. A refresh with mediaSequence 102 starts at
        // 12 s. One with mediaSequence 110 is not in the map, so it starts at lastPlaylistEndUs_,
        // which is 18 s.
        Long knownStartUs = segmentStartsUs_.get(playlist.mediaSequence);
        long startUs = knownStartUs != null ? knownStartUs : lastPlaylistEndUs_;
        // Only the latest playlist's sequence numbers are kept, so the next lookup matches against
        // that playlist alone.
        segmentStartsUs_.clear();
        for (int i = 0; i < playlist.segments.size(); i++) {
            segmentStartsUs_.put(playlist.mediaSequence + i, startUs + playlist.segments.get(i).relativeStartTimeUs);
        }
        lastPlaylistEndUs_ = startUs + playlist.durationUs;
        segments_ = HlsSegment.fromMediaPlaylist(playlist, startUs);
        engine_.onPrimaryPlaylistRefreshed(playlist, startUs);
    }

    @Override
    public DataSource createDataSource(int dataType) {
        DataSource upstream = upstreamFactory_.createDataSource();
        // Each call gets a fresh upstream source; only media segment loads get the matching
        // wrapper, while playlists and keys use upstream directly.
        return dataType == C.DATA_TYPE_MEDIA ? new SegmentSource(upstream) : upstream;
    }

    private final class SegmentSource implements DataSource {
        private final DataSource upstream_;
        private DataSource current_;

        SegmentSource(DataSource upstream) {
            upstream_ = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            // The listener goes to the upstream source, which is also the one handed to the engine
            // for each matched segment.
            upstream_.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Reset on every open so a previous segment's engine source is never reused for an
            // unrelated load.
            current_ = upstream_;
            for (HlsSegment segment : segments_) {
                // Uri, offset and length must all match, so a request for a different byte range
                // of the same uri loads upstream.
                if (segment.uri.equals(dataSpec.uri) && segment.byteRangeOffset == dataSpec.position
                        && segment.byteRangeLength == dataSpec.length) {
                    current_ = engine_.createDataSourceForSegment(segment, upstream_, dataSpec);
                    break;
                }
            }
            return current_.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return current_.read(buffer, offset, length);
        }

        @Override
        public Uri getUri() {
            // Null before the first open.
            return current_ != null ? current_.getUri() : null;
        }

        @Override
        public void close() throws IOException {
            // A close before any open does nothing; after close, current_ still holds the last
            // source, so getUri keeps answering.
            if (current_ != null) {
                current_.close();
            }
        }
    }
}
