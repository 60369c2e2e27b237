/*
 * Reports a switch from a failed primary URL to a fallback URL.
 */
package com.vellevik.lib_base.network

data class DirectConnectFallbackEvent(
    val primaryUrl: String,
    val fallbackUrl: String,
    val originalFailure: Throwable,
    val fallbackFailure: Throwable?,
    val durationMs: Long,
) {
    /**
     * True only when fallbackFailure is null.
     */
    val recovered: Boolean
        get() = fallbackFailure == null
}
