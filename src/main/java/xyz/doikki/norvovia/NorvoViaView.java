/*
 * Extends the DKPlayer view with the extra readings the NorvoVia classes poll. The engine accepts
 * a single internal event listener, so the view installs one dispatcher on it and fans each event
 * out to any number of registered listeners. Video-size changes are fanned out the same way, after
 * the base view has handled them. Error details are stored as they arrive, and each engine reading
 * falls back to a fixed value while no engine exists.
 */
package xyz.doikki.norvovia;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The view a NorvoVia player plays into: a DKPlayer VideoView that also hands on its engine's error
 * code, frame, drop and buffer readings, internal events and video-size changes.
 */
public class NorvoViaView extends VideoView {

    /**
     * Copy-on-write lists let a listener add or remove itself during a dispatch: each loop walks a
     * snapshot, so no ConcurrentModificationException is thrown.
     */
    private final List<AbstractPlayer.InternalEventListener> internalEventListeners_ = new CopyOnWriteArrayList<>();
    private final List<BaseVideoView.OnVideoSizeChangeListener> videoSizeChangeListeners_ = new CopyOnWriteArrayList<>();
    /**
     * Both values stay 0 and "" until the first error and keep the last error's values afterwards.
     */
    private int errorCode_;
    private String errorMessage_ = "";

    /**
     * This dispatcher is the only listener the engine holds; SpeedRateController and others
     * subscribe here instead of on the engine.
     */
    private final AbstractPlayer.InternalEventListener internalEventDispatcher_ = new AbstractPlayer.InternalEventListener() {
        @Override
        public void onHttpSegment(long durationMs, long bytes, int httpCode, String url) {
            for (AbstractPlayer.InternalEventListener listener : internalEventListeners_) {
                listener.onHttpSegment(durationMs, bytes, httpCode, url);
            }
        }

        @Override
        public void onInternalError(String source, String description) {
            for (AbstractPlayer.InternalEventListener listener : internalEventListeners_) {
                listener.onInternalError(source, description);
            }
        }
    };

    public NorvoViaView(Context context) {
        super(context);
    }

    public NorvoViaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setInitOptions() {
        super.setInitOptions();
        // Runs after the base class's options so that the engine exists and the dispatcher is
        // attached to it.
        mMediaPlayer.setInternalEventListener(internalEventDispatcher_);
    }

    @Override
    public void onError(int code, String message) {
        // The code and message are stored before the base handling runs, so anything the error
        // triggers can already read them.
        errorCode_ = code;
        errorMessage_ = message;
        onError();
    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        // The base view handles the new size first, so the listeners run after it.
        super.onVideoSizeChanged(videoWidth, videoHeight);
        for (BaseVideoView.OnVideoSizeChangeListener listener : videoSizeChangeListeners_) {
            listener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    public int getErrorCode() {
        return errorCode_;
    }

    public String getErrorMessage() {
        return errorMessage_;
    }

    public float getVideoFps() {
        // -1 while no engine exists, the same value the engine gives for an unknown rate; the drop
        // rate and buffered time fall back to 0.
        return mMediaPlayer != null ? mMediaPlayer.getVideoFps() : -1;
    }

    public float getDropFrameRate() {
        return mMediaPlayer != null ? mMediaPlayer.getDropFrameRate() : 0;
    }

    public float getVideoFrameRate() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoFrameRate() : -1;
    }

    public boolean hasVideo() {
        return mMediaPlayer != null && mMediaPlayer.hasVideo();
    }

    public long getBufferedDurationMs() {
        return mMediaPlayer != null ? mMediaPlayer.getBufferedDurationMs() : 0;
    }

    /**
     * Lets a video drawn under the player's container (added at index 0) show through.
     */
    public void setPlayerContainerTransparent() {
        mPlayerContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    public void addInternalEventListener(AbstractPlayer.InternalEventListener listener) {
        // The same listener can be added twice and then gets each event twice; remove takes out
        // one occurrence.
        internalEventListeners_.add(listener);
    }

    public void removeInternalEventListener(AbstractPlayer.InternalEventListener listener) {
        internalEventListeners_.remove(listener);
    }

    public void addOnVideoSizeChangeListener(BaseVideoView.OnVideoSizeChangeListener listener) {
        videoSizeChangeListeners_.add(listener);
    }

    /**
     * Size listeners can only be cleared all at once; there is no per-listener removal.
     */
    public void clearOnVideoSizeChangeListeners() {
        videoSizeChangeListeners_.clear();
    }
}
