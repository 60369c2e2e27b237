/*
 * Per-tag front end that builds its appenders from the player config and fans each call out to all
 * of them. Plain calls join their arguments with spaces and are dropped below the configured
 * level. Merged calls fill {} placeholders, or hand the template and raw arguments to an
 * appender's LogMerger when it has one. Statistic calls pass a key and number straight through
 * with no level check. The A variants tag lines as attached rather than regular.
 */
package belletor;

import java.util.ArrayList;
import java.util.List;

import zendelin.ZendeLin;

public class InternalLogger {
    private final List<Appender> appenders = new ArrayList<>();
    private final LogLevel logLevel;
    private final String tag;
    /**
     * Kept apart from the list so onSourceChanged can reach it; if ESAppender is listed twice,
     * both are added but only the last is kept here.
     */
    private ESUploadAppender esUploadAppender;

    public InternalLogger(String tag,String logPath, int uploadInternalMs){
        this.tag = tag;
        ZendeLin playerConfig = Logger.getPlayerConfig();
        // The configured level is a LogLevel ordinal and must lie within values(), or construction
        // throws ArrayIndexOutOfBoundsException.
        logLevel = LogLevel.values()[playerConfig.logConfig.level];
        if(playerConfig.appenders != null) {
            for (String appender : playerConfig.appenders) {
                switch (appender) {
                    case "ESAppender":
                        esUploadAppender = new ESUploadAppender(playerConfig, Logger.getAppNorvoViaConfig(), tag,logPath, uploadInternalMs, 
                                Logger.getAuthorizationSupplier(), Logger.getClusterDomain());
                        addAppender(esUploadAppender);
                        break;
                    case "ConsoleAppender":
                        addAppender(new ConsoleAppender());
                        break;
                }
            }
        }
    }

    public void addAppender(Appender appender) {
        appenders.add(appender);
    }

    public void removeAppender(Appender appender) {
        appenders.remove(appender);
    }

    private void clearAppenders() {
        appenders.clear();
    }

    private void pushLog(LogLevel level, String format, MessageType messageType) {
        // The threshold relies on LogLevel declaration order: with Info configured, any level
        // declared before Info, such as Debug if it is, is dropped.
        if (level.ordinal() >= logLevel.ordinal()) {
            for (Appender appender : appenders) {
                appender.append(level, tag, format, messageType);
            }
        }
    }

    /**
     * Statistics skip the level threshold entirely, so logSD reaches appenders even when Debug
     * lines are filtered out.
     */
    private void appendStatLog(LogLevel level, String tag, String format, Number value) {
        for (Appender appender : appenders) {
            appender.appendStatLog(level, tag, format, value);
        }
    }

    /**
     * Replaces each {} left to right with the next argument as StringBuilder renders it, null
     * printing as "null". Surplus arguments are ignored and surplus placeholders stay: "a {} b {}"
     * with (1) gives "a 1 b {}", and with (1, 2, 3) gives "a 1 b 2".
     */
    public static String formatBraces(String line, Object ... objects) {
        if (line == null) {
            return "";
        }
        if (objects == null || objects.length == 0) {
            return line;
        }
        int index = 0;
        int argIndex = 0;
        int i = line.indexOf("{}", index);
        StringBuilder sb = new StringBuilder();
        while (i >= 0 && argIndex < objects.length) {
            sb.append(line, index, i);
            sb.append(objects[argIndex]);
            index = i + 2;
            argIndex++;
            i = line.indexOf("{}", index);
        }
        sb.append(line, index, line.length());
        return sb.toString();
    }

    private void logM(LogLevel level, MessageType messageType, int mergeId, String line, Object ... objects) {
        if (level.ordinal() < logLevel.ordinal()) {
            return;
        }

        // Location is added to the template itself, so mergers receive the located template plus
        // raw arguments, while other appenders get the fully formatted text.
        line = Logger.formatLocation(line);
        String log = formatBraces(line, objects);

        for (Appender appender : appenders) {
            LogMerger merger = appender.getLogMerger();
            // An appender with a merger gets the line only through the merger, never directly as
            // well.
            if(merger != null) {
                merger.pushLog(level, tag, messageType, mergeId, line, objects);
                continue;
            }
            appender.append(level, tag, log, messageType);
        }
    }

