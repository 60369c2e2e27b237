/*
 * Wraps a PlayerSelector to gather playback statistics and forwards every IPlayer call to it
 * unchanged. The constructor builds the selector, which already starts playback, and installs a
 * listener that relays each event to externalListener_. On the way, that listener counts OnError
 * codes in errorCounts_ and times OnPlayError reports against lastPlayTimeMs_. SyncInfo adds
 * total_time and error_counts to the selector's report, and Destroy freezes that report in
 * cachedSyncInfo_ before destroying the selector.
 */
package xyz.doikki.norvovia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import zendelin.ZendeLin;

import belletor.Logger;

public class PlayerSelectorStater implements IPlayer {
    /**
     * Construction time; total_time in SyncInfo is measured from here.
     */
    private final long startTimeMs_;
    private final PlayerSelector nextPlayer_;
    private NorvoViaEventListener externalListener_;
    /**
     * Maps each error code to how many times it reached OnError. PlayerSelector forwards OnError
     * only after its fallbacks run out, so each count is one exhausted source rather than one
     * failing player.
     */
    private final HashMap<Integer, Integer> errorCounts_;
    /**
     * Start of the current timing interval, reset after each OnPlayError.
     */
    private long lastPlayTimeMs_;
    /**
     * Set by Destroy; once it is non-null, SyncInfo returns it unchanged.
     */
    private JSONObject cachedSyncInfo_;

    public PlayerSelectorStater(PlayerSource source, NorvoViaView norvoViaView, ZendeLin playerConfig) {
        lastPlayTimeMs_ = System.currentTimeMillis();
        errorCounts_ = new HashMap<>();
        startTimeMs_ = System.currentTimeMillis();

        nextPlayer_ = new PlayerSelector(source, norvoViaView, playerConfig);
        nextPlayer_.AddEventListener(new NorvoViaEventListener() {
            @Override
            public void OnCanPlayThrough() {
                if (externalListener_ != null) {
                    externalListener_.OnCanPlayThrough();
                }
            }

            @Override
            public void OnEof() {
                if (externalListener_ != null) {
                    externalListener_.OnEof();
                }
            }

            @Override
            public void OnError(int code, String msg) {
                // A code seen for the first time starts at zero, so two errors with code -2 leave
                // the entry -2 mapped to 2.
                Integer count = errorCounts_.get(code);
                if (count == null) {
                    count = 0;
                }
                errorCounts_.put(code, count + 1);
                if (externalListener_ != null) {
                    externalListener_.OnError(code, msg);
                }
            }

            @Override
            public void OnPause() {
                if (externalListener_ != null) {
                    externalListener_.OnPause();
                }
            }

            @Override
            public void OnPlay() {
                if (externalListener_ != null) {
                    externalListener_.OnPlay();
                }
            }

            @Override
            public void OnPlayError(PlayerSource source1, int type) {
                // Milliseconds since the previous play error or, for the first one, since
                // construction. E.g. a player built at 1000 that fails at 4500 gives 3500, and the
                // next interval starts at 4500.
                long playTime = System.currentTimeMillis() - lastPlayTimeMs_;
                Logger.logE(Logger.insertLocation("xyz.doikki.norvovia.PlayerSelectorStater$1.OnPlayError:51", new Object[]{"source:" + source1.Dump() + " playerType:" + type + " time:" + playTime + "ms"}));
                Logger.logSI("player_time", playTime);
                Logger.logSI("player_type", type);
                // Reset only after logging, so the logged value covers the whole interval.
                lastPlayTimeMs_ = System.currentTimeMillis();
                if (externalListener_ != null) {
                    externalListener_.OnPlayError(source1, type);
                }
            }

            @Override
            public void OnPlaying() {
                if (externalListener_ != null) {
                    externalListener_.OnPlaying();
                }
            }

            @Override
            public void OnStat(String data) {
                if (externalListener_ != null) {
                    externalListener_.OnStat(data);
                }
            }

            @Override
            public void OnTimeUpdate(long time) {
                if (externalListener_ != null) {
                    externalListener_.OnTimeUpdate(time);
                }
            }

            @Override
            public void OnWaiting() {
                if (externalListener_ != null) {
                    externalListener_.OnWaiting();
                }
            }
        });
    }

