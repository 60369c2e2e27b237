package xyz.doikki.vzplayer.p2p.m3u8;

import com.google.android.exoplayer2.util.UriUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the media segments of an HLS playlist: each #EXTINF length with the uri line after it,
 * numbered up from #EXT-X-MEDIA-SEQUENCE (0 without it). A master playlist has none. Uris are resolved
 * against baseUrl when one is given.
 */
public final class M3U8Parser {

    public static final class Playlist {
        public final List<M3U8Segment> segments = new ArrayList<>();
    }

    private static final String MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE:";
    private static final String EXTINF = "#EXTINF:";

    private M3U8Parser() {
    }

    public static Playlist parse(String baseUrl, String content) {
        Playlist playlist = new Playlist();
        int sequenceNumber = 0;
        double durationSec = -1;
        for (String rawLine : content.split("\r?\n")) {
            String line = rawLine.trim();
            try {
                if (line.startsWith(MEDIA_SEQUENCE)) {
                    sequenceNumber = Integer.parseInt(line.substring(MEDIA_SEQUENCE.length()).trim());
                } else if (line.startsWith(EXTINF)) {
                    String value = line.substring(EXTINF.length());
                    int comma = value.indexOf(',');
                    durationSec = Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && durationSec >= 0) {
                    String url = baseUrl != null ? UriUtil.resolve(baseUrl, line) : line;
                    playlist.segments.add(new M3U8Segment(url, sequenceNumber++, durationSec));
                    durationSec = -1;
                }
            } catch (NumberFormatException e) {
                // A malformed tag is skipped; the segment after a malformed #EXTINF is not listed.
            }
        }
        return playlist;
    }
}
