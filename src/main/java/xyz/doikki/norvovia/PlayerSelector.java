/*
 * Plays one source by choosing a concrete player type from the table keyed by the source's type,
 * and falls back to the next type in that table when playback fails. Every IPlayer call is
 * forwarded to player_, a PlayerStater that createProxy builds for currentPlayerType_; createProxy
 * also installs a forwarding listener and starts playback. A switch, whether from an OnError retry
 * or a SWITCH_PLAYER event, saves the old player's SyncInfo in playerSyncInfos_, carries over
 * volume, mute and loop, and destroys the old player before building the next one. SyncInfo then
 * reports every player used, in order.
 */
package xyz.doikki.norvovia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import zendelin.ZendeLin;

import belletor.Logger;

public class PlayerSelector implements IPlayer {
    public static final int PLAYER_TYPE_IJK = 0;
    public static final int PLAYER_TYPE_EXO = 1;
    public static final int PLAYER_TYPE_AGORA = 2;

    /**
     * Ordered fallback list per source type: the first entry is the starting player, and
     * getNextPlayerType walks forward from the current one. Source types missing here, such as
     * hrtc or webrtc, are unsupported, and PlayerSourceManager filters them out through
     * isSupportedType.
     */
    private static final Map<String, int[]> PLAYER_TYPE_TABLE = new HashMap<String, int[]>() {{
        put(PlayerSource.TYPE_AGORA_RTE, new int[]{PLAYER_TYPE_AGORA});
        put(PlayerSource.TYPE_HLS, new int[]{PLAYER_TYPE_EXO, PLAYER_TYPE_IJK});
        put(PlayerSource.TYPE_P2P, new int[]{PLAYER_TYPE_EXO});
        put(PlayerSource.TYPE_FLV, new int[]{PLAYER_TYPE_EXO, PLAYER_TYPE_IJK});
        put(PlayerSource.TYPE_RTMP, new int[]{PLAYER_TYPE_EXO, PLAYER_TYPE_IJK});
    }};

    private final PlayerSource source_;
    private final NorvoViaView norvoViaView_;
    private final ZendeLin playerConfig_;
    private IPlayer player_;
    private NorvoViaEventListener eventListener_;
    /**
     * SyncInfo snapshots of players already replaced, appended in the order they were retired;
     * SyncInfo emits them before the live player's snapshot.
     */
    private final List<JSONObject> playerSyncInfos_ = new ArrayList<>();
    /**
     * Type the live player_ was built with; the error listener reads it to log, to pick the retry
     * rule and to find the next fallback.
     */
    private int currentPlayerType_;

    public PlayerSelector(PlayerSource source, NorvoViaView norvoViaView, ZendeLin playerConfig) {
        source_ = source;
        norvoViaView_ = norvoViaView;
        playerConfig_ = playerConfig;
        // The source's type must be a key of PLAYER_TYPE_TABLE, because the looked-up array is
        // indexed straight away; an hls source starts with PLAYER_TYPE_EXO (1). createProxy then
        // builds and starts the first player, so construction already begins playback.
        currentPlayerType_ = getPlayerTypeTable()[0];
        createProxy();
    }

    @Override
    public void AddEventListener(NorvoViaEventListener listener) {
        // Only one outer listener is held, and a second call replaces the first. The forwarder on
        // each inner player reads this field at event time, so the listener stays in effect across
        // player switches.
        eventListener_ = listener;
    }

    @Override
    public void Destroy() {
        if (this.player_ != null) {
            // Records the last player's snapshot so that SyncInfo still lists it after teardown.
            playerSyncInfos_.add(this.player_.SyncInfo());
        }
        this.player_.Destroy();
    }

    @Override
    public BufferRange GetBuffered() {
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
        return player_.IsPaused();
    }

    @Override
    public void Pause() {
        player_.Pause();
    }

    @Override
    public boolean Play(List<PlayerSource> sources) {
        return player_.Play(sources);
    }

