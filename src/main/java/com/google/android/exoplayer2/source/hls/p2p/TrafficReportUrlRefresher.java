/*
 * Keeps a traffic report upload URL and its expiry fresh by polling a request URL with OkHttp and
 * handing each valid result to a Listener. A task timer fires every second on a task thread bound
 * to the constructing thread's Looper. On each tick OnRefreshUploadUrlTimer checks released_ and
 * whether the URL is empty or within 60 seconds of expiry, and RequestUrlIfNeeded starts at most
 * one request at a time. OkHttp callbacks arrive on its own threads, so OnRequestUrlResult reposts
 * itself onto the task thread before parsing the JSON, storing url and expires and notifying the
 * listener. AutoDestroy sets released_ and destroys the timer and task thread, after which ticks
 * and results are ignored.
 */
package com.google.android.exoplayer2.source.hls.p2p;

import android.os.Looper;

import com.google.android.exoplayer2.source.hls.p2p.destroy.IAutoDestroyable;
import com.google.android.exoplayer2.source.hls.p2p.task.AttachTaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.CreateTaskTimer;
import com.google.android.exoplayer2.source.hls.p2p.task.InCurrentThread;
import com.google.android.exoplayer2.source.hls.p2p.task.PostTask;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskThread;
import com.google.android.exoplayer2.source.hls.p2p.task.TaskTimer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

@AttachTaskThread
class TrafficReportUrlRefresher implements IAutoDestroyable {

    /**
     * Called on the task thread with each newly parsed URL and its expiry; NeedRefreshUrl treats
     * expires as epoch seconds.
     */
    public interface Listener {
        void OnTrafficReportUrl(String uploadUrl, long expires);
    }

    /**
     * Parsed from a successful response and built only when url is non-empty and expires is
     * positive.
     */
    public static class UrlInfo {
        final String url;
        final long expires;

        public UrlInfo(String url, long expires) {
            this.url = url;
            this.expires = expires;
        }
    }

    /**
     * Timer period in milliseconds; the constructor passes the same value as the literal 1000 to
     * Start.
     */
    private static final long REFRESH_CHECK_INTERVAL_MS = 1000;
    /**
     * Refresh margin: with expires = 1,000,000 s, the URL is refreshed once the current time
     * reaches 999,940 s.
     */
    private static final long REFRESH_BEFORE_EXPIRE_SECONDS = 60;

    private TaskThread taskThread_;
    /**
     * Together with autoDestroyed, makes every AutoDestroy call after the first return
     * immediately.
     */
    private boolean autoDestroyRequested;
    private boolean autoDestroyed;
    /**
     * Once true, timer ticks and late request results return without touching state.
     */
    private boolean released_;
    /**
     * Starts empty, so the first timer tick always triggers a request.
     */
    private String uploadUrl_;
    private long expires_;
    /**
     * True from the enqueue of a request until its result is handled on the task thread, which
     * blocks overlapping requests.
     */
    private boolean isRequesting_;
    private final String requestUrl_;
    private final Listener listener_;
    private final OkHttpClient okHttpClient_;
    @CreateTaskTimer(delayMs = 0, intervalMs = REFRESH_CHECK_INTERVAL_MS, isStart = true)
    private TaskTimer refreshUploadUrlTimer_;

    private void refreshUploadUrlTimerCallback() {
        this.OnRefreshUploadUrlTimer();
    }

    /**
     * Binds the task thread to the calling thread's Looper from Looper.myLooper(), so timer ticks
     * and reposted results run there.
     */
    public TrafficReportUrlRefresher(String url, OkHttpClient okHttpClient, Listener listener) {
        if (this.taskThread_ == null) {
            this.taskThread_ = new TaskThread(Looper.myLooper());
        }
        if (this.taskThread_ == null) {
            this.taskThread_ = new TaskThread(Looper.myLooper());
        }

        uploadUrl_ = "";
        requestUrl_ = url;
        okHttpClient_ = okHttpClient;
        listener_ = listener;
        if (this.refreshUploadUrlTimer_ == null) {
            // Zero delay and a 1000 ms period, so the first check runs as soon as the task thread
            // processes the timer.
            this.refreshUploadUrlTimer_ = this.taskThread_.CreateTimer(() -> TrafficReportUrlRefresher.this.refreshUploadUrlTimerCallback());
            if (this.refreshUploadUrlTimer_ != null) {
                this.refreshUploadUrlTimer_.Start(0, 1000);
            }
        }

        if (this.refreshUploadUrlTimer_ == null) {
            this.refreshUploadUrlTimer_ = this.taskThread_.CreateTimer(() -> TrafficReportUrlRefresher.this.refreshUploadUrlTimerCallback());
            if (this.refreshUploadUrlTimer_ != null) {
                this.refreshUploadUrlTimer_.Start(0, 1000);
            }
        }
    }

    @InCurrentThread
    private boolean NeedRefreshUrl() {
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        // Empty means no URL has been received yet; a failed refresh never clears a stored URL, so
        // it stays in use until replaced.
        if (uploadUrl_.isEmpty()) {
            return true;
        }
        // Whole seconds are used on both sides of the comparison, because expires_ is treated as
        // Unix time in seconds.
        long nowSeconds = System.currentTimeMillis() / 1000;
        return nowSeconds + REFRESH_BEFORE_EXPIRE_SECONDS >= expires_;
    }

    @InCurrentThread
    private void OnRefreshUploadUrlTimer() {
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        if (released_) {
            return;
        }
        if (!NeedRefreshUrl()) {
            return;
        }
        RequestUrlIfNeeded();
    }

