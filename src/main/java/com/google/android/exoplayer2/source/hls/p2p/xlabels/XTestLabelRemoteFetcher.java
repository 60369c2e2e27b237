/*
 * Downloads a label list with HTTP GET and turns its JSON array into a Label-to-value map. Fetch
 * runs FetchDirect on a daemon worker thread and waits for it with a time limit. FetchDirect opens
 * the connection, checks the status, reads the body and hands it to Parse. An empty URL, an
 * interrupt, a timeout, a non-2xx status, an I/O error or a JSON error each give an empty map
 * instead of an exception.
 */
package com.google.android.exoplayer2.source.hls.p2p.xlabels;

import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER.Label;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XTestLabelRemoteFetcher {
    /**
     * The same 2000 ms limits the connect, each read and the caller's wait on the worker.
     */
    private static final int TIMEOUT_MS = 2000;

    private XTestLabelRemoteFetcher() {
    }

    /**
     * Mutable holder, because the worker lambda cannot assign a captured local.
     */
    public static final class FetchResult {
        Map<Label, String> labels = Collections.emptyMap();

        private FetchResult() {
        }
    }

    public static Map<Label, String> Fetch(String url) {
        if (url == null || url.isEmpty()) {
            return Collections.emptyMap();
        }
        return FetchOnWorkerThread(url);
    }

    /**
     * Uses the same "dev" or "test" rule as XTEST_LABEL_MANAGER.Init.
     */
    public static Map<Label, String> FetchIfAllowed(String env, String url) {
        if (!IsRemoteEnv(env)) {
            return Collections.emptyMap();
        }
        return Fetch(url);
    }

    // Runs the request on a daemon thread and waits at most TIMEOUT_MS for it.
    private static Map<Label, String> FetchOnWorkerThread(final String url) {
        final FetchResult result = new FetchResult();
        // The write becomes visible to the caller once join returns with the thread finished.
        Thread worker = new Thread(() -> result.labels = FetchDirect(url), "xlabels-fetch");
        worker.setDaemon(true);
        worker.start();
        try {
            worker.join(TIMEOUT_MS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            Logger.logE("xlabels remote fetch failed", "error:", "interrupted");
            return Collections.emptyMap();
        }
        // After a timeout the worker keeps running and its result is thrown away; being a daemon,
        // it does not keep the process alive.
        if (worker.isAlive()) {
            Logger.logE("xlabels remote fetch failed", "error:", "timeout");
            return Collections.emptyMap();
        }
        return result.labels;
    }

    private static Map<Label, String> FetchDirect(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.connect();
            int status = connection.getResponseCode();
            // Any status outside 200–299 counts as a failure.
            if (status < 200 || status >= 300) {
                Logger.logE("xlabels remote fetch failed", "status:", status);
                return Collections.emptyMap();
            }
            String body = ReadAll(connection.getInputStream());
            Map<Label, String> labels = Parse(body);
            Logger.logI("xlabels remote fetch success", "count:", labels.size(), "labels:", labels);
            return labels;
        } catch (Exception error) {
            Logger.logE("xlabels remote fetch failed", "error:", error.getMessage());
            return Collections.emptyMap();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static Map<Label, String> Parse(String body) {
        if (body == null || body.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Label, String> labels = new EnumMap<>(Label.class);
        try {
            // The body must be an array of objects with "name" and an optional "value". For
            // example,
            // [{"name":"P2P_DETAIL_LOG"},{"name":"P2P_SEGMENT_DOWNLOADER_TIMEOUT","value":"3000"}]
            // gives P2P_DETAIL_LOG=1 and P2P_SEGMENT_DOWNLOADER_TIMEOUT=3000. A body that is not
            // an array gives an empty map.
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    // Entries that are not objects, and unknown names, are skipped; a repeated
                    // name replaces the earlier value.
                    continue;
                }
                String name = item.optString("name", "");
                Label label = XTEST_LABEL_MANAGER.GET_LABEL(name);
                if (label != null) {
                    labels.put(label, ParseValue(item));
                }
            }
        } catch (Exception error) {
            Logger.logE("xlabels parse failed", "error:", error.getMessage());
            return Collections.emptyMap();
        }
        return labels.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(labels);
    }

    private static boolean IsRemoteEnv(String env) {
        return "dev".equals(env) || "test".equals(env);
    }

    private static String ParseValue(JSONObject item) {
        // A missing or null "value" gives "1", so an entry that lists only a name turns its label
        // on.
        if (!item.has("value") || item.isNull("value")) {
            return XTEST_LABEL_MANAGER.VALUE_TRUE;
        }
        // optString turns non-string JSON values into text, so true becomes "true" and 5 becomes
        // "5".
        String value = item.optString("value", XTEST_LABEL_MANAGER.VALUE_TRUE);
        return value == null ? XTEST_LABEL_MANAGER.VALUE_TRUE : value;
    }

    private static String ReadAll(InputStream inputStream) throws Exception {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line endings and the lines are joined without a separator; JSON still
            // parses this way.
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }
}
