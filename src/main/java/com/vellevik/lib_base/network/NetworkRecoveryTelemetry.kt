/*
 * Turns DNS recovery, SSL fallback and direct-connect fallback outcomes into flat string maps and
 * reports them as Umeng events through MobclickAgent. Until markUmengReady runs, accepted events
 * wait in a queue capped at 50, oldest dropped first. The first markUmengReady call flushes that
 * queue and then starts a single client IP lookup whose result is added to later sends, so flushed
 * events carry no client_ip. Any repeat of the same event key within five minutes is dropped
 * before queueing. onDnsResolved records per-host DNS snapshots that the fallback reports later
 * read back.
 */
package com.vellevik.lib_base.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.umeng.analytics.MobclickAgent
import com.vellevik.lib_base.base.AppContextHolder
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Extracts a valid IP from an "IP: x.x.x.x" response, else returns the trimmed response sample. */
internal fun clientIpValueFromIpip(response: String): String? {
    // Input is capped at 512 characters; blank input gives null, which fetchClientIp treats as
    // "keep clientIp unchanged".
    val sample = response.trim().take(512).takeIf { it.isNotEmpty() } ?: return null
    val extracted =
        Regex("IP[：:]\\s*([0-9A-Fa-f:.]+)", RegexOption.IGNORE_CASE)
            .find(sample)
            ?.groupValues
            ?.getOrNull(1)
            ?.takeIf { it.isNotEmpty() }
    if (extracted != null && runCatching { InetAddress.getByName(extracted) }.isSuccess) {
        return extracted
    }
    return sample
}

internal object NetworkRecoveryTelemetry : NetworkRecoveryReporter {

    private const val TAG = "NetworkRecovery"
    private const val EVENT_DNS_ABNORMAL = "networkDnsAbnormal"
    private const val EVENT_SSL_FALLBACK = "networkSslFallback"
    private const val EVENT_DIRECT_CONNECT_FALLBACK = "networkDirectConnectFallback"
    private const val EVENT_RECOVERY_SUCCESS = "networkRecoverySuccess"
    private const val EVENT_RECOVERY_FAILED = "networkRecoveryFailed"
    /**
     * 300000 ms: a key accepted at t=0 is suppressed until t reaches 300000.
     */
    private const val DEDUPLICATION_WINDOW_MS = 5 * 60 * 1000L
    /**
     * Checked only by validDnsSnapshot; onDnsRecovery reads dnsSnapshots directly without this age
     * check.
     */
    private const val DNS_SNAPSHOT_TTL_MS = 10 * 60 * 1000L
    private const val MAX_PENDING_EVENTS = 50
    private const val MAX_DEDUPLICATION_KEYS = 200
    private const val MAX_DNS_SNAPSHOTS = 100
    private const val CLIENT_IP_URL = "https://myip.ipip.net/"
    private const val CLIENT_IP_TIMEOUT_SECONDS = 6L
    private const val MAX_VALUE_LENGTH = 220

    /**
     * Guards the queue, the umengReady switch, the dedup check-and-set and snapshot eviction; the
     * concurrent maps are also read outside it.
     */
    private val lock = Any()
    private val pendingEvents = ArrayDeque<PendingEvent>()
    /**
     * Maps "eventName|dedupKey" to the wall-clock ms of the last accepted submission.
     */
    private val lastReportedAt = ConcurrentHashMap<String, Long>()
    private val dnsSnapshots = ConcurrentHashMap<String, DnsSnapshot>()
    /**
     * Flipped once by compareAndSet, so at most one client IP lookup is started per process.
     */
    private val clientIpLookupStarted = AtomicBoolean(false)

    /**
     * Written on the OkHttp callback thread and read in sendSafely on the reporting thread.
     */
    @Volatile
    private var clientIp: String? = null

    @Volatile
    private var umengReady = false

