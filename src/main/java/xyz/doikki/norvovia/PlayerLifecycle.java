/*
 * Wraps a replaceable multi-source player: one is built up front, and after end, error or Destroy
 * the field is emptied so the next Play builds another. Play attaches a private inner listener,
 * plays the sources, marks the player as played, replays stored settings and then resumes; a later
 * Play on the same player only resumes it. The inner listener relays each event to the outer
 * listener current at event time, and on end or error destroys and drops the inner player first.
 * Control calls and most getters reach the inner player only once it has played.
 */
package xyz.doikki.norvovia;

import java.util.List;

import org.json.JSONObject;

import zendelin.ZendeLin;

import belletor.Logger;

/**
 * Front for an inner player. It keeps volume, mute, loop and speed so that a player rebuilt after
 * end, error or Destroy gets them back. Getters return defaults until an inner player has played.
 */
public class PlayerLifecycle implements IPlayer {
    private NorvoViaEventListener eventListener_;
    /**
     * Null after end, error or Destroy until the next Play builds a new one.
     */
    private IPlayer nextPlayer_;
    private final ZendeLin config_;
    private final NorvoViaView norvoViaView_;
    private List<PlayerSource> sources_;
    /**
     * True once the current inner player's Play succeeded; reset to false only when Play builds a
     * replacement.
     */
    boolean isPlayed_ = false;
    /**
     * A float has no null, so this flag marks whether a volume was ever set; the other stored
     * settings use null for that.
     */
    private boolean hasPendingVolume_;
    private float pendingVolume_;
    private Boolean pendingMuted_;
    private Boolean pendingLoop_;
    private Float pendingSpeed_;

    public PlayerLifecycle(ZendeLin config, NorvoViaView norvoViaView) {
        this.config_ = config;
        this.norvoViaView_ = norvoViaView;

        nextPlayer_ = new MultiSourcePlayerStater(config, norvoViaView);
    }

    /**
     * The inner player is built before the first Play, but has no source to read from until it plays.
     */
    private boolean hasPlayed() {
        return nextPlayer_ != null && isPlayed_;
    }

    /**
     * These static accessors let the inner listener read and clear the fields.
     */
    public static IPlayer.NorvoViaEventListener getEventListener(PlayerLifecycle playerLifecycle) {
        return playerLifecycle.eventListener_;
    }

    public static IPlayer getNextPlayer(PlayerLifecycle playerLifecycle) {
        return playerLifecycle.nextPlayer_;
    }

    public static void setNextPlayer(PlayerLifecycle playerLifecycle, IPlayer player) {
        playerLifecycle.nextPlayer_ = player;
    }

    @Override
    public void AddEventListener(IPlayer.NorvoViaEventListener listener) {
        this.eventListener_ = listener;
    }

    @Override
    public void RemoveEventListener(IPlayer.NorvoViaEventListener listener) {
        // Only the listener now held is cleared; passing any other leaves it in place.
        if (this.eventListener_ == listener) {
            this.eventListener_ = null;
        }
    }

