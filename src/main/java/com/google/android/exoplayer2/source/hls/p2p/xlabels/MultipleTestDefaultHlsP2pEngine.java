/*
 * Presents several DefaultHlsP2PEngine instances as one HlsP2PEngine. Chunk-loading calls go only
 * to the first engine. Media-item, playlist, playback and stat-callback updates go to every
 * engine, and the latest values are kept so that an engine added later can be brought up to date.
 * When the fuzzy-release label is open, a timer on its own task thread either adds an engine or
 * releases a non-primary engine, picked at random. Each engine gets its own config copy with a
 * higher userId. The synchronized methods guard engines_, which is shared between caller threads
 * and the timer thread.
 */
package com.google.android.exoplayer2.source.hls.p2p.xlabels;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.p2p.DefaultHlsP2PEngine;
import com.google.android.exoplayer2.source.hls.p2p.HlsP2PEngine;
import com.google.android.exoplayer2.source.hls.p2p.HlsP2PLogger;
import com.google.android.exoplayer2.source.hls.p2p.HlsSegment;
import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import zendelin.ZendeLin;

public final class MultipleTestDefaultHlsP2pEngine implements HlsP2PEngine {
    private static final int DEFAULT_ENGINE_COUNT = 5;
    private static final long FUZZY_TIMER_INTERVAL_MS = 1000;
    /**
     * An engine younger than this, 10 s after creation, is never chosen for release.
     */
    private static final long MIN_ENGINE_LIFETIME_MS = 10000;

    private final Context context_;
    private final HlsP2PLogger logger_;
    /**
     * Replaced by a fresh copy after each engine is created, so it always holds the config the
     * next engine will receive.
     */
    ZendeLin playerConfig_;
    private final int maxEngineCount_;
    /**
     * Stays at index 0 for the life of the wrapper, because the timer only removes indices from 1
     * up.
     */
    private final DefaultHlsP2PEngine primaryEngine_;
    private final List<DefaultHlsP2PEngine> engines_ = new ArrayList<>();
    private final Map<DefaultHlsP2PEngine, Long> engineCreatedAtMs_ = new HashMap<>();
    private final TaskThread fuzzyTaskThread_;
    private final TaskTimer fuzzyReleaseTimer_;
    private final Random random_ = new Random();

    /**
     * The latest forwarded values, replayed onto engines that the timer creates later.
     */
    private MediaItem mediaItem_;
    private Uri playlistUrl_;
    private HlsMediaPlaylist playlist_;
    private long startOfPlaylistInPeriodUs_;
    private long positionMs_;
    private float rate_ = 1.0f;
    private StatCallback statCallback_;
    private boolean released_;

