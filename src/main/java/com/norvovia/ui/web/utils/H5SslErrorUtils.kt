package com.norvovia.ui.web.utils

import android.net.Uri
import com.norvovia.uploadtool.LogUploadInfoUtils
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * H5SslErrorUtils
 *
 * Collects diagnostic data for WebView SSL errors and uploads it:
 * - the page URL and the addresses its host resolves to via system DNS, AliDNS DoH and doh.pub DoH
 * - SslError.url and the addresses its host resolves to via the same three resolvers
 * - SslError.primaryError
 */
object H5SslErrorUtils {

    const val logTag = "H5SslErrorUtils ==>"

    const val maxBodySize = 65536L // 64 KiB
    private const val callTimeoutSeconds = 8

    /**
     * Client used by the DoH resolvers; responses are size-checked by [DnsResponseInterceptor].
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .addInterceptor(DnsResponseInterceptor())
            .callTimeout(callTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /** AliDNS DoH resolver. */
    val aliDns: DnsOverHttps by lazy { buildAliDns() }

    /** doh.pub DoH resolver. */
    val dohPubDns: DnsOverHttps by lazy { buildDohPubDns() }

    private fun buildAliDns(): DnsOverHttps {
        val bootstrap = arrayOf(
            InetAddress.getByAddress(byteArrayOf(223.toByte(), 5, 5, 5)),       // 223.5.5.5
            InetAddress.getByAddress(byteArrayOf(223.toByte(), 6, 6, 6))        // 223.6.6.6
        )
        return DnsOverHttps.Builder()
            .client(httpClient)
            .url("https://dns.alidns.com/dns-query".toHttpUrl())
            .bootstrapDnsHosts(*bootstrap) // reach the DoH host without a prior DNS lookup
            .includeIPv6(true)
            .post(true)
            .build()
    }

    private fun buildDohPubDns(): DnsOverHttps {
        return DnsOverHttps.Builder()
            .client(httpClient)
            .url("https://doh.pub/dns-query".toHttpUrl())
            .includeIPv6(true)
            .post(true)
            .build()
    }

    /** Returns the lower-cased host of an http/https URL, or null if missing, blank or longer than 253 chars. */
    private fun normalizeHost(url: String?): String? = runCatching {
        val u = url?.let(Uri::parse) ?: return null
        val scheme = u.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        val host = u.host?.lowercase()?.takeIf { it.isNotBlank() }
        if (host != null && host.length <= 253) host else null
    }.getOrNull()

    /** Resolves the host of [url] with the given resolver on the IO dispatcher. */
    suspend fun lookupHostAddresses(url: String?, resolver: () -> Dns): List<String>? =
        withContext(Dispatchers.IO) {
            resolveAddresses(normalizeHost(url), resolver)
        }

    /** Distinct textual addresses (at most 16); empty for no host, null if the lookup fails. */
    private fun resolveAddresses(host: String?, resolver: () -> Dns): List<String>? {
        if (host.isNullOrEmpty()) return emptyList()
        return runCatching {
            resolver().lookup(host)
                .asSequence()
                .map { it.hostAddress }   // v4/v6 text
                .distinct()
                .take(16)
                .toList()
        }.getOrNull()
    }

    suspend fun uploadSslErrorLog(pageUrl: String?, sslUrl: String?, primaryError: Int?): String =
        withContext(Dispatchers.IO) {
            val result = StringBuilder()
            // Page URL resolved via system DNS, AliDNS and doh.pub
            result.append("$pageUrl").let {
                it.append("\nSystem:\n{${lookupHostAddresses(pageUrl) { Dns.SYSTEM }}}")
                it.append("${lookupHostAddresses(pageUrl) { aliDns }}}")
                it.append("${lookupHostAddresses(pageUrl) { dohPubDns }}}")
                result.append("\n")
            }
            // SslError.url resolved via the same resolvers
            val sslBlock = StringBuilder().apply {
                append("\nSslError.url\uff1a\n$sslUrl")
                append("\nSystem={${lookupHostAddresses(sslUrl) { Dns.SYSTEM }}}")
                append("${lookupHostAddresses(sslUrl) { aliDns }}}")
                append("${lookupHostAddresses(sslUrl) { dohPubDns }}}")
                append("\nSslError.primaryError\uff1a$primaryError")
            }.toString()
            result.append(sslBlock)
            val logStr = result.toString()
            LogUploadInfoUtils.uploadInfo(7410, logStr)
            logStr
        }

    /**
     * Limits DoH response bodies to [maxBodySize]; larger or unreadable responses are
     * replaced with an empty 502 response so the resolver treats them as failures.
     */
    private class DnsResponseInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            val resp = chain.proceed(req)
            val ok = runCatching {
                // Declared Content-Length first, then the actual size of a bounded peek
                val declared = resp.body?.contentLength() ?: 0L
                if (declared <= maxBodySize) {
                    resp.peekBody(maxBodySize + 1).use { body ->
                        body.contentLength() <= maxBodySize
                    }
                } else {
                    false
                }
            }.getOrDefault(false)

            if (ok) return resp

            runCatching { resp.close() }

            return resp.newBuilder()
                .code(502)
                .message("DNS response invalid or too large")
                .body(ByteArray(0).toResponseBody(null))
                .build()
        }
    }

}
