/*
 * Keeps a timeline of playlist segments and decides, from the playback position and rate, which
 * ones to download over HTTP. Each parsed playlist adds segments in sequence order, with start and
 * end times chained from the previous segment. Each playback update reassigns every segment to a
 * time window, and the dispatch pass then starts HTTP downloaders for the nearest windows. Started
 * downloaders are registered with the owning SegmentManager by URL, which is how reads find them.
 * A downloader that finishes removes its segment from the timeline.
 */
package xyz.doikki.vzplayer.p2p;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import belletor.Logger;

import xyz.doikki.vzplayer.p2p.m3u8.M3U8Parser;
import xyz.doikki.vzplayer.p2p.m3u8.M3U8Segment;

public class SegmentDownloaderDispacher {
    /**
     * These are look-ahead lengths in milliseconds of playback, checked narrowest first.
     * IsInTimeWindow multiplies each one by the playback rate.
     */
    static final long HIGH_DEMAND_TIME_WINDOW_MS = 3000;
    static final long HTTP_DOWNLOAD_TIME_WINDOW_MS = 8000;
    static final long P2P_DOWNLOAD_TIME_WINDOW_MS = 20000;
    public enum TimeWindow {
        highTimeWindow,
        httpDownloadTimeWindow,
        p2pDownloadTimeWindow,
    }

    /**
     * Segments are keyed by sequence number, so iteration and lastEntry follow sequence order
     * rather than arrival order.
     */
    TreeMap<Integer, Segment> segments_ = new TreeMap<>();
    SegmentManager segmentManager_ = null;
    public SegmentDownloaderDispacher(SegmentManager sm) {
        segmentManager_ = sm;
    }
    public class Segment {
        M3U8Segment segment;
        TimeWindow timeWindow;
        long startTimeMs;
        long endTimeMs;
        SegmentDownloader downloader;
    }

    /**
     * Smallest sequence number whose HTTP download has finished; it stays null until the first
     * finish.
     */
    Integer validMinSegmentSeq_ = null;
    /**
     * Highest sequence number ever added. It stays set after segments leave the map, so AddSegment
     * refuses both duplicates and any number at or below it.
     */
    Integer lastSegmentSeq_ = null;
    long playbackPositionMs_ =  0;
    float playbackRate_ = 1.0f;
    /**
     * Sequence numbers the player has read at least once, so each first read is logged only once.
     */
    Set<Integer> readedSegments_ = new HashSet<>();

    public void OnM3U8(String baseUrl, String content) {
        // add segments
        for (M3U8Segment segment : M3U8Parser.parse(baseUrl, content).segments) {
            AddSegment(segment);
        }
    }

    /**
     * The segment is found by URL with a linear scan. A URL not in the timeline, including a
     * finished segment already removed, is ignored.
     */
    public void OnReadSegment(String url) {
        Segment segment = null;
        for (Segment seg : segments_.values()) {
            if (seg.segment.url.equals(url)) {
                segment = seg;
                break;
            }
        }
        if (segment == null) {
            return;
        }

        if (!readedSegments_.contains(segment.segment.sequenceNumber)) {
            Logger.logI("read segment:" + segment.segment.sequenceNumber);
            readedSegments_.add(segment.segment.sequenceNumber);
        }
    }

    public void AddSegment(M3U8Segment segment) {
        if (segments_.containsKey(segment.sequenceNumber)
                || (lastSegmentSeq_ != null && segment.sequenceNumber <= lastSegmentSeq_)) {
            return;
        }

        Logger.logI("add new segment:" + segment.sequenceNumber);
        Segment seg = new Segment();
        seg.segment = segment;
        // Start times chain from the highest-numbered segment still in the map; the first segment,
        // or one added while the map is empty, starts at 0 ms. Example: the last segment ends at
        // 12000 and the new one lasts 4000, so it spans 12000 to 16000.
        if (!segments_.isEmpty()) {
            Segment lastSeg = segments_.lastEntry().getValue();
            seg.startTimeMs = lastSeg.endTimeMs;
        }
        seg.endTimeMs = seg.startTimeMs + segment.durationMs();
        lastSegmentSeq_ = segment.sequenceNumber;
        segments_.put(segment.sequenceNumber, seg);
        DecideSegmentTimeWindow(seg);
        DispatchSegmentsDownload();
    }

    public void RefreshTimeWindows() {
        for (Segment val : segments_.values()) {
           DecideSegmentTimeWindow(val);
        }
        DispatchSegmentsDownload();
    }
    public void UpdatePlayback(long positionMs, float rate) {
        // Only jumps of more than 500 ms, or a rate change, are logged. Every call still stores
        // the values and re-evaluates all windows.
        if (Math.abs(positionMs - playbackPositionMs_) > 500 || rate != playbackRate_) {
            Logger.logI("update playback:", "positionMs:" + positionMs, "rate:" + rate);
        }

        playbackPositionMs_ = positionMs;
        playbackRate_ = rate;
        RefreshTimeWindows();
    }

