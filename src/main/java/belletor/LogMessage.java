package belletor;

/**
 * One log line of an upload record, serialized by Gson with these field names.
 */
public class LogMessage {
    public String time;
    public LogLevel level;
    public String msg;

    public LogMessage(String time, LogLevel level, String msg) {
        this.time = time;
        this.level = level;
        this.msg = msg;
    }
}
