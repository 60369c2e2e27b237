/*
 * Logs each HTTP exchange through an injectable emitter without changing what the caller sees.
 * intercept wraps qualifying request bodies in CapturingRequestBody and proceeds down the chain.
 * It emits the request event only after the chain returns or throws, so the capture holds whatever
 * was written. Response bodies are replaced by ResponseBodyWrapper over a LoggingSource, so the
 * response event fires as the caller reads or closes the body. One-element BooleanArray flags
 * carry completion state between the wrappers and the companion's logging functions, and emitter
 * exceptions are swallowed.
 */
package com.vellevik.lib_base.logging

import java.io.IOException
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSink
import okio.ForwardingSource
import okio.buffer

/**
 * OkHttp interceptor that reports requests, responses and network failures as application log events.
 *
 * Network failures are rethrown unchanged after a best-effort failure event is recorded. Text request
 * bodies up to 1 MiB and text response bodies up to 256 KiB are captured in memory; other bodies are
 * reported without data.
 */
class AppLogInterceptor(
    private val emit: (String, Map<String, Any?>, Map<String, String>) -> Unit =
        Companion::emitNetworkEvent,
    private val isEnabled: () -> Boolean = Companion::isLoggingEnabled,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // isEnabled is checked first, so when logging is off shouldSkip never runs and no wrapping
        // happens.
        if (!isEnabled() || shouldSkip(request)) return chain.proceed(request)

        val context = AppAnalytics.currentContext()
        val requestId = UUID.randomUUID().toString()
        val startMonotonicNanos = System.nanoTime()
        val requestCapture = CaptureBuffer(REQUEST_BODY_LIMIT_BYTES)
        val originalRequestBody = request.body
        val requestContentType = originalRequestBody?.contentType()?.toString()
        // Only bodies passing all four checks are wrapped. Every other request is sent unchanged
        // and later reported with kind "unsupported" and no data.
        val replayable = originalRequestBody != null &&
            isTextContentType(requestContentType.orEmpty()) &&
            isBlankOrIdentity(request.header("Content-Encoding")) &&
            !originalRequestBody.isOneShot() &&
            !originalRequestBody.isDuplex()
        // This flag starts true when there is no body. Otherwise it starts false and becomes true
        // only when a wrapped writeTo returns normally.
        val requestBodyComplete = booleanArrayOf(originalRequestBody == null)
        val loggedRequest = if (replayable) {
            request.newBuilder()
                .method(
                    request.method,
                    CapturingRequestBody(originalRequestBody!!, requestBodyComplete, requestCapture)
                )
                .build()
        } else {
            request
        }

        return try {
            val response = chain.proceed(loggedRequest)
            // response.request is passed as sentRequest because a later interceptor may have
            // replaced the request or its body. logRequestStart compares the bodies by identity to
            // decide whether the capture belongs to what was sent.
            logRequestStart(
                request,
                replayable,
                loggedRequest,
                originalRequestBody,
                requestBodyComplete,
                requestCapture,
                requestId,
                this,
                context,
                response.request,
            )
            // If the body is null, no response event is ever emitted for this request.
            val responseBody = response.body ?: return response
            val responseCapture = CaptureBuffer(RESPONSE_BODY_LIMIT_BYTES)
            // Non-text or encoded response bodies are still counted for sizeBytes, but their bytes
            // are not kept.
            val captureResponseBody =
                isTextContentType(responseBody.contentType()?.toString().orEmpty()) &&
                    isBlankOrIdentity(response.header("Content-Encoding"))
            val loggingSource = LoggingSource(
                captureResponseBody,
                responseCapture,
                responseBody,
                booleanArrayOf(false),
                requestId,
                response,
                startMonotonicNanos,
                this,
                context,
                responseBody.source(),
            )
            // Nothing is logged for the response yet. The event fires later, when the caller reads
            // the body to the end, hits an error, or closes it.
            response.newBuilder().body(ResponseBodyWrapper(responseBody, loggingSource.buffer())).build()
        } catch (error: IOException) {
            // No response exists here, so sentRequest defaults to the original request.
            logRequestStart(
                request,
                replayable,
                loggedRequest,
                originalRequestBody,
                requestBodyComplete,
                requestCapture,
                requestId,
                this,
                context,
            )
            // This failure event has no status or headers, only the exception class name and the
            // elapsed time.
            emitEvent(
                this,
                context,
                "http.error",
                mapOf(
                    "requestId" to requestId,
                    "error" to error::class.java.name,
                    "durationMs" to elapsedMillis(startMonotonicNanos),
                ),
            )
            throw error
        }
    }

    private class CapturingRequestBody(
        private val delegate: RequestBody,
        private val completeFlag: BooleanArray,
        private val capture: CaptureBuffer,
    ) : RequestBody() {
        override fun contentLength(): Long = delegate.contentLength()
        override fun contentType() = delegate.contentType()
        override fun writeTo(sink: BufferedSink) {
            // The capture is reset on each writeTo, so a body written twice is not recorded twice.
            // If the delegate throws, the flag stays false.
            completeFlag[0] = false
            capture.reset()
            val capturingSink = CapturingSink(sink, capture).buffer()
            delegate.writeTo(capturingSink)
            // Flushing pushes bytes still held in the okio buffer through CapturingSink before the
            // body is marked complete.
            capturingSink.flush()
            completeFlag[0] = true
        }

        private class CapturingSink(
            delegate: BufferedSink,
            private val capture: CaptureBuffer,
        ) : ForwardingSink(delegate) {
            override fun write(source: Buffer, byteCount: Long) {
                // Bytes are copied from offset 0 before super.write consumes them from source.
                capture.capture(source, 0, byteCount)
                super.write(source, byteCount)
            }
        }
    }

    private class ResponseBodyWrapper(
        private val original: ResponseBody,
        private val source: BufferedSource,
    ) : ResponseBody() {
        override fun contentLength(): Long = original.contentLength()
        override fun contentType() = original.contentType()
        override fun source(): BufferedSource = source
    }

    private class LoggingSource(
        private val captureBody: Boolean,
        private val capture: CaptureBuffer,
        private val body: ResponseBody,
        private val completeFlag: BooleanArray,
        private val requestId: String,
        private val response: Response,
        private val startMonotonicNanos: Long,
        private val interceptor: AppLogInterceptor,
        private val context: Map<String, String>,
        delegate: BufferedSource,
    ) : ForwardingSource(delegate) {
        override fun read(sink: Buffer, byteCount: Long): Long {
            // The size before the read is recorded so that only the bytes this read appended are
            // captured.
            val previousSize = sink.size
            return try {
                val read = super.read(sink, byteCount)
                if (read == -1L) {
                    logResponse(true)
                    return read
                }
                if (captureBody) capture.capture(sink, previousSize, read) else capture.count += read
                // When the length is known, the event fires once the count reaches it, without
                // waiting for end of stream. For example, length 10 read as 4 then 6 logs after
                // the second read. A length of -1 waits for -1 from read.
                if (body.contentLength() >= 0L && capture.count == body.contentLength()) {
                    logResponse(true)
                }
                read
            } catch (error: IOException) {
                // The error event is emitted and the IOException is then rethrown to the reader.
                logResponse(false, error)
                throw error
            }
        }

        override fun close() {
            try {
                super.close()
            } finally {
                // Close always reports complete=false. If the response was already logged, the
                // shared flag makes this call do nothing.
                logResponse(false)
            }
        }

        private fun logResponse(complete: Boolean, error: IOException? = null) {
            AppLogInterceptor.logResponse(
                completeFlag, requestId, response, startMonotonicNanos, captureBody,
                capture, body, interceptor, context, complete, error,
            )
        }
    }

    /**
     * Stores at most limit bytes, while count keeps growing past the limit. isOverLimit therefore
     * marks a truncated capture.
     */
    private class CaptureBuffer(private val limit: Int) {
        private val buffer = Buffer()
        var count: Long = 0
        val isOverLimit: Boolean get() = count > limit

        fun capture(source: Buffer, offset: Long, byteCount: Long) {
            // Example: with limit 1024, 1000 bytes stored and a 100-byte write, 24 bytes are
            // copied and count grows by 100.
            val available = (limit - buffer.size).coerceAtLeast(0)
            val toCopy = minOf(byteCount, available.toLong())
            if (toCopy > 0) source.copyTo(buffer, offset, toCopy)
            count += byteCount
        }

        fun reset() {
            buffer.clear()
            count = 0
        }

        /**
         * Reading from a clone leaves the stored bytes intact, so the data can be read again.
         */
        fun readAsString(charset: Charset): String = buffer.clone().readString(charset)

    }

    companion object {
        private const val REQUEST_BODY_LIMIT_BYTES = 1024 * 1024
        private const val RESPONSE_BODY_LIMIT_BYTES = 256 * 1024

        /**
         * This set is concurrent so it can be safely modified while interceptors run on other
         * threads. Entries are stored without a query string.
         */
        private val skippedUrls: MutableSet<String> = ConcurrentHashMap.newKeySet()

        private val redactedHeaderNames = listOf(
            "Authorization",
            "Proxy-Authorization",
            "Cookie",
            "Set-Cookie",
        )

        /**
         * Names listed in redactedHeaderNames are matched case-insensitively, and their values are
         * replaced while the header name stays.
         */
        private fun headerPairs(headers: Headers): List<List<String>> =
            headers.map { (name, value) ->
                val redact = redactedHeaderNames.any { it.equals(name, ignoreCase = true) }
                listOf(name, if (redact) "██" else value)
            }

        fun addSkippedUrl(url: String) {
            // The query is stripped here to match how shouldSkip builds its lookup key.
            skippedUrls.add(url.substringBefore('?'))
        }

        // Excluded paths, hosts and registered URLs are passed through without logging.
        private fun shouldSkip(request: Request): Boolean {
            // Only the credential path is compared case-insensitively. The suffix checks on path
            // and host are case-sensitive.
            val path = request.url.encodedPath
            return path.equals(
                "/api/Ajax/Credential",
                ignoreCase = true,
            ) ||
                path.endsWith("/applogsts") ||
                path.endsWith("/sink_config") ||
                request.url.host.endsWith(".myqcloud.com") ||
                skippedUrls.contains(request.url.toString().substringBefore('?'))
        }

        private fun isBlankOrIdentity(headerValue: String?): Boolean =
            headerValue.isNullOrBlank() || headerValue.equals("identity", ignoreCase = true)
        /**
         * This is a substring test, so "application/json; charset=utf-8" matches through "json".
         * The caller passes an empty string when there is no content type, which matches none of
         * the tests.
         */
        private fun isTextContentType(contentType: String): Boolean =
            contentType.startsWith("text/") ||
                contentType.contains("json") ||
                contentType.contains("x-www-form-urlencoded") ||
                contentType.contains("xml")

        /**
         * This is the default emitter: every event is sent with level "network".
         */
        private fun emitNetworkEvent(
            type: String,
            data: Map<String, Any?>,
            context: Map<String, String>,
        ) {
            AppAnalytics.logEvent(
                eventType = type,
                level = "network",
                context = context,
                data = data,
            )
        }

        private fun isLoggingEnabled(): Boolean = AppAnalytics.isEnabled()

        private fun logRequestStart(
            originalRequest: Request,
            replayable: Boolean,
            loggedRequest: Request,
            originalRequestBody: RequestBody?,
            requestComplete: BooleanArray,
            requestCapture: CaptureBuffer,
            requestId: String,
            interceptor: AppLogInterceptor,
            context: Map<String, String>,
            sentRequest: Request = originalRequest,
        ) {
            val requestBody = sentRequest.body
            // The capture counts only when the body actually sent is the wrapper or the original
            // body object. If a later interceptor substituted a different body, the event reports
            // "unsupported" with null data.
            val captureAttached = replayable &&
                (requestBody === loggedRequest.body || requestBody === originalRequestBody)
            // The request counts as complete when there is no body, or when writeTo finished on
            // the attached capture without exceeding the limit. This same value is also emitted
            // under "replayable".
            val complete = if (requestBody == null || (
                    requestComplete[0] && captureAttached && !requestCapture.isOverLimit
                )
            ) true else false
            emitEvent(
                interceptor = interceptor,
                context = context,
                type = "http.request",
                payload = mapOf(
                    "requestId" to requestId,
                    "method" to sentRequest.method,
                    "url" to sentRequest.url.toString(),
                    "query" to (0 until sentRequest.url.querySize).map { index ->
                        listOf(sentRequest.url.queryParameterName(index), sentRequest.url.queryParameterValue(index))
                    },
                    "headers" to headerPairs(sentRequest.headers),
                    "replayable" to complete,
                    "body" to mapOf(
                        "kind" to when {
                            requestBody == null -> "none"
                            captureAttached -> "text"
                            else -> "unsupported"
                        },
                        "contentType" to (requestBody?.contentType()?.toString() ?: ""),
                        "data" to if (captureAttached) {
                            // The charset comes from the content type, falling back to UTF-8.
                            requestCapture.readAsString(
                                requestBody?.contentType()?.charset(Charsets.UTF_8)
                                    ?: Charsets.UTF_8,
                            )
                        } else {
                            null
                        },
                        "complete" to complete,
                        "sizeBytes" to if (requestBody == null) 0L else requestCapture.count,
                    ),
                ),
            )
        }

        private fun logResponse(
            responseComplete: BooleanArray,
            requestId: String,
            response: Response,
            startMonotonicNanos: Long,
            captureBody: Boolean,
            capture: CaptureBuffer,
            body: ResponseBody,
            interceptor: AppLogInterceptor,
            context: Map<String, String>,
            complete: Boolean,
            error: IOException? = null,
        ) {
            // Checking and setting the shared flag makes the event fire once only. Whichever comes
            // first wins: end of stream, reaching the length, an error, or close.
            if (responseComplete[0]) return
            responseComplete[0] = true
            val contentType = body.contentType()
            emitEvent(
                interceptor = interceptor,
                context = context,
                type = if (error == null) "http.response" else "http.error",
                payload = mapOf(
                    "requestId" to requestId,
                    "status" to response.code,
                    "headers" to headerPairs(response.headers),
                    "durationMs" to elapsedMillis(startMonotonicNanos),
                    "error" to error?.javaClass?.name,
                    "body" to mapOf(
                        "data" to if (captureBody) {
                            // Data is included whenever capturing was on, even if it was
                            // truncated. "complete" tells readers whether the text is whole.
                            capture.readAsString(contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
                        } else {
                            null
                        },
                        "contentType" to contentType?.toString(),
                        "complete" to (complete && captureBody && !capture.isOverLimit),
                        "sizeBytes" to capture.count,
                    ),
                ),
            )
        }

        /**
         * Every event goes through this function, so any emitter failure, including
         * non-IOException throwables, is swallowed.
         */
        private fun emitEvent(
            interceptor: AppLogInterceptor,
            context: Map<String, String>,
            type: String,
            payload: Map<String, Any?>,
        ) {
            try {
                interceptor.emit(type, payload, context)
            } catch (ignored: Throwable) {
                // Logging must never affect application request handling.
            }
        }

        /**
         * Integer division truncates, so for example 1,999,999 ns gives 1 ms.
         */
        private fun elapsedMillis(startNanos: Long): Long =
            (System.nanoTime() - startNanos) / 1_000_000L
    }
}
