/*
 * Retries a request on a separate OkHttp client when the normal chain fails its TLS handshake or
 * peer verification for a first-party host. Any other SSLException, or those same errors for other
 * hosts, is rethrown unchanged, and failures that are not SSLExceptions are not caught here. Each
 * fallback attempt, whether it succeeds or fails, is reported with the original error and its
 * duration.
 */
package com.vellevik.lib_base.network

import java.io.IOException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class FirstPartySslFallbackInterceptor(
    private val fallbackClient: OkHttpClient,
    private val isFirstPartyHost: (String) -> Boolean = FirstPartyNetworkPolicy::isFirstPartyHost,
    private val reporter: NetworkRecoveryReporter = NoOpNetworkRecoveryReporter
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return try {
            chain.proceed(request)
        } catch (error: SSLException) {
            // Only handshake and peer-verification failures qualify; other SSLException subtypes
            // are always rethrown.
            val shouldFallback = (error is SSLHandshakeException || error is SSLPeerUnverifiedException) &&
                isFirstPartyHost(request.url.host)

            if (!shouldFallback) {
                throw error
            }

            val startedAt = System.nanoTime()
            try {
                // The same Request runs synchronously on fallbackClient, so that client's
                // settings, not this chain's, govern the retry.
                val fallbackResponse = fallbackClient.newCall(request).execute()
                reportSafely {
                    reporter.onSslFallback(
                        SslFallbackEvent(
                            host = request.url.host,
                            method = request.method,
                            path = request.url.encodedPath,
                            originalFailure = error,
                            fallbackFailure = null,
                            response = fallbackResponse,
                            durationMs = elapsedMs(startedAt)
                        )
                    )
                }
                fallbackResponse
            } catch (fallbackError: Exception) {
                // The caller sees the fallback error, not the original SSL error; the original
                // survives only in this report.
                reportSafely {
                    reporter.onSslFallback(
                        SslFallbackEvent(
                            host = request.url.host,
                            method = request.method,
                            path = request.url.encodedPath,
                            originalFailure = error,
                            fallbackFailure = fallbackError,
                            response = null,
                            durationMs = elapsedMs(startedAt)
                        )
                    )
                }
                throw fallbackError
            }
        }
    }

    private fun elapsedMs(startedAt: Long): Long {
        return (System.nanoTime() - startedAt) / 1_000_000
    }

    /**
     * Reporter exceptions are swallowed, so telemetry never changes the response or the rethrown
     * error.
     */
    private inline fun reportSafely(block: () -> Unit) {
        runCatching { block() }
    }
}
