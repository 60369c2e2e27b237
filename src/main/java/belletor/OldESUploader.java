/*
 * serialize turns a record into JSON with Gson and sendJsonPost posts it without authorization.
 * post is shared with NewESUploader, which supplies its own URL and authorization. Each post opens
 * its own connection and disconnects it before returning.
 */
package belletor;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs each record as JSON to the full log server URL (Utils.buildLogUploadUrl).
 */
public class OldESUploader implements ESUploader {
    /**
     * Tag of the failure warnings; NewESUploader also uses it as the log group.
     */
    protected final String tag;
    private final String serverUrl;

    public OldESUploader(String tag, String serverUrl) {
        this.tag = tag;
        this.serverUrl = serverUrl;
    }

    @Override
    public String serialize(Object record) {
        return new Gson().toJson(record);
    }

    @Override
    public boolean sendJsonPost(String data) {
        return post(serverUrl, null, data);
    }

    /**
     * True for a 2xx answer; false for any other answer or failure.
     */
    protected boolean post(String urlStr, String authorization, String data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // No Authorization header is sent when authorization is null, as sendJsonPost here
            // passes.
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            // Connecting and reading each stop after five seconds; the timeout exception is caught
            // below and ends as false.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // The whole hundreds digit is checked: 204 gives 2 and succeeds, while 301 or 500
            // fail.
            if (code / 100 != 2) {
                NativeLog.w(tag, "upload fail, url:" + urlStr + " code:" + code);
                return false;
            }
            return true;
        } catch (Exception e) {
            NativeLog.w(tag, "upload fail, url:" + urlStr + " error:" + e);
            return false;
        } finally {
            // Disconnecting in finally releases the connection on success, on a bad status and on
            // an exception alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
