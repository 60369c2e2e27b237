/*
 * Downloads one media segment over HTTP and hands its bytes out through pull-style reads. Start
 * opens the connection on the calling thread, Read copies bytes until the stream ends or an
 * IOException occurs, and Stop closes whatever is open. Both the end of the stream and a read
 * error set finished_ and release the source before returning -1; only the error path also sets
 * failed_. A registered listener hears OnFinish on a clean end, and OnFailed when open or read
 * throws.
 */
package xyz.doikki.vzplayer.p2p;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.util.Collections;

import belletor.Logger;

public class HTTPSegmentDownlaoder implements SegmentDownloader {

    private final DataSource.Factory factory_;
    private DataSource dataSource_;
    private final String url_;
    private final int sequenceNumber_;
    private boolean opened_ = false;
    private boolean failed_ = false;
    private boolean finished_ = false;

    private Listener listener_;

    public HTTPSegmentDownlaoder(String uri, int seq) {
        url_ = uri;
        sequenceNumber_ = seq;
        // Every request from this factory carries a Connection: close header, which asks the
        // server to close the connection after the response.
        factory_ = new DefaultHttpDataSource.Factory().setDefaultRequestProperties(
                Collections.singletonMap("Connection", "close"));
    }

    private static void closeQuietly(DataSource dataSource) {
        if (dataSource == null) {
            return;
        }

        try {
            dataSource.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public Type GetType() {
        return Type.HTTP;
    }

    @Override
    public boolean IsFinish() {
        return finished_;
    }

    @Override
    public int Read(byte[] buffer, int offset, int len) {
        // A null source covers both a Start that failed and a Start that was never called, so a
        // read in either state returns -1 rather than throwing.
        if (failed_ || dataSource_ == null) {
            return -1;
        }

        if (finished_) {
            return -1;
        }

        try {
            int readCount = dataSource_.read(buffer, offset, len);
            if (readCount == -1) {
                finished_ = true;
                Logger.logI("segment download finish", "seq:" + sequenceNumber_);
                if (listener_ != null) {
                    // The listener runs before the source is closed and cleared, but finished_ is
                    // already set, so a read made from the callback gets -1.
                    listener_.OnFinish();
                }
                closeQuietly(dataSource_);
                dataSource_ = null;
                return -1;
            }
            return readCount;
        } catch (IOException e) {
            Logger.logE("segment read error", "seq:" + sequenceNumber_, "error:" + e.getMessage());
            failed_ = true;
            finished_ = true;

            closeQuietly(dataSource_);
            dataSource_ = null;
            if (listener_ != null) {
                listener_.OnFailed();
            }
            return -1;
        }
    }

    @Override
    public void SetListener(Listener listener) {
        listener_ = listener;
    }

    @Override
    public void Start() {
        // A second Start on an open downloader is ignored. After Stop clears opened_, Start opens
        // a fresh source and resets failed_ and finished_.
        if (opened_) {
            return;
        }

        try {
            dataSource_ = factory_.createDataSource();
            dataSource_.open(new DataSpec(Uri.parse(url_)));
            opened_ = true;
            failed_ = false;
            finished_ = false;
            Logger.logI("segment start download", "seq:" + sequenceNumber_);
        } catch (IOException e) {
            Logger.logE("segment open failed", "seq:" + sequenceNumber_, "error:" + e.getMessage());
            failed_ = true;

            closeQuietly(dataSource_);
            dataSource_ = null;
            if (listener_ != null) {
                listener_.OnFailed();
            }
        }
    }

    @Override
    public void Stop() {
        closeQuietly(dataSource_);
        dataSource_ = null;
        opened_ = false;
        // The download counts as finished even if the stream was never fully read, so IsFinish
        // becomes true and later reads return -1.
        finished_ = true;
        Logger.logI("segment stop download", "seq:" + sequenceNumber_);
    }
}
