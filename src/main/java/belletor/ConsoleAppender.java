package belletor;

/**
 * Writes every log to the platform log at its level ("ConsoleAppender" in the player config).
 */
public class ConsoleAppender implements Appender {
    @Override
    public void append(LogLevel level, String tag, String format, MessageType messageType) {
        switch (level) {
            case Debug:
                NativeLog.d(tag, format);
                break;
            case Info:
                NativeLog.i(tag, format);
                break;
            case Warn:
                NativeLog.w(tag, format);
                break;
            default:
                NativeLog.e(tag, format);
                break;
        }
    }
}
