/*
 * Holds one process-wide table that maps each Label to a string value and offers static getters.
 * The getters report off, "" or 0 unless isOpenXLabel is true. The table is never changed in
 * place: the SetOpenXLabels overloads or Init replace it as a whole. Init pulls the table once
 * through XTestLabelRemoteFetcher, and only when the env is "dev" or "test". Neither path turns on
 * isOpenXLabel. Reset clears the switch and the values but leaves isRemoteFetcher_ set, so a later
 * Init does not fetch again.
 */
package com.google.android.exoplayer2.source.hls.p2p.xlabels;

import com.google.android.exoplayer2.source.hls.p2p.Logger;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import zendelin.ZendeLin;

public final class XTEST_LABEL_MANAGER {
    public static final String VALUE_TRUE = "1";
    public static final String VALUE_FALSE = "0";

    public enum Label {
        PEER_CONNECTION_REJECT_SEGMENT_REQUEST,
        REQUEST_SEGMENT_SLOW_SEND,
        REQUEST_SEGMENT_CLOSE_PEER_CONNECTION,
        RECEIVE_SEGMENT_DATA_CLOSE_CONNECTION,
        MULTIPLE_P2P_ENGINE,
        MULTIPLE_P2P_ENGINE_FUZYY_RELEASE,
        FUZZY_PEER_CONNECTION_MESSAGE_DATA,
        P2P_SEGMENT_DOWNLOADER_TIMEOUT,
        HTTP_SEGMENT_DOWNLOADER_TIMEOUT,
        TIMING_PRINT_PEERCONNECIONT_INFOS,
        SEGMENTS_BROADCAST,
        ON_SEGMENTS_BROADCAST,
        NOT_LOG_TRIFFIC_REPORTER_ERROR_LOG,
        SEGMENT_WINDOW_CALCER_LOGS,
        P2P_SEGMENT_DOWNLOADER_SELECTOR_LOGS,
        NORVOVIA_CONFIG_LOG,
        BELLETOR_PACKAGE_NAME,
        BELLETOR_WEBRTC_LOG,
        CONFIG_FORCE_USE_ENV,
        TRIFFIC_REPORTER_LOG,
        DUMP_PEERCONNECTION_WEIGHT,
        HTTP_SEGMENT_DOWNLOADER_FAILED,
        DUMP_TRACKER_CLIENT_LOG,
        P2P_DETAIL_LOG,
        SHOW_HTTP_DOWNLOAD_INFO,
        SIMULATE_JAVA_EXCEPTION_IN_CPPTHREAD,
    }

    /**
     * Master switch read on every lookup; storing values does not turn it on.
     */
    public static volatile boolean isOpenXLabel = false;
    /**
     * Only ever swapped for a new empty or unmodifiable map, so each reader sees one whole
     * snapshot.
     */
    private static volatile Map<Label, String> labelValues_ = Collections.emptyMap();
    /**
     * Set after a fetch attempt ends, even one that returned nothing, so a failed fetch is not
     * retried.
     */
    static boolean isRemoteFetcher_ = false;
    /** Where Init fetches the labels in dev and test; runs and tests here set loopback. */
    public static volatile String xlabelUrlSetting = "https://admin.example/dev/web/xlabel";

    private XTEST_LABEL_MANAGER() {
    }

    /**
     * Matching is exact and case-sensitive, as Enum.valueOf requires. Only unknown names are
     * logged; null and empty names return null without a warning.
     */
    public static Label GET_LABEL(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            return Label.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            Logger.logW("xlabels unknown label", "name:", name);
            return null;
        }
    }

    /**
     * " 42 " gives 42, while "", "abc" or a switched-off table give 0.
     */
    public static int GET_VALUE_INT(Label label) {
        return ParseInt(GET_VALUE_STRING(label));
    }

    public static String GET_VALUE_STRING(Label label) {
        if (!isOpenXLabel || label == null) {
            return "";
        }
        return Normalize(labelValues_.get(label));
    }

    /**
     * Returns the stored map whether or not isOpenXLabel is set.
     */
    public static Map<Label, String> GetOpenXLabels() {
        return labelValues_;
    }

    public static boolean IS_OPEN(Label label) {
        if (!isOpenXLabel || label == null) {
            return false;
        }
        // A stored "1", "yes" or "7" counts as open; "0", "false" in any case, blank text or no
        // entry counts as closed.
        return IsValueOpen(labelValues_.get(label));
    }

    public static void SetOpenXLabels(Set<Label> labels) {
        if (labels == null || labels.isEmpty()) {
            labelValues_ = Collections.emptyMap();
            return;
        }
        Map<Label, String> valueMap = new EnumMap<>(Label.class);
        for (Label label : labels) {
            if (label != null) {
                // Every given label gets "1"; null elements are skipped.
                valueMap.put(label, VALUE_TRUE);
            }
        }
        SetLabelValues(valueMap);
    }

    public static void SetOpenXLabels(Map<Label, String> labelValues) {
        if (labelValues == null || labelValues.isEmpty()) {
            labelValues_ = Collections.emptyMap();
            return;
        }
        Map<Label, String> valueMap = new EnumMap<>(Label.class);
        for (Map.Entry<Label, String> entry : labelValues.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            // A null value is stored as "", which IS_OPEN treats as closed.
            valueMap.put(entry.getKey(), Normalize(entry.getValue()));
        }
        SetLabelValues(valueMap);
    }

    public static void Reset() {
        isOpenXLabel = false;
        labelValues_ = Collections.emptyMap();
    }

    public static void Init(ZendeLin config) {
        if (!config.env.equals("dev") && !config.env.equals("test")) {
            return;
        }

        if (isRemoteFetcher_) {
            return;
        }
        // The query is built by plain string concatenation.
        String url = xlabelUrlSetting + "?type=android_norvovia&userId=" + config.userId;
        // Blocks the calling thread for up to the fetcher's timeout.
        Map<Label, String> labels = XTestLabelRemoteFetcher.Fetch(url);
        SetLabelValues(labels);
        isRemoteFetcher_ = true;
    }

    private static void SetLabelValues(Map<Label, String> labelValues) {
        if (labelValues == null || labelValues.isEmpty()) {
            labelValues_ = Collections.emptyMap();
            return;
        }
        // Wraps the map without copying it. Each caller here passes a map built just for this
        // call.
        labelValues_ = Collections.unmodifiableMap(labelValues);
    }

    private static boolean IsValueOpen(String value) {
        String normalized = Normalize(value).trim();
        // Trimmed first, so " 0 " is also closed.
        if (normalized.isEmpty() || VALUE_FALSE.equals(normalized)) {
            return false;
        }
        return !"false".equalsIgnoreCase(normalized);
    }

    private static String Normalize(String value) {
        return value == null ? "" : value;
    }

    private static int ParseInt(String value) {
        String normalized = Normalize(value).trim();
        if (normalized.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(normalized);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
