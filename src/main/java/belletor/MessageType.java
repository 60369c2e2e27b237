package belletor;

/**
 * Log is a body message of an upload record; AttachedLog is kept in a capped window and rides
 * along with the next record.
 */
public enum MessageType {
    Log,
    AttachedLog
}
