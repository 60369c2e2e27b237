/*
 * Buffers log lines, size-capped attached lines and numeric statistics, then ships them as JSON
 * records to a remote log store. Every public entry point only posts a task to a private worker
 * thread instead of touching the buffers directly, and the periodic upload timer is created from
 * that same thread object. On each timer tick or flush, pending lines are cut into records of
 * roughly MAX_CHUNK_SIZE JSON characters. The records are numbered by a rising index and handed to
 * a StatisticsUploadTask wrapping whichever uploader the constructor chose.
 */
package belletor;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import zendelin.AppNorvoViaConfig;
import zendelin.ZendeLin;

public class ESUploadAppender implements Appender {
    private final String logGroup;
    private final String tag;
    private final StatisticsUploadTask statisticsUploadTask;
    private final int maxAttachedMessageCount;
    private final Timer timer;
    private final Thread thread;
    private final List<LogMessage> messages = new LinkedList<>();
    /**
     * Attached lines never leave on their own: they are capped at maxAttachedMessageCount, oldest
     * dropped first, and ride along with the next record built, after which this buffer is
     * cleared.
     */
    private final List<LogMessage> attachedMessages = new LinkedList<>();
    private int recordIndex = 0;
    /**
     * Created lazily by the first statistic and reset to null once packed into a record, so each
     * batch is sent once.
     */
    private LogStatistics statistics;
    private LogMerger logMerger;
    private String srcUrl = "";
    private String srcType = "";
    private AppNorvoViaConfig appConfig;

    public ESUploadAppender(ZendeLin playerConfig, AppNorvoViaConfig norvoViaConfig, String tag, String logPath, int uploadInternalMs, StringSupplier authorizationSupplier, String clusterDomain) {
        logGroup = tag;
        this.tag = tag;
        maxAttachedMessageCount = playerConfig.runtimeStateCollect.stateCountLimit;
        this.appConfig = norvoViaConfig;
        thread = new Thread(tag + "_esappender_thread");
        thread.start();

        timer = thread.createTimer(tag + "_upload_timer", uploadInternalMs, this::flushPriv);

        // 根据配置选择使用OldESUploader还是NewESUploader
        ESUploader uploadTask;
        // The newer uploader is used only when the config forces it and an authorization supplier
        // exists; a null supplier falls back to the URL-based uploader even when forced.
        if (norvoViaConfig.forceUseNewESUploader && authorizationSupplier != null) {
            // 使用新版ESUploader，需要参数
            uploadTask = new NewESUploader(
                logGroup,
                playerConfig.env,
                playerConfig.topicId,
                Long.toString(playerConfig.userId),
                playerConfig.streamId,
                authorizationSupplier,
                clusterDomain
            );
        } else {
            // 使用旧版ESUploader，需要完整的服务器URL
            String serverUrl = Utils.buildLogUploadUrl(playerConfig.logServerConfig, logPath, playerConfig.env);
            uploadTask = new OldESUploader(logGroup, serverUrl);
        }
        statisticsUploadTask = new StatisticsUploadTask(logGroup, uploadTask);
        statisticsUploadTask.start();
        NativeLog.d(tag, "ESUploadAppender uploadInternalMs:" + uploadInternalMs + " statLogIsAttachedToLog:" + Logger.getAppNorvoViaConfig().statLogIsAttachedToLog);
        // The merge window is half the upload interval, e.g. 2000 ms gives 1000 ms; integer
        // division rounds odd values down.
        logMerger = new LogMerger(uploadInternalMs / 2, this);
    }

    private void appendPriv(LogLevel level, String tag, String format, MessageType messageType) {
        String timeDay = Utils.getNowTimeOfDay();
        LogMessage msg = new LogMessage(timeDay, level, format);
        if (messageType == MessageType.AttachedLog) {
            attachedMessages.add(msg);
            // With a limit of 3, adding a fourth line removes the oldest; with a limit of 0 every
            // attached line is dropped right after being added.
            if (attachedMessages.size() > maxAttachedMessageCount) {
                attachedMessages.remove(0);
            }
            return;
        } else {
            messages.add(msg);
        }
    }

