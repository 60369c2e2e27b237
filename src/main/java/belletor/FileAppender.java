package belletor;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends each log as one line ("time level tag message") to the file at path.
 */
public class FileAppender implements Appender {
    private final String path;

    public FileAppender(String path) {
        this.path = path;
    }

    @Override
    public synchronized void append(LogLevel level, String tag, String format, MessageType messageType) {
        try (Writer writer = new FileWriter(path, true)) {
            writer.write(Utils.getNowTimeOfDay() + " " + level + " " + tag + " " + format + "\n");
        } catch (IOException e) {
            NativeLog.e("default", "FileAppender write fail:" + e.getMessage());
        }
    }
}
