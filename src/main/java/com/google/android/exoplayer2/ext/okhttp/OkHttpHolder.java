package com.google.android.exoplayer2.ext.okhttp;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.hls.p2p.HlsP2PLogger;
import com.google.android.exoplayer2.source.hls.p2p.Logger;
import com.google.android.exoplayer2.source.hls.p2p.xlabels.XTEST_LABEL_MANAGER;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Centralized OkHttp client/holder: provides a shared OkHttpClient, OkHttp-backed
 * data sources, and per-request timing metrics.
 */
public final class OkHttpHolder {

    /**
     * Stays null until the first getClient call, so read the client through getClient rather than
     * this field. It is volatile so other threads see a fully built client without taking the
     * lock.
     */
    public static volatile OkHttpClient client;

    /** Default connect / read / write timeout (milliseconds). */
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MS    = 8000;
    /**
     * When a custom read timeout is given, createDataSourceWithTimeouts applies it to writes too,
     * and this value is not used.
     */
    public static final int DEFAULT_WRITE_TIMEOUT_MS   = 8000;

    /** Millisecond sentinel for unavailable metrics. */
    public static final long NO_VALUE = -1L;

    /* ------------------------------------------------------------------ */
    /*  Listener for external metrics consumers                            */
    /* ------------------------------------------------------------------ */

    /** Optional listener wired by the application to receive metrics (can be null). */
    public static volatile MetricsListener metricsListener;

    /**
     * Register a {@link MetricsListener} to receive request metrics after
     * each call completes.
     */
    public static void setMetricsListener(@Nullable MetricsListener listener) {
        // emitMetrics reads this field once into a local, so a concurrent change between its null
        // check and the call is harmless.
        metricsListener = listener;
    }

    /** Listener interface for consumers of request metrics. */
    public interface MetricsListener {
        /**
         * Called synchronously from emitMetrics once per finished call. Anything it throws is
         * logged and swallowed.
         */
        void onMetrics(RequestMetrics metrics);
    }

    /* ------------------------------------------------------------------ */
    /*  Metrics cache — keyed by full URL and query-stripped URL           */
    /* ------------------------------------------------------------------ */