    @Override
    public boolean Play(List<PlayerSource> sources) {
        // An empty list is logged and reported as success without building or touching a player.
        if (sources.isEmpty()) {
            Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerLifecycle.Play:169",
                    new Object[]{"sources is empty"}));
            return true;
        }

        this.sources_ = sources;

        // The inner player is null after OnEof, OnError or Destroy. A new one is built; like the
        // first, it gets the stored settings once it plays.
        if (nextPlayer_ == null) {
            nextPlayer_ = new MultiSourcePlayerStater(config_, norvoViaView_);
            isPlayed_ = false;
            Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.PlayerLifecycle.Play:177",
                    new Object[]{"create player"}));
        }

        // On an already played player this block is skipped, so a second Play only calls Resume.
        if (!isPlayed_) {
            nextPlayer_.AddEventListener(createInnerListener());
            if (!nextPlayer_.Play(sources_)) {
                // None of the sources is supported: the player is dropped, so a later Play builds a new one.
                Destroy();
                return false;
            }
            // Settings are replayed only after a successful Play, once the player has a source.
            isPlayed_ = true;
            applyPendingStates();
        }

        Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.PlayerLifecycle.Play:187",
                new Object[]{"resume player"}));
        // Resume also runs right after the first play, not only on later calls.
        nextPlayer_.Resume();

        return true;
    }

    @Override
    public long GetCurrentTime() {
        if (hasPlayed()) {
            return nextPlayer_.GetCurrentTime();
        }
        return 0;
    }

    @Override
    public long GetDuration() {
        if (hasPlayed()) {
            return nextPlayer_.GetDuration();
        }
        return 0;
    }

    @Override
    public boolean IsPaused() {
        // IsPaused, getCurrentSource and SyncInfo ask the player whenever one exists, even before
        // it has played.
        if (nextPlayer_ != null) {
            return nextPlayer_.IsPaused();
        }
        return false;
    }

    @Override
    public void Seek(long sec) {
        // Seek, Resume and Pause are dropped, not queued, before the player has played.
        if (!hasPlayed()) {
            return;
        }

        nextPlayer_.Seek(sec);
    }

    @Override
    public void Resume() {
        if (!hasPlayed()) {
            return;
        }

        nextPlayer_.Resume();
    }

    @Override
    public void Pause() {
        if (!hasPlayed()) {
            return;
        }

        nextPlayer_.Pause();
    }

    @Override
    public void SetVolume(float volume) {
        // Stored even without a playing player, so the next one to play gets it.
        hasPendingVolume_ = true;
        pendingVolume_ = volume;
        // Same test as hasPlayed; before play the value waits for applyPendingStates.
        if (nextPlayer_ == null || !isPlayed_) {
            return;
        }

        nextPlayer_.SetVolume(volume);
    }

    @Override
    public void SetMuted(boolean muted) {
        pendingMuted_ = muted;
        if (nextPlayer_ == null || !isPlayed_) {
            return;
        }

        nextPlayer_.SetMuted(muted);
    }

    @Override
    public void SetLoop(boolean loop) {
        pendingLoop_ = loop;
        if (nextPlayer_ == null || !isPlayed_) {
            return;
        }

        nextPlayer_.SetLoop(loop);
    }

    @Override
    public int GetWidth() {
        if (hasPlayed()) {
            return nextPlayer_.GetWidth();
        }
        return 0;
    }

    @Override
    public int GetHeight() {
        if (hasPlayed()) {
            return nextPlayer_.GetHeight();
        }
        return 0;
    }

    @Override
    public IPlayer.BufferRange GetBuffered() {
        if (hasPlayed()) {
            return nextPlayer_.GetBuffered();
        }
        // Before play there is no range, so callers get null.
        return null;
    }

    @Override
    public float GetVolume() {
        if (hasPlayed()) {
            return nextPlayer_.GetVolume();
        }
        // Before play the default is 1, full volume.
        return 1;
    }

    @Override
    public boolean IsLoop() {
        if (hasPlayed()) {
            return nextPlayer_.IsLoop();
        }
        return false;
    }

    @Override
    public boolean IsMuted() {
        if (hasPlayed()) {
            return nextPlayer_.IsMuted();
        }
        return false;
    }

    @Override
    public void Destroy() {
        // Repeated calls do nothing once the field is null. isPlayed_ is left as is; the next Play
        // resets it when it builds the replacement.
        if (nextPlayer_ == null) {
            return;
        }

        nextPlayer_.Destroy();
        nextPlayer_ = null;
    }

    @Override
    public void SetSpeed(float rate) {
        pendingSpeed_ = rate;
        if (nextPlayer_ == null || !isPlayed_) {
            return;
        }

        nextPlayer_.SetSpeed(rate);
    }

    @Override
    public float GetSpeed() {
        if (hasPlayed()) {
            return nextPlayer_.GetSpeed();
        }
        return 1;
    }

    @Override
    public void SendEvent(PlayerEvent event, JSONObject data) {
        // Events sent before play are discarded.
        if (hasPlayed()) {
            nextPlayer_.SendEvent(event, data);
        }
    }

    @Override
    public PlayerSource getCurrentSource() {
        if (nextPlayer_ != null) {
            return nextPlayer_.getCurrentSource();
        }
        return null;
    }

    @Override
    public JSONObject SyncInfo() {
        if (nextPlayer_ != null) {
            return nextPlayer_.SyncInfo();
        } else {
            return new JSONObject();
        }
    }

    /**
     * Only stores the list; Play replaces it with its own argument.
     */
    public void setSources(List<PlayerSource> sources) {
        this.sources_ = sources;
    }

    private IPlayer.NorvoViaEventListener createInnerListener() {
        return new IPlayer.NorvoViaEventListener() {
            @Override
            public void OnEof() {
                // isPlayed_ stays true here; the next Play finds the field null and rebuilds.
                PlayerLifecycle.getNextPlayer(PlayerLifecycle.this).Destroy();
                PlayerLifecycle.setNextPlayer(PlayerLifecycle.this, null);
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.PlayerLifecycle$1.OnEof:214",
                        new Object[]{"player is eof, destroy current player"}));
                eventListener_.OnEof();
            }

            @Override
            public void OnError(int reason, String msg) {
                // As on OnEof, the failed player is destroyed and dropped before the outer listener
                // hears of it, so a Destroy or a retrying Play from OnError finds no failed player.
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.PlayerLifecycle$1.OnError:223",
                        new Object[]{"player is error, destroy current player, code:" + reason, "msg:" + msg}));
                PlayerLifecycle.getNextPlayer(PlayerLifecycle.this).Destroy();
                PlayerLifecycle.setNextPlayer(PlayerLifecycle.this, null);
                eventListener_.OnError(reason, msg);
            }

            @Override
            public void OnTimeUpdate(long time) {
                // This and the events below are relayed unchanged to the outer listener held when
                // they fire.
                eventListener_.OnTimeUpdate(time);
            }

            @Override
            public void OnPlay() {
                // The view takes a speed only while it plays, so a stored one is applied here.
                if (pendingSpeed_ != null) {
                    nextPlayer_.SetSpeed(pendingSpeed_.floatValue());
                }
                eventListener_.OnPlay();
            }

            @Override
            public void OnCanPlayThrough() {
                eventListener_.OnCanPlayThrough();
            }

            @Override
            public void OnPause() {
                eventListener_.OnPause();
            }

            @Override
            public void OnWaiting() {
                eventListener_.OnWaiting();
            }

            @Override
            public void OnStat(String data) {
                eventListener_.OnStat(data);
            }

            @Override
            public void OnPlaying() {
                eventListener_.OnPlaying();
            }


            @Override
            public void OnPlayError(PlayerSource source, int pollerReturnCode) {
                eventListener_.OnPlayError(source, pollerReturnCode);
            }
        };
    }

    /**
     * Replays only the values that were set, in the order volume, mute, loop. The speed waits for
     * OnPlay.
     */
    private void applyPendingStates() {
        if (hasPendingVolume_) {
            nextPlayer_.SetVolume(pendingVolume_);
        }

        if (pendingMuted_ != null) {
            nextPlayer_.SetMuted(pendingMuted_.booleanValue());
        }

        if (pendingLoop_ != null) {
            nextPlayer_.SetLoop(pendingLoop_.booleanValue());
        }

    }
}
