/*
 * Logs which IP addresses a WebView URL's host resolves to. logIps filters the URL and queues a
 * request without blocking. One IO coroutine, started when the object is first used, takes
 * requests in order and resolves each host in parallel through the system resolver and two
 * DNS-over-HTTPS resolvers. It then writes a single line to that request's log. Whether logging is
 * still wanted is checked again at each stage, so a closed or collected log stops the work early.
 */
package com.norvovia.ui.web

import android.net.Uri
import com.norvovia.utils.LogFileOutputUtils
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object WebViewIpsLogUtils {
    private val IGNORED_EXTENSIONS = setOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    )
    /**
     * 64 KiB = 65536 bytes; ResponseSizeCheckInterceptor also uses this limit for DNS-over-HTTPS
     * responses.
     */
    const val MAX_BODY_BYTES = 64L * 1024
    private const val MAX_IPS_PER_HOST = 16

    /**
     * An answer holds either resolved addresses or an error. formatAnswer shows the error in place
     * of the list when one is set.
     */
    data class Answer(val name: String, val ipList: List<String> = emptyList(), val error: String? = null)

    data class Request(
        val tag: String,
        val url: String,
        val host: String,
        val port: Int,
        val log: WeakReference<Lazy<LogFileOutputUtils>>
    )

    /**
     * Each resolver and the shared client are built only on first use, inside the consumer
     * coroutine.
     */
    private val alidnsResolver by lazy { createAlidnsResolver() }
    private val dohPubResolver by lazy { createDohPubResolver() }

    /**
     * With DROP_OLDEST, trySend never suspends or fails for a full buffer. The oldest pending
     * request is dropped instead, so at most 64 wait at once.
     */
    private val requestChannel = Channel<Request>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    init {
        // A single consumer handles requests one at a time. The scope is never cancelled, so it
        // runs for the life of the process.
        CoroutineScope(Dispatchers.IO).launch {
            for (request in requestChannel) {
                try {
                    if (!request.isLoggingEnabled) continue
                    // coroutineScope returns once all three lookups finish, keeping answers in
                    // resolver order.
                    val answers = coroutineScope {
                        listOf(
                            async { request.lookupAnswer("") { Dns.SYSTEM } },
                            async { request.lookupAnswer("") { alidnsResolver } },
                            async { request.lookupAnswer("") { dohPubResolver } }
                        ).awaitAll()
                    }
                    request.logAnswers(answers)
                } catch (throwable: Throwable) {
                    // Any failure outside the per-resolver handling gives every resolver an error
                    // answer with the exception class name. The line is therefore logged at error
                    // level.
                    val fallback = listOf("", "", "").map { name ->
                        Answer(name = name, error = "" + throwable.javaClass.simpleName + ")")
                    }
                    request.logAnswers(fallback)
                }
            }
        }
    }

    // Queues a lookup of the url's host; only http(s) urls with a usable host and port are accepted.
    fun logIps(url: String?, log: Lazy<LogFileOutputUtils>, tag: String) {
        try {
            if (!isPerfLogEnabled() || url.isNullOrEmpty() || url.length > 8192) return
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") return
            val extension = (uri.lastPathSegment ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (IGNORED_EXTENSIONS.contains(extension)) return
            val host = uri.host?.lowercase(Locale.ROOT)
                ?.takeIf { !it.isBlank() && it.length <= 253 } ?: return
            val port = uri.port.takeIf { it >= 0 } ?: if (scheme == "https") 443 else 80
            if (port in 0 until 65536) {
                requestChannel.trySend(Request(tag, url, host, port, WeakReference(log)))
            }
        } catch (throwable: Throwable) {
            // Logging must never disturb the caller.
        }
    }

    private val Request.isLoggingEnabled: Boolean
        get() {
            return try {
                if (!isPerfLogEnabled()) return false
                val logLazy = log.get() ?: return false
                // A log that was never created counts as enabled. Only an initialized log that is
                // closed stops the work, so this check never forces creation.
                !logLazy.isInitialized() || !logLazy.value.isClosed
            } catch (throwable: Throwable) {
                false
            }
        }

    private fun Request.lookupAnswer(
        domain: String,
        resolverProvider: () -> Dns
    ): Answer {
        return try {
            if (!isLoggingEnabled) return Answer(domain, error = "")
            val resolver = resolverProvider()
            // Checked again because the provider may build the client and resolver lazily first. A
            // log closed in the meantime skips the network lookup.
            if (!isLoggingEnabled) return Answer(domain, error = "")
            val ips = try {
                // distinct runs before take, so up to 16 unique addresses are kept per resolver.
                resolver.lookup(host).asSequence()
                    .map { it.hostAddress }
                    .distinct()
                    .take(MAX_IPS_PER_HOST)
                    .toList()
            } catch (th: Throwable) {
                return Answer(domain, error = "" + th.javaClass.simpleName + ")")
            }
            // An empty result is stored as an error, so it also raises the log level.
            if (ips.isEmpty()) Answer(domain, error = "") else Answer(domain, ips, null)
        } catch (th: Throwable) {
            Answer(domain, error = "" + th.javaClass.simpleName + ")")
        }
    }

    private fun Request.logAnswers(answers: List<Answer>) {
        try {
            if (!isLoggingEnabled) return
            // Reading value creates the log here if it was not yet initialized.
            val log = log.get()?.value ?: return
            if (!isPerfLogEnabled() || log.isClosed) return
            val summary = answers.joinToString("") { ans -> ans.formatAnswer() }
            val message = tag + " WebViewDnsLogUtils url = {" + url + "" + host + ":" + port + "" + summary
            // One failed resolver is enough to log the whole line at error level.
            if (answers.any { it.error != null })
                log.logE(message)
            else
                log.logD(message)
        } catch (throwable: Throwable) {
            // Logging must never disturb the caller.
        }
    }

    private fun createAlidnsResolver(): DnsOverHttps {
        return DnsOverHttps.Builder()
            .client(httpClient)
            .url("https://dns.alidns.com/dns-query".toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByAddress(byteArrayOf()),
                InetAddress.getByAddress(byteArrayOf())
            )
            .includeIPv6(true)
            .post(true)
            .build()
    }

    /**
     * The DNS-over-HTTPS servers' own names are resolved with the system resolver. Retries and
     * redirects are off. callTimeout caps the whole call at 8 seconds, on top of the 5-second
     * phase limits.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .addInterceptor(ResponseSizeCheckInterceptor())
            .callTimeout(8, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    private fun createDohPubResolver(): DnsOverHttps {
        return DnsOverHttps.Builder()
            .client(httpClient)
            .url("https://doh.pub/dns-query".toHttpUrl())
            .includeIPv6(true)
            .post(true)
            .build()
    }

    private fun Answer.formatAnswer(): CharSequence {
        // An error gives "N = {[error]}"; addresses a and b give "N = {[a],[b]}".
        val detail = error?.let { "[$it]" } ?: ipList.joinToString(",") { ipAddress -> "[$ipAddress]" }
        return name + " = {" + detail + "}"
    }

}