    /** Maximum cached metric entries (prevents unbounded growth). */
    public static final int MAX_CACHE_SIZE = 120;
    /**
     * The third constructor argument (true) puts the map in access order, so get() also refreshes
     * an entry and eviction is least-recently-used. A request can add two keys, so the 120 slots
     * may cover as few as 60 requests. Compound updates must lock the map itself, as cacheMetrics
     * does.
     */
    public static final Map<String, RequestMetrics> metricsCache =
            Collections.synchronizedMap(new LinkedHashMap<String, RequestMetrics>(256, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, RequestMetrics> eldest) {
                    // Checked after every put. Dropping one entry keeps the size at 120 or less.
                    return size() > MAX_CACHE_SIZE;
                }
            });

    /* ------------------------------------------------------------------ */
    /*  Client lifecycle                                                   */
    /* ------------------------------------------------------------------ */

    /** Lazily-initialized shared OkHttpClient instance using default timeouts. */
    public static OkHttpClient getClient() {
        // Double-checked locking. It holds only because client is volatile.
        if (client == null) {
            synchronized (OkHttpHolder.class) {
                if (client == null) {
                    // Each call gets its own MetricsEventListener because the listener keeps
                    // per-call mutable timestamps. Clients made with newBuilder inherit this
                    // factory, so they report metrics too.
                    client = new OkHttpClient.Builder()
                            .connectTimeout(DEFAULT_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .readTimeout(DEFAULT_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .writeTimeout(DEFAULT_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .retryOnConnectionFailure(true)
                            .eventListenerFactory(call -> new MetricsEventListener())
                            .build();
                    Logger.logI(Logger.insertLocation("com.google.android.exoplayer2.ext.okhttp.OkHttpHolder.GetClient:189",
                            Logger.insertLocation("com.google.android.exoplayer2.ext.okhttp.OkHttpHolder.GetClient:189",
                            new Object[]{"okhttp client created"})));
                }
            }
        }
        return client;
    }

    /* ------------------------------------------------------------------ */
    /*  DataSource creation                                                */
    /* ------------------------------------------------------------------ */

    /** Create an OkHttp-backed data source that uses the provided user agent and default timeouts. */
    public static com.google.android.exoplayer2.upstream.HttpDataSource createDataSource(@Nullable String userAgent) {
        // Both defaults are positive, so this path always builds a derived client and never hands
        // out the shared instance itself.
        return createDataSourceWithTimeouts(userAgent, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * Create an OkHttp-backed data source with custom timeouts.
     * The client is derived from the shared client with the provided timeouts.
     *
     * @param userAgent the user agent string for HTTP requests
     * @param connectTimeoutMs connect timeout in milliseconds (&lt;= 0 = use default)
     * @param readTimeoutMs read and write timeout in milliseconds (&lt;= 0 = use default)
     */
    public static com.google.android.exoplayer2.upstream.HttpDataSource createDataSourceWithTimeouts(
            @Nullable String userAgent, int connectTimeoutMs, int readTimeoutMs) {
        // Build a client with custom timeouts if specified, otherwise use the shared client
        OkHttpClient httpClient = getClient();
        
        // Either positive timeout alone triggers a derived client, and a missing one falls back to
        // its default. Writes follow the read timeout: (0, 3000) gives connect 8000, read 3000,
        // write 3000. newBuilder shares the shared client's connection pool, so pooled connections
        // carry over.
        if (connectTimeoutMs > 0 || readTimeoutMs > 0) {
            // Create a new client with custom timeouts
            httpClient = httpClient.newBuilder()
                    .connectTimeout(connectTimeoutMs > 0 ? connectTimeoutMs : DEFAULT_CONNECT_TIMEOUT_MS,
                            TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutMs > 0 ? readTimeoutMs : DEFAULT_READ_TIMEOUT_MS,
                            TimeUnit.MILLISECONDS)
                    .writeTimeout(readTimeoutMs > 0 ? readTimeoutMs : DEFAULT_WRITE_TIMEOUT_MS,
                            TimeUnit.MILLISECONDS)
                    .build();
        }
        
        return new OkHttpDataSource.Factory(httpClient)
                .setUserAgent(userAgent)
                .createDataSource();
    }

    /* ------------------------------------------------------------------ */
    /*  Metrics cache helpers                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Look up cached {@link RequestMetrics} for the given URL. Entries are stored
     * under both the full URL and the query-stripped URL, so either form matches.
     *
     * @return cached metrics, or {@code null} if not found
     */
    @Nullable
    public static RequestMetrics getCachedMetrics(@Nullable String url) {
        // The lookup counts as an access and moves the entry to the most-recently-used end.
        if (url == null) return null;
        return metricsCache.get(url);
    }

    /* ------------------------------------------------------------------ */
    /*  Timing data model                                                  */
    /* ------------------------------------------------------------------ */

    /**
     * Detailed timing breakdown for a single HTTP request/response cycle.
     * All "time" fields are durations in <b>milliseconds</b> ({@link #NO_VALUE}
     * when unavailable); byte counts are raw {@code long} values.
     */
    public static final class RequestMetrics {
        /** Full request URL captured in callStart(). */
        public final String url;
        /** HTTP status code (0 if no response headers were received). */
        public final int code;
        /** Remote IP address of the connection that served the request. */
        public final String ip;
        /** Resolved DNS addresses (comma-separated). */
        public final String resolvedAddress;
        /** DNS resolution duration. */
        public final long dnsTime;
        /** TCP connect duration. */
        public final long tcpTime;
        /** TLS handshake duration. */
        public final long sslTime;
        /** Time-To-First-Byte: request sent → response headers received. */
        public final long ttfbTime;
        /** Response body read duration. */
        public final long bodyTime;
        /** Request header write duration. */
        public final long headerSentTime;
        /** Request body write duration. */
        public final long bodySentTime;
        /** Total call duration from callStart to callEnd/callFailed/canceled. */
        public final long totalTime;
        /** Total bytes received in the response body. */
        public final long bytesReceived;
        /** Total bytes sent in the request body. */
        public final long bytesSent;
        /** Whether the connection was reused (pooled) vs. newly created. */
        public final boolean connectionReused;
        /** Negotiated protocol. */
        public final String protocol;
        /** Non-null if the request failed. */
        @Nullable public final Throwable error;

        /**
         * Values are stored as given. describe() calls resolvedAddress.length(), so
         * resolvedAddress must not be null.
         */
        public RequestMetrics(
                String url, int code, String ip, String resolvedAddress,
                long dnsTime, long tcpTime, long sslTime, long ttfbTime,
                long bodyTime, long headerSentTime, long bodySentTime,
                long totalTime, long bytesReceived, long bytesSent,
                boolean connectionReused, String protocol,
                @Nullable Throwable error) {
            this.url = url;
            this.code = code;
            this.ip = ip;
            this.resolvedAddress = resolvedAddress;
            this.dnsTime = dnsTime;
            this.tcpTime = tcpTime;
            this.sslTime = sslTime;
            this.ttfbTime = ttfbTime;
            this.bodyTime = bodyTime;
            this.headerSentTime = headerSentTime;
            this.bodySentTime = bodySentTime;
            this.totalTime = totalTime;
            this.bytesReceived = bytesReceived;
            this.bytesSent = bytesSent;
            this.connectionReused = connectionReused;
            this.protocol = protocol;
            this.error = error;
        }

        /**
         * Format a duration value for display.  Returns {@code "n/a"} when the
         * value is unavailable (NO_VALUE sentinel), otherwise appends {@code "ms"}.
         */
        public static String fmtMs(long ms) {
            // Only exactly -1 prints "n/a". Any other negative would print as a number, though
            // elapsedMs never returns one.
            return ms == NO_VALUE ? "n/a" : ms + "ms";
        }

        /** Formatted download throughput in kbit/s, or {@code "n/a"} when unavailable. */
        public final String fmtKbps() {
            long kbps = throughputKbps();
            return kbps == NO_VALUE ? "n/a" : kbps + "kbps";
        }

        /** Download throughput in kbit/s, or -1 when timing unavailable. */
        public long throughputKbps() {
            // Bits per millisecond equals kbit/s. For example, 500,000 bytes in 400 ms gives
            // 4,000,000 / 400 = 10,000 kbps. A body time of 0 (under 1 ms after truncation) or -1
            // gives NO_VALUE instead.
            if (bodyTime <= 0) return NO_VALUE;
            return (bytesReceived * 8L) / bodyTime;
        }

        /** Single-line summary of the metrics. */
        public String describe() {
            StringBuilder sb = new StringBuilder(200);
            sb.append("code:").append(code);
            sb.append(" ip:").append(ip);
            // Empty when no dnsEnd event was seen for the call, for example on a pooled
            // connection.
            if (resolvedAddress.length() > 0) {
                sb.append(" resolved:").append(resolvedAddress);
            }
            sb.append(connectionReused ? " conn:reused" : " conn:new");
            sb.append(" dns:").append(fmtMs(dnsTime));
            sb.append(" tcp:").append(fmtMs(tcpTime));
            sb.append(" ssl:").append(fmtMs(sslTime));
            sb.append(" ttfb:").append(fmtMs(ttfbTime));
            sb.append(" body:").append(fmtMs(bodyTime));
            sb.append(" headerSent:").append(fmtMs(headerSentTime));
            sb.append(" bodySent:").append(fmtMs(bodySentTime));
            sb.append(" total:").append(fmtMs(totalTime));
            sb.append(" recv:").append(bytesReceived).append("B");
            sb.append(" sent:").append(bytesSent).append("B");
            sb.append(" proto:").append(protocol);
            if (error != null) {
                sb.append(" error:").append(error);
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return "url:" + url + " " + describe();
        }
    }

    /** Publish metrics: cache, notify listener, and log. */
    public static void emitMetrics(RequestMetrics metrics) {
        // Always cache so metrics can be looked up by URL.
        cacheMetrics(metrics);
        // The metrics are cached before the listener runs, so a listener calling getCachedMetrics
        // finds this entry.
        MetricsListener listener = metricsListener;
        if (listener != null) {
            // Catching Throwable keeps a listener failure out of the OkHttp callback that is
            // finishing the call, and the log below still runs.
            try {
                listener.onMetrics(metrics);
            } catch (Throwable t) {
                Logger.logW(Logger.insertLocation("com.google.android.exoplayer2.ext.okhttp.OkHttpHolder.Emit:246",
                        Logger.insertLocation("com.google.android.exoplayer2.ext.okhttp.OkHttpHolder.Emit:246",
                        new Object[]{"okhttp metrics listener failed", t})));
            }
        }
        // Logged only when the HTTP download info label is enabled.
        Logger.XLABEL_IF(XTEST_LABEL_MANAGER.Label.SHOW_HTTP_DOWNLOAD_INFO)
                .logI(HlsP2PLogger.insertLocation("com.google.android.exoplayer2.ext.okhttp.OkHttpHolder.Emit:249",
                HlsP2PLogger.insertLocation("com.google.android.exoplayer2.ext.okhttp.OkHttpHolder.Emit:249",
                new Object[]{metrics.toString()})));
    }

    /* ------------------------------------------------------------------ */
    /*  Metrics collection — EventListener for OkHttp                      */
    /* ------------------------------------------------------------------ */

    /**
     * {@link EventListener} that records timestamps for every phase of an HTTP
     * exchange and publishes a {@link RequestMetrics} snapshot when the call ends.
     * <p>
     * Per-connection metrics are cached in a static {@code ConcurrentHashMap}
     * keyed by {@code "host:port"} and reused for calls that hit the connection pool.
     */
    public static final class MetricsEventListener extends EventListener {

        /* Cached per-connection metrics from the first call that created the
           socket, so subsequent pooled calls still expose real IP / DNS / TCP / SSL. */
        public static final Map<String, CachedConnection> cachedConnections = new ConcurrentHashMap<>();

        /**
         * Immutable snapshot shared across threads. A later successful new connection to the same
         * host:port replaces it, and nothing removes entries.
         */
        public static final class CachedConnection {
            public final String ipAddress;
            public final long dnsTime;
            public final long tcpTime;
            public final long sslTime;

            public CachedConnection(String ip, long dns, long tcp, long ssl) {
                this.ipAddress = ip;
                this.dnsTime = dns;
                this.tcpTime = tcp;
                this.sslTime = ssl;
            }
        }

        /* Key: "host:port" for connection cache lookup */
        public String cacheKey = "";

        // ---- start/end timestamps for each phase (nanoseconds) ----
        public long callStartNanos;
        /**
         * Zero means the event was not seen, and elapsedMs treats 0 as missing.
         */
        public long dnsStartNanos, dnsEndNanos;
        public long connectStartNanos, connectEndNanos;
        public long secureConnectStartNanos, secureConnectEndNanos;
        public long requestHeadersStartNanos, requestHeadersEndNanos;
        public long requestBodyStartNanos, requestBodyEndNanos;
        public long responseHeadersEndNanos;
        public long responseBodyStartNanos, responseBodyEndNanos;
        public long callEndNanos;
        public long requestBytes;
        /**
         * Set by both requestHeadersEnd and requestBodyEnd. It ends at whichever ran last, so TTFB
         * starts after the body when one is sent.
         */
        public long requestEndNanos;

        // ---- collected metadata ----
        public int statusCode;
        public String url = "";
        public String ipAddress = "unknown";
        public String resolvedAddresses = "";
        public String protocolName = "unknown";
        /**
         * Set in connectStart and never cleared. Any connect attempt in the call, even a failed
         * one, marks the call as not reused.
         */
        public boolean newConnection;   // true if a new TCP connection was made
        public long responseBytes;
        @Nullable public Throwable failure;
        /**
         * callEnd, callFailed and canceled all route to finish. This flag makes the first of them
         * the only one that emits.
         */
        public boolean finished;        // guard against double-emit

        /**
         * Instances come only from the factory set in getClient.
         */
        private MetricsEventListener() {}

        @Override
        public void callStart(Call call) {
            callStartNanos = nowNanos();
            Request req = call.request();
            url = req.url().toString();
            cacheKey = req.url().host() + ":" + req.url().port();
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            dnsStartNanos = nowNanos();
        }

        @Override
        public void dnsEnd(Call call, String domainName,
                           List<InetAddress> inetAddressList) {
            // Several addresses are joined comma-separated in list order.
            dnsEndNanos = nowNanos();
            StringBuilder sb = new StringBuilder();
            for (InetAddress addr : inetAddressList) {
                if (sb.length() > 0) sb.append(',');
                sb.append(addr.getHostAddress());
            }
            resolvedAddresses = sb.toString();
        }

        @Override
        public void connectStart(Call call,
                                 InetSocketAddress inetSocketAddress,
                                 Proxy proxy) {
            newConnection = true;
            connectStartNanos = nowNanos();
        }

        @Override
        public void secureConnectStart(Call call) {
            secureConnectStartNanos = nowNanos();
        }

        @Override
        public void secureConnectEnd(Call call, @Nullable Handshake handshake) {
            secureConnectEndNanos = nowNanos();
        }

        @Override
        public void connectEnd(Call call,
                               InetSocketAddress inetSocketAddress,
                               Proxy proxy,
                               @Nullable Protocol protocol) {
            connectEndNanos = nowNanos();
        }

        @Override
        public void connectFailed(Call call,
                                  InetSocketAddress inetSocketAddress,
                                  Proxy proxy,
                                  @Nullable Protocol protocol,
                                  IOException ioe) {
            // A failed attempt still closes the TCP window. A retry's connectStart and connectEnd
            // overwrite both ends.
            connectEndNanos = nowNanos();
        }

        @Override
        public void requestHeadersStart(Call call) {
            requestHeadersStartNanos = nowNanos();
        }

        @Override
        public void requestHeadersEnd(Call call, Request request) {
            requestHeadersEndNanos = nowNanos();
            requestEndNanos = nowNanos();
        }

        @Override
        public void requestBodyStart(Call call) {
            requestBodyStartNanos = nowNanos();
        }

        @Override
        public void requestBodyEnd(Call call, long bytesWritten) {
            requestBodyEndNanos = nowNanos();
            requestBytes = bytesWritten;
            // This replaces the header-end time, so TTFB counts from the last byte written.
            requestEndNanos = nowNanos();
        }

        @Override
        public void responseHeadersEnd(Call call, Response response) {
            responseHeadersEndNanos = nowNanos();
            statusCode = response.code();
            // Uses Protocol's string form, for example "http/1.1" or "h2".
            protocolName = String.valueOf(response.protocol());
        }

        @Override
        public void responseBodyStart(Call call) {
            responseBodyStartNanos = nowNanos();
        }

        @Override
        public void responseBodyEnd(Call call, long bytesRead) {
            responseBodyEndNanos = nowNanos();
            responseBytes = bytesRead;
        }

        @Override
        public synchronized void callEnd(Call call) {
            callEndNanos = nowNanos();
            finish(null);
        }

        @Override
        public synchronized void callFailed(Call call, IOException ioe) {
            callEndNanos = nowNanos();
            finish(ioe);
        }

        @Override
        public synchronized void canceled(Call call) {
            callEndNanos = nowNanos();
            // Emits with no error. Because finish runs only once, a callFailed arriving after this
            // is not recorded.
            finish(null);
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            // Record the remote IP of the connection's socket.
            try {
                // Runs for pooled connections too. Catching Throwable keeps a failing socket query
                // from disturbing the call, and the previous IP stays.
                InetAddress addr = connection.socket().getInetAddress();
                if (addr != null) {
                    ipAddress = addr.getHostAddress();
                }
            } catch (Throwable ignored) {
                // Keep the previous IP value.
            }
        }

        // ---- finish ----

        /**
         * Build the {@link RequestMetrics} snapshot and publish it, at most once per call.
         *
         * <p>DNS, TCP and SSL durations and the remote IP are stored in
         * {@link #cachedConnections} (keyed by {@code "host:port"}) when a new
         * connection was opened without failure, and restored for calls that
         * reuse a pooled connection ({@code newConnection == false}).
         */
        public final synchronized void finish(@Nullable Throwable err) {
            if (finished) return;
            finished = true;
            if (err != null) failure = err;

            // If no request bytes were written, TTFB is measured from call start. Without response
            // headers it is still NO_VALUE.
            long end = requestEndNanos != 0 ? requestEndNanos : callStartNanos;

            long dns = elapsedMs(dnsStartNanos, dnsEndNanos);
            long tcp = elapsedMs(connectStartNanos, connectEndNanos);
            long ssl = elapsedMs(secureConnectStartNanos, secureConnectEndNanos);

            if (newConnection) {
                // A new connection was opened — cache its IP and timing
                // so pooled calls can reuse it.
                if (failure == null) {
                    // Only a new connection in a call without failure writes the cache. A failed
                    // call leaves the older entry in place.
                    cachedConnections.put(cacheKey,
                            new CachedConnection(ipAddress, dns, tcp, ssl));
                }
            } else {
                // Pooled connection — restore IP and connection timing
                // from cache if available, otherwise keep the measured values.
                CachedConnection cached = cachedConnections.get(cacheKey);
                // A pooled call fires no DNS or connect events, so its own values are NO_VALUE.
                // The cached values describe the call that opened the connection, not this one.
                if (cached != null) {
                    if (cached.ipAddress != null) ipAddress = cached.ipAddress;
                    dns = cached.dnsTime;
                    tcp = cached.tcpTime;
                    ssl = cached.sslTime;
                }
            }

            // Example: request written at 100 ms and response headers at 350 ms gives a TTFB of
            // 250.
            long ttfb = elapsedMs(end, responseHeadersEndNanos);

            // Body time starts at the end of the response headers, so it includes any wait before
            // the body is read. It falls back to the body start only when no headers were seen.
            long head = responseHeadersEndNanos != 0 ? responseHeadersEndNanos : responseBodyStartNanos;
            long body = elapsedMs(head, responseBodyEndNanos);

            publishMetrics(new RequestMetrics(
                    url,
                    statusCode,
                    ipAddress,
                    resolvedAddresses,
                    dns,
                    tcp,
                    ssl,
                    ttfb,
                    body,
                    elapsedMs(requestHeadersStartNanos, requestHeadersEndNanos),
                    elapsedMs(requestBodyStartNanos, requestBodyEndNanos),
                    elapsedMs(callStartNanos, callEndNanos),
                    responseBytes,
                    requestBytes,
                    !newConnection,   // connection reused?
                    protocolName,
                    failure
            ));
        }

        /* --- helpers --- */

        public static long nowNanos() {
            // Monotonic, so only differences between readings mean anything.
            return System.nanoTime();
        }

        /**
         * Returns duration in milliseconds, or {@code NO_VALUE} if either timestamp
         * is 0 or the duration is negative.
         */
        public static long elapsedMs(long from, long to) {
            // Integer division truncates, so 1,999,999 ns becomes 1 ms. A negative span, such as a
            // start overwritten by a retry after its end, gives NO_VALUE.
            if (from == 0 || to == 0) return NO_VALUE;
            long ms = (to - from) / 1_000_000L;
            return ms >= 0 ? ms : NO_VALUE;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  URL-to-metrics cache + publishing                                   */
    /* ------------------------------------------------------------------ */

    /** Publish a completed {@link RequestMetrics} snapshot: cache, notify, and log. */
    public static void publishMetrics(RequestMetrics metrics) {
        emitMetrics(metrics);
    }

    /** Store metrics in the LRU cache, keyed by both full URL and query-stripped URL. */
    public static void cacheMetrics(RequestMetrics metrics) {
        if (metrics.url == null) return;
        // Locking the map keeps both puts together. Each key takes its own slot toward the 120
        // limit, though both point to the same object.
        synchronized (metricsCache) {
            metricsCache.put(metrics.url, metrics);
            String stripped = stripQuery(metrics.url);
            // A URL without a query takes only one slot.
            if (!stripped.equals(metrics.url)) {
                metricsCache.put(stripped, metrics);
            }
        }
    }

    /** Strip the query-string portion ({@code ?…}) from a URL, if present. */
    public static String stripQuery(String url) {
        int q = url.indexOf('?');
        return q >= 0 ? url.substring(0, q) : url;
    }
}
