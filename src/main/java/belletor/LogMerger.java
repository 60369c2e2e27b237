/*
 * Repeated logs are merged between flushes. pushLog keeps one entry per merge id and line under
 * the object lock. A timer on the merger's own worker thread calls flush, which empties the map
 * under the lock but formats and appends outside it, so a slow appender does not hold up pushLog.
 * Groups come out in the order they first appeared, because the map is a LinkedHashMap.
 */
package belletor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects merged logs (Logger.logM*) by merge id and line, and every intervalMs hands each group
 * to the appender once: formatted with its latest arguments, followed by how often it was logged.
 */
public class LogMerger {
    private final Appender appender;
    private final Thread thread;
    private final Timer timer;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private static class Entry {
        LogLevel level;
        String tag;
        MessageType messageType;
        String line;
        Object[] objects;
        int count;
    }

    public LogMerger(int intervalMs, Appender appender) {
        this.appender = appender;
        thread = new Thread("log_merger_thread");
        thread.start();
        // The first flush runs one interval after construction, then one interval after each flush
        // ends.
        timer = thread.createTimer("log_merger_timer", intervalMs, this::flush);
    }

    public synchronized void pushLog(LogLevel level, String tag, MessageType messageType, int mergeId, String line, Object[] objects) {
        // Both the merge id and the line make the key: id 3 with "a {}" gives "3:a {}", and the
        // same line under id 4 is a separate group.
        String key = mergeId + ":" + line;
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entry.line = line;
            entries.put(key, entry);
        }
        // Level, tag, type and arguments are overwritten on each push, so a flush shows the latest
        // push's values.
        entry.level = level;
        entry.tag = tag;
        entry.messageType = messageType;
        entry.objects = objects;
        entry.count++;
    }

    public void flush() {
        List<Entry> merged;
        synchronized (this) {
            merged = new ArrayList<>(entries.values());
            // Clearing restarts every count, so a group with no new push since the last flush is
            // left out of the next one.
            entries.clear();
        }
        for (Entry entry : merged) {
            String log = InternalLogger.formatBraces(entry.line, entry.objects);
            // Three pushes of one group in an interval come out once, ending in " (x3)".
            appender.append(entry.level, entry.tag, log + " (x" + entry.count + ")", entry.messageType);
        }
    }

    public void destroy() {
        // destroy does not call flush, so entries still pending at that point are not handed to
        // the appender by it.
        timer.stop();
        thread.stop();
    }
}
