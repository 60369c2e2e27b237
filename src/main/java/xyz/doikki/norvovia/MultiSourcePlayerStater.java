/*
 * Wraps a MultiSourcePlayer, forwarding every IPlayer call to it, and registers itself as that
 * player's SourceCallback to gather one stat record per source index. onAfterSourceStart records a
 * source's url when it starts, and onBeforeSourceSwitch stores the closing inner player's SyncInfo
 * under that source's index. SyncInfo merges these records into one JSON report with elapsed time
 * and an overall closeNormal flag. Destroy tears down the inner player, freezes that report, and
 * logs a readable summary split into chunks.
 */
package xyz.doikki.norvovia;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import zendelin.ZendeLin;

import belletor.Logger;

/**
 * Multi-source facade: wraps a {@link MultiSourcePlayer} and collects per-source statistics.
 */
public class MultiSourcePlayerStater implements IPlayer, MultiSourcePlayer.SourceCallback {

    /**
     * sourceInfo holds the url from the first start of this index. selectorSyncInfo holds the
     * latest non-empty snapshot from a closing inner player, or null if none has been taken yet.
     */
    public static class SourceStat {

        String sourceInfo;
        JSONObject selectorSyncInfo;

        private SourceStat() {}
    }

    private final MultiSourcePlayer nextPlayer_;

    /**
     * Keyed by PlayerSource.sourceIndex. LinkedHashMap keeps first-start order, so reports list
     * sources in the order they first played, and a replayed index reuses its existing entry.
     */
    private final Map<Integer, SourceStat> sourceStats_ = new LinkedHashMap<>();
    /**
     * -1 means no inner player is running. It is set by onAfterSourceStart and reset in
     * onBeforeSourceSwitch, so a snapshot lands only on the source that was actually running.
     */
    private int currentSourceIndex_ = -1;
    /**
     * total_time is measured from construction, not from Play.
     */
    private long createTime_ = System.currentTimeMillis();
    /** Cached merged snapshot after {@link #Destroy()} for post-teardown {@link #SyncInfo()} calls. */
    private JSONObject cachedSyncInfo_;

    public MultiSourcePlayerStater(ZendeLin playerConfig, NorvoViaView norvoViaView) {
        nextPlayer_ = new MultiSourcePlayer(playerConfig, norvoViaView);
        // Registered before any Play can run, so the first source's start is seen.
        nextPlayer_.setSourceCallback(this);
    }

    @Override
    public void AddEventListener(NorvoViaEventListener listener) {
        nextPlayer_.AddEventListener(listener);
    }

