/*
 * Wraps an inner Player and collects playback quality statistics around it while passing every
 * IPlayer call straight through to it. Numbers arrive from three sources: HTTP segment callbacks
 * from the view's internal event listener, play-state changes that time stalls and start or stop a
 * once-per-second poll on the main looper, and the inner player's event callbacks, which are
 * counted and then forwarded to the single external listener. Each poll samples fps, TCP speed and
 * dropped frames from the view. About every three seconds the windowed min/avg/max figures are
 * logged and reset, while the cumulative totals survive until Destroy logs them or SyncInfo
 * returns them as JSON.
 */
package xyz.doikki.norvovia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.ext.okhttp.OkHttpHolder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import zendelin.ZendeLin;

import belletor.Logger;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;

public class PlayerStater implements IPlayer {
    /**
     * Polling runs every POLL_MS and a window report needs WINDOW_MS to have passed, so with 1000
     * and 3000 a report is written on roughly every third poll.
     */
    private static final long POLL_MS = 1000L;
    /// 慢请求阈值
    private final long slowRequestThreshold_;
    private final NorvoViaView norvoViaView_;
    private final Player inner_;
    private final long startTimeMs_;
    /**
     * Kept only for output: it goes into the "player_<type>_close_normal" metric key and the
     * "type" field of SyncInfo.
     */
    private final int playerType_;

    private static final long WINDOW_MS = 3000L;
    private static final long TS_SLOW_THRESHOLD_MS = 3000L;
    private static final String P2P_SCHEME = "p2p://";

    /**
     * Each finished stall feeds 1 into the count window and its length in ms into the duration
     * window; checkReport feeds 0 into both on every poll and logs a value whenever feed returns
     * true.
     */
    private final TimeWindow stallCountWindow_ = new TimeWindow(180_000L);
    private final TimeWindow stallDurationWindow_ = new TimeWindow(180_000L);

    private final Handler handler_;
    /**
     * Wall-clock time of the last window report; it is set in the constructor, so the first poll
     * can already report if three seconds have passed since construction.
     */
    private long lastReportTime_;

    /**
     * stallCount_ and windowStallDurationMs_ are cleared by reset after each window report, while
     * totalStallCount_ and totalStallDurationMs_ keep growing until Destroy and SyncInfo read
     * them.
     */
    private int stallCount_;
    private long windowStallDurationMs_;
    private long totalStallDurationMs_;
    private int totalStallCount_;

    /**
     * The per-window fps fields are cleared in reset; fpsTotalSampleCount_ is not. The MAX_VALUE
     * and MIN_VALUE starting points let the first sample become both min and max.
     */
    private int fpsSampleCount_;
    private int fpsTotal_;
    private int fpsTotalSampleCount_;
    private int fpsMin_ = Integer.MAX_VALUE;
    private int fpsMax_ = Integer.MIN_VALUE;
    private int tcpSampleCount_;
    private long tcpTotal_;
    private long tcpMin_ = Long.MAX_VALUE;
    private long tcpMax_ = Long.MIN_VALUE;
    private int tsDownloadCount_;
    private long tsDownloadTotal_;
    private long tsDownloadMin_ = Long.MAX_VALUE;
    private long tsDownloadMax_ = Long.MIN_VALUE;
    /**
     * Keyed by HTTP code, with every negative (failed) code sharing its own key; the size of the
     * map is the number of distinct codes, not the number of errors.
     */
    private final Map<Integer, Integer> tsHttpErrorMap_ = new HashMap<>();
    private final TsSegmentTracker tsSegmentTracker_ = new TsSegmentTracker();
    private int tsTotalCount_;
    private int tsSlowCount_;

    private final Map<Integer, Integer> m3u8HttpErrorMap_ = new HashMap<>();
    private int m3u8SlowCount_;
    private int m3u8TotalCount_;

