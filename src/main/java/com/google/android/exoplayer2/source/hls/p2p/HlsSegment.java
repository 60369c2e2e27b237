/*
 * Describes one HLS media segment for the P2P layer, with all fields final. It holds the sequence
 * number and part index, absolute and relative timing, the resolved URI and byte range, and
 * optional format and flags. The two shorter constructors fill in defaults and funnel into the
 * all-in-one constructor, which copies the URI and byte range out of a DataSpec and derives
 * runtimeId from them. fromMediaPlaylist turns each segment of a parsed media playlist into one of
 * these, in playlist order.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.util.UriUtil;

/**
 * P2P-oriented runtime segment descriptor.
 */
public final class HlsSegment {

	/* -------------------- identity -------------------- */
	
	/** media sequence number */
	public final long    mediaSequence;
	/** part index (-1 when unset) */
	public final int     partIndex;
	/** Runtime-only identity built from uri, byte-range offset and length. */
	public final String  runtimeId;

	/* -------------------- timing (us) -------------------- */
	public final long    startTimeUs;
	public final long    endTimeUs;
	public final long    relativeStartTimeUs;
	public final long    durationUs;
	/**
	 * toString reports startTimeUs minus this value as "distance". For example, a start of
	 * 12,000,000 and a position of 10,000,000 show distance 2000000.
	 */
	public final long    playbackPositionUs;


	/* -------------------- http / byte-range -------------------- */
	public final Uri     uri;          // resolved absolute URL
	public final Uri     playlistUrl;
	public final long byteRangeOffset;   // start, inclusive
	public final long     byteRangeLength;   // C.LENGTH_UNSET if unbounded

	/* -------------------- misc -------------------- */
	/** bitrate / codec etc. */
	@Nullable 
	public final Format  format;  
	/** preload flag */
	public final boolean preload;
	public final boolean hasGapTag;


	/* ======================================================================== */
	/* ================ convenience ctors (three overloads) =================== */
	/* ======================================================================== */

	public HlsSegment( 
	DataSpec dataSpec, Uri playlistUrl,
		long mediaSequence, int partIndex,
		long startTimeUs, long endTimeUs,
						   @Nullable Format format, boolean preload) {
		// Same as the next constructor, with playbackPositionUs set to 0.
		this(dataSpec, playlistUrl,
			mediaSequence, partIndex,
			startTimeUs, endTimeUs, 0,
			format, preload);
	}

	public HlsSegment( 
	DataSpec dataSpec, Uri playlistUrl,
		long mediaSequence, int partIndex,
		long startTimeUs, long endTimeUs,
		long playbackPositionUs,
						   @Nullable Format format, boolean preload) {
		// Sets relativeStartTimeUs to C.TIME_UNSET and hasGapTag to false, and derives durationUs
		// as endTimeUs minus startTimeUs. For example, a start of 4,000,000 and an end of
		// 10,000,000 give 6,000,000.
		this(dataSpec, playlistUrl,
			mediaSequence, partIndex,
			startTimeUs, endTimeUs,
			C.TIME_UNSET,
			endTimeUs - startTimeUs, playbackPositionUs,
			format, preload, false);
	}

	/** all-in-one ctor */
	public HlsSegment( 
	DataSpec dataSpec, Uri playlistUrl,
		long mediaSequence, int partIndex,
		long startTimeUs, long endTimeUs,
		long relativeStartTimeUs,
		long durationUs, long playbackPositionUs,
		@Nullable Format format, boolean preload, boolean hasGapTag) {

		// Only the uri, position and length of the DataSpec are read; no other DataSpec fields are
		// kept.
		this.uri         = dataSpec.uri;
		this.playlistUrl             	 = playlistUrl;
		this.mediaSequence     	     = mediaSequence;
		this.partIndex               = partIndex;
		this.startTimeUs             = startTimeUs;
		this.endTimeUs               = endTimeUs;
		this.relativeStartTimeUs     = relativeStartTimeUs;
		this.durationUs              = durationUs;
		this.playbackPositionUs      = playbackPositionUs;
		this.byteRangeOffset    = dataSpec.position;
		this.byteRangeLength         = dataSpec.length;
		this.format                  = format;
		this.preload                 = preload;
		this.hasGapTag               = hasGapTag;
		this.runtimeId = buildRuntimeId(dataSpec);
	}

	static private String buildRuntimeId(DataSpec dataSpec) {
		// A DataSpec at position 1024 with length 4096 yields "<uri>#1024:4096", and an unbounded
		// one at 0 yields "<uri>#0:unset". Ids match only when uri, offset and length all match,
		// so different byte ranges of one file get different ids.
		return dataSpec.uri + "#" + dataSpec.position + ":"
			+ (dataSpec.length == C.LENGTH_UNSET ? "unset" : dataSpec.length);
	}

	/**
	 * @param hlsMediaPlaylist      media playlist whose segments are converted
	 * @param startTimeMsOfPlaylist start time added to each segment's relative start time
	 */
	public static List<HlsSegment> fromMediaPlaylist(
		HlsMediaPlaylist hlsMediaPlaylist,
		long startTimeMsOfPlaylist) {

		List<HlsSegment> fulls = new ArrayList<>(hlsMediaPlaylist.segments.size());

		// baseUri is also the base that each segment URL is resolved against, so relative entries
		// become absolute.
		Uri playlistUrl = Uri.parse(hlsMediaPlaylist.baseUri);

		/* ========== segments ========== */
		for (int hardCollectIdx = 0;
				hardCollectIdx < hlsMediaPlaylist.segments.size(); ++hardCollectIdx) {

			HlsMediaPlaylist.Segment seg = hlsMediaPlaylist.segments.get(hardCollectIdx);

			DataSpec dataSpec = new DataSpec(
						UriUtil.resolveToUri(hlsMediaPlaylist.baseUri, seg.url),
					seg.byteRangeOffset,
					seg.byteRangeLength);

			// startTimeMsOfPlaylist is added directly to relativeStartTimeUs and the sum is stored
			// as startTimeUs, so both must be in the same unit. For example, 1,000,000 plus
			// 6,000,000 gives a start of 7,000,000, and the end is that start plus durationUs.
			long segRelativeMs = seg.relativeStartTimeUs;
			long segStartMs = startTimeMsOfPlaylist + segRelativeMs;
			long segEndMs = segStartMs + seg.durationUs;
			// Playback position is 0 here, so the distance in toString equals startTimeUs.
			long segPlaybackMs = 0;
			long segDurationMs = seg.durationUs;

			HlsSegment s = new HlsSegment(
				dataSpec, playlistUrl,
				hlsMediaPlaylist.mediaSequence +	hardCollectIdx,
				PART_INDEX_UNSET,
				segStartMs,
				segEndMs,
				segRelativeMs,
				segDurationMs,
				segPlaybackMs,
				null, false, seg.hasGapTag);
			fulls.add(s);
		}

		return fulls;
	}



	@Override
	public String toString() {
		return "id=" + runtimeId + " seq=" + mediaSequence + " part=" + partIndex
			+ " start=" + startTimeUs + " end=" + endTimeUs + " playback=" + playbackPositionUs
			+ " distance=" + (startTimeUs - playbackPositionUs)
			+ " bitrate=" + (format == null ? "unset" : format.bitrate)
			+ " preload=" + preload;
	}

	private static final int PART_INDEX_UNSET = -1;

}
