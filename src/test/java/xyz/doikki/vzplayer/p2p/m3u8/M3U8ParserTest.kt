/*
 * Checks M3U8Parser.parse on a media playlist with CRLF line ends, a bad duration and mixed
 * relative and absolute URIs. It also covers a master playlist and a playlist parsed without a
 * base URL.
 */
package xyz.doikki.vzplayer.p2p.m3u8

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class M3U8ParserTest {

    @Test
    fun numbersTheSegmentsFromTheMediaSequenceAndResolvesTheirUris() {
        // Traced: seg41.ts resolves against the playlist's directory and keeps its query.
        // /other/seg42.ts resolves against the host root, and the absolute edge URI stays as
        // written. The title after the comma and the DISCONTINUITY tag change nothing.
        val playlist = M3U8Parser.parse(
            "https://cdn.test/live/s1/index.m3u8",
            "#EXTM3U\r\n#EXT-X-TARGETDURATION:3\r\n#EXT-X-MEDIA-SEQUENCE:41\r\n" +
                "#EXTINF:2.002,title\r\nseg41.ts?t=1\r\n#EXT-X-DISCONTINUITY\r\n" +
                "#EXTINF:1.5,\r\n/other/seg42.ts\r\n#EXTINF:bad,\r\nseg43.ts\r\n#EXTINF:3\r\n\r\nhttps://edge.test/seg44.ts\r\n"
        )
        // seg43.ts, whose duration "bad" does not parse, is missing. The "#EXTINF:3" line without
        // a comma still gives 3 s, and the blank line before its URI is skipped.
        assertEquals(
            listOf("https://cdn.test/live/s1/seg41.ts?t=1", "https://cdn.test/other/seg42.ts", "https://edge.test/seg44.ts"),
            playlist.segments.map { it.url }
        )
        // Numbers run from the media sequence over the segments that are kept, so seg44 gets 43.
        assertEquals(listOf(41, 42, 43), playlist.segments.map { it.sequenceNumber })
        assertEquals(listOf(2002L, 1500L, 3000L), playlist.segments.map { it.durationMs() })
    }

    @Test
    fun aMasterPlaylistHasNoSegmentsAndWithoutABaseUrisStayAsWritten() {
        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n"
        assertTrue(M3U8Parser.parse("https://cdn.test/master.m3u8", master).segments.isEmpty())
        // Without a base, the URI stays as written. Without a media-sequence tag, numbering starts
        // at 0, and no #EXTM3U header is required.
        val segment = M3U8Parser.parse(null, "#EXTINF:4.0,\nseg0.ts\n").segments.single()
        assertEquals("seg0.ts", segment.url)
        assertEquals(0, segment.sequenceNumber)
    }
}