    public MultipleTestDefaultHlsP2pEngine(Context context, HlsP2PLogger logger, ZendeLin playerConfig, int engineCount) {
        context_ = context.getApplicationContext();
        logger_ = logger;
        playerConfig_ = playerConfig != null ? playerConfig : new ZendeLin();
        // Any count below one is raised to one, so engines_.get(0) below always exists.
        maxEngineCount_ = Math.max(1, engineCount);

        // statCallback_ is still null here, so these engines get their callback only through a
        // later setStatCallback.
        for (int i = 0; i < maxEngineCount_; i++) {
            AddEngine();
        }
        primaryEngine_ = engines_.get(0);

        // The label is read once here to decide whether a timer exists; each tick checks it again.
        if (XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.MULTIPLE_P2P_ENGINE_FUZYY_RELEASE)) {
            fuzzyTaskThread_ = new TaskThread("P2PEngineFuzzyRelease");
            fuzzyReleaseTimer_ = fuzzyTaskThread_.CreateTimer(() -> OnFuzzyReleaseTimer());
        } else {
            fuzzyTaskThread_ = null;
            fuzzyReleaseTimer_ = null;
        }

        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine.<init>:72",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine.<init>:72",
                        "engineCount:", maxEngineCount_, "MULTIPLE_P2P_ENGINE created")));
    }

    private DefaultHlsP2PEngine AddEngine() {
        DefaultHlsP2PEngine engine = CreateEngine();
        engines_.add(engine);
        engineCreatedAtMs_.put(engine, SystemClock.elapsedRealtime());
        return engine;
    }

    private DefaultHlsP2PEngine CreateEngine() {
        DefaultHlsP2PEngine engine = new DefaultHlsP2PEngine(context_, logger_, playerConfig_);
        // The copy is made through a JSON round trip, then its userId is bumped. With a starting
        // userId of 7 and three engines, the engines get 7, 8 and 9, and playerConfig_ ends at 10.
        ZendeLin config = ZendeLin.fromJson(playerConfig_.toString());
        playerConfig_ = config;
        playerConfig_.userId += 1;
        engine.setStatCallback(statCallback_);
        return engine;
    }

    private synchronized void OnFuzzyReleaseTimer() {
        if (released_ || !XTEST_LABEL_MANAGER.IS_OPEN(XTEST_LABEL_MANAGER.Label.MULTIPLE_P2P_ENGINE_FUZYY_RELEASE)) return;

        List<Integer> releasableIndices = new ArrayList<>();
        long nowMs = SystemClock.elapsedRealtime();
        // The loop starts at 1 so the primary engine is never released.
        for (int i = 1; i < engines_.size(); i++) {
            Long createdAtMs = engineCreatedAtMs_.get(engines_.get(i));
            if (createdAtMs != null && nowMs - createdAtMs >= MIN_ENGINE_LIFETIME_MS) releasableIndices.add(i);
        }

        // The constructor fills engines_ to the maximum, so creation only becomes possible after a
        // release.
        boolean canCreate = engines_.size() < maxEngineCount_;
        // With max 5 and 4 engines, 2 of them releasable, a coin flip picks creation; with none
        // releasable, creation is forced. At 5 of 5, the tick can only release.
        if (canCreate && (releasableIndices.isEmpty() || random_.nextBoolean())) {
            DefaultHlsP2PEngine engine = AddEngine();
            // The new engine is replayed the latest state, in the same order in which the caller
            // delivers it.
            if (mediaItem_ != null) engine.onMediaSourceCreated(mediaItem_);
            if (playlistUrl_ != null) engine.onPlaylistUrlSelected(playlistUrl_);
            if (playlist_ != null) engine.onPrimaryPlaylistRefreshed(playlist_, startOfPlaylistInPeriodUs_);
            engine.onPlaybackUpdated(positionMs_, rate_);

            Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine.OnFuzzyReleaseTimer:194",
                    Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine.OnFuzzyReleaseTimer:194",
                            "engineCount:", engines_.size(), "fuzzy action:create")));
            // Each tick takes at most one action, either a create or a release.
            return;
        }

        if (!releasableIndices.isEmpty()) {
            int index = releasableIndices.get(random_.nextInt(releasableIndices.size()));
            // index is a primitive int, so this remove call takes a position, not an object, and
            // shifts later engines down by one.
            DefaultHlsP2PEngine engine = engines_.remove(index);
            engineCreatedAtMs_.remove(engine);
            engine.release();

            Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine.OnFuzzyReleaseTimer:200",
                    Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine.OnFuzzyReleaseTimer:200",
                            "index:", index, "engineCount:", engines_.size(), "fuzzy action:release")));
        }
    }

    @Override
    public DataSource createDataSourceForSegment(HlsSegment segment, DataSource dataSource, DataSpec dataSpec) {
        // Chunk callbacks are not synchronized and reach only the primary engine; the other
        // engines see playback and playlist updates only.
        return primaryEngine_.createDataSourceForSegment(segment, dataSource, dataSpec);
    }

    @Override
    public void onChunkLoadCanceled(HlsSegment segment) {
        primaryEngine_.onChunkLoadCanceled(segment);
    }

    @Override
    public void onChunkLoadCompleted(HlsSegment segment, long bytesLoaded) {
        primaryEngine_.onChunkLoadCompleted(segment, bytesLoaded);
    }

    @Override
    public void onChunkLoadStarted(HlsSegment segment) {
        primaryEngine_.onChunkLoadStarted(segment);
    }

    @Override
    public void onChunkSelected(HlsSegment segment) {
        primaryEngine_.onChunkSelected(segment);
    }

    @Override
    public synchronized void onMediaSourceCreated(MediaItem mediaItem) {
        mediaItem_ = mediaItem;
        for (DefaultHlsP2PEngine engine : engines_) engine.onMediaSourceCreated(mediaItem);
        // The fuzzy timer first starts when a media source is created, not at construction.
        if (fuzzyReleaseTimer_ != null) fuzzyReleaseTimer_.Start(FUZZY_TIMER_INTERVAL_MS);
    }

    @Override
    public synchronized void onPlaybackUpdated(long positionMs, float playbackRate) {
        positionMs_ = positionMs;
        rate_ = playbackRate;
        for (DefaultHlsP2PEngine engine : engines_) engine.onPlaybackUpdated(positionMs, playbackRate);
    }

    @Override
    public synchronized void onPlaylistUrlSelected(Uri playlistUrl) {
        playlistUrl_ = playlistUrl;
        for (DefaultHlsP2PEngine engine : engines_) engine.onPlaylistUrlSelected(playlistUrl);
    }

    @Override
    public synchronized void onPrimaryPlaylistRefreshed(HlsMediaPlaylist playlist, long startOfPlaylistInPeriodUs) {
        playlist_ = playlist;
        startOfPlaylistInPeriodUs_ = startOfPlaylistInPeriodUs;
        for (DefaultHlsP2PEngine engine : engines_) engine.onPrimaryPlaylistRefreshed(playlist, startOfPlaylistInPeriodUs);
    }

    @Override
    public void release() {
        int engineCount;
        synchronized (this) {
            // Only the first call does any work; a timer tick that runs later sees released_ and
            // returns.
            if (released_) return;
            released_ = true;

            engineCount = engines_.size();
            for (DefaultHlsP2PEngine engine : engines_) engine.release();
            engines_.clear();
            engineCreatedAtMs_.clear();
        }

        // The task thread is shut down after the lock is released.
        if (fuzzyTaskThread_ != null) fuzzyTaskThread_.AutoDestroy();
        Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine.release:152",
                Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.xlabels.MultipleTestDefaultHlsP2pEngine.release:152",
                        "engineCount:", engineCount, "MULTIPLE_P2P_ENGINE released")));
    }

    @Override
    public synchronized void setStatCallback(StatCallback callback) {
        statCallback_ = callback;
        for (DefaultHlsP2PEngine engine : engines_) engine.setStatCallback(callback);
    }
}
