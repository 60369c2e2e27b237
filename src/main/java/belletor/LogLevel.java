package belletor;

/**
 * Log severities in ascending order. The player config's logConfig.level indexes values(), and a
 * log passes when its ordinal is at least the configured one.
 */
public enum LogLevel {
    Debug,
    Info,
    Warn,
    Error,
    Fatal
}
