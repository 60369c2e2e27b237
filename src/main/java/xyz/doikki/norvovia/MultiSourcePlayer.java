/*
 * Plays a list of sources one at a time through an inner IPlayer, moving to the next source when
 * the current one reports an error or when a NEXT_SOURCE event arrives. Play builds the
 * PlayerSourceManager on its first call only. Each start or restart then destroys the old inner
 * player, creates a new one from the manager's current source, and relays its events to the
 * listeners registered here. The optional SourceCallback is told just before an inner player is
 * destroyed and just after its replacement is created, so it can read stats from the closing one.
 * Most getters and controls forward to the current inner player.
 */
package xyz.doikki.norvovia;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import zendelin.ZendeLin;

import belletor.Logger;

public class MultiSourcePlayer implements IPlayer {

    /**
     * onBeforeSourceSwitch gets the inner player while it is still alive, before Destroy.
     * onAfterSourceStart gets the source the new inner player was built from.
     */
    public interface SourceCallback {
        void onBeforeSourceSwitch(IPlayer closingPlayer);
        void onAfterSourceStart(PlayerSource source);
    }

    /**
     * Created by the first Play call and kept afterwards, even across Destroy, so it keeps track
     * of which source is current.
     */
    PlayerSourceManager playerSorceManager_ = null;
    /**
     * Null before the first Play and after Destroy.
     */
    IPlayer player_ = null;
    /**
     * Events from every inner player fan out to these, so registrations here survive source
     * switches.
     */
    List<NorvoViaEventListener> listeners_ = new LinkedList<>();
    ZendeLin playerConfig_;
    NorvoViaView norvoViaView_;
    private SourceCallback sourceCallback_;

    public MultiSourcePlayer(ZendeLin playerConfig, NorvoViaView norvoViaView) {
        playerConfig_ = playerConfig;
        norvoViaView_ = norvoViaView;
    }

    @Override
    public void AddEventListener(NorvoViaEventListener listener) {
        listeners_.add(listener);
    }

    @Override
    public void Destroy() {
        // The callback runs before Destroy so stats can still be read from the live player. The
        // source manager is left in place, so a later Play(null) restarts from the current source.
        if (player_ != null) {
            if (sourceCallback_ != null) {
                sourceCallback_.onBeforeSourceSwitch(player_);
            }
            player_.Destroy();
            player_ = null;
        }
    }

    @Override
    public BufferRange GetBuffered() {
        // player_ is dereferenced without a check here, so this and the similar forwarding methods
        // need a prior successful Play.
        return player_.GetBuffered();
    }

    @Override
    public long GetCurrentTime() {
        return player_.GetCurrentTime();
    }

    @Override
    public long GetDuration() {
        return player_.GetDuration();
    }

    @Override
    public int GetHeight() {
        return player_.GetHeight();
    }

    @Override
    public float GetSpeed() {
        return player_.GetSpeed();
    }

    @Override
    public float GetVolume() {
        return player_.GetVolume();
    }

    @Override
    public int GetWidth() {
        return player_.GetWidth();
    }

    @Override
    public boolean IsLoop() {
        return player_.IsLoop();
    }

    @Override
    public boolean IsMuted() {
        return player_.IsMuted();
    }

    @Override
    public boolean IsPaused() {
        // Unlike the other getters, this one reports not paused when no inner player exists.
        if (player_ == null) {
            return false;
        }
        return player_.IsPaused();
    }

    @Override
    public void Pause() {
        player_.Pause();
    }