    @Override
    public void AddEventListener(NorvoViaEventListener listener) {
        // Replaces any earlier listener; the null checks drop events that arrive before a listener
        // is set.
        externalListener_ = listener;
    }

    @Override
    public void Destroy() {
        // The report is taken before the selector is destroyed, which freezes total_time at this
        // moment; later SyncInfo calls return this same object.
        cachedSyncInfo_ = SyncInfo();
        nextPlayer_.Destroy();
    }

    @Override
    public BufferRange GetBuffered() {
        return nextPlayer_.GetBuffered();
    }

    @Override
    public long GetCurrentTime() {
        return nextPlayer_.GetCurrentTime();
    }

    @Override
    public long GetDuration() {
        return nextPlayer_.GetDuration();
    }

    @Override
    public int GetHeight() {
        return nextPlayer_.GetHeight();
    }

    @Override
    public float GetSpeed() {
        return nextPlayer_.GetSpeed();
    }

    @Override
    public float GetVolume() {
        return nextPlayer_.GetVolume();
    }

    @Override
    public int GetWidth() {
        return nextPlayer_.GetWidth();
    }

    @Override
    public boolean IsLoop() {
        return nextPlayer_.IsLoop();
    }

    @Override
    public boolean IsMuted() {
        return nextPlayer_.IsMuted();
    }

    @Override
    public boolean IsPaused() {
        return nextPlayer_.IsPaused();
    }

    @Override
    public void Pause() {
        nextPlayer_.Pause();
    }

    @Override
    public boolean Play(List<PlayerSource> sources) {
        return nextPlayer_.Play(sources);
    }

    @Override
    public void RemoveEventListener(NorvoViaEventListener listener) {
        externalListener_ = null;
    }

    @Override
    public void Resume() {
        nextPlayer_.Resume();
    }

    @Override
    public void Seek(long timeMs) {
        nextPlayer_.Seek(timeMs);
    }

    @Override
    public void SendEvent(PlayerEvent event, JSONObject data) {
        // SWITCH_PLAYER requests pass straight to the selector and do not touch errorCounts_ or
        // the play-time interval.
        nextPlayer_.SendEvent(event, data);
    }

    @Override
    public void SetLoop(boolean loop) {
        nextPlayer_.SetLoop(loop);
    }

    @Override
    public void SetMuted(boolean muted) {
        nextPlayer_.SetMuted(muted);
    }

    @Override
    public void SetSpeed(float speed) {
        nextPlayer_.SetSpeed(speed);
    }

    @Override
    public void SetVolume(float volume) {
        nextPlayer_.SetVolume(volume);
    }

    @Override
    public JSONObject SyncInfo() {
        if (cachedSyncInfo_ != null) {
            return cachedSyncInfo_;
        }
        // The selector builds a new JSONObject on each call, so adding keys below does not alter
        // any stored state.
        JSONObject info = nextPlayer_.SyncInfo();
        if (info == null) {
            info = new JSONObject();
        }
        // Elapsed wall-clock time since construction, e.g. 12000 for a player created twelve
        // seconds ago.
        long totalTime = System.currentTimeMillis() - startTimeMs_;
        try {
            info.put("total_time", totalTime);
            // error_counts is added only when some error was counted; its keys are the codes as
            // strings, because JSON object keys are strings.
            if (!errorCounts_.isEmpty()) {
                JSONObject errJson = new JSONObject();
                for (Map.Entry<Integer, Integer> entry : errorCounts_.entrySet()) {
                    errJson.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                info.put("error_counts", errJson);
            }
        } catch (Exception e) {
        }
        return info;
    }

    @Override
    public PlayerSource getCurrentSource() {
        return nextPlayer_.getCurrentSource();
    }
}