    /**
     * Built on first use by fetchClientIp; with redirects off, a 3xx reply fails isSuccessful and
     * sets no IP.
     */
    private val clientIpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(CLIENT_IP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(CLIENT_IP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(CLIENT_IP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(CLIENT_IP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(false)
            .build()
    }

    /**
     * The queue is drained under the lock but sent outside it, so MobclickAgent is never called
     * while the lock is held. A second call drains nothing and does not start another lookup.
     */
    fun markUmengReady() {
        val events = synchronized(lock) {
            if (umengReady) return@synchronized emptyList()
            umengReady = true
            buildList {
                while (pendingEvents.isNotEmpty()) {
                    add(pendingEvents.removeFirst())
                }
            }
        }
        events.forEach { sendSafely(it) }
        if (clientIpLookupStarted.compareAndSet(false, true)) {
            fetchClientIp()
        }
    }

    /**
     * Keeps at most four distinct address strings and replaces any earlier snapshot for the same
     * host.
     */
    override fun onDnsResolved(
        hostname: String,
        source: String,
        addresses: List<InetAddress>,
        failureDetail: String?
    ) {
        val addressList = addresses.mapNotNull { it.hostAddress }.distinct().take(4)
        val snapshot = DnsSnapshot(
            source = source,
            addresses = addressList,
            timestampMs = System.currentTimeMillis()
        )
        synchronized(lock) {
            dnsSnapshots[hostname] = snapshot
            // Adding the 101st host evicts the entry with the oldest timestamp; remove(key, value)
            // skips it if another thread replaced that entry.
            if (dnsSnapshots.size > MAX_DNS_SNAPSHOTS) {
                dnsSnapshots.entries
                    .minByOrNull { it.value.timestampMs }
                    ?.let { dnsSnapshots.remove(it.key, it.value) }
            }
        }
    }

    /**
     * Produces two events, a DNS-specific one and a generic recovery one; failure_reason reflects
     * only the first recorded failure.
     */
    override fun onDnsRecovery(event: DnsRecoveryEvent) {
        val network = currentNetworkContext()
        val resultName = if (event.recovered) "success" else "failed"
        val firstFailure = event.failures.firstOrNull()
        val errorData = firstFailure?.exception
        val failureReason = classifyFailure(errorData)
        val parameters = linkedMapOf(
            "request" to (event.request ?: ""),
            "host" to event.hostname,
            "network_type" to network.type,
            "carrier" to network.carrier,
            "final_source" to event.finalSource,
            "server_ips" to event.addresses.joinToString(",") { it.hostAddress.orEmpty() },
            "failed_sources" to event.failures.joinToString(",") { it.source },
            "failure_reason" to failureReason,
            "recovery_result" to resultName,
            "duration_ms" to event.durationMs.toString()
        )
        submit(
            name = EVENT_DNS_ABNORMAL,
            parameters = parameters,
            dedupKey = listOf(
                "dns",
                event.hostname,
                event.finalSource,
                failureReason,
                resultName
            ).joinToString("|")
        )
        submitRecoveryEvent(
            stage = "dns",
            request = event.request,
            host = event.hostname,
            strategy = event.finalSource,
            originalError = failureReason,
            recovered = event.recovered,
            resultDetail = if (event.recovered) "resolved" else "all_resolvers_failed",
            durationMs = event.durationMs,
            dns = dnsSnapshots[event.hostname]
        )
    }

    override fun onSslFallback(event: SslFallbackEvent) {
        val dns = validDnsSnapshot(event.host)
        val network = currentNetworkContext()
        val originalError = classifyFailure(event.originalFailure)
        // A response wins over a fallback failure: a 200 reply gives "http_200", reported as
        // "http_200;350ms" for a 350 ms attempt.
        val resultDetail = when {
            event.response != null -> "http_${event.response.code}"
            event.fallbackFailure != null -> classifyFailure(event.fallbackFailure)
            else -> "unknown"
        }
        val parameters = linkedMapOf(
            "host" to event.host,
            "request" to "${event.method} ${event.path}",
            "network_type" to network.type,
            "server_route" to routeDescription(dns),
            "original_error" to originalError,
            "failure_detail" to sanitize(event.originalFailure.message),
            "fallback_result" to if (event.recovered) "success" else "failed",
            "result_detail" to "$resultDetail;${event.durationMs}ms"
        )
        submit(
            name = EVENT_SSL_FALLBACK,
            parameters = parameters,
            dedupKey = listOf(
                "ssl",
                event.host,
                originalError,
                event.recovered.toString()
            ).joinToString("|")
        )
        submitRecoveryEvent(
            stage = "ssl",
            request = "${event.method} ${event.path}",
            host = event.host,
            strategy = "ssl_fallback",
            originalError = originalError,
            recovered = event.recovered,
            resultDetail = resultDetail,
            durationMs = event.durationMs,
            dns = dns
        )
    }

    override fun onDirectConnectFallback(event: DirectConnectFallbackEvent) {
        val primaryUrl = event.primaryUrl.toHttpUrlOrNull()
        val fallbackUrl = event.fallbackUrl.toHttpUrlOrNull()
        // An unparseable primary URL gives empty host and request fields and no DNS snapshot.
        val dns = primaryUrl?.host?.let(::validDnsSnapshot)
        val originalError = classifyFailure(event.originalFailure)
        val resultDetail = when {
            event.fallbackFailure != null -> classifyFailure(event.fallbackFailure)
            else -> "completed"
        }
        val parameters = linkedMapOf(
            "request" to primaryUrl?.let { "POST ${it.encodedPath}" }.orEmpty(),
            "host" to primaryUrl?.host.orEmpty(),
            "fallback_host" to fallbackUrl?.host.orEmpty(),
            "original_error" to originalError,
            "result" to if (event.recovered) "success" else "failed",
            "network_type" to currentNetworkContext().type,
            "server_ips" to addressesDescription(dns),
            "dns_source" to (dns?.source ?: "unknown"),
            "result_detail" to "$resultDetail;${event.durationMs}ms"
        )
        // A null host joins as the text "null", so unparseable URLs still share one dedup key.
        submit(
            name = EVENT_DIRECT_CONNECT_FALLBACK,
            parameters = parameters,
            dedupKey = listOf(
                "direct_connect",
                primaryUrl?.host,
                fallbackUrl?.host,
                originalError,
                event.recovered.toString()
            ).joinToString("|")
        )
    }

    /**
     * The event name depends on recovered, so a success and a failure for the same host are
     * counted and deduplicated separately.
     */
    private fun submitRecoveryEvent(
        stage: String,
        request: String?,
        host: String,
        strategy: String,
        originalError: String,
        recovered: Boolean,
        resultDetail: String,
        durationMs: Long,
        dns: DnsSnapshot?
    ) {
        val network = currentNetworkContext()
        val resultName = if (recovered) "success" else "failed"
        val parameters = linkedMapOf(
            "stage" to stage,
            "request" to (request ?: ""),
            "host" to host,
            "strategy" to strategy,
            "original_error" to originalError,
            "result" to resultName,
            "network_type" to network.type,
            "server_ips" to addressesDescription(dns),
            "dns_source" to (dns?.source ?: "unknown"),
            "result_detail" to "$resultDetail;${durationMs}ms"
        )
        submit(
            name = if (recovered) EVENT_RECOVERY_SUCCESS else EVENT_RECOVERY_FAILED,
            parameters = parameters,
            dedupKey = listOf(
                "recovery",
                stage,
                host,
                strategy,
                originalError,
                recovered.toString()
            ).joinToString("|")
        )
    }

    /**
     * Everything runs inside runCatching, so any error drops the event silently. The dedup
     * timestamp is stored before queueing, so an event later pushed out of a full queue still
     * suppresses repeats for five minutes.
     */
    private fun submit(name: String, parameters: Map<String, String>, dedupKey: String) {
        runCatching {
            val now = System.currentTimeMillis()
            val deduplicationKey = "$name|$dedupKey"
            val shouldSubmit = synchronized(lock) {
                val previous = lastReportedAt[deduplicationKey]
                if (previous != null && now - previous < DEDUPLICATION_WINDOW_MS) {
                    false
                } else {
                    lastReportedAt[deduplicationKey] = now
                    // Past 200 keys, the key with the oldest timestamp is evicted, one per
                    // accepted event.
                    if (lastReportedAt.size > MAX_DEDUPLICATION_KEYS) {
                        lastReportedAt.entries
                            .minByOrNull { it.value }
                            ?.let { lastReportedAt.remove(it.key, it.value) }
                    }
                    true
                }
            }
            if (!shouldSubmit) return

            // Values are sanitized once here, so queued events are stored already normalized.
            val normalizedParameters = parameters.mapValues { sanitize(it.value) }
            val event = PendingEvent(
                name = name,
                parameters = normalizedParameters
            )
            val sendNow = synchronized(lock) {
                if (umengReady) {
                    true
                } else {
                    // Keeps the queue at 50 or fewer: the 51st event removes the oldest before
                    // being added.
                    while (pendingEvents.size >= MAX_PENDING_EVENTS) {
                        pendingEvents.removeFirst()
                    }
                    pendingEvents.addLast(event)
                    false
                }
            }
            if (sendNow) {
                sendSafely(event)
            }
        }
    }

    /**
     * Copies the parameters so client_ip is added per send without changing the queued event;
     * errors from the analytics call are swallowed.
     */
    private fun sendSafely(event: PendingEvent) {
        runCatching {
            val eventParameters = event.parameters.toMutableMap()
            clientIp?.let {
                eventParameters["client_ip"] = it
                eventParameters["client_ip_type"] = "ipip"
            }
            MobclickAgent.onEvent(AppContextHolder.getApplication(), event.name, HashMap(eventParameters))
        }
    }

    /**
     * The age limit is inclusive, so exactly 600000 ms still counts as fresh; a stale entry is
     * removed only if it was not replaced in the meantime.
     */
    private fun validDnsSnapshot(host: String): DnsSnapshot? {
        val snapshot = dnsSnapshots[host] ?: return null
        val valid = System.currentTimeMillis() - snapshot.timestampMs <= DNS_SNAPSHOT_TTL_MS
        if (!valid) {
            dnsSnapshots.remove(host, snapshot)
            return null
        }
        return snapshot
    }

    /**
     * Any exception while reading system services gives "unknown" for both fields.
     */
    private fun currentNetworkContext(): NetworkContext {
        return runCatching {
            val application = AppContextHolder.getApplication()
            NetworkContext(
                type = networkType(application),
                carrier = carrierName(application)
            )
        }.getOrElse {
            NetworkContext(type = "unknown", carrier = "unknown")
        }
    }

    /**
     * Order matters: VPN is tested first, so a VPN over Wi-Fi reports "vpn". Null capabilities
     * report "offline".
     */
    private fun networkType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "unknown"
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return "offline"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    private fun carrierName(context: Context): String {
        return runCatching {
            // A blank operator name or any thrown exception both give "unknown".
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            telephonyManager?.networkOperatorName?.takeIf { it.isNotBlank() } ?: "unknown"
        }.getOrDefault("unknown")
    }

    /**
     * Certificate causes are searched through the whole cause chain, expired before untrusted,
     * while the other checks look only at the top exception. Otherwise the simple class name is
     * used, lowercased, with every non-alphanumeric character replaced by an underscore. For
     * example, EOFException gives "eofexception", and an anonymous class with an empty name gives
     * "other".
     */
    private fun classifyFailure(throwable: Throwable?): String {
        if (throwable == null) return "unknown"
        val causes = generateSequence(throwable) { it.cause }.toList()
        return when {
            throwable is SSLPeerUnverifiedException -> "hostname_mismatch"
            causes.any { it is CertificateExpiredException } -> "certificate_expired"
            causes.any { it is CertPathValidatorException } -> "certificate_untrusted"
            throwable is SSLHandshakeException -> "handshake_failed"
            throwable is UnknownHostException -> "unknown_host"
            throwable is SocketTimeoutException -> "timeout"
            throwable is ConnectException -> "connection_failed"
            else -> throwable.javaClass.simpleName
                .ifEmpty { "other" }
                .replace(Regex("[^A-Za-z0-9_]"), "_")
                .lowercase(Locale.ROOT)
        }
    }

    /**
     * Example: "a\r\n\tb" becomes "a b"; null or empty input becomes "unknown"; the result is cut
     * to 220 characters.
     */
    private fun sanitize(value: String?): String {
        return value
            .orEmpty()
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .replace(Regex("\\s{2,}"), " ")
            .take(MAX_VALUE_LENGTH)
            .ifEmpty { "unknown" }
    }

    /**
     * A null snapshot or an empty address list both give "unknown".
     */
    private fun addressesDescription(dns: DnsSnapshot?): String {
        return dns?.addresses?.joinToString(",")?.ifEmpty { null } ?: "unknown"
    }

    /**
     * Produces "source:ip1,ip2"; an empty address list leaves just "source:".
     */
    private fun routeDescription(dns: DnsSnapshot?): String {
        if (dns == null) return "unknown"
        return "${dns.source}:${dns.addresses.joinToString(",")}"
    }

    /**
     * Runs asynchronously and reads only the first line of the body; on any failure clientIp stays
     * as it was, so events simply omit client_ip.
     */
    private fun fetchClientIp() {
        val request = Request.Builder()
            .url(NetworkHostSetting.url(CLIENT_IP_URL))
            .get()
            .build()
        runCatching {
            clientIpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // 获取客户端 IP 失败时直接忽略。
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // The early returns exit onResponse from inside this inline lambda, and
                        // use still closes the response.
                        response.use { value ->
                            if (!value.isSuccessful) return
                            val body = value.body ?: return
                            val ip = body.charStream()?.buffered()
                                ?.use { clientIpValueFromIpip(it.readLine() ?: "") }
                            if (ip != null) {
                                clientIp = ip
                            }
                        }
                    } catch (ignored: Exception) {
                        // 客户端 IP 为可选字段，解析异常时忽略。
                    }
                }
            })
        }
    }

    /**
     * timestampMs is wall-clock time from currentTimeMillis, compared against DNS_SNAPSHOT_TTL_MS.
     */
    data class DnsSnapshot(val source: String, val addresses: List<String>, val timestampMs: Long)

    data class NetworkContext(val type: String, val carrier: String)

    data class PendingEvent(val name: String, val parameters: Map<String, String>)
}
