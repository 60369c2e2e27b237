/*
 * Collects numeric samples per key in arrival order, with append, getFields and limitSize
 * synchronized on the instance. The earliest moment isExpired turns true is fixed at construction
 * as now plus statsMinUploadIntervalMs.
 */
package belletor;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendelin.AppNorvoViaConfig;

public class LogStatistics {
    public LogStatistics(String tag, AppNorvoViaConfig cfg) {
        this.tag = tag;
        expiredTimestampMs = System.currentTimeMillis() + cfg.statsMinUploadIntervalMs;
    }

    public synchronized void append(String key, Number value) {
        if (!fields.statLogs.containsKey(key)) {
            fields.statLogs.put(key, new LinkedList<>());
        }
        fields.statLogs.get(key).addLast(value);
    }

    /**
     * Returns a snapshot: a new map with each list copied, so later appends do not change it.
     */
    public synchronized StatisticFields getFields() {
        StatisticFields ret = new StatisticFields();
        for (Map.Entry<String, LinkedList<Number>> entry : fields.statLogs.entrySet()) {
            ret.statLogs.put(entry.getKey(), new LinkedList<>((Collection<Number>) entry.getValue()));
        }
        return ret;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiredTimestampMs;
    }


    public class StatisticFields {
        public Map<String, LinkedList<Number>> statLogs = new ConcurrentHashMap<>();
    }

    /**
     * Keeps only the newest 30 samples per key; a key holding 35 loses its first 5.
     */
    public synchronized void limitSize() {
        for (Map.Entry<String, LinkedList<Number>> entry : fields.statLogs.entrySet()) {
            final int size = entry.getValue().size();
            while (entry.getValue().size() > MAX_SET_SIZE) {
                entry.getValue().remove(0);
            }
        }
    }

    private final StatisticFields fields = new StatisticFields();
    private long expiredTimestampMs = 0L;
    private static final int MAX_SET_SIZE = 30;
    private String tag;
}
