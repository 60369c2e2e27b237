/*
 * Bundles request headers and query parameters, which toMap exposes under two fixed keys.
 */
package com.norvovia.flutter.model

data class NativeRequestContext(
    val headers: Map<String, String>,
    val queryParameters: Map<String, Any?>
) {
    fun toMap(): Map<String, Any?> =
        mapOf(
            "headers" to headers,
            "queryParameters" to queryParameters
        )
}