    private void log(LogLevel level, MessageType messageType, Object ... objects) {
        // A call with no arguments logs nothing.
        if (objects == null || objects.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            Object object = objects[i];
            // Only a leading String argument gets location info, and every argument, the last
            // included, is followed by a space: logI("start", 3) yields the located "start", then
            // " 3 ".
            if (i == 0 && object instanceof String) {
                object = Logger.formatLocation((String)object);
            }
            sb.append(object);
            sb.append(" ");
        }
        pushLog(level, sb.toString(), messageType);
    }

    private void log(LogLevel level, String format, Number value) {
        appendStatLog(level, tag, format, value);
    }

    /**
     * Per appender, the merger is flushed before the appender; ESUploadAppender only queues its
     * flush on its worker thread, so this returns before anything is uploaded.
     */
    public void flushLog() {
        for (Appender appender : appenders) {
            LogMerger merger = appender.getLogMerger();
            if (merger != null) {
                merger.flush();
            }
            appender.flush();
        }
    }

    /**
     * Appenders are destroyed and then dropped, so later log calls reach nothing.
     */
    public void destroy() {
        for (Appender appender : appenders) {
            appender.destroy();
        }
        clearAppenders();
    }

    public void logD(Object... objects) {
        log(LogLevel.Debug, MessageType.Log, objects);
    }

    public void logI(Object... objects) {
        log(LogLevel.Info, MessageType.Log, objects);
    }

    public void logW(Object... objects) {
        log(LogLevel.Warn, MessageType.Log, objects);
    }

    public void logE(Object... objects) {
        log(LogLevel.Error, MessageType.Log, objects);
    }

    public void logF(Object ... objects) {
        log(LogLevel.Fatal, MessageType.Log, objects);
    }

    /**
     * Attached variants mark lines as AttachedLog; ESUploadAppender keeps those in its capped side
     * buffer and sends them with the next record.
     */
    public void logAD(Object... objects) {
        log(LogLevel.Debug, MessageType.AttachedLog, objects);
    }

    public void logAI(Object... objects) {
        log(LogLevel.Info, MessageType.AttachedLog, objects);
    }

    public void logAW(Object... objects) {
        log(LogLevel.Warn, MessageType.AttachedLog, objects);
    }

    public void logAE(Object... objects) {
        log(LogLevel.Error, MessageType.AttachedLog, objects);
    }

    public void logAF(Object ... objects) {
        log(LogLevel.Fatal, MessageType.AttachedLog, objects);
    }

    public void logMD(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Debug, MessageType.Log, mergeId, line, objects);
    }

    public void logMI(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Info, MessageType.Log, mergeId, line, objects);
    }

    public void logMW(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Warn, MessageType.Log, mergeId, line, objects);
    }

    public void logME(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Error, MessageType.Log, mergeId, line, objects);
    }

    public void logMF(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Fatal, MessageType.Log, mergeId, line, objects);
    }

    public void logMAD(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Debug, MessageType.AttachedLog, mergeId, line, objects);
    }

    public void logMAI(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Info, MessageType.AttachedLog, mergeId, line, objects);
    }

    public void logMAW(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Warn, MessageType.AttachedLog, mergeId, line, objects);
    }

    public void logMAE(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Error, MessageType.AttachedLog, mergeId, line, objects);
    }

    public void logMAF(int mergeId, String line, Object ... objects) {
        logM(LogLevel.Fatal, MessageType.AttachedLog, mergeId, line, objects);
    }

    /**
     * Statistic variants record one numeric sample under the key, with no level filtering.
     */
    public void logSD(String key, Number value) {
        log(LogLevel.Debug, key, value);
    }

    public void logSI(String key, Number value) {
        log(LogLevel.Info, key, value);
    }

    public void logSW(String key, Number value) {
        log(LogLevel.Warn, key, value);
    }

    public void logSE(String key, Number value) {
        log(LogLevel.Error, key, value);
    }

    public void logSF(String key, Number value) {
        log(LogLevel.Fatal, key, value);
    }

    /**
     * Does nothing when no ESAppender is configured; the source change is queued on that
     * appender's worker thread, so records it builds afterwards carry the new url and type.
     */
    public void onSourceChanged(String url, String type) {
        if(esUploadAppender != null) {
            // flush pending merged logs before switching source
            esUploadAppender.getLogMerger().flush();
            esUploadAppender.onSourceChanged(url, type);
        }
    }
}
