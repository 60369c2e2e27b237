/*
 * Connects an HLS player to a peer-to-peer segment layer keyed by a stream id taken from the media
 * URI. onMediaSourceCreated builds, on a dedicated TaskThread, a PeerConnectionManager,
 * SegmentManager, TrafficReporter and SegmentDownloadDispatcher that hold references to one
 * another. Later playlist refreshes feed the dispatcher, playback updates pass it the position,
 * and a segment load is served from the dispatcher's Segment when it has one, else from upstream.
 * Playlist, segment and playback calls treat a null dispatcher as not set up and return early or
 * fall back. release hands teardown of all of these to the same thread and then destroys it.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.p2p.destroy.AutoDestroy;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.webrtc.PeerConnectionManager;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.List;

import zendelin.ZendeLin;

public final class DefaultHlsP2PEngine implements HlsP2PEngine {

    /**
     * Created by the first onMediaSourceCreated and cleared by release under the engine's lock;
     * setup and teardown both run as tasks on it.
     */
    @AutoDestroy
    TaskThread taskThread_;
    TrafficReporter trafficReporter_;

    /**
     * Shared by the peer manager, traffic reporter and dispatcher, and logged once at
     * construction.
     */
    private final ZendeLin playerConfig_;
    private PeerConnectionManager peerConnectionManager_;
    private long lastLoggedPlaybackPositionMs = Long.MIN_VALUE;
    private float lastLoggedPlaybackRate = Float.NaN;


    // The stream id is the middle segment of a three-segment path.
    private static String parseStreamId(Uri uri) {
        List<String> segments_path = uri.getPathSegments();
        // For a path /live/abc/index.m3u8 the segments are live, abc and index.m3u8, giving abc; a
        // path with two or four segments gives null.
        if (segments_path.size() != 3)
            return null;
        return segments_path.get(1);
    }

    private SegmentManager segmentManager_;
    Context context_;
    private SegmentDownloadDispatcher segmentDownloadDispatcher_;
    /**
     * Last callback given to setStatCallback; setup reads it when it builds the segment manager,
     * so a callback set before setup still reaches the manager.
     */
    private StatCallback statCallback_;

    public DefaultHlsP2PEngine(
            Context context,
            HlsP2PLogger log,
            ZendeLin playerConfig) {
        context_ = context;
        playerConfig_ = playerConfig;
        // Logger is set through a static call, so this replaces the logger for every user of
        // Logger, not just this engine.
        Logger.setLogger(log);
        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.NORVOVIA_CONFIG_LOG).logI("playerConfig:", playerConfig_.toString());

        Logger.logSI("p2p", 1);
        Logger.logSI("network_type", Utils.GetCurrentNetworkUsage(context).ordinal());
    }


    @Override
    public void onMediaSourceCreated(final MediaItem mediaItem) {
        // Only the first call makes the thread; setup itself runs as a task on it rather than on
        // the caller's thread.
        if (taskThread_ == null)
            taskThread_ = new TaskThread("DefaultP2PHlsEngine");

        taskThread_.SendTask("com.google.android.exoplayer2.source.hls.p2p.DefaultHlsP2PEngine.onMediaSourceCreated",
                new Runnable() {
                    @Override
                    public void run() {
                        // A repeat call after a successful setup is ignored.
                        if (peerConnectionManager_ != null) {
                            Logger.logI("init failed, peerConnectionManager_ != null");
                            return;
                        }

                        if (mediaItem.localConfiguration == null || mediaItem.localConfiguration.uri.toString().isEmpty()) {
                            Logger.logI("init failed, localConfiguration == null || mediaItem.localConfiguration.uri.toString().isEmpty");
                            return;
                        }

                        Uri uri = mediaItem.localConfiguration.uri;
                        String streamId = parseStreamId(uri);
                        if (streamId == null) {
                            Logger.logI("init failed", "streamId not found", "uri:" + uri);
                            return;
                        }

                        // The segment manager needs the peer manager, the peer manager is started
                        // with the segment manager, and Init receives the dispatcher built from
                        // both, so these steps keep this order; the dispatcher is assigned near
                        // the end, and other methods wait on it being non-null.
                        peerConnectionManager_ = new PeerConnectionManager(streamId, playerConfig_);
                        segmentManager_ = new SegmentManager(peerConnectionManager_);
                        segmentManager_.SetStatCallback(DefaultHlsP2PEngine.this.statCallback_);
                        trafficReporter_ = new TrafficReporter(playerConfig_, segmentManager_, peerConnectionManager_);
                        peerConnectionManager_.Start(segmentManager_, context_.getApplicationContext());
                        segmentDownloadDispatcher_ = new SegmentDownloadDispatcher(segmentManager_, peerConnectionManager_, playerConfig_);
                        segmentManager_.Init(segmentDownloadDispatcher_);

                        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.P2P_DETAIL_LOG).logI("mediaSourceCreated", "uri:" + uri, "streamId:" + streamId);
                    }
                });
    }

    @Override
    @PostTask
    public void onPrimaryPlaylistRefreshed(HlsMediaPlaylist primaryPlaylist, long primaryPlaylistLoadDurationMs) {
        // Does nothing until setup has completed (the dispatcher is assigned only in
        // onMediaSourceCreated) or when setup found no stream id.
        if (segmentDownloadDispatcher_ == null) {
            return;
        }
        // The playlist becomes a list of HlsSegment built with its load duration, and the
        // dispatcher gets that list plus the duration again.
        segmentDownloadDispatcher_.DispatchPlaylist(HlsSegment.fromMediaPlaylist(primaryPlaylist, primaryPlaylistLoadDurationMs), primaryPlaylistLoadDurationMs);
    }

    /**
     * Playlist-selection and chunk events are accepted and ignored by this engine.
     */
    @Override
    public void onPlaylistUrlSelected(Uri playlistUrl) {
    }

    @Override
    public void onChunkSelected(HlsSegment hlsSegment) {
    }

    @Override
    public void onChunkLoadStarted(HlsSegment chunkSegment) {
    }

    @Override
    public void onChunkLoadCanceled(HlsSegment chunkSegment) {
    }

    @Override
    public void onChunkLoadCompleted(HlsSegment chunkSegment, long chunkDurationMs) {
    }

    @Override
    public DataSource createDataSourceForSegment(HlsSegment chunkSegment, DataSource upstreamDataSource, DataSpec dataSpec) {
        // Without a set-up engine the segment loads as it would with no engine.
        if (segmentDownloadDispatcher_ == null) {
            return upstreamDataSource;
        }
        Segment segment = segmentDownloadDispatcher_.FindSegment(chunkSegment);
        // The segment manager keeps only the latest segments of a playlist, so the player may ask for
        // one it has dropped (a VOD longer than that); it loads upstream.
        if (segment == null) {
            Logger.logD("segment:" + chunkSegment.mediaSequence, "not found");
            return upstreamDataSource;
        }

        // Reads then come from the dispatcher's Segment; dataSpec is not used here.
        return new SegmentDataSource(segment);
    }

    @Override
    public void onPlaybackUpdated(long timeMs, float speed) {
        if (segmentDownloadDispatcher_ == null) {
            return;
        }

        // The dispatcher gets every position, while the recorded position and rate change only on
        // a move of at least 1000 ms or a new speed: with 5000 recorded, 5600 at the same speed
        // leaves it and 6000 replaces it. The rate starts as NaN, which equals no float, so the
        // first call always records.
        long absoluteDelta = Math.abs(timeMs - lastLoggedPlaybackPositionMs);
        segmentDownloadDispatcher_.UpdatePlaybackPosition(timeMs);
        if (absoluteDelta >= 1000 || speed != lastLoggedPlaybackRate) {
            lastLoggedPlaybackPositionMs = timeMs;
            lastLoggedPlaybackRate = speed;
        }
    }

    @Override
    public void release() {
        TaskThread taskThread;
        // Taking and clearing the thread under the lock lets only one release call go on; later
        // calls, or one before any setup, return here.
        synchronized (this) {
            if (taskThread_ == null)
                return;

            taskThread = taskThread_;
            taskThread_ = null;
        }
        taskThread.SendTask("com.google.android.exoplayer2.source.hls.p2p.DefaultHlsP2PEngine.release", new Runnable() {
            public void run() {
                if (peerConnectionManager_ != null) {
                    // The success rate is read before the manager is released and cleared below.
                    Logger.logSI("p2p_con_rate", peerConnectionManager_.GetConnectionSuccessRate());
                }

                if (segmentDownloadDispatcher_ != null) {
                    segmentDownloadDispatcher_.Release();
                    segmentDownloadDispatcher_ = null;
                }

                if (trafficReporter_ != null) {
                    trafficReporter_.AutoDestroy();
                    trafficReporter_ = null;
                }

                if (peerConnectionManager_ != null) {
                    peerConnectionManager_.Release();
                    peerConnectionManager_ = null;
                }

                if (segmentManager_ != null) {
                    segmentManager_.Release();
                    segmentManager_ = null;
                }

                context_ = null;

                Logger.logI("hls p2p engine released");

            }
        });
        // Destroys the thread through the reference taken under the lock, since the field is
        // already null.
        taskThread.AutoDestroy();
    }

    @Override
    public void setStatCallback(final StatCallback statCallback) {
        DefaultHlsP2PEngine.this.statCallback_ = statCallback;
        TaskThread taskThread;
        synchronized (this) {
            taskThread = taskThread_;
        }
        // Before setup, or after release, only the stored field changes; otherwise the callback is
        // forwarded to the segment manager on the task thread.
        if (taskThread == null || segmentManager_ == null)
            return;

        taskThread.PostTask("DefaultHlsP2PEngine.setStatCallback", new Runnable() {
            @Override
            public void run() {
                // Checked again because release may clear the manager before this task runs.
                if (segmentManager_ != null) {
                    segmentManager_.SetStatCallback(statCallback);
                }
            }
        });
    }

}
