/*
 * The constructor builds the record's fields as an ordered map, gatherLogMessages adds the
 * gathered logs, and getFields returns them for serializing.
 */
package belletor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One upload record: the static identifiers (StaticRecordPart), the current source, and the
 * messages, attached messages and statistics gathered since the previous record.
 */
public class LogRecord {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public LogRecord(String logGroup, int index, long innerDrop, String srcUrl, String srcType) {
        // StaticRecordPart's fields go in first, so any explicit put below with the same key
        // replaces its value.
        fields.putAll(Utils.objectToMap(new StaticRecordPart(index, innerDrop).getFields()));
        fields.put("logGroup", logGroup);
        fields.put("index", index);
        fields.put("timestamp", Utils.getNowMs());
        fields.put("srcUrl", srcUrl);
        fields.put("srcDomain", Utils.getDomainFromUrl(srcUrl));
        fields.put("srcType", srcType);
    }

    public void gatherLogMessages(List<LogMessage> messages, List<LogMessage> attachedMessages, LogStatistics statistics) {
        fields.put("messages", messages);
        fields.put("attachedMessages", attachedMessages);
        // Without statistics no statLogs key is written at all.
        if (statistics != null) {
            fields.put("statLogs", statistics.getFields().statLogs);
        }
    }

    public Map<String, Object> getFields() {
        // The map itself is returned, not a copy, so later puts show in it.
        return fields;
    }
}
