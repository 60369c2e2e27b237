/*
 * Puts an ExoPlayer instance behind DKPlayer's AbstractPlayer calls. initPlayer builds it,
 * setDataSource picks a plain or P2P HLS source, prepareAsync hands the source over, and reset or
 * release tear it down. Player and analytics callbacks become the event listener's prepared, info,
 * completion, size and error calls, and the internal listener's HTTP and error reports. A
 * main-thread handler drives the P2P position report while an engine exists. Two CounterRate
 * objects turn the decoder's running counts into per-second rates between reads.
 */
package xyz.doikki.videoplayer.exo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.p2p.HlsP2PEngine;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.Map;

import zendelin.ZendeLin;

import xyz.doikki.videoplayer.player.AbstractPlayer;

/**
 * The ExoPlayer engine of a DKPlayer view. This copy replaces the one in player-exo 3.3.7: it loads
 * through the data-source factory it is given (the P2P one for P2P sources); given a player config, it
 * plays an HLS source with the HLS P2P engine (see HlsP2PEngineAdapter), which it tells once a
 * second of the playback position, and whose stats go to the P2P stat callback. It reports what the
 * NorvoVia player samples: frame and drop rates, buffered time, download speed, each HTTP request
 * and the errors ExoPlayer recovers from.
 */
public class ExoMediaPlayer extends AbstractPlayer implements Player.Listener, AnalyticsListener {

    protected Context mAppContext;
    protected ExoPlayer mInternalPlayer;
    protected MediaSource mMediaSource;
    protected ExoMediaSourceHelper mMediaSourceHelper;
    /**
     * Null when built with the one-argument constructor; it is passed on to the helper unchanged.
     */
    private final DataSource.Factory mDataSourceFactory;
    /**
     * While this is null, every source takes the plain path, even HLS.
     */
    private ZendeLin mZendeLin;
    private HlsP2PEngine.StatCallback mP2PStatCallback;
    /**
     * True from prepareAsync until the first READY state, so that first READY is reported as
     * prepared rather than as the end of buffering.
     */
    private boolean mIsPreparing;
    /**
     * Set on BUFFERING after preparation, so that BUFFERING_END is sent only for a READY state
     * that follows it.
     */
    private boolean mIsBuffering;
    private long mTcpSpeed;
    /**
     * One reader per counter, because each read moves that counter's baseline.
     */
    private final CounterRate mRenderedRate = new CounterRate();
    private final CounterRate mDroppedRate = new CounterRate();
    private HlsP2PEngine mP2PEngine;
    /**
     * Reused on every timeline lookup so the once-a-second report allocates no window.
     */
    private final Timeline.Window mWindow = new Timeline.Window();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops without reposting once the engine or the player is gone; releaseP2PEngine also removes
     * any pending run.
     */
    private final Runnable mPlaybackUpdate = new Runnable() {
        @Override
        public void run() {
            if (mP2PEngine == null || mInternalPlayer == null) {
                return;
            }
            // The position is moved onto the period's time scale: 5000 ms into a window that
            // starts 120,000,000 µs into its period gives 125,000 ms.
            mP2PEngine.onPlaybackUpdated(mInternalPlayer.getCurrentPosition() + Util.usToMs(windowOffsetUs()), getSpeed());
            mHandler.postDelayed(this, PLAYBACK_UPDATE_INTERVAL_MS);
        }
    };

    private static final long PLAYBACK_UPDATE_INTERVAL_MS = 1000;

    public ExoMediaPlayer(Context context) {
        this(context, null);
    }

    public ExoMediaPlayer(Context context, DataSource.Factory dataSourceFactory) {
        // Only the application context is kept, so the player does not hold on to an activity.
        mAppContext = context.getApplicationContext();
        mMediaSourceHelper = ExoMediaSourceHelper.getInstance(context);
        mDataSourceFactory = dataSourceFactory;
    }

    public void setZendeLin(ZendeLin zendeLin) {
        mZendeLin = zendeLin;
    }

    public void setP2PStatCallback(HlsP2PEngine.StatCallback callback) {
        mP2PStatCallback = callback;
    }

    @Override
    public void initPlayer() {
        // VZLoggingLoadControl decides how much media is buffered ahead. Both listeners registered
        // here are removed again in release.
        mInternalPlayer = new ExoPlayer.Builder(mAppContext)
                .setLoadControl(new VZLoggingLoadControl())
                .build();
        mInternalPlayer.addListener(this);
        mInternalPlayer.addAnalyticsListener(this);
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) {
        // Any engine left from the previous source is released first, together with its position
        // loop, so it cannot outlive that source.
        releaseP2PEngine();
        if (mZendeLin == null || !ExoMediaSourceHelper.isHls(path)) {
            mMediaSource = mMediaSourceHelper.getMediaSource(path, headers, mDataSourceFactory);
            return;
        }
        mP2PEngine = mMediaSourceHelper.createHlsP2PEngine(mZendeLin);
        mP2PEngine.setStatCallback(mP2PStatCallback);
        // The adapter wraps the helper's HTTP data-source factory and the engine. The HLS factory
        // uses it both to load data and to parse playlists.
        HlsP2PEngineAdapter adapter = new HlsP2PEngineAdapter(
                mMediaSourceHelper.getDataSourceFactory(headers, mDataSourceFactory), mP2PEngine);
        MediaItem mediaItem = MediaItem.fromUri(path);
        mMediaSource = new HlsMediaSource.Factory(adapter).setPlaylistParserFactory(adapter).createMediaSource(mediaItem);
        // The engine is told of the item only after the source exists.
        mP2PEngine.onMediaSourceCreated(mediaItem);
    }