    private int internalErrorCount_;
    private boolean firstFrameRecorded_;
    PlayerSource source_;
    /**
     * Starts true; OnEof sets it true and OnError sets it false, so whichever event came last
     * decides the value reported at Destroy.
     */
    private boolean isClosedNormally_ = true;
    private long totalBytes_;
    private int dropFpsSampleCount_;
    private int dropFpsTotal_;
    private int dropFpsMin_ = Integer.MAX_VALUE;
    private int dropFpsMax_ = Integer.MIN_VALUE;
    /**
     * Most recent positive drop sample in the window; reported and zeroed with the other window
     * fields.
     */
    private int drop_;
    private int fps_;
    private long lastOnTimeUpdateDuration_;
    private IPlayer.NorvoViaEventListener externalListener_;
    /**
     * -1 means not yet known; it is read from the view once, at the first OnPlaying.
     */
    private int videoFrameRate_;
    private int estimatedVideoFrameRate_;
    private int fpsBelowFrameRateCount_;
    private boolean isCounting_;
    private int dropTotalCount_;
    private int onTimeUpdateCount_;
    private int onWaitingCount_;
    private int onPlayingCount_;
    /**
     * 0 means no stall is being timed; any other value is the elapsedRealtime at which the current
     * stall began.
     */
    private long bufferingStartElapsed_;
    private final FrameRateEstimator frameRateEstimator_;
    private AbstractPlayer.InternalEventListener internalListener_;
    private BaseVideoView.OnStateChangeListener stateListener_;

