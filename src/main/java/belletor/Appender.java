package belletor;

/**
 * A destination of the loggers' output. An appender with a merger receives merged logs through
 * that merger (see InternalLogger.logM).
 */
public interface Appender {
    void append(LogLevel level, String tag, String format, MessageType messageType);

    default void appendStatLog(LogLevel level, String tag, String format, Number value) {
        append(level, tag, format + ":" + value, MessageType.Log);
    }

    default void destroy() {
    }

    default void flush() {
    }

    /**
     * Null when the appender takes merged logs already formatted.
     */
    default LogMerger getLogMerger() {
        return null;
    }
}
