/*
 * Static facade holding process-wide logging state: a path-keyed cache of InternalLogger
 * instances, the registered appenders, the player config and the session strings. init must run
 * before anything else. It stores the config, may block while a worker thread POSTs it to a server
 * and swaps in the reply, then derives appNorvoViaConfig and creates the "default" logger. The
 * many log methods forward to that default logger. getLogger builds further loggers that receive
 * the appenders registered so far. formatLocation and insertLocation build and shorten the
 * bracketed location prefix on messages.
 */
package belletor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import zendelin.AppNorvoViaConfig;
import zendelin.ZendeLin;

public class Logger {
    /**
     * Loggers keyed by the path passed to getLogger; entries leave the map only through destroy,
     * which destroys and clears them all.
     */
    private static Map<String, InternalLogger> loggers = new HashMap<String, InternalLogger>();
    private static boolean isShowLogDetail = false;
    /**
     * Read by formatLocation on every call; volatile so a change made through SetPrintPackageName
     * is seen by other threads without locking.
     */
    private static volatile boolean isPrintPackageName = false;
    /**
     * Handed to each logger at the moment getLogger creates it; addAppender only appends here,
     * while removeAppender also strips the appender from every cached logger.
     */
    private static List<Appender> externalAppenders = new ArrayList<Appender>();
    private static AppNorvoViaConfig appNorvoViaConfig = new AppNorvoViaConfig();
    private static StringSupplier authorizationSupplier = null;
    private static String clusterDomain = null;
    private static volatile String customInfo = "";
    private static InternalLogger defaultLogger = null;
    private static volatile String deviceInfo = "";
    private static volatile String mediaElementId = "";
    /**
     * Null until init; in dev, test or debug mode init may overwrite it from a worker thread with
     * the config parsed from the server reply, hence volatile.
     */
    private static volatile ZendeLin playerConfig = null;
    /** Where init fetches the server copy of the config in dev, test or debug mode; runs here set loopback. */
    public static String appServerConfigUrl = "https://admin.example/appserver/config";

    public static void SetPrintPackageName(boolean value) {
        isPrintPackageName = value;
    }

    public static void addAppender(Appender appender) {
        externalAppenders.add(appender);
    }

    public static LogMerger createLogMerger(
            int maxEntityCount,
            Appender appender) {
        return new LogMerger(maxEntityCount, appender);
    }

    /**
     * Afterwards defaultLogger is null, so the static log methods fail until init runs again; a
     * later getLogger builds fresh loggers.
     */
    public static void destroy() {
        for (Map.Entry<String, InternalLogger> item : loggers.entrySet()) {
            item.getValue().destroy();
        }
        loggers.clear();
        defaultLogger = null;

        NativeLog.d("default", "Logger destroy");
    }

    public static void flushLog() {
        NativeLog.d("default", "Logger.flushLog");

        for (Map.Entry<String, InternalLogger> item : loggers.entrySet()) {
            item.getValue().flushLog();
        }
    }

    /**
     * Shortens a leading "[pkg.Class.method:line]" location to "Class.method:line", or keeps one
     * package segment when isPrintPackageName is set. Input that is null, does not start with "[",
     * has "]" at index 1 or nowhere, or has fewer than two periods before the colon comes back
     * unchanged. Example: "[com.foo.Bar.run:42] x" gives "[Bar.run:42] x", or "[foo.Bar.run:42] x"
     * with the flag on.
     */
    public static String formatLocation(String msg) {
        if (msg == null || !msg.startsWith("[")) {
            return msg;
        }

        final String rightBracket = "]";
        int posRight = msg.indexOf(rightBracket);
        if (posRight > 1) {
            String tmp = msg.substring(1, posRight);

            final String colon = ":";
            int posColon = tmp.lastIndexOf(colon);
            // Without a colon the period search starts from the end of the bracketed text.
            if (posColon < 0) {
                posColon = tmp.length();
            }

            final String period = ".";
            // This is the period before the method name; it must be past index 0 for a class
            // segment to exist before it.
            int posLastPeriod = tmp.lastIndexOf(period, posColon - 1);
            if (posLastPeriod > 0) {
                int posClass = tmp.lastIndexOf(period, posLastPeriod - 1);
                if (posClass >= 0) {
                    int start;
                    if (isPrintPackageName) {
                        // lastIndexOf gives -1 when no earlier period exists, so adding 1 starts
                        // at 0 and keeps the whole dotted name.
                        start = tmp.lastIndexOf(period, posClass - 1) + 1;
                    } else {
                        start = posClass + 1;
                    }

                    String location = tmp.substring(start);
                    // msg.substring(posRight) re-appends the "]" and everything after it.
                    return "[" + location + msg.substring(posRight);
                }
            }
        }
        return msg;
    }