    /**
     * Builds the inner Player from the same arguments and hooks three listeners: frame-rate
     * estimates, HTTP and internal errors from the view, and play-state plus player events. The
     * polling loop is not started here; it waits for play state 3.
     */
    public PlayerStater(PlayerSource source, int type, NorvoViaView playerView, ZendeLin config) {
        videoFrameRate_ = -1;
        estimatedVideoFrameRate_ = -1;
        frameRateEstimator_ = new FrameRateEstimator();
        source_ = source;
        inner_ = new Player(source, type, playerView, config);
        norvoViaView_ = playerView;
        startTimeMs_ = System.currentTimeMillis();
        playerType_ = type;
        slowRequestThreshold_ = config.slowRequestThreshold;

        // Polling runs on the main looper, so pollRunnable_ and checkReport execute on the main
        // thread.
        handler_ = new Handler(Looper.getMainLooper());
        lastReportTime_ = System.currentTimeMillis();

        frameRateEstimator_.setOnFrameRateChangedListener(new FrameRateEstimator.OnFrameRateChangedListener() {
            @Override
            public void onFrameRateChanged(int estimatedFrameRate, int rawFps) {
                // The estimate is only a fallback: getFrameRate prefers videoFrameRate_ once the
                // first frame has set it.
                estimatedVideoFrameRate_ = estimatedFrameRate;
                Logger.logMI(90,
                        Logger.insertLocationForMerge("xyz.doikki.norvovia.PlayerStater$1.onFrameRateChanged:133",
                                "estimatedVideoFrameRate:{} rawFps:{}"),
                        new Object[]{estimatedFrameRate, rawFps});
                Logger.logSI("frame_rate_est", estimatedFrameRate);
            }
        });

        // The listener is stored so Destroy can remove it from the view; without that the view
        // would keep feeding this object after it is destroyed.
        playerView.addInternalEventListener(internalListener_ = new AbstractPlayer.InternalEventListener() {
            @Override
            public void onHttpSegment(long durationMs, long bytes, int httpCode, String url) {
                if (url == null) return;
                // 去掉查询参数再判断扩展名，避免 .ts?token=xxx 漏判
                String clean = url;
                int q = clean.indexOf('?');
                if (q >= 0) clean = clean.substring(0, q);
                // The match is case-sensitive and only the query is removed, so a URL ending in
                // ".TS" or with a "#" fragment falls through and is ignored by the early return.
                boolean isTs = clean.endsWith(".ts");
                boolean isM3u8 = clean.endsWith(".m3u8");
                if (!isTs && !isM3u8) return;
                if (isTs) {
                    // Runs before the httpCode check, so failed requests still enter the window
                    // download times and totalBytes_, while tsTotalCount_ and the segment tracker
                    // below skip them.
                    onTsDownload(bytes, durationMs, httpCode);
                    // 请求失败(httpCode 为负)时不记入结构分析
                    if (httpCode >= 0) {
                        tsTotalCount_++;
                        tsSegmentTracker_.onSegmentDownloaded(url);
                    }
                    // Strictly greater than the configured threshold, and checked for failed
                    // requests as well as successful ones.
                    if (durationMs > slowRequestThreshold_) {
                        tsSlowCount_++;
                        Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerStater$2.onHttpSegment:160",
                                new Object[]{"slow ts: url=" + url + " duration=" + durationMs + "ms bytes=" + bytes
                                        + " httpCode=" + httpCode + NetMetricsOf(url)}));
                    }
                    // Codes of 400 and above count as HTTP errors and negative codes as failed
                    // requests; for example two timeouts both reported as -1 leave the entry {-1:
                    // 2}.
                    if (httpCode >= 400 || httpCode < 0) {
                        Integer c = tsHttpErrorMap_.get(httpCode);
                        tsHttpErrorMap_.put(httpCode, c == null ? 1 : c + 1);
                        Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerStater$2.onHttpSegment:169",
                                new Object[]{"download ts error: url=" + url + " duration=" + durationMs + "ms bytes="
                                        + bytes + " httpCode=" + httpCode}));
                    }
                } else {
                    onM3u8Download(bytes, durationMs, httpCode);
                    // As with ts, only requests with a non-negative code are counted, while the
                    // slow and error checks below apply to all of them.
                    if (httpCode >= 0) m3u8TotalCount_++;
                    if (durationMs > slowRequestThreshold_) {
                        m3u8SlowCount_++;
                        Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerStater$2.onHttpSegment:181",
                                new Object[]{"slow m3u8: url=" + url + " duration=" + durationMs + "ms bytes=" + bytes
                                        + " httpCode=" + httpCode + NetMetricsOf(url)}));
                    }
                    if (httpCode >= 400 || httpCode < 0) {
                        Integer c = m3u8HttpErrorMap_.get(httpCode);
                        m3u8HttpErrorMap_.put(httpCode, c == null ? 1 : c + 1);
                        Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerStater$2.onHttpSegment:190",
                                new Object[]{"download m3u8 error: url=" + url + " duration=" + durationMs + "ms bytes="
                                        + bytes + " httpCode=" + httpCode + NetMetricsOf(url)}));
                    }
                }
            }

            @Override
            public void onInternalError(String source, String description) {
                internalErrorCount_++;
                Logger.logME(80,
                        Logger.insertLocationForMerge("xyz.doikki.norvovia.PlayerStater$2.onInternalError:241",
                                "source:{} description:{}"),
                        new Object[]{source, description});
            }

            /// 将url中的p2p头部去掉
            private String StripP2pScheme(String url) {
                // The prefix is compared case-insensitively. A URL without it returns null rather
                // than the URL itself, which makes FindMetrics stop after its first lookup.
                if (url.regionMatches(true, 0, P2P_SCHEME, 0, P2P_SCHEME.length()))
                    return url.substring(P2P_SCHEME.length());
                return null;
            }

            /// 查找具体的http数据包
            private OkHttpHolder.RequestMetrics FindMetrics(String url) {
                OkHttpHolder.RequestMetrics m;
                m = OkHttpHolder.getCachedMetrics(url);
                if (m != null) return m;
                String rest = StripP2pScheme(url);
                if (rest == null) return null;
                m = OkHttpHolder.getCachedMetrics("https://" + rest);
                if (m != null) return m;
                return OkHttpHolder.getCachedMetrics("http://" + rest);
            }

            /// 查找具体的http数据信息
            private String NetMetricsOf(String url) {
                OkHttpHolder.RequestMetrics m = FindMetrics(url);
                // Gives a fixed " net:n/a" suffix when no cached OkHttp metrics match, so the
                // slow-request log line is still written.
                if (m == null) return " net:n/a";
                return " net:[" + m.describe() + "]";
            }
        });
        // Stored so Destroy can unregister it. Only states 3, 6 and 7 keep the poll running; any
        // other state stops it.
        playerView.addOnStateChangeListener(stateListener_ = new BaseVideoView.OnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int state) {
                switch (state) {
                    case 3:
                        // 开始统计
                        startCounting();
                        break;
                    case 6:
                        // 记录卡顿开始时间
                        if (bufferingStartElapsed_ == 0L) {
                            bufferingStartElapsed_ = SystemClock.elapsedRealtime();
                        }
                        break;
                    case 7:
                        // 卡顿结束, 累计次数与时长
                        if (bufferingStartElapsed_ > 0L) {
                            long stallMs = SystemClock.elapsedRealtime() - bufferingStartElapsed_;
                            stallCount_++;
                            totalStallCount_++;
                            windowStallDurationMs_ += stallMs;
                            totalStallDurationMs_ += stallMs;
                            stallCountWindow_.feed(1L);
                            stallDurationWindow_.feed(stallMs);
                            bufferingStartElapsed_ = 0L;
                        }
                        break;
                    default:
                        // This also removes the pending poll, so sampling stays paused until state
                        // 3 comes again.
                        stopCounting();
                        break;
                }
            }

            @Override
            public void onPlayerStateChanged(int playerState) {
            }
        });
        // Each callback updates this object's counters before forwarding to externalListener_,
        // which may be null at any moment because AddEventListener and RemoveEventListener replace
        // it.
        inner_.AddEventListener(new IPlayer.NorvoViaEventListener() {
            @Override
            public void OnCanPlayThrough() {
                if (externalListener_ != null)
                    externalListener_.OnCanPlayThrough();
            }

            @Override
            public void OnEof() {
                // Marks the session as ended normally, overriding any earlier OnError.
                isClosedNormally_ = true;
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.PlayerStater$4.OnEof:306",
                        new Object[]{"closeNormal " + isClosedNormally_}));
                if (externalListener_ != null)
                    externalListener_.OnEof();
            }

            @Override
            public void OnError(int errorType, String errorMsg) {
                isClosedNormally_ = false;
                if (externalListener_ != null)
                    externalListener_.OnError(errorType, errorMsg);
            }

            @Override
            public void OnPause() {
                if (externalListener_ != null)
                    externalListener_.OnPause();
            }

            @Override
            public void OnPlay() {
                if (externalListener_ != null)
                    externalListener_.OnPlay();
            }

            @Override
            public void OnPlayError(PlayerSource source, int errorCode) {
                if (externalListener_ != null)
                    externalListener_.OnPlayError(source, errorCode);
            }

            @Override
            public void OnPlaying() {
                onPlayingCount_++;
                // Every OnPlaying is counted, but onFirstFrame records the first-frame figures
                // only once.
                onFirstFrame();
                if (externalListener_ != null)
                    externalListener_.OnPlaying();
            }

            @Override
            public void OnStat(String stat) {
                if (externalListener_ != null)
                    externalListener_.OnStat(stat);
            }

            @Override
            public void OnTimeUpdate(long duration) {
                onTimeUpdateCount_++;
                // Remembered so Destroy and SyncInfo can report the last position the player gave.
                lastOnTimeUpdateDuration_ = duration;
                if (externalListener_ != null)
                    externalListener_.OnTimeUpdate(duration);
            }

            @Override
            public void OnWaiting() {
                onWaitingCount_++;
                if (externalListener_ != null)
                    externalListener_.OnWaiting();
            }
        });
    }

    private void startCounting() {
        // The guard stops a second post, which would otherwise run two poll chains and double the
        // sampling rate.
        if (isCounting_) return;
        isCounting_ = true;
        handler_.post(pollRunnable_);
    }

    private void stopCounting() {
        isCounting_ = false;
        // Clearing the flag and removing callbacks together ends the chain; run also checks the
        // flag in case a callback was already on its way.
        handler_.removeCallbacks(pollRunnable_);
    }

    private final Runnable pollRunnable_ = new Runnable() {
        @Override
        public void run() {
            if (!isCounting_) return;

            // FPS
            int fps = (int) norvoViaView_.getVideoFps();
            if (fps != -1) {
                fpsSampleCount_++;
                fpsTotalSampleCount_++;
                fpsTotal_ += fps;
                if (fps < fpsMin_) fpsMin_ = fps;
                if (fps > fpsMax_) fpsMax_ = fps;
                fps_ = fps;
                frameRateEstimator_.addSample(fps);
                int readFrameRate = getFrameRate();
                // Counts polls where fps is more than 3 below the frame rate: for a rate of 25, an
                // fps of 21 counts but 22 does not. Without a known rate (-1 or 0) nothing is
                // counted.
                if (readFrameRate > 0 && fps < readFrameRate - 3) {
                    fpsBelowFrameRateCount_++;
                    Logger.logME(80,
                            Logger.insertLocationForMerge("xyz.doikki.norvovia.PlayerStater$5.run:440", "fps:{} < {}"),
                            new Object[]{fps, readFrameRate});
                }
            }

            // TCP speed
            long tcp = norvoViaView_.getTcpSpeed();
            // Only positive speeds are sampled, so a zero reading leaves the window statistics
            // alone.
            if (tcp > 0) {
                tcpSampleCount_++;
                tcpTotal_ += tcp;
                if (tcp < tcpMin_) tcpMin_ = tcp;
                if (tcp > tcpMax_) tcpMax_ = tcp;
            }

            // Drop frames
            int drop = (int) norvoViaView_.getDropFrameRate();
            // Zero drop readings are skipped, so dropTotalCount_ is the number of polls that saw
            // any dropped frames.
            if (drop > 0) {
                drop_ = drop;
                dropFpsSampleCount_++;
                dropTotalCount_++;
                dropFpsTotal_ += drop;
                if (drop < dropFpsMin_) dropFpsMin_ = drop;
                if (drop > dropFpsMax_) dropFpsMax_ = drop;
            }

            // Runs on every poll, including those where all three readings were skipped.
            checkReport();

            // The next poll is scheduled only after this one finishes, so the interval is POLL_MS
            // plus the time spent sampling.
            handler_.postDelayed(this, POLL_MS);
        }
    };

    /**
     * Gives the frame rate read at the first frame, otherwise the estimator's latest value,
     * otherwise -1 when neither is known.
     */
    private int getFrameRate() {
        if (videoFrameRate_ != -1) {
            return videoFrameRate_;
        } else if (estimatedVideoFrameRate_ != -1) {
            return estimatedVideoFrameRate_;
        }
        return -1;
    }

    private void checkReport() {
        long nowMs = System.currentTimeMillis();

        // Report comes before reset, since reset clears the very fields that report reads.
        if (nowMs - lastReportTime_ >= WINDOW_MS) {
            report(nowMs);
            reset(nowMs);
        }

        // 按时间窗口触发上报
        if (stallCountWindow_.feed(0L)) {
            Logger.logSI("stall_count", stallCountWindow_.getReportValue());
        }
        if (stallDurationWindow_.feed(0L)) {
            Logger.logSI("stall_duration", stallDurationWindow_.getReportValue());
            Logger.logSI("stall_win_ms", stallDurationWindow_.getReportWindowMs());
        }
    }

    /**
     * Clears only per-window figures; totals, error maps and the counters read by Destroy and
     * SyncInfo are kept.
     */
    private void reset(long nowMs) {
        stallCount_ = 0;
        windowStallDurationMs_ = 0;

        fpsSampleCount_ = 0;
        fpsTotal_ = 0;
        fpsMin_ = Integer.MAX_VALUE;
        fpsMax_ = Integer.MIN_VALUE;

        tcpSampleCount_ = 0;
        tcpTotal_ = 0;
        tcpMin_ = Long.MAX_VALUE;
        tcpMax_ = Long.MIN_VALUE;

        tsDownloadCount_ = 0;
        tsDownloadTotal_ = 0;
        tsDownloadMin_ = Long.MAX_VALUE;
        tsDownloadMax_ = Long.MIN_VALUE;

        dropFpsSampleCount_ = 0;
        dropFpsTotal_ = 0;
        dropFpsMin_ = Integer.MAX_VALUE;
        dropFpsMax_ = Integer.MIN_VALUE;

        lastReportTime_ = nowMs;

        fps_ = 0;
        drop_ = 0;
    }

    /**
     * Logs the last fps and drop readings, a stall line if any stall ended in this window, then
     * min/avg/max for each metric; averages use integer division, so fps samples of 24, 25 and 26
     * give 25.
     */
    private void report(long nowMs) {
        Logger.logSI("fps", fps_);
        Logger.logSI("drop", drop_);

        if (stallCount_ > 0) {
            Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerStater.report:500", new Object[]{
                    "stall count=" + stallCount_,
                    "window=" + windowStallDurationMs_ + "ms",
                    "total=" + totalStallDurationMs_ + "ms"
            }));
        }

        // An empty window would leave the MAX/MIN sentinels as its min and max and divide by zero;
        // a count of 1 with min and max of 0 makes all three figures 0. reset later restores the
        // count and sentinels.
        if (fpsSampleCount_ == 0) {
            fpsSampleCount_ = 1;
            fpsMin_ = 0;
            fpsMax_ = 0;
        }

        if (tcpSampleCount_ == 0) {
            tcpSampleCount_ = 1;
            tcpMin_ = 0;
            tcpMax_ = 0;
        }

        if (tsDownloadCount_ == 0) {
            tsDownloadCount_ = 1;
            tsDownloadMin_ = 0;
            tsDownloadMax_ = 0;
        }

        if (dropFpsSampleCount_ == 0) {
            dropFpsSampleCount_ = 1;
            dropFpsMin_ = 0;
            dropFpsMax_ = 0;
        }

        int fpsAvg = fpsTotal_ / fpsSampleCount_;
        long tcpAvg = tcpTotal_ / tcpSampleCount_;
        long tsAvg = tsDownloadTotal_ / tsDownloadCount_;
        int dropFpsAvg = dropFpsTotal_ / dropFpsSampleCount_;

        Logger.logMAI(50,
                Logger.insertLocationForMerge("xyz.doikki.norvovia.PlayerStater.report:528",
                        "fps(avg:{}, min:{}, max:{})" +
                                " ts(avg:{}, min:{}, max:{})" +
                                " drop(avg:{}, min:{}, max:{})" +
                                " tcp(avg:{}, min:{}, max:{})"),
                new Object[]{
                        fpsAvg, fpsMin_, fpsMax_,
                        tsAvg, tsDownloadMin_, tsDownloadMax_,
                        dropFpsAvg, dropFpsMin_, dropFpsMax_,
                        tcpAvg, tcpMin_, tcpMax_
                });
    }

    /**
     * m3u8 timings are only logged here; unlike ts they take no part in the window min/avg/max.
     */
    private void onM3u8Download(long bytes, long duration, int httpCode) {
        Logger.logSI("m3u8_time", duration);
        Logger.logSI("m3u8_" + httpCode, 1);
    }

    /**
     * The code is widened to long here, so the metric key reads "ts_200" or "ts_-1" just as an int
     * would.
     */
    private void onTsDownload(long bytes, long duration, long httpCode) {
        tsDownloadCount_++;
        tsDownloadTotal_ += duration;

        totalBytes_ += bytes;

        if (duration < tsDownloadMin_) tsDownloadMin_ = duration;
        if (duration > tsDownloadMax_) tsDownloadMax_ = duration;

        Logger.logSI("ts_time", duration);
        Logger.logSI("ts_byte", bytes);
        Logger.logSI("ts_" + httpCode, 1);
    }

    private void onFirstFrame() {
        // The flag makes this run once per instance; the first-frame time is measured from
        // construction in wall-clock ms.
        if (firstFrameRecorded_) return;
        firstFrameRecorded_ = true;

        long firstFrameTime = System.currentTimeMillis() - startTimeMs_;
        // Once set to a value other than -1, this takes precedence over the estimator in
        // getFrameRate for the rest of playback.
        videoFrameRate_ = (int) norvoViaView_.getVideoFrameRate();

        Logger.logSI("first_frame_time", firstFrameTime);
        Logger.logSI("frame_rate", videoFrameRate_);
        Logger.logSI("has_video", (norvoViaView_.hasVideo() ? 1 : 0));

        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.PlayerStater.onFirstFrame:373", new Object[]{
                "firstFrameTime:" + firstFrameTime,
                "frameRate:" + videoFrameRate_,
                "width:" + norvoViaView_.getVideoSize()[0],
                "height:" + norvoViaView_.getVideoSize()[1],
                "hasVideo:" + norvoViaView_.hasVideo()
        }));
    }

    @Override
    public BufferRange GetBuffered() {
        return inner_.GetBuffered();
    }

    @Override
    public boolean IsPaused() {
        return inner_.IsPaused();
    }

    @Override
    public void Pause() {
        inner_.Pause();
    }

    @Override
    public void Resume() {
        inner_.Resume();
    }

    @Override
    public boolean Play(List<PlayerSource> sources) {
        return inner_.Play(sources);
    }

    @Override
    public void Destroy() {
        // Polling stops first, so no poll can change the counters while they are logged.
        stopCounting();
        Logger.logSI("total_stall", totalStallDurationMs_);
        Logger.logSI("stall_count", totalStallCount_);
        Logger.logSI("ts_discontinuity", tsSegmentTracker_.getDiscontinuityCount());
        Logger.logSI("drop_count", dropTotalCount_);
        Logger.logSI("m3u8_count", m3u8TotalCount_);
        Logger.logSI("m3u8_slow", m3u8SlowCount_);
        Logger.logSI("internal_error", internalErrorCount_);
        Logger.logSI("fps_count", fpsTotalSampleCount_);
        Logger.logSI("fps_low", fpsBelowFrameRateCount_);
        Logger.logSI("on_waiting", onWaitingCount_);
        // Both error metrics give the number of distinct codes seen, not the total number of
        // failed requests.
        Logger.logSI("ts_http_error", tsHttpErrorMap_.size());
        Logger.logSI("m3u8_http_error", m3u8HttpErrorMap_.size());
        Logger.logSI("player_" + playerType_ + "_close_normal", (isClosedNormally_ ? 1 : 0));
        Logger.logSI("current_source_" + PlayerSourceManager.GetFullType(source_), 1);
        Logger.logSI("is_p2p_source", (source_.isP2P() ? 1 : 0));
        Logger.logSI("ts_total", tsTotalCount_);
        Logger.logSI("ts_slow", tsSlowCount_);
        Logger.logSI("current_time", lastOnTimeUpdateDuration_);
        Logger.logSI("on_playing", onPlayingCount_);

        // Each listener is removed and nulled, so a second Destroy skips the removal.
        if (norvoViaView_ != null && stateListener_ != null) {
            norvoViaView_.removeOnStateChangeListener(stateListener_);
            stateListener_ = null;
        }
        if (norvoViaView_ != null && internalListener_ != null) {
            norvoViaView_.removeInternalEventListener(internalListener_);
            internalListener_ = null;
        }
        // The inner player is destroyed only after the statistics are logged and the listeners
        // removed.
        inner_.Destroy();
    }

    @Override
    public long GetCurrentTime() {
        return inner_.GetCurrentTime();
    }

    @Override
    public long GetDuration() {
        return inner_.GetDuration();
    }

    @Override
    public int GetHeight() {
        return inner_.GetHeight();
    }

    @Override
    public float GetSpeed() {
        return inner_.GetSpeed();
    }

    @Override
    public float GetVolume() {
        return inner_.GetVolume();
    }

    @Override
    public int GetWidth() {
        return inner_.GetWidth();
    }

    @Override
    public boolean IsLoop() {
        return inner_.IsLoop();
    }

    @Override
    public boolean IsMuted() {
        return inner_.IsMuted();
    }

    @Override
    public void Seek(long seconds) {
        inner_.Seek(seconds);
    }

    @Override
    public void AddEventListener(NorvoViaEventListener listener) {
        // Only one external listener is held; a second call replaces the first.
        externalListener_ = listener;
    }

    @Override
    public void RemoveEventListener(NorvoViaEventListener listener) {
        // The argument is not compared: any call clears the current listener.
        externalListener_ = null;
    }

    @Override
    public void SetLoop(boolean loop) {
        inner_.SetLoop(loop);
    }

    @Override
    public void SetMuted(boolean muted) {
        inner_.SetMuted(muted);
    }

    @Override
    public void SetSpeed(float speed) {
        inner_.SetSpeed(speed);
    }

    @Override
    public void SetVolume(float volume) {
        inner_.SetVolume(volume);
    }

    @Override
    public void SendEvent(PlayerEvent event, JSONObject json) {
        inner_.SendEvent(event, json);
    }

    @Override
    public JSONObject SyncInfo() {
        JSONObject json = new JSONObject();
        long now = System.currentTimeMillis();
        long runtime = now - startTimeMs_;
        // Any exception from a put ends the filling early, and the JSON built so far is still
        // returned.
        try {
            json.put("type", playerType_);
            json.put("time", runtime);
            json.put("stalledTime", totalStallDurationMs_); // 总卡顿时长
            json.put("stallCount", totalStallCount_); // 总卡顿次数
            json.put("tsCount", tsTotalCount_);
            json.put("tsSlow", tsSlowCount_);
            json.put("tsDiscontinuity", tsSegmentTracker_.getDiscontinuityCount());
            json.put("totalBytes", totalBytes_); // 下载流量
            json.put("dropCount", dropTotalCount_); // 出现丢帧的采样次数
            json.put("tsError", tsHttpErrorMap_.size());
            json.put("m3u8Count", m3u8TotalCount_);
            json.put("m3u8Slow", m3u8SlowCount_);
            json.put("m3u8Error", m3u8HttpErrorMap_.size());
            json.put("internalError", internalErrorCount_);
            json.put("fpsCount", fpsTotalSampleCount_);
            json.put("fpsLow", fpsBelowFrameRateCount_);
            json.put("currentTime", lastOnTimeUpdateDuration_);
            json.put("onTimeUpdate", onTimeUpdateCount_);
            json.put("onWaitting", onWaitingCount_);
            json.put("onPlay", onPlayingCount_);
            json.put("closeNormal", isClosedNormally_);
            json.put("currentSourceType", PlayerSourceManager.GetFullType(source_));
            // Error breakdowns are added only when non-empty, with each code as a string key, for
            // example {"404": 3, "-1": 1}.
            if (!tsHttpErrorMap_.isEmpty()) {
                JSONObject httpError = new JSONObject();
                for (Map.Entry<Integer, Integer> item : tsHttpErrorMap_.entrySet()) {
                    httpError.put(String.valueOf(item.getKey()), item.getValue());
                }
                json.put("tsHttpError", httpError);
            }
            if (!m3u8HttpErrorMap_.isEmpty()) {
                JSONObject httpError = new JSONObject();
                for (Map.Entry<Integer, Integer> item : m3u8HttpErrorMap_.entrySet()) {
                    httpError.put(String.valueOf(item.getKey()), item.getValue());
                }
                json.put("m3u8HttpError", httpError);
            }
        } catch (Exception ignore) {
        }

        return json;
    }

    @Override
    public PlayerSource getCurrentSource() {
        return inner_.getCurrentSource();
    }

    /**
     * Returns -1 until the first OnPlaying has read the frame rate from the view.
     */
    public int getVideoFrameRate() {
        return videoFrameRate_;
    }

    // 按 ts 片段序号检测不连续:
    // 维护 id -> 是否已收到 的有序 LinkedHashMap, 最多保留 WINDOW_MAX 条.
    // 每来一条 id:
    //   - id > maxIndex_: maxIndex_ 与 id 之间未登记的档位记为 false, 再更新 maxIndex_ = id;
    //   - 之后将 id 置为 true (已登记过则覆盖, 不影响 maxIndex_).
    // 超出窗口时淘汰最早一条: 若为 false, discontinuityCount_++ 并打点.
    public static class TsSegmentTracker {
        // 滑动窗口: 记录最近 WINDOW_MAX 个已收到 id 或缺失 id(false).
        private final LinkedHashMap<Integer, Boolean> window_ = new LinkedHashMap<>();
        // 当前窗口内已登记过的最大 id, -1 表示尚未收到第一个 ts.
        private int maxIndex_ = -1;
        // 累计的不连续次数.
        private int discontinuityCount_;

        /**
         * With 10 entries kept, a missing id is judged lost only after ten newer entries have been
         * inserted after it; one arriving earlier overwrites its false with true.
         */
        private static final int WINDOW_MAX = 10;

        private TsSegmentTracker() {
        }

        // 当前累计的不连续次数.
        public int getDiscontinuityCount() {
            return discontinuityCount_;
        }

        // 登记已下载完成的 ts 文件.
        public void onSegmentDownloaded(String url) {
            TsSegmentInfo info = TsSegmentInfo.parse(url);
            if (!info.matched()) return;
            // The segment id is taken from playDurationMs() cast to int; URLs that TsSegmentInfo
            // does not match are ignored.
            int id = (int) info.playDurationMs();
            // 第一个 id 初始化 maxIndex_.
            if (maxIndex_ < 0) {
                // With the first id set as the max, it goes through the else branch, so no gaps
                // are recorded before it.
                maxIndex_ = id;
            }
            if (id > maxIndex_) {
                // 新的最大 id: 补登缺失档位(false)后更新.
                for (int i = maxIndex_ + 1; i < id; i++) {
                    if (!window_.containsKey(i)) {
                        window_.put(i, false);
                    }
                }
                maxIndex_ = id;
                window_.put(id, true);
            } else {
                // id <= maxIndex_: 未登记则新增, 已登记则覆盖为 true(幂等, 不影响 maxIndex_).
                window_.put(id, true);
            }
            // 窗口淘汰并评判 false 不连续.
            while (window_.size() > WINDOW_MAX) {
                // The first entry of the iterator is the oldest inserted, so each pass evicts the
                // oldest id.
                Map.Entry<Integer, Boolean> eldest = window_.entrySet().iterator().next();
                int evicted = eldest.getKey();
                boolean received = eldest.getValue();
                // 不论真假都移除; 若为 false 累计并打点.
                window_.remove(evicted);
                if (!received) {
                    discontinuityCount_++;
                    Logger.logMI(60,
                            Logger.insertLocationForMerge(
                                    "xyz.doikki.norvovia.PlayerStater$TsSegmentTracker.onSegmentDownloaded:780",
                                    "ts lost, index:{}"),
                            new Object[]{evicted});
                }
            }
        }
    }
}