    @Override
    public boolean Play(List<PlayerSource> sources) {
        // The sources argument is read only on this first call. Later calls, including the
        // internal Play(null), reuse the manager and start its current source.
        if (playerSorceManager_ == null) {
            playerSorceManager_ = new PlayerSourceManager(sources);
            if (!playerSorceManager_.Init()) {
                return false;
            }
        }
        // Let the callback collect stats from the old player before it is destroyed.
        if (player_ != null) {
            if (sourceCallback_ != null) {
                sourceCallback_.onBeforeSourceSwitch(player_);
            }
            player_.Destroy();
            player_ = null;
        }
        // The manager builds the new inner player for its current source, using the view and
        // config passed to the constructor.
        player_ = playerSorceManager_.CreateNorvoVia(norvoViaView_, playerConfig_);
        // The callback learns the new source before the inner Play runs, so per-source records
        // exist before any playback events.
        if (sourceCallback_ != null) {
            sourceCallback_.onAfterSourceStart(playerSorceManager_.getCurrentSource());
        }
        // Each inner player gets a fresh relay that forwards every event unchanged to listeners_,
        // except OnError.
        player_.AddEventListener(new NorvoViaEventListener() {

            @Override
            public void OnCanPlayThrough() {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnCanPlayThrough();
                }
            }

            @Override
            public void OnEof() {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnEof();
                }
            }


            @Override
            public void OnError(int reason, String message) {
               // When NextSource returns true, the error is kept from listeners and Play(null)
               // destroys this inner player and starts the next source. Only when NextSource
               // returns false is the error passed on.
               if (!playerSorceManager_.NextSource()) {
                   Logger.logE( "player sources is empty"
                   );
                   for (NorvoViaEventListener listener : listeners_) {
                       listener.OnError(reason, message);
                   }
               } else {
                   Logger.logE("switch to next source"
                   );
                   Play(null);
               }
            }

            @Override
            public void OnPause() {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnPause();
                }
            }

            @Override
            public void OnPlay() {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnPlay();
                }
            }

            @Override
            public void OnPlayError(PlayerSource data, int reason) {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnPlayError(data, reason);
                }
            }

            @Override
            public void OnPlaying() {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnPlaying();
                }
            }

            @Override
            public void OnStat(String stat) {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnStat(stat);
                }
            }

            @Override
            public void OnTimeUpdate(long time) {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnTimeUpdate(time);
                }
            }

            @Override
            public void OnWaiting() {
                for (NorvoViaEventListener listener : listeners_) {
                    listener.OnWaiting();
                }
            }

        });
        // The relay is attached before Play, so events raised while starting already reach
        // listeners_.
        player_.Play(null);
        return true;
    }

    @Override
    public void RemoveEventListener(NorvoViaEventListener listener) {
        listeners_.remove(listener);
    }

    @Override
    public void Resume() {
        player_.Resume();
    }

    @Override
    public void Seek(long timeMs) {
        player_.Seek(timeMs);
    }

    @Override
    public void SendEvent(PlayerEvent eventId, JSONObject data) {
        // NEXT_SOURCE is handled here and never forwarded to the inner player. It is dropped when
        // Play has never run or NextSource returns false; otherwise it takes the same restart path
        // as an error.
        if (eventId == PlayerEvent.NEXT_SOURCE) {
            if (playerSorceManager_ != null) {
                if (playerSorceManager_.NextSource()) {
                    Logger.logI("NorvoViaController: next source -> " + playerSorceManager_.getCurrentSource().url);
                    Play(null);
                }
            }
            return;
        }
        player_.SendEvent(eventId, data);
    }

    @Override
    public void SetLoop(boolean bLoop) {
        player_.SetLoop(bLoop);
    }

    @Override
    public void SetMuted(boolean bMuted) {
        player_.SetMuted(bMuted);
    }

    @Override
    public void SetSpeed(float speed) {
        player_.SetSpeed(speed);
    }

    @Override
    public void SetVolume(float volume) {
        player_.SetVolume(volume);
    }

    @Override
    public JSONObject SyncInfo() {
        // Returns an empty object when no inner player exists, for example after Destroy.
        if (player_ != null) {
            return player_.SyncInfo();
        }
        return new JSONObject();
    }

    public void setSourceCallback(SourceCallback cb) {
        sourceCallback_ = cb;
    }

    @Override
    public PlayerSource getCurrentSource() {
        // Null until the first Play creates the manager.
        return playerSorceManager_ != null ? playerSorceManager_.getCurrentSource() : null;
    }
}