    public static AppNorvoViaConfig getAppNorvoViaConfig() {
        return appNorvoViaConfig;
    }

    public static StringSupplier getAuthorizationSupplier() {
        return authorizationSupplier;
    }

    public static String getClusterDomain() {
        return clusterDomain;
    }

    public static String getCustomInfo() {
        return customInfo;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns the cached logger for path or creates one. Creation reads playerConfig, so it throws
     * NullPointerException before init. The upload interval goes from seconds to milliseconds,
     * e.g. 30 becomes 30000. Appenders added after a logger is created do not reach it.
     */
    public static InternalLogger getLogger(String path) {
        if (loggers.containsKey(path)) {
            return loggers.get(path);
        }

        InternalLogger logger = new InternalLogger(path, "VPlayerLog", Logger.playerConfig.logConfig.uploadIntervalSeconds * 1000);
        for (Appender appender : externalAppenders) {
            logger.addAppender(appender);
        }
        loggers.put(path, logger);

        return logger;
    }

    public static String getMediaElementId() {
        return mediaElementId;
    }

    public static ZendeLin getPlayerConfig() {
        return playerConfig;
    }

    public static String getVersion() {
        return "26111210-" + "4107d1bd";
    }

    /**
     * Ordering matters here. playerConfig is stored first. In dev, test or debug mode it may then
     * be replaced by the server copy. appNorvoViaConfig and the default logger are derived only
     * after that.
     */
    public static void init(
            ZendeLin config,
            String mediaElementId,
            String deviceInfo,
            String customInfo,
            StringSupplier authorizationSupplier,
            String clusterDomain,
            boolean isDebugMode) {

        // config, its logConfig and its logServerConfig are dereferenced here before anything is
        // stored, so none of them may be null.
        NativeLog.d("default", "Logger.init env:" + config.env
                + " level:" + config.logConfig.level
                + " logServer:" + config.logServerConfig.domain
                + " userIdUuid:" + config.userIdUuid
                + " version:" + getVersion()
                + " clusterDomain:" + clusterDomain
                + " isDebugMode:" + isDebugMode);

        Logger.playerConfig = config;
        Logger.mediaElementId = mediaElementId;
        Logger.deviceInfo = deviceInfo;
        Logger.customInfo = customInfo;

        // The server round trip happens only when env is exactly "dev" or "test", or when
        // isDebugMode is true; otherwise the passed config is used as is.
        if (config.env.equals("dev") || config.env.equals("test") || isDebugMode) {
            // The latch makes init block until the worker thread finishes the request, so the
            // server config, or the original one on failure, is in place before init returns.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            new java.lang.Thread(() -> {
                // The user id goes into the query string and the config's string form becomes the
                // POST body.
                String configStr = requestAppServerConfig(String.valueOf(config.userId), config.toString());
                // requestAppServerConfig returns null after any exception, and the config passed
                // to init then stays in place.
                if (configStr != null) {
                    Logger.playerConfig = ZendeLin.fromJson(configStr);
                    NativeLog.d("default", "update Logger.playerConfig, configStr:" + configStr);
                }
                countDownLatch.countDown();
            }).start();
            try {
                // If the waiting thread is interrupted, the trace is printed and init carries on,
                // possibly before the worker has replaced playerConfig.
                countDownLatch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Derived from whichever config is current after the optional fetch.
        appNorvoViaConfig = Logger.playerConfig.GetAppNorvoViaConfig();
        Logger.authorizationSupplier = authorizationSupplier;
        Logger.clusterDomain = clusterDomain;

        // 由于 getLogger 内部也需要用到 playerConfig，所以这里需要放到最后
        defaultLogger = getLogger("default");
    }

    /**
     * Returns a new array one element longer, with "[loc] " at index 0 and msgs shifted up by one.
     * For example, loc "Bar.run:42" with {"x", 7} gives {"[Bar.run:42] ", "x", 7}. The input array
     * itself is not modified.
     */
    public static Object[] insertLocation(
            String loc,
            Object[] msgs) {
        Object[] newMsgs = new Object[1 + msgs.length];
        newMsgs[0] = "[" + loc + "] ";
        System.arraycopy(msgs, 0, newMsgs, 1, msgs.length);

        return newMsgs;
    }

    /**
     * Same prefix as insertLocation, but joined into a single string.
     */
    public static String insertLocationForMerge(String loc, String msg) {
        return "[" + loc + "] " + msg;
    }

    /**
     * Each static log method from here on forwards its arguments unchanged to the default logger
     * created by init, so calling any of them before init or after destroy throws
     * NullPointerException.
     */
    public static void logAD(Object... msgs) {
        defaultLogger.logAD(msgs);
    }

    public static void logAE(Object... msgs) {
        defaultLogger.logAE(msgs);
    }

    public static void logAF(Object... msgs) {
        defaultLogger.logAF(msgs);
    }

    public static void logAI(Object... msgs) {
        defaultLogger.logAI(msgs);
    }

    public static void logAW(Object... msgs) {
        defaultLogger.logAW(msgs);
    }

    public static void logD(Object... msgs) {
        defaultLogger.logD(msgs);
    }

    public static void logE(Object... msgs) {
        defaultLogger.logE(msgs);
    }

    public static void logF(Object... msgs) {
        defaultLogger.logF(msgs);
    }

    public static void logI(Object... msgs) {
        defaultLogger.logI(msgs);
    }

    /**
     * The M variants pass index and description through with the messages; the S variants further
     * down pass a tag and a numeric value instead.
     */
    public static void logMAD(int index, String description, Object... msgs) {
        defaultLogger.logMAD(index, description, msgs);
    }

    public static void logMAE(int index, String description, Object... msgs) {
        defaultLogger.logMAE(index, description, msgs);
    }

    public static void logMAF(int index, String description, Object... msgs) {
        defaultLogger.logMAF(index, description, msgs);
    }

    public static void logMAI(int index, String description, Object... msgs) {
        defaultLogger.logMAI(index, description, msgs);
    }

    public static void logMAW(int index, String description, Object... msgs) {
        defaultLogger.logMAW(index, description, msgs);
    }

    public static void logMD(int index, String description, Object... msgs) {
        defaultLogger.logMD(index, description, msgs);
    }

    public static void logME(int index, String description, Object... msgs) {
        defaultLogger.logME(index, description, msgs);
    }

    public static void logMF(int index, String description, Object... msgs) {
        defaultLogger.logMF(index, description, msgs);
    }

    public static void logMI(int index, String description, Object... msgs) {
        defaultLogger.logMI(index, description, msgs);
    }

    public static void logMW(int index, String description, Object... msgs) {
        defaultLogger.logMW(index, description, msgs);
    }

    public static void logSD(String tag, Number value) {
        defaultLogger.logSD(tag, value);
    }

    public static void logSE(String tag, Number value) {
        defaultLogger.logSE(tag, value);
    }

    public static void logSF(String tag, Number value) {
        defaultLogger.logSF(tag, value);
    }

    public static void logSI(String tag, Number value) {
        defaultLogger.logSI(tag, value);
    }

    public static void logSW(String tag, Number value) {
        defaultLogger.logSW(tag, value);
    }

    public static void logW(Object... msgs) {
        defaultLogger.logW(msgs);
    }

    public static void onSourceChanged(String previousStreamId, String currentStreamId) {
        defaultLogger.onSourceChanged(previousStreamId, currentStreamId);
    }

    /**
     * Dropped from the registered list first, so loggers created later will not get it, then from
     * each logger already cached.
     */
    public static void removeAppender(Appender appender) {
        externalAppenders.remove(appender);

        for (InternalLogger logger : loggers.values()) {
            logger.removeAppender(appender);
        }
    }

    /**
     * Sends configBody as a UTF-8 text/plain POST to appServerConfigUrl with userId appended as a
     * query parameter, and returns the response body, or null if any step throws.
     */
    private static String requestAppServerConfig(String userId, String configBody) {
        String urlStr = appServerConfigUrl + "?userId=" + userId;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            // Both timeouts are 1000 ms, which limits how long init stays blocked on connecting
            // and on each read.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = configBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // getResponseCode sends the request and reads the status before the body is read.
            NativeLog.d("default", " url:"+urlStr+"响应码：" + conn.getResponseCode());

            // For an error status getInputStream throws IOException, which lands in the catch and
            // yields null.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String sendLine;
            StringBuilder sb = new StringBuilder();
            while ((sendLine = br.readLine()) != null) {
                // Each line gets "\n" appended, so any non-empty result ends with a newline.
                sb.append(sendLine).append("\n");
            }
            NativeLog.d("default", "返回结果：" + sb);

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // Runs after both success and failure, releasing the connection.
                conn.disconnect();
            }
        }
        return null;
    }

    public static void setShowLogDetail(boolean value) {
        isShowLogDetail = value;
    }
}
