/*
 * Turns any HTTP response whose body is over WebViewIpsLogUtils.MAX_BODY_BYTES, or whose size
 * can't be checked, into an empty 502 response. Smaller responses pass through unchanged.
 */
package com.norvovia.ui.web

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class ResponseSizeCheckInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val ok = try {
            // A null body counts as 0 bytes. An unknown length (-1) passes this check and is
            // measured by the peek below.
            val cl = response.body?.contentLength() ?: 0L
            if (cl > WebViewIpsLogUtils.MAX_BODY_BYTES) {
                false
            } else {
                // peekBody reads at most MAX_BODY_BYTES + 1 bytes (65537) without consuming the
                // real body. A longer body therefore peeks as 65537 bytes and is rejected.
                response.peekBody(WebViewIpsLogUtils.MAX_BODY_BYTES + 1).use { peek ->
                    peek.contentLength() <= WebViewIpsLogUtils.MAX_BODY_BYTES
                }
            }
        } catch (throwable: Throwable) { false }
        if (!ok) {
            try { response.close() } catch (throwable: Throwable) {}
            return response.newBuilder()
                .code(502)
                .message("DNS response invalid or too large")
                .body(ByteArray(0).toResponseBody(null))
                .build()
        }
        return response
    }
}