    public void DecideSegmentTimeWindow(Segment segment) {
        TimeWindow timeWindow = null;
        // The windows nest, so checking the smallest first gives each segment the tightest window
        // it overlaps. A segment that ends before the position, or starts beyond the 20000 ms
        // reach, gets null.
        if (IsInTimeWindow(segment, playbackPositionMs_, playbackRate_, HIGH_DEMAND_TIME_WINDOW_MS)) {
            timeWindow = TimeWindow.highTimeWindow;
        } else if (IsInTimeWindow(segment, playbackPositionMs_, playbackRate_, HTTP_DOWNLOAD_TIME_WINDOW_MS)) {
            timeWindow = TimeWindow.httpDownloadTimeWindow;
        } else if (IsInTimeWindow(segment, playbackPositionMs_, playbackRate_, P2P_DOWNLOAD_TIME_WINDOW_MS)) {
            timeWindow = TimeWindow.p2pDownloadTimeWindow;
        }

        // Only a change is logged; the new window takes effect at the next dispatch pass.
        if (timeWindow != segment.timeWindow) {
            segment.timeWindow = timeWindow;
            Logger.logI("decide timewindow:",
                    "sequenceNumber:" + segment.segment.sequenceNumber,
                    "startTimeMs:" + segment.startTimeMs,
                    "endTimeMs:" + segment.endTimeMs,
                    "positionMs:" + playbackPositionMs_,
                    "timeWindow:" + segment.timeWindow);
        }
    }

    /**
     * Only the high-demand and HTTP windows create downloaders. A segment in the P2P window or in
     * no window keeps whatever downloader it already has.
     */
    public void DispatchSegmentsDownload() {
        for (Segment segment : segments_.values()) {
            if (segment.timeWindow == TimeWindow.highTimeWindow) {
                // A segment due within the high-demand window is served over HTTP, so any
                // downloader of another type is stopped and replaced.
                if (segment.downloader != null &&
                        segment.downloader.GetType() != SegmentDownloader.Type.HTTP) {
                    Logger.logE("segment:" + segment.segment.sequenceNumber
                            + ", timewindow is " + segment.timeWindow, ", close p2p downloader");
                    segment.downloader.Stop();
                    segment.downloader = null;
                }
                if (segment.downloader == null) {
                    CreateHttpDownloader(segment);
                }
            } else if (segment.timeWindow == TimeWindow.httpDownloadTimeWindow) {
                if (segment.downloader == null) {
                    CreateHttpDownloader(segment);
                }
            } else if (segment.timeWindow == TimeWindow.p2pDownloadTimeWindow) {
            }
        }
    }

    public void CreateHttpDownloader(Segment segment) {
        segment.downloader = new HTTPSegmentDownlaoder(segment.segment.url, segment.segment.sequenceNumber);
        segment.downloader.SetListener(new SegmentDownloader.Listener() {
            @Override
            public void OnFailed() {

            }

            @Override
            public void OnFinish() {
                // A finished segment leaves the map; a later playlist that lists the same
                // sequence number does not add it again.
                segments_.remove(segment.segment.sequenceNumber);
                // update valid min seq number
                if (validMinSegmentSeq_ != null) {
                    // This keeps the smallest finished sequence. With 7 recorded, finishing 5
                    // lowers it to 5, while finishing 9 leaves it at 7.
                    if (segment.segment.sequenceNumber < validMinSegmentSeq_) {
                        validMinSegmentSeq_ = segment.segment.sequenceNumber;
                        Logger.logI("update valildMinSegmentSeq:", validMinSegmentSeq_);
                    }
                } else {
                    validMinSegmentSeq_ = segment.segment.sequenceNumber;
                    Logger.logI("update valildMinSegmentSeq:", validMinSegmentSeq_);
                }
            }
        });
        Logger.logI("start segment downloader:",
                "seq:" + segment.segment.sequenceNumber,
                " type:" + segment.downloader.GetType());

        // Start opens the connection before the downloader is registered by URL. A downloader
        // whose open failed is still registered, and its reads return -1.
        segment.downloader.Start();
        segmentManager_.OnSegmentDownloadStart(segment.segment.url, segment.downloader);
    }

    public boolean IsInTimeWindow(Segment segment, long positionMs, float rate, long timeWindow) {
        // Checks that the segment overlaps the span from positionMs to positionMs plus rate times
        // the window. Example: position 10000, rate 1.0 and window 3000 give 13000, so a segment
        // from 12000 to 16000 qualifies and one starting at 14000 does not. At rate 2.0 the reach
        // becomes 16000.
        long positionMsWithTimeWindowRate = (long)(positionMs + rate * timeWindow);
        return positionMsWithTimeWindowRate >= segment.startTimeMs
                && positionMs <= segment.endTimeMs;
    }

    /**
     * Linear scan by URL. Objects.equals tolerates a null URL, and null is returned when nothing
     * matches.
     */
    public Segment FindSegment(String url) {
        for (Segment segment : segments_.values()) {
            if (Objects.equals(segment.segment.url, url)) {
                return segment;
            }
        }
        return null;
    }
}
