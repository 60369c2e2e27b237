/*
 * Describes one SSL fallback attempt; recovered is true whenever a response exists, whatever its
 * HTTP status, so even a 500 counts as recovered.
 */
package com.vellevik.lib_base.network

import okhttp3.Response

data class SslFallbackEvent(
    val host: String,
    val method: String,
    val path: String,
    val originalFailure: Exception,
    val fallbackFailure: Exception?,
    val response: Response?,
    val durationMs: Long
) {
    val recovered: Boolean
        get() = response != null
}