    @Override
    public void RemoveEventListener(NorvoViaEventListener listener) {
        // Clears only when the same instance is passed; any other listener leaves the current one
        // in place.
        if (eventListener_ == listener) {
            eventListener_ = null;
        }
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
    public void SendEvent(PlayerEvent event, JSONObject data) {
        if (event == PlayerEvent.SWITCH_PLAYER) {
            // Any playerType value other than exo or ijk, or no value at all, selects
            // PLAYER_TYPE_AGORA.
            int newType = PLAYER_TYPE_AGORA;
            final String playerType = data.optString("playerType");
            if ("exo".equals(playerType)) {
                newType = PLAYER_TYPE_EXO;
            } else if ("ijk".equals(playerType)) {
                newType = PLAYER_TYPE_IJK;
            }
            // A request for the type already in use is ignored, so the running player is not
            // rebuilt.
            if (newType != currentPlayerType_) {
                Logger.logI(Logger.insertLocation("xyz.doikki.norvovia.PlayerSelector.SendEvent:316", new Object[]{"NorvoViaSelector: switch to playerType=" + newType}));
                currentPlayerType_ = newType;
                createProxy();
            }
        }
    }

    @Override
    public void SetLoop(boolean loop) {
        player_.SetLoop(loop);
    }

    @Override
    public void SetMuted(boolean muted) {
        player_.SetMuted(muted);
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
        JSONObject jobj = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            // Retired players come first, in the order they were replaced, then the live one; e.g.
            // after one fallback from PLAYER_TYPE_EXO to PLAYER_TYPE_IJK the array holds the EXO
            // snapshot and then the IJK one.
            for (JSONObject info : playerSyncInfos_) {
                arr.put(info);
            }
            if (player_ != null) {
                arr.put(player_.SyncInfo());
            }
            jobj.put("players", arr);
        } catch (Exception e) {
        }
        return jobj;
    }

    @Override
    public PlayerSource getCurrentSource() {
        return player_.getCurrentSource();
    }

