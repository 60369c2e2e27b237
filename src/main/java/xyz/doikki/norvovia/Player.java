/*
 * Drives one video view for one source and turns its numbered play states into the listener's
 * media-style events. The constructor registers the object as the view's player factory, so
 * createPlayer chooses the engine from the player type. It also hooks two view listeners:
 * play-state changes map to OnPlay, OnPause, OnEof, OnWaiting, OnPlaying and OnCanPlayThrough,
 * while a size listener finishes a deferred OnPlay. Shared flags link these paths:
 * isNeedCanPlayThrough_ is armed by Play, Seek and buffering and spent once by CanPlayThrough, and
 * waitingForVideoSize_ carries a held-back OnPlay from the state listener to the size listener.
 * While playing, a 500 ms chain reposted on the view reports the time, and an exception checker's
 * OnException is passed on as OnError.
 */
package xyz.doikki.norvovia;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.List;

import org.json.JSONObject;

import zendelin.ZendeLin;

import belletor.Logger;

import xyz.doikki.videoplayer.exo.ExoMediaPlayer;
import xyz.doikki.videoplayer.ijk.IjkPlayer;
import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.PlayerFactory;
import xyz.doikki.vzplayer.p2p.P2PDataSourceFactory;

public class Player extends PlayerFactory<AbstractPlayer> implements IPlayer {
    /**
     * The single listener every event goes to; the state callbacks call it without a null check,
     * so it must be set before the view starts reporting states.
     */
    IPlayer.NorvoViaEventListener eventListener_;
    PlayerSource source_;
    PlayerExceptionChecker exceptionCheckerManager_;
    ZendeLin playerConfig_;
    /**
     * True while the view is playing but has not yet reported a positive width and height, so
     * OnPlay is held back.
     */
    boolean waitingForVideoSize_;
    NorvoViaView norvoViaView_;
    /**
     * The runnable of the current time-update chain, kept so it can be removed from the view's
     * queue.
     */
    private Runnable timeupdateTimer_;
    SpeedRateController speedRateController_;
    boolean isLoop_ = false;
    float volume_ = 1.0f;
    boolean isMuted_ = false;
    boolean isPaused_ = false;
    /**
     * One-shot flag: armed by Play, Seek and buffering, cleared by CanPlayThrough when it sends
     * OnCanPlayThrough.
     */
    boolean isNeedCanPlayThrough_ = false;
    int playerType_ = 0;

