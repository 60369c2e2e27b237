/*
 * Helpers for building log server URLs, reading the clock, formatting times of day and turning an
 * object's public fields into a map.
 */
package belletor;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import zendelin.LogServerConfig;

public class Utils {
    public static String buildLogUploadUrl(LogServerConfig logServerConfig, String tag, String level) {
        StringBuilder url = new StringBuilder();
        url.append(getLogServerUrl(logServerConfig));

        // 格式：?bury_content=xxxx
        url.append("?bury_content=");
        url.append(getBuryContent(tag, level));

        NativeLog.d("default", "build log upload url: " + url.toString());
        return url.toString();
    }

    /**
     * The result is "stream_" + tag + "-" + lowercased level + "_stat". For example, tag "default"
     * with level "INFO" gives "stream_default-info_stat".
     */
    private static String getBuryContent(String tag, String level) {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String bury = tag + "-" + level.toLowerCase(Locale.ROOT);
        String buryContent = "stream_" + bury + "_stat";
        System.out.println("bury content: " + buryContent);
        return buryContent;
    }

    public static String getDomainFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }

        int domainStartIndex = url.indexOf("://");
        if (domainStartIndex == -1) {
            return "";
        }

        return url.substring(domainStartIndex + 3).split("/")[0];
    }

    /**
     * A port that is not positive falls back to 443 when secure and 80 otherwise, and the port is
     * always written out. path must be non-null. Doubled slashes are collapsed, then one leading
     * and one trailing slash are removed, so "/api//v1/" becomes "api/v1". An empty path leaves
     * the URL ending in ":port/".
     */
    public static String getLogServerUrl(LogServerConfig logServerConfig) {
        StringBuilder url = new StringBuilder();

        // 协议
        String protocol = logServerConfig.secure ? "https" : "http";

        // 端口
        int port = logServerConfig.port > 0 ? logServerConfig.port : (logServerConfig.secure ? 443: 80);

        // 路径处理：去掉开头结尾的多余斜杠
        String path = logServerConfig.path;
        path = path.replace("//", "/");
        // 去掉开头和结尾的 '/'
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // 组装 URL (使用标准的 %s 占位符)
        String formatUrl = String.format("%s://%s:%s/%s",
                protocol,
                logServerConfig.domain,
                port,
                path);

        System.out.println("log server url: " + formatUrl);
        return formatUrl;
    }

    /**
     * 获取当前时间戳，精度为毫秒级
     *
     * @return 当前时间戳，单位是毫秒
     */
    public static long getNowMs() {
        return new Date().getTime();
    }

    public static String getNowTimeOfDay() {
        return getTimeOfDay(new Date());
    }

    /**
     * 根据Date对象返回一天中的时间
     */
    public static String getTimeOfDay(Date date) {
        if (date == null) {
            return "";
        }
        // 定义时间格式
        final SimpleDateFormat sd = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        // A fresh formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between threads; times use the default time zone.
        return sd.format(date);
    }

    /**
     * Collects public fields only, inherited ones included, keyed by name. A field whose read
     * throws is logged and left out, and null input gives an empty map.
     */
    public static Map<String, Object> objectToMap(Object obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj != null) {
            Field[] fields = obj.getClass().getFields();
            for (Field f : fields) {
                try {
                    map.put(f.getName(), f.get(obj));
                } catch (Exception e) {
                    NativeLog.e("default", "objectToMap fail:" + e.getMessage());
                }
            }
        }
        return map;
    }
}