    private void releaseP2PEngine() {
        // Removing the callback first ensures no queued report reaches an engine that is being
        // released.
        mHandler.removeCallbacks(mPlaybackUpdate);
        if (mP2PEngine != null) {
            mP2PEngine.release();
            mP2PEngine = null;
        }
    }

    /**
     * Where the current window starts in its period: for a live HLS stream, how far its playlist
     * has moved on since playback began (the engine's segment times count from there too).
     */
    private long windowOffsetUs() {
        Timeline timeline = mInternalPlayer.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return 0;
        }
        // Before preparation the timeline is empty and the offset is 0.
        return timeline.getWindow(mInternalPlayer.getCurrentMediaItemIndex(), mWindow).positionInFirstPeriodUs;
    }

    @Override
    public void setDataSource(AssetFileDescriptor fd) {
    }

    @Override
    public void start() {
        mInternalPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        mInternalPlayer.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        mInternalPlayer.stop();
    }

    @Override
    public void prepareAsync() {
        // Without a source set, the call returns and no state changes.
        if (mMediaSource == null) {
            return;
        }
        // Set before prepare so that a READY state arriving quickly is still taken as the end of
        // preparation.
        mIsPreparing = true;
        mInternalPlayer.setMediaSource(mMediaSource);
        mInternalPlayer.prepare();
        // The first report comes one second after preparation begins; sources without an engine
        // get no loop.
        if (mP2PEngine != null) {
            mHandler.postDelayed(mPlaybackUpdate, PLAYBACK_UPDATE_INTERVAL_MS);
        }
    }

    @Override
    public void reset() {
        // The flags are cleared so the next prepareAsync starts the prepared and buffering logic
        // afresh.
        releaseP2PEngine();
        mInternalPlayer.stop();
        mInternalPlayer.clearMediaItems();
        mInternalPlayer.setVideoSurface(null);
        mIsPreparing = false;
        mIsBuffering = false;
    }

    @Override
    public boolean isPlaying() {
        int state = mInternalPlayer.getPlaybackState();
        // A stall while the player still intends to play counts as playing.
        return (state == Player.STATE_BUFFERING || state == Player.STATE_READY) && mInternalPlayer.getPlayWhenReady();
    }

    @Override
    public void seekTo(long time) {
        mInternalPlayer.seekTo(time);
    }

    @Override
    public void release() {
        releaseP2PEngine();
        if (mInternalPlayer != null) {
            mInternalPlayer.removeListener(this);
            mInternalPlayer.removeAnalyticsListener(this);
            mInternalPlayer.release();
            mInternalPlayer = null;
        }
        mIsPreparing = false;
        mIsBuffering = false;
    }

    @Override
    public long getCurrentPosition() {
        return mInternalPlayer.getCurrentPosition();
    }

    /**
     * 0 while unknown, as for a live stream.
     */
    @Override
    public long getDuration() {
        long duration = mInternalPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    @Override
    public int getBufferedPercentage() {
        return mInternalPlayer.getBufferedPercentage();
    }

    @Override
    public void setSurface(Surface surface) {
        mInternalPlayer.setVideoSurface(surface);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        setSurface(holder == null ? null : holder.getSurface());
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // The two channel volumes are averaged: 1.0 and 0.0 set 0.5.
        mInternalPlayer.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public void setLooping(boolean isLooping) {
        // REPEAT_MODE_ALL loops the playlist, which here holds the one item.
        mInternalPlayer.setRepeatMode(isLooping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    @Override
    public void setOptions() {
    }

    @Override
    public void setSpeed(float speed) {
        // The one-argument constructor leaves pitch at 1.
        mInternalPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public float getSpeed() {
        return mInternalPlayer.getPlaybackParameters().speed;
    }

    /**
     * Bytes per second of the last finished transfer.
     */
    @Override
    public long getTcpSpeed() {
        return mTcpSpeed;
    }

    @Override
    public boolean hasVideo() {
        return mInternalPlayer != null && mInternalPlayer.getVideoFormat() != null;
    }

    @Override
    public float getVideoFps() {
        DecoderCounters counters = mInternalPlayer != null ? mInternalPlayer.getVideoDecoderCounters() : null;
        if (counters == null) {
            return -1;
        }
        // Makes counter values written on the playback thread visible here before they are read.
        counters.ensureUpdated();
        // The rate covers the time since the previous read of this same counter, by any caller.
        return mRenderedRate.read(counters.renderedOutputBufferCount);
    }

    @Override
    public float getDropFrameRate() {
        DecoderCounters counters = mInternalPlayer != null ? mInternalPlayer.getVideoDecoderCounters() : null;
        if (counters == null) {
            return 0;
        }
        counters.ensureUpdated();
        // The first read's -1 and any negative value from a reset counter become 0.
        return Math.max(0, mDroppedRate.read(counters.droppedBufferCount));
    }

    @Override
    public float getVideoFrameRate() {
        Format format = mInternalPlayer != null ? mInternalPlayer.getVideoFormat() : null;
        // A frame rate the format does not give (not above zero) is reported as -1.
        return format != null && format.frameRate > 0 ? format.frameRate : -1;
    }

    @Override
    public long getBufferedDurationMs() {
        return mInternalPlayer != null ? mInternalPlayer.getTotalBufferedDuration() : 0;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Without a listener the state is dropped, and the flags are left as they are.
        if (mPlayerEventListener == null) {
            return;
        }
        // During preparation only READY counts, so the initial loading sends no BUFFERING_START.
        if (mIsPreparing) {
            if (playbackState == Player.STATE_READY) {
                mIsPreparing = false;
                mPlayerEventListener.onPrepared();
                // BaseVideoView leaves starting to the engine, as AndroidMediaPlayer starts in onPrepared.
                start();
                // Nothing will be rendered, so playback counts as started now.
                if (!hasVideo()) {
                    mPlayerEventListener.onInfo(MEDIA_INFO_RENDERING_START, 0);
                }
            }
            return;
        }
        if (playbackState == Player.STATE_BUFFERING) {
            mIsBuffering = true;
            mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_START, getBufferedPercentage());
        } else if (playbackState == Player.STATE_READY && mIsBuffering) {
            mIsBuffering = false;
            mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_END, getBufferedPercentage());
        } else if (playbackState == Player.STATE_ENDED) {
            mPlayerEventListener.onCompletion();
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // For a stream without video this never fires, which is why preparation sends
        // RENDERING_START itself.
        if (mPlayerEventListener != null) {
            mPlayerEventListener.onInfo(MEDIA_INFO_RENDERING_START, 0);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (mPlayerEventListener == null) {
            return;
        }
        mPlayerEventListener.onVideoSizeChanged(videoSize.width, videoSize.height);
        // Rotation is reported only when ExoPlayer left some of it for the view to apply.
        if (videoSize.unappliedRotationDegrees > 0) {
            mPlayerEventListener.onInfo(MEDIA_INFO_VIDEO_ROTATION_CHANGED, videoSize.unappliedRotationDegrees);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (mPlayerEventListener != null) {
            // The PlaybackException's errorCode is the code passed on; NorvoViaView stores it with
            // the message.
            mPlayerEventListener.onError(error.errorCode, error.getMessage());
        }
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (mInternalEventListener != null) {
            // A finished load always reports 200. Playlists and segments both arrive here, and
            // SpeedRateController keeps only .ts URLs.
            mInternalEventListener.onHttpSegment(loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded, 200,
                    loadEventInfo.uri.toString());
        }
    }

    /**
     * The HTTP status of the failed request, or -1 when it got none.
     */
    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        if (mInternalEventListener != null) {
            // Canceled loads and network failures carry no response code, so they report -1, which
            // SpeedRateController ignores.
            int httpCode = error instanceof HttpDataSource.InvalidResponseCodeException
                    ? ((HttpDataSource.InvalidResponseCodeException) error).responseCode : -1;
            mInternalEventListener.onHttpSegment(loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded, httpCode,
                    loadEventInfo.uri.toString());
        }
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        // Example: 500,000 bytes in 250 ms gives 2,000,000 B/s; a zero load time gives 0.
        mTcpSpeed = totalLoadTimeMs > 0 ? totalBytesLoaded * 1000 / totalLoadTimeMs : 0;
    }

    @Override
    public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
        if (mInternalEventListener != null) {
            // Codec and sink errors that ExoPlayer handles without stopping playback are reported
            // under fixed source names: videoCodec, audioCodec and audioSink.
            mInternalEventListener.onInternalError("videoCodec", String.valueOf(videoCodecError));
        }
    }

    @Override
    public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
        if (mInternalEventListener != null) {
            mInternalEventListener.onInternalError("audioCodec", String.valueOf(audioCodecError));
        }
    }

    @Override
    public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
        if (mInternalEventListener != null) {
            mInternalEventListener.onInternalError("audioSink", String.valueOf(audioSinkError));
        }
    }

    /**
     * Per-second rate of a growing counter between two reads; -1 on the first read.
     */
    private static final class CounterRate {
        private long lastTimeMs_ = -1;
        private int lastCount_;

        float read(int count) {
            long now = SystemClock.elapsedRealtime();
            // Example: counts of 300 and then 330, one second apart, give 30.0. A read at the same
            // millisecond as the previous one, or earlier, gives -1 and resets the baseline.
            float rate = lastTimeMs_ < 0 || now <= lastTimeMs_ ? -1 : (count - lastCount_) * 1000f / (now - lastTimeMs_);
            lastTimeMs_ = now;
            lastCount_ = count;
            return rate;
        }
    }
}
