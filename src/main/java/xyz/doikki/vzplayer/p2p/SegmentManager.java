/*
 * Connects the player's data sources to segment downloads. It owns the dispatcher and forwards
 * playlists and playback updates to it. It also keeps a URL-to-downloader map, which the
 * dispatcher fills when a download starts. Reads for a URL are served from the mapped downloader,
 * and closing a segment stops that downloader and drops it from the map.
 */
package xyz.doikki.vzplayer.p2p;

import java.util.Map;
import java.util.TreeMap;

import belletor.Logger;

public class SegmentManager {

    SegmentDownloaderDispacher segmentDownloaderDispacher_ = null;

    Map<String, SegmentDownloader> segmentDownloaders_;

    public SegmentManager() {
        segmentDownloaders_ = new TreeMap<String, SegmentDownloader>();

        segmentDownloaderDispacher_ = new SegmentDownloaderDispacher(this);
    }

    public void OnM3U8(String baseUrl, String content) {
        segmentDownloaderDispacher_.OnM3U8(baseUrl, content);
    }

    public void OnSegmentDownloadStart(String url, SegmentDownloader downloader) {
        segmentDownloaders_.put(url, downloader);
    }

    public void OnSegmentDownloadFinish(String url, SegmentDownloader downloader) {
    }

    public void OnSegmentClose(String url) {
        SegmentDownloader downloader = segmentDownloaders_.get(url);

        if (downloader != null) {
            downloader.Stop();
            segmentDownloaders_.remove(url);
        }
    }

    public void UpdatePlayback(long positionMs, float rate) {
        segmentDownloaderDispacher_.UpdatePlayback(positionMs, rate);
    }

    public int ReadSegment(String url, byte[] buffer, int offset, int len) {
        SegmentDownloader downloader = segmentDownloaders_.get(url);
        // Without a downloader for the exact URL, the read returns -1 and logs only the last path
        // component; P2PDataSource then falls back to its upstream source.
        if (downloader == null) {
            int pos = url.lastIndexOf('/');
            Logger.logE("segment:" + url.substring(pos + 1), " not found");
            return -1;
        }
        segmentDownloaderDispacher_.OnReadSegment(url);
        return downloader.Read(buffer, offset, len);
    }
}
