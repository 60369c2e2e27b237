package xyz.doikki.videoplayer.player;

import android.content.res.AssetFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;

/**
 * The player engine a DKPlayer view drives. This copy replaces the one in dkplayer-java 3.3.7: it keeps
 * every member of that class, so the library's views and players link against it unchanged, and adds
 * what the NorvoVia player reads from its engines (frame, drop and buffer readings, whether there is
 * video, the internal HTTP-segment and decoder events, errors with their code).
 */
public abstract class AbstractPlayer {

    public static final int MEDIA_INFO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10001;

    protected PlayerEventListener mPlayerEventListener;
    protected InternalEventListener mInternalEventListener;

    public abstract void initPlayer();

    public abstract void setDataSource(String path, Map<String, String> headers);

    public abstract void setDataSource(AssetFileDescriptor fd);

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void prepareAsync();

    public abstract void reset();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract int getBufferedPercentage();

    public abstract void setSurface(Surface surface);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract void setLooping(boolean isLooping);

    public abstract void setOptions();

    public abstract void setSpeed(float speed);

    public abstract float getSpeed();

    public abstract long getTcpSpeed();

    public void setPlayerEventListener(PlayerEventListener playerEventListener) {
        this.mPlayerEventListener = playerEventListener;
    }

    public void setInternalEventListener(InternalEventListener internalEventListener) {
        this.mInternalEventListener = internalEventListener;
    }

    /**
     * Engines that can't tell are taken to carry video.
     */
    public boolean hasVideo() {
        return true;
    }

    /**
     * Frames shown per second since the previous call; -1 when the engine can't tell.
     */
    public float getVideoFps() {
        return -1;
    }

    /**
     * Frames dropped per second since the previous call.
     */
    public float getDropFrameRate() {
        return 0;
    }

    /**
     * The frame rate the video stream declares; -1 when unknown.
     */
    public float getVideoFrameRate() {
        return -1;
    }

    /**
     * Media buffered ahead of the playback position.
     */
    public long getBufferedDurationMs() {
        return 0;
    }

    public interface PlayerEventListener {

        void onError();

        /**
         * An error with the engine's code and message. Listeners that only know {@link #onError()}
         * get that.
         */
        default void onError(int code, String message) {
            onError();
        }

        void onCompletion();

        void onInfo(int what, int extra);

        void onPrepared();

        void onVideoSizeChanged(int width, int height);

        /**
         * Hears the video size change. Declared here so that BaseVideoView, which implements this
         * interface, carries it as {@code BaseVideoView.OnVideoSizeChangeListener}.
         */
        interface OnVideoSizeChangeListener {
            void onVideoSizeChanged(int width, int height);
        }
    }

    /**
     * Events inside an engine that don't change the play state.
     */
    public interface InternalEventListener {
        /**
         * One finished HTTP request: its time, its bytes, its status (negative when it got none) and
         * its url.
         */
        void onHttpSegment(long durationMs, long bytes, int httpCode, String url);

        /**
         * An error the engine recovered from by itself, such as a decoder or audio-sink error.
         */
        void onInternalError(String source, String description);
    }
}