    private void appendStatLogPriv(LogLevel level, String tag, String format, Number value) {
        if (statistics == null) {
            statistics = new LogStatistics(this.tag, appConfig);
        }
        statistics.append(format, value);
    }

    /**
     * Returns the JSON length of a record holding no body lines but the current attached lines and
     * statistics, i.e. the overhead a chunk carries before any body line.
     */
    private int calculateBaseSize() {
        LogRecord record = new LogRecord(logGroup, recordIndex, statisticsUploadTask.getInnerDrop(), srcUrl, srcType);
        record.gatherLogMessages(new LinkedList<>(), new LinkedList<>(attachedMessages), statistics);
        List fs = new LinkedList<>();
        fs.add(record.getFields());
        return new Gson().toJson(fs).length();
    }

    private void flushPriv() {
        // Two cases postpone the upload when no body lines wait: if statistics ride only with
        // logs, they are trimmed to their size cap and kept; otherwise they wait until their
        // minimum upload interval has passed.
        if (Logger.getAppNorvoViaConfig().statLogIsAttachedToLog && messages.isEmpty() && statistics != null) {
            NativeLog.d(tag, "no message, statistics maybe upload later.");
            statistics.limitSize();
            return;
        } else if (messages.isEmpty() && statistics != null && !statistics.isExpired()) {
            NativeLog.d(tag, "no message, statistics no expired, maybe upload later.");
            return;
        }

        // Each pass emits one record; attached lines and statistics go only into the first, since
        // both are cleared after it, and the loop ends once the body queue is empty.
        while (!messages.isEmpty() || statistics != null) {
            int baseSize = calculateBaseSize();
            int totalSize = baseSize;
            List<LogMessage> bodyMessages = new LinkedList<>();
            while (!messages.isEmpty()) {
                LogMessage msg = messages.get(0);
                String json = new Gson().toJson(msg);
                // A record always takes at least one line, even one bigger than the cap, so the
                // loop always progresses. Example: base 9000, a first line of 1500 is taken
                // (10500); a next line of 200 would give 10700 > 10000, so it starts the next
                // record.
                if (!bodyMessages.isEmpty() && json.length() + totalSize > MAX_CHUNK_SIZE) {
                    break;
                }
                totalSize += json.length();
                bodyMessages.add(messages.get(0));
                messages.remove(0);
            }
            if (!messages.isEmpty()) {
                NativeLog.d(tag, "big message. baseSize:" + baseSize + " totalSize:" + totalSize + " messages-left-size:" + messages.size());
            }

            LogRecord record = new LogRecord(logGroup, recordIndex, statisticsUploadTask.getInnerDrop(), srcUrl, srcType);
            record.gatherLogMessages(new LinkedList<>(bodyMessages), new LinkedList<>(attachedMessages), statistics);

            attachedMessages.clear();
            statistics = null;

            statisticsUploadTask.upload(record.getFields());
            recordIndex++;
        }
    }

    @Override
    public void append(LogLevel level, String tag, String format, MessageType messageType) {
        thread.addTask(() -> appendPriv(level, tag, format, messageType));
    }

    @Override
    public void appendStatLog(LogLevel level, String tag, String format, Number value) {
        thread.addTask(() -> appendStatLogPriv(level, tag, format, value));
    }

    @Override
    public void destroy() {
        timer.stop();
        logMerger.destroy();
        thread.stop();
        if (statisticsUploadTask != null) {
            statisticsUploadTask.stop();
        }
    }

    @Override
    public void flush() {
        thread.addTask(this::flushPriv);
    }

    @Override
    public LogMerger getLogMerger() {
        return logMerger;
    }

    /**
     * Posted as a task like appends, so it takes effect in order with them; the fields are read
     * when a record is built, so lines still buffered then go out under the new source.
     */
    public void onSourceChanged(String url, String type) {
        thread.addTask(() -> {
            this.srcUrl = url;
            this.srcType = type;
            NativeLog.d(tag, "setsrc:" + this.srcUrl);
        });
    }

    private static final int MAX_CHUNK_SIZE = 10000;
}