    private static UrlInfo ParseUrlInfo(String responseString) {
        try {
            JSONObject data = new JSONObject(responseString);
            // Requires "isok" to be true and "code" to be 0; a missing code defaults to -1 and
            // fails.
            if (!data.optBoolean("isok") || data.optInt("code", -1) != 0) {
                return null;
            }
            JSONObject dataObj = data.optJSONObject("dataObj");
            if (dataObj == null) {
                return null;
            }
            // Tries the "url" key first, then the "ur1" key when the first is empty.
            String url = dataObj.optString("url", "");
            if (url.isEmpty()) {
                url = dataObj.optString("ur1", "");
            }
            long expires = dataObj.optLong("expires", 0);
            // A missing or non-positive expires, or no URL under either key, rejects the response.
            if (url.isEmpty() || expires <= 0) {
                return null;
            }
            return new UrlInfo(url, expires);
        } catch (JSONException e) {
            Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.TrafficReportUrlRefresher.ParseUrlInfo:143",
                    Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.TrafficReportUrlRefresher.ParseUrlInfo:143",
                    new Object[]{"traffic report url parse failed", "error:" + e.getMessage()})));
            return null;
        }
    }

    @InCurrentThread
    private void RequestUrlIfNeeded() {
        this.taskThread_.AssertInCurrentThread();
        this.taskThread_.AssertInCurrentThread();
        // Only one request may be in flight; a tick during a pending request does nothing.
        if (isRequesting_) {
            return;
        }
        // An empty request URL is logged on every tick, because isRequesting_ stays false and the
        // upload URL stays empty.
        if (requestUrl_ == null || requestUrl_.isEmpty()) {
            Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.TrafficReportUrlRefresher.RequestUrlIfNeeded:76",
                    Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.TrafficReportUrlRefresher.RequestUrlIfNeeded:76",
                    new Object[]{"traffic report url refresh failed", "reason:request upload url is empty"})));
            return;
        }
        isRequesting_ = true;
        Request request = new Request.Builder().url(requestUrl_).build();
        // Both callbacks hand off to OnRequestUrlResult, which reposts itself to the task thread.
        okHttpClient_.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Passes an empty response with a non-empty error, so the result handler skips
                // parsing and logs.
                OnRequestUrlResult("", "error:" + e.getMessage());
                Logger.logSI("traffic_url_error", 1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseString = "";
                String error = "";
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // The body is read even for a failed status, but a non-2xx status records
                        // "code:N", and that error makes the result handler ignore the body.
                        responseString = body.string();
                    }
                    if (!response.isSuccessful()) {
                        error = "code:" + response.code();
                    }
                } catch (IOException e) {
                    error = "error:" + e.getMessage();
                } finally {
                    // Closing in finally releases the response even when reading the body throws.
                    response.close();
                }
                OnRequestUrlResult(responseString, error);
            }
        });
    }

    @Override
    synchronized public void AutoDestroy() {
        // Every call after the first returns here.
        if (this.autoDestroyRequested) {
            return;
        }

        this.autoDestroyRequested = true;
        if (this.autoDestroyed) {
            if (this.refreshUploadUrlTimer_ != null) {
                this.refreshUploadUrlTimer_.AutoDestroy();
            }
            if (this.taskThread_ != null) {
                this.taskThread_.AutoDestroy();
            }
            return;
        }
        this.autoDestroyed = true;
        // Set before the timer is destroyed, so tick callbacks and posted results that still run
        // afterwards return early.
        released_ = true;
        if (this.refreshUploadUrlTimer_ != null) {
            this.refreshUploadUrlTimer_.AutoDestroy();
        }

        if (this.refreshUploadUrlTimer_ != null) {
            this.refreshUploadUrlTimer_.AutoDestroy();
        }

        if (this.taskThread_ != null) { this.taskThread_.AutoDestroy(); }
        if (this.refreshUploadUrlTimer_ != null) { this.refreshUploadUrlTimer_.AutoDestroy(); }
        if (this.taskThread_ != null) { this.taskThread_.AutoDestroy(); }
    }

    @PostTask
    public void OnRequestUrlResult(String responseString, String error) {
        if (this.taskThread_ != null) {
            if (!this.taskThread_.IsCurrentThread()) {
                this.taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.TrafficReportUrlRefresher.OnRequestUrlResult", () -> TrafficReportUrlRefresher.this.OnRequestUrlResult(responseString, error));
                return;
            }
            if (this.taskThread_ != null) {
                if (!this.taskThread_.IsCurrentThread()) {
                    this.taskThread_.PostTask("com.google.android.exoplayer2.source.hls.p2p.TrafficReportUrlRefresher.OnRequestUrlResult", () -> TrafficReportUrlRefresher.this.OnRequestUrlResult(responseString, error));
                    return;
                }
                if (released_) {
                    return;
                }
                // Cleared before parsing, so the next tick can retry after a failure.
                isRequesting_ = false;
                // Any non-empty error skips parsing even when a body was read, for example
                // "code:500".
                UrlInfo urlInfo = error.isEmpty() ? ParseUrlInfo(responseString) : null;
                if (urlInfo != null) {
                    uploadUrl_ = urlInfo.url;
                    expires_ = urlInfo.expires;
                    // The listener is notified only on success, with the newly stored values.
                    listener_.OnTrafficReportUrl(uploadUrl_, expires_);
                } else {
                    Logger.logE(Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.TrafficReportUrlRefresher.OnRequestUrlResult:120",
                            Logger.insertLocation("com.google.android.exoplayer2.source.hls.p2p.TrafficReportUrlRefresher.OnRequestUrlResult:120",
                            new Object[]{"traffic report url refresh failed", "reason:" + (error.isEmpty() ? "invalid response" : error)})));
                }
            }
        }
    }
}