    public Player(PlayerSource source,int player_type, final NorvoViaView videoView, ZendeLin config) {
        this.waitingForVideoSize_ = false;
        this.source_ = source;
        playerConfig_ = config;
        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player.<init>:54",
                new Object[]{"playerconfig:" + config.toString()}));
        playerType_ = player_type;

        norvoViaView_ = videoView;
        norvoViaView_.setPlayerFactory(this);
        this.speedRateController_ = new SpeedRateController(this.norvoViaView_, this.source_.isLive);
        norvoViaView_.addOnStateChangeListener(new BaseVideoView.OnStateChangeListener() {
            @Override
            public void onPlayerStateChanged(int playerState) {
            }

            // 3: playing, 4: paused, 5: playback completed, 6: buffering, 7: buffered
            @Override
            public void onPlayStateChanged(int playState) {
                // Both buffering states log the range GetBuffered computes, in whole seconds from
                // the current position.
                if (playState == 6) {
                    Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.Player$1.onPlayStateChanged:67",
                            new Object[]{"playState STATE_BUFFERING, buffered:", GetBuffered().start, " ", GetBuffered().end}));
                } else if (playState == 7) {
                    Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.Player$1.onPlayStateChanged:69",
                            new Object[]{"playState STATE_BUFFERED, buffered:", GetBuffered().start, " ", GetBuffered().end}));
                } else {
                    Logger.logMI(95,
                            Logger.insertLocationForMerge("xyz.doikki.norvovia.Player$1.onPlayStateChanged:71",
                            "playState:{}"), new Object[]{playState});
                }

                // Any state other than paused clears the flag, so IsPaused is true only between a
                // paused state and the next change.
                if (playState == 4) {
                    isPaused_ = true;
                    eventListener_.OnPause();
                } else {
                    isPaused_ = false;
                }
                if (playState == 5) {
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player$1.onPlayStateChanged:83",
                            new Object[]{"playState is:" + playState + " play eof"}));
                    eventListener_.OnEof();
                } else if (playState == 3) {
                    // With video, OnPlay waits for a real size: if the view reports 0x0,
                    // waitingForVideoSize_ is set and the size listener sends OnPlay later;
                    // without video OnPlay is sent at once.
                    if (norvoViaView_.hasVideo()) {
                        int[] videoSize = norvoViaView_.getVideoSize();
                        if (videoSize[0] > 0 && videoSize[1] > 0) {
                            eventListener_.OnPlay();
                            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player$1.onPlayStateChanged:93",
                                    new Object[]{"playState is:" + playState + " playing"}));
                        } else {
                            waitingForVideoSize_ = true;
                            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player$1.onPlayStateChanged:97",
                                    new Object[]{"playState is:" + playState + " playing,  but not videoSize, wait it"}));
                        }
                    } else {
                        eventListener_.OnPlay();
                        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player$1.onPlayStateChanged:102",
                                new Object[]{"playState is:" + playState + " playing"}));
                    }
                    // The time chain starts on every playing state, even while OnPlay is still
                    // held back for the size.
                    OnPlaying();
                } else if (playState == 6) {
                    eventListener_.OnWaiting();
                    isNeedCanPlayThrough_ = true;
                } else if (playState == 7) {
                    // Spends the flag armed when buffering began, so OnCanPlayThrough comes before
                    // OnPlaying.
                    CanPlayThrough();
                    eventListener_.OnPlaying();
                }
            }
        });

        norvoViaView_.addOnVideoSizeChangeListener(new BaseVideoView.OnVideoSizeChangeListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                // Clearing the flag first makes this fire once per wait; later size changes during
                // play send nothing.
                if (waitingForVideoSize_ && width > 0 && height > 0) {
                    waitingForVideoSize_ = false;
                    Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player$2.onVideoSizeChanged:121",
                            new Object[]{"has videoSize, playing"}));
                    eventListener_.OnPlay();
                }
            }
        });

        // The first checker is made with isResume false; Seek replaces it with one made with true.
        initExceptionCheckerManager(false);

        Logger.onSourceChanged(source.url, source.type);
    }

    /**
     * Lets the running chain read the field anew on each tick, so it reposts whatever runnable is
     * stored there.
     */
    public static Runnable getTimeupdateTimer(Player playerLifecycle) {
        return playerLifecycle.timeupdateTimer_;
    }

    public static void invokeOnPlaying(Player playerLifecycle) {
        playerLifecycle.OnPlaying();
    }

    public boolean isLoop_() {
        return this.isLoop_;
    }

    /**
     * Sends OnCanPlayThrough if armed, then OnPlaying, and restarts the time-update chain; each
     * tick reports GetCurrentTime and reposts itself 500 ms later, so the first report comes half
     * a second after playback starts.
     */
    private void OnPlaying() {
        CanPlayThrough();
        this.eventListener_.OnPlaying();
        // stop the previous time update chain so only one keeps running
        if (this.timeupdateTimer_ != null) {
            this.norvoViaView_.removeCallbacks(this.timeupdateTimer_);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Player playerLifecycle = Player.this;
                playerLifecycle.eventListener_.OnTimeUpdate(playerLifecycle.GetCurrentTime());
                Player playerLifecycle2 = Player.this;
                playerLifecycle2.norvoViaView_.postDelayed(getTimeupdateTimer(playerLifecycle2), 500L);
            }
        };
        this.timeupdateTimer_ = runnable;
        this.norvoViaView_.postDelayed(runnable, 500L);
    }

    /**
     * Destroys any previous checker before making the new one, so a single checker watches the
     * view; its exceptions are logged and passed on as OnError with the same reason and message.
     */
    public void initExceptionCheckerManager(boolean isResume) {
        if (this.exceptionCheckerManager_ != null) {
            this.exceptionCheckerManager_.Destroy();
            this.exceptionCheckerManager_ = null;
        }
        this.exceptionCheckerManager_ = new PlayerExceptionCheckerManager(this.norvoViaView_, isResume);
        this.exceptionCheckerManager_.SetOnEvent(new PlayerExceptionChecker.Event() {
            @Override
            public void OnException(int reason, String msg) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.Player$3.OnException:143",
                        new Object[]{"exception checker, reason:" + reason + " msg:" + msg}));
                eventListener_.OnError(reason, msg);
            }
        });
    }

    /**
     * Called from both the playing and the buffered states; the flag keeps the event to one per
     * arming.
     */
    public void CanPlayThrough() {
        if (this.isNeedCanPlayThrough_) {
            this.isNeedCanPlayThrough_ = false;
            this.eventListener_.OnCanPlayThrough();
        }
    }


    public SpeedRateController getSpeedRateController() {
        return this.speedRateController_;
    }

    @Override
    public void AddEventListener(IPlayer.NorvoViaEventListener listener) {
        this.eventListener_ = listener;
    }

    @Override
    public void RemoveEventListener(IPlayer.NorvoViaEventListener listener) {
    }

    @Override
    public boolean Play(List<PlayerSource> sources) {
        // Armed so the first playing state also sends OnCanPlayThrough.
        this.isNeedCanPlayThrough_ = true;
        // The URL comes from the source given to the constructor.
        this.norvoViaView_.setUrl(this.source_.getPlayUrl());
        this.norvoViaView_.start();

        // 如果某些属性设置时还没创建播放器，这里他再次设置一次
        this.SetMuted(this.isMuted_);
        this.SetLoop(this.isLoop_);
        this.SetVolume(this.volume_);

        return true;
    }

    @Override
    public long GetCurrentTime() {
        // The view reports milliseconds; integer division truncates, so 2750 ms gives 2.
        return this.norvoViaView_.getCurrentPosition() / 1000;
    }

    @Override
    public long GetDuration() {
        return this.norvoViaView_.getDuration() / 1000;
    }

    @Override
    public boolean IsPaused() {
        return this.isPaused_;
    }

    @Override
    public void Seek(long sec) {
        // A seek re-arms OnCanPlayThrough and starts a fresh checker in resume mode before the
        // view seeks; seconds become milliseconds, so 90 gives 90000.
        this.isNeedCanPlayThrough_ = true;
        initExceptionCheckerManager(true);
        this.norvoViaView_.seekTo(sec * 1000);
    }

    @Override
    public void Resume() {
        this.norvoViaView_.resume();
    }

    @Override
    public void Pause() {
        this.norvoViaView_.pause();
    }

    @Override
    public void SetVolume(float volume) {
        this.volume_ = volume;
        // The same level goes to both channels.
        this.norvoViaView_.setVolume(volume, volume);
    }

    @Override
    public void SetMuted(boolean muted) {
        this.isMuted_ = muted;
        this.norvoViaView_.setMute(muted);
    }

    @Override
    public void SetLoop(boolean loop) {
        this.isLoop_ = loop;
        this.norvoViaView_.setLooping(loop);
    }

    @Override
    public int GetWidth() {
        // Index 0 of the view's size is the width and index 1 the height; both can be 0 before the
        // size is known.
        return this.norvoViaView_.getVideoSize()[0];
    }

    @Override
    public int GetHeight() {
        return this.norvoViaView_.getVideoSize()[1];
    }

    @Override
    public IPlayer.BufferRange GetBuffered() {
        // One range from the current position to the end of the buffered data, both in whole
        // seconds: position 12500 ms with 8300 ms buffered gives start 12 and end 20. The position
        // is cast to int before dividing.
        int start = (int) this.norvoViaView_.getCurrentPosition() / 1000;
        int end = ((int) (this.norvoViaView_.getBufferedDurationMs() / 1000)) + start;
        IPlayer.BufferRange range = new IPlayer.BufferRange();
        range.length = 1;
        range.start = start;
        range.end = end;
        return range;
    }

    @Override
    public float GetVolume() {
        return this.volume_;
    }

    @Override
    public boolean IsLoop() {
        return this.isLoop_;
    }

    @Override
    public boolean IsMuted() {
        return this.isMuted_;
    }

    @Override
    public void Destroy() {
        // Speed-change counts are logged before the controller is destroyed.
        Logger.logSI("speedrate_up", this.speedRateController_.getSpeedUpCount());
        Logger.logSI("speedrate_down", this.speedRateController_.getSpeedDownCount());
        this.speedRateController_.Destroy();

        // Listeners are removed before release, so states the view reports while releasing reach
        // no listener and no deferred OnPlay survives.
        this.norvoViaView_.clearOnStateChangeListeners();
        this.norvoViaView_.clearOnVideoSizeChangeListeners();

        this.waitingForVideoSize_ = false;

        // The pending tick is removed so no time update is posted after release.
        if (this.timeupdateTimer_ != null) {
            this.norvoViaView_.removeCallbacks(this.timeupdateTimer_);
            this.timeupdateTimer_ = null;
        }

        this.norvoViaView_.release();

        this.exceptionCheckerManager_.Destroy();
        this.exceptionCheckerManager_ = null;

    }

    @Override
    public void SetSpeed(float rate) {
        this.norvoViaView_.setSpeed(rate);
    }

    @Override
    public float GetSpeed() {
        return this.norvoViaView_.getSpeed();
    }

    @Override
    public void SendEvent(PlayerEvent event, JSONObject data) {

    }

    @Override
    public PlayerSource getCurrentSource() {
        return this.source_;
    }

    @Override
    public JSONObject SyncInfo() {
        return new JSONObject();
    }

    // 1: ExoPlayer, 2: Agora, anything else: Ijk
    @Override
    public AbstractPlayer createPlayer(Context context) {
        // The default player type 0 lands in this branch.
        if (playerType_ != 1 && playerType_ != 2) {
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player.createPlayer:376",
                    new Object[]{"create IjkPlayer, source:" + source_.Dump()}));
            return new IjkPlayer(context);
        } else if (playerType_ == 1) {
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player.createPlayer:351",
                    new Object[]{"create ExoMediaPlayer, source:" + source_.Dump()}));
            // P2P sources read through a P2P data source layered over an HTTP factory that sends a
            // fixed user agent and follows redirects between http and https.
            if (this.source_.isP2P()) {
                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent("norvovia")
                        .setAllowCrossProtocolRedirects(true);
                ExoMediaPlayer exoPlayer = new ExoMediaPlayer(context, new P2PDataSourceFactory(dataSourceFactory));
                exoPlayer.setZendeLin(this.playerConfig_);

                // The null check lets stats arrive before a listener is set.
                exoPlayer.setP2PStatCallback(s -> {
                    if (eventListener_ != null) {
                        eventListener_.OnStat(s);
                    }
                });
                return exoPlayer;
            } else {
                // Non-P2P sources use the engine's own data source but get the same config and
                // stats callback.
                ExoMediaPlayer exoPlayer = new ExoMediaPlayer(context);
                exoPlayer.setZendeLin(this.playerConfig_);
                exoPlayer.setP2PStatCallback(s -> {
                    if (eventListener_ != null) {
                        eventListener_.OnStat(s);
                    }
                });
                return exoPlayer;
            }
        } else {
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.Player.createPlayer:348",
                    new Object[]{"create AgoraPlayer, source:" + source_.Dump()}));
            return new AgoraPlayer(context, source_, norvoViaView_);
        }
    }
}