    // Replaces the current player with one of currentPlayerType_, carrying over volume, mute and loop state.
    private void createProxy() {
        float volume = 0f;
        boolean isMuted = false;
        boolean isLoop = false;
        // The old player's snapshot and settings must be read before Destroy, which is why they
        // are taken first.
        if (player_ != null) {
            playerSyncInfos_.add(player_.SyncInfo());
            volume = player_.GetVolume();
            isMuted = player_.IsMuted();
            isLoop = player_.IsLoop();
            player_.Destroy();
        }

        final IPlayer nextPlayer = new PlayerStater(source_, currentPlayerType_, norvoViaView_, playerConfig_);
        // player_ still refers to the old player here, because it is reassigned only below. The
        // saved state is therefore applied only on a switch, and the first player keeps its own
        // defaults.
        if (player_ != null) {
            nextPlayer.SetVolume(volume);
            nextPlayer.SetMuted(isMuted);
            nextPlayer.SetLoop(isLoop);
        }
        player_ = nextPlayer;

        // Each new inner player gets a fresh forwarder that relays events to eventListener_,
        // except OnError, which drives the fallback.
        player_.AddEventListener(new NorvoViaEventListener() {
            @Override
            public void OnCanPlayThrough() {
                if (eventListener_ != null) {
                    eventListener_.OnCanPlayThrough();
                }
            }

            @Override
            public void OnEof() {
                if (eventListener_ != null) {
                    eventListener_.OnEof();
                }
            }

            @Override
            public void OnError(int code, String msg) {
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerSelector$2.OnError:104", new Object[]{"player error, sourceType=" + source_.type + " currentPlayerType=" + currentPlayerType_ + " code=" + code + " msg=" + msg}));
                Logger.logSI("player_" + currentPlayerType_ + "_error_code", code);
                if (eventListener_ != null) {
                    // Every inner error is first reported as OnPlayError with the type that
                    // failed, whether or not a retry follows.
                    eventListener_.OnPlayError(source_, currentPlayerType_);
                }
                // An error judged to mean a missing stream ends playback with OnEof instead of
                // OnError, and no other type is tried.
                if (isNotNextPlayer(currentPlayerType_, code, msg)) {
                    Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerSelector$2.OnError:112", new Object[]{"stream not found, skip retry"}));
                    if (eventListener_ != null) {
                        eventListener_.OnEof();
                    }
                    return;
                }
                // For an hls source running PLAYER_TYPE_EXO this yields PLAYER_TYPE_IJK, and
                // createProxy retires the failed player and starts the new one; when the source is
                // already running PLAYER_TYPE_IJK it yields -1.
                int nextPlayerType = getNextPlayerType();
                if (nextPlayerType >= 0) {
                    Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerSelector$2.OnError:120", new Object[]{"retry with playerType=" + nextPlayerType}));
                    currentPlayerType_ = nextPlayerType;
                    createProxy();
                } else {
                    Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerSelector$2.OnError:124", new Object[]{"all player types exhausted, retry done"}));
                    if (eventListener_ != null) {
                        // OnError reaches the outer listener only once the table has no further
                        // type, so callers see one error per source rather than one per attempt.
                        eventListener_.OnError(code, msg);
                    }
                }
            }

            @Override
            public void OnPause() {
                if (eventListener_ != null) {
                    eventListener_.OnPause();
                }
            }

            @Override
            public void OnPlay() {
                if (eventListener_ != null) {
                    eventListener_.OnPlay();
                }
            }

            @Override
            public void OnPlayError(PlayerSource source, int type) {
                if (eventListener_ != null) {
                    eventListener_.OnPlayError(source, type);
                }
            }

            @Override
            public void OnPlaying() {
                if (eventListener_ != null) {
                    eventListener_.OnPlaying();
                }
            }

            @Override
            public void OnStat(String data) {
                if (eventListener_ != null) {
                    eventListener_.OnStat(data);
                }
            }

            @Override
            public void OnTimeUpdate(long time) {
                if (eventListener_ != null) {
                    eventListener_.OnTimeUpdate(time);
                }
            }

            @Override
            public void OnWaiting() {
                if (eventListener_ != null) {
                    eventListener_.OnWaiting();
                }
            }
        });

        // Each created player is started at once with no source list; PlayerStater was given
        // source_ at construction.
        player_.Play(null);
    }

    // Returns the player type following the current one in the table, or -1 if none is left.
    private int getNextPlayerType() {
        // The loop stops one short of the end so that table[i + 1] stays in range. The last entry,
        // or a type absent from the table (such as PLAYER_TYPE_AGORA set by SendEvent on an hls
        // source), gives -1, and single-entry tables such as p2p or agora-rte therefore never
        // retry.
        int[] table = getPlayerTypeTable();
        for (int i = 0; i < table.length - 1; i++) {
            if (table[i] == currentPlayerType_) {
                return table[i + 1];
            }
        }
        return -1;
    }

    private int[] getPlayerTypeTable() {
        // Returns null for a type that is not a key of PLAYER_TYPE_TABLE.
        return PLAYER_TYPE_TABLE.get(source_.type);
    }

    private void handlePlayerError(int code, String msg) {
    }

    // True when the error means the stream does not exist, so trying another player is pointless.
    private static boolean isNotNextPlayer(int type, int code, String msg) {
        // Each type has its own rule. PLAYER_TYPE_IJK needs code -1004 plus a message containing
        // 404 or not found, PLAYER_TYPE_EXO matches 2004 or 2005, and PLAYER_TYPE_AGORA matches
        // -2. Any other type returns false, which allows a retry.
        switch (type) {
            case PLAYER_TYPE_IJK:
                return code == -1004 && msg != null && (msg.contains("404") || msg.contains("not found"));
            case PLAYER_TYPE_EXO:
                return code == 2004 || code == 2005;
            case PLAYER_TYPE_AGORA:
                return code == -2;
        }
        return false;
    }

    /**
     * PlayerSourceManager uses this to drop sources whose type has no players listed.
     */
    public static boolean isSupportedType(String type) {
        return PLAYER_TYPE_TABLE.containsKey(type);
    }
}