    @Override
    public void Destroy() {
        // The order matters. The inner Destroy calls onBeforeSourceSwitch, which stores the last
        // source's snapshot, and only then is the report built and cached. From then on SyncInfo
        // returns that same object, with total_time frozen at destroy time.
        nextPlayer_.Destroy();
        cachedSyncInfo_ = SyncInfo();
        printDestroyInfo();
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
        nextPlayer_.RemoveEventListener(listener);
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
    public void SendEvent(PlayerEvent eventId, JSONObject data) {
        nextPlayer_.SendEvent(eventId, data);
    }

    @Override
    public void SetLoop(boolean bLoop) {
        nextPlayer_.SetLoop(bLoop);
    }

    @Override
    public void SetMuted(boolean bMuted) {
        nextPlayer_.SetMuted(bMuted);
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
        // Returns the cached instance itself rather than a fresh copy.
        if (cachedSyncInfo_ != null) {
            return cachedSyncInfo_;
        }

        JSONObject result = new JSONObject();
        // put can throw JSONException. If that happens, the exception is dropped and whatever keys
        // were already put are returned.
        try {
            // For example, created at 1000 ms and called at 6500 ms gives a total_time of 5500.
            long totalTime = System.currentTimeMillis() - createTime_;
            result.put("total_time", totalTime);

            JSONArray sourcesArray = new JSONArray();
            for (Map.Entry<Integer, SourceStat> entry : sourceStats_.entrySet()) {
                SourceStat stat = entry.getValue();
                JSONObject sourceStat = new JSONObject();
                sourceStat.put("url", stat.sourceInfo);
                // "selector" is added only for a non-empty snapshot; sources that never closed
                // carry just their url.
                if (stat.selectorSyncInfo != null && stat.selectorSyncInfo.length() > 0) {
                    sourceStat.put("selector", stat.selectorSyncInfo);
                }
                sourcesArray.put(sourceStat);
            }
            result.put("sources", sourcesArray);
            result.put("closeNormal", computeCloseNormal());
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public PlayerSource getCurrentSource() {
        return nextPlayer_.getCurrentSource();
    }

    @Override
    public void onBeforeSourceSwitch(IPlayer closingPlayer) {
        // Nothing is stored when no source is running (index -1). A new snapshot replaces an
        // earlier one for the same index, and a null or empty snapshot leaves the earlier one
        // intact. The index is reset in every case.
        if (closingPlayer != null && currentSourceIndex_ >= 0) {
            JSONObject selectorInfo = closingPlayer.SyncInfo();
            if (selectorInfo != null && selectorInfo.length() > 0) {
                SourceStat stat = sourceStats_.get(currentSourceIndex_);
                if (stat != null) {
                    stat.selectorSyncInfo = selectorInfo;
                }
            }
        }
        currentSourceIndex_ = -1;
    }

    @Override
    public void onAfterSourceStart(PlayerSource source) {
        currentSourceIndex_ = source.sourceIndex;
        // An entry is added only if absent, so a restarted index keeps the url recorded at its
        // first start.
        if (sourceStats_.get(currentSourceIndex_) == null) {
            SourceStat stat = new SourceStat();
            stat.sourceInfo = source.url;
            sourceStats_.put(currentSourceIndex_, stat);
        }
    }

    /**
     * Returns true unless some "players" entry in a stored snapshot has closeNormal explicitly
     * false. A missing key counts as true, and sources without a snapshot or players array are
     * skipped, so having no stats gives true. For example, players [{closeNormal:true},{}] gives
     * true; adding {closeNormal:false} gives false.
     */
    private boolean computeCloseNormal() {
        for (Map.Entry<Integer, SourceStat> entry : sourceStats_.entrySet()) {
            SourceStat stat = entry.getValue();
            if (stat.selectorSyncInfo == null) {
                continue;
            }
            JSONArray playersArray = stat.selectorSyncInfo.optJSONArray("players");
            if (playersArray == null) {
                continue;
            }
            for (int i = 0; i < playersArray.length(); i++) {
                JSONObject playerObj = playersArray.optJSONObject(i);
                if (playerObj == null) {
                    continue;
                }
                if (!playerObj.optBoolean("closeNormal", true)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void printDestroyInfo() {
        // Recomputed here, so it can differ slightly from the total_time cached just before.
        long totalTime = System.currentTimeMillis() - createTime_;
        boolean closeNormal = computeCloseNormal();
        StringBuilder sb = new StringBuilder();
        sb.append("total time:").append(totalTime).append(" closeNormal:").append(closeNormal);
        // The close flag is also logged as 1 or 0 under "close_normal".
        Logger.logSI("close_normal", closeNormal ? 1 : 0);
        for (Map.Entry<Integer, SourceStat> entry : sourceStats_.entrySet()) {
            SourceStat stat = entry.getValue();
            sb.append("\nsource:").append(stat.sourceInfo);
            if (stat.selectorSyncInfo != null && stat.selectorSyncInfo.length() > 0) {
                appendSelectorInfo(sb, stat.selectorSyncInfo);
            }
        }
        logLongString(sb.toString());
    }

    /**
     * Writes the snapshot's top-level fields, except players, space-separated on one line. Each
     * player object then goes on its own tab-indented line; non-object entries in players are
     * skipped.
     */
    private void appendSelectorInfo(StringBuilder sb, JSONObject selectorInfo) {
        sb.append("\n\tselector: ");
        JSONArray playersArray = selectorInfo.optJSONArray("players");
        Iterator<String> it = selectorInfo.keys();
        boolean first = true;
        while (it.hasNext()) {
            String key = it.next();
            if ("players".equals(key)) {
                continue;
            }
            if (!first) {
                sb.append(" ");
            }
            first = false;
            appendKeyValue(sb, key, selectorInfo.opt(key));
        }
        if (playersArray != null) {
            for (int i = 0; i < playersArray.length(); i++) {
                JSONObject playerObj = playersArray.optJSONObject(i);
                if (playerObj == null) {
                    continue;
                }
                sb.append("\n\t\tplayer: ");
                appendJsonFields(sb, playerObj);
            }
        }
    }

    private void appendJsonFields(StringBuilder sb, JSONObject obj) {
        Iterator<String> it = obj.keys();
        boolean first = true;
        while (it.hasNext()) {
            String key = it.next();
            if (!first) {
                sb.append(" ");
            }
            first = false;
            appendKeyValue(sb, key, obj.opt(key));
        }
    }

    /**
     * Expands one nested level. For example, key net with value {"a":1,"b":2} becomes net:{a:1,
     * b:2}, in the object's key order. Deeper objects and arrays are appended through their
     * toString.
     */
    private void appendKeyValue(StringBuilder sb, String key, Object value) {
        if (value instanceof JSONObject) {
            sb.append(key).append(":{");
            JSONObject jo = (JSONObject) value;
            Iterator<String> nit = jo.keys();
            boolean nfirst = true;
            while (nit.hasNext()) {
                String nk = nit.next();
                if (!nfirst) {
                    sb.append(", ");
                }
                nfirst = false;
                sb.append(nk).append(":").append(jo.opt(nk));
            }
            sb.append("}");
        } else {
            sb.append(key).append(":").append(value);
        }
    }

    /**
     * Messages of at most 3500 chars are logged once. Longer ones are split into chunks of at most
     * 3500, cut at the last newline in the window when it lies past the chunk start. For example,
     * 5000 chars with a newline only at 3000 gives [0,3000) and [3001,5000).
     */
    private static void logLongString(String msg) {
        if (msg.length() <= 3500) {
            Logger.logI(msg);
            return;
        }
        int off = 0;
        while (off < msg.length()) {
            int end = Math.min(off + 3500, msg.length());
            // When no newline lies past off, the chunk is cut hard at off+3500.
            if (end < msg.length()) {
                int lastNl = msg.lastIndexOf('\n', end);
                if (lastNl > off) {
                    end = lastNl;
                }
            }
            Logger.logI(msg.substring(off, end));
            // Skips the newline at the cut, so the next chunk does not start with it.
            off = end < msg.length() && msg.charAt(end) == '\n' ? end + 1 : end;
        }
    }
}
