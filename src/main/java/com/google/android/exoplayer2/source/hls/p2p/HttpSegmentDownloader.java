/*
 * Fetches one segment over HTTP, streams it into the Segment, and reports the outcome once to the
 * dispatcher. Start marks the segment and queues Download on a pool shared by all instances.
 * Download reads in chunks, writes each chunk at a growing offset, and ends with an empty write
 * flagged as final. Both Cancel and the end of Download go through Finish, whose finished_ flag
 * lets only the first result reach OnSegemntDownloaderClosed.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import com.google.android.exoplayer2.ext.okhttp.OkHttpHolder;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zendelin.AppNorvoViaConfig;
import zendelin.ZendeLin;

public class HttpSegmentDownloader  implements ISegmentDownloader {
	public HttpSegmentDownloader(SegmentDownloadDispatcher segmentDownloadDispatcher,
			SegmentManager segmentManager, Segment segment, boolean isRetry) {
		segmentDownloadDispatcher_ = segmentDownloadDispatcher;
		segmentManager_ = segmentManager;
		segment_ = segment;
		isRetry_ = isRetry;
	}


	@Override
	public synchronized void Start() {
		segment_.StartDownload(true);
		// The pool's two threads serve every downloader, so a third Start waits in the queue. If
		// Cancel comes before the task runs, Download returns at the canceled_ check without
		// connecting.
		DOWNLOAD_EXECUTOR.execute(() -> Download());
	}
	
	@Override
	public synchronized void Cancel() {
		if (canceled_ || finished_) {
			return;
		}

		canceled_ = true;

		// Reports failure at once. A running Download notices canceled_ at its next loop check,
		// and its own Finish call is then ignored. The data source is not closed here, so a read
		// already in progress ends only when it returns.
		Finish(false);
	}

 

	private synchronized void CloseDataSource() {
		DataSource dataSource = defaultDataSource_;
		// Clearing the field before closing turns a second call into a no-op. A close failure is
		// logged as a warning, not thrown.
		defaultDataSource_ = null;

		if (dataSource != null) {
			try {
				dataSource.close();
			} catch (IOException e) {
				Logger.logW(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.HttpSegmentDownloader.CloseDataSource:145",
						new Object[]{"close http segment data source failed", "segmentSeq:" + segment_.segmentSeq_, "error:" + e.getMessage()}));
			}
		}
	}
 
	private void Download() {
		boolean success = false;
		boolean completed = false;

		try {
			// With this label open, a first attempt (not a retry) returns early about one time in
			// five, and the finally block reports it as failed.
			if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.HTTP_SEGMENT_DOWNLOADER_FAILED) && !isRetry_ && new Random().nextInt(5) == 0) {
				return;
			}
			if (canceled_) {
				return;
			}
			if (IsUseOkHttpDataSource()) {
				defaultDataSource_ = OkHttpHolder.createDataSourceWithTimeouts(
						null
						, HTTP_TIMEOUT_MS
						, HTTP_TIMEOUT_MS);
			} else {
				defaultDataSource_ = new DefaultHttpDataSource.Factory()
						.setConnectTimeoutMs(HTTP_TIMEOUT_MS)
						.setReadTimeoutMs(HTTP_TIMEOUT_MS)
						.createDataSource();
			}
			DataSpec.Builder builder = new DataSpec.Builder()
					.setUri(segment_.segmentInfo_.url)
					.setPosition(segment_.segmentInfo_.byteRangeOffset);
			
			// Length is set only when bounded, so an unbounded range reads to the end of the
			// response.
			if (segment_.segmentInfo_.byteRangeLength != com.google.android.exoplayer2.C.LENGTH_UNSET) {
				builder.setLength(segment_.segmentInfo_.byteRangeLength);
			}
			DataSpec dataSpec = builder.build();
			defaultDataSource_.open(dataSpec);
			
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			long writeOffset = 0;
			
			while (!canceled_) {
				int length = defaultDataSource_.read(buffer, 0, buffer.length);
				if (canceled_) {
					break;
				}
				if (length == -1) {
					success = true;
					completed = true;
					break;
				}

				// The copy lets the 64 KiB buffer be reused by the next read. Offsets add up:
				// reads of 65536 and then 1000 bytes write at 0 and 65536, and the final empty
				// write lands at 66536.
				byte[] data = Arrays.copyOf(buffer, length);
				segment_.WriteData(data, writeOffset, false);
				writeOffset += length;
			}

			if (success && !canceled_) {
				segment_.WriteData(new byte[0], writeOffset, true);
			}
		} catch (IOException e) {
			if (!canceled_) {
				Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.HttpSegmentDownloader.Download:117",
						new Object[]{"http segment download failed", "segmentSeq:" + segment_.segmentSeq_, "error:" + e.getMessage()}));
			}
		} finally {
			CloseDataSource();
			// Runs on every exit, including early returns and exceptions. The result counts as a
			// success only if end of input was reached without a cancel.
			Finish(success && completed && !canceled_);
		}
	}

	private synchronized void Finish(boolean success) {

		if (finished_) {
			return;
		}

		finished_ = true;

		segmentDownloadDispatcher_.OnSegemntDownloaderClosed(this, segment_, success);
		
	}

	private boolean IsUseOkHttpDataSource() {
		ZendeLin config = (segmentDownloadDispatcher_ != null) ? segmentDownloadDispatcher_.config_ : null;
		if (config == null) {
			return false;
		}

		AppNorvoViaConfig appConfig = config.appNorvoViaConfig_;
		if(appConfig == null) {
			return false;
		}

		return appConfig.useOkHttpDataSource;
	}


	
	// ----------------------------- Fields ----------------------------------
	private static final int HTTP_TIMEOUT_MS = 4000;
	private static final int READ_BUFFER_SIZE = 65536;

	private static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newFixedThreadPool(2);

	private volatile boolean canceled_ = false;

	private final Segment segment_;
	private final SegmentDownloadDispatcher segmentDownloadDispatcher_;

	private final SegmentManager segmentManager_;
	private boolean finished_ = false;
	private volatile DataSource defaultDataSource_ = null;

	private boolean isRetry_ = false;


}
