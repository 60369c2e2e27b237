package xyz.doikki.vzplayer.p2p;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.google.android.exoplayer2.upstream.TransferListener;

import belletor.Logger;

/**
 * Wraps the player's upstream source. Playlist bytes are passed through and collected for the
 * segment manager. For segments opened at the start, the bytes returned come from the manager's
 * downloader when it has one for the URL; otherwise they come from upstream.
 */
public class P2PDataSource implements DataSource {
    private final DataSource httpDataSource;
    private final SegmentManager segmentManager_;
    private DataSpec dataSpec_;

    private ByteArrayOutputStream m3u8Buffer_;
    private boolean isM3U8_;
    private boolean useSegmentManager_;
    private boolean segmentManagerRead_;

    public P2PDataSource(DataSource http, SegmentManager ts) {
        httpDataSource = http;
        segmentManager_ = ts;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        httpDataSource.addTransferListener(transferListener);
    }

    @Override
    public void close() throws IOException {
        // The playlist is handed over only on close, once the whole body has been read. An empty
        // body is not handed over.
        if (isM3U8_ && m3u8Buffer_ != null && m3u8Buffer_.size() > 0) {
            String m3u8Content = m3u8Buffer_.toString("UTF-8");
            // 触发 TS 分片预加载
            segmentManager_.OnM3U8(dataSpec_.uri.toString(), m3u8Content);
        }

        if (!isM3U8_) {
            // Closing a segment stops its downloader. This relies on open having set dataSpec_.
            segmentManager_.OnSegmentClose(dataSpec_.uri.toString());
        }
        httpDataSource.close();
    }

    @Override
    public Uri getUri() {
        return httpDataSource.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String url = dataSpec.uri.toString();
        // Any URL that contains ".m3u8" anywhere is treated as a playlist.
        isM3U8_ = url.contains(".m3u8");

        Logger.logI("open",
                "url:" + (isM3U8_ ? url : url.substring(url.lastIndexOf('/') + 1)),
                "position:" + dataSpec.position,
                "length:" + dataSpec.length
        );

        dataSpec_ = dataSpec;
        useSegmentManager_ = !isM3U8_ && dataSpec.position == 0;
        segmentManagerRead_ = false;

        // 初始化缓冲区（仅M3U8）
        if (isM3U8_) {
            m3u8Buffer_ = new ByteArrayOutputStream();
        }

        // Upstream is opened for both kinds, so the length returned for a segment is the upstream
        // length.
        return httpDataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // 1. 下载内容
        int readCount = httpDataSource.read(buffer, offset, readLength);

        // 2. 缓存 M3U8 内容
        if (readCount > 0 && isM3U8_ && m3u8Buffer_ != null) {
            m3u8Buffer_.write(buffer, offset, readCount);
        }

        // 3. p2p http
        if (useSegmentManager_) {
            // For segments the upstream read still runs, and the manager then writes over the same
            // buffer range. The count returned is the manager's. If the manager returns -1 on the
            // first read (no downloader registered for the URL), upstream is used for this open.
            int segmentCount = segmentManager_.ReadSegment(dataSpec_.uri.toString(), buffer, offset, readLength);
            if (segmentCount == -1 && !segmentManagerRead_) {
                useSegmentManager_ = false;
            } else {
                segmentManagerRead_ = true;
                readCount = segmentCount;
            }
        }

        // 4. 返回结果
        return readCount;
    }
}
