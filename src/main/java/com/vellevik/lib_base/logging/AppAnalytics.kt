/*
 * Gathers structured log events into one process-wide AppLogUploader, which initialize creates
 * once from an RSA public key given in PEM form. Until that succeeds, emit finds no uploader, so
 * the tracking calls return false or are ignored and packageLogs fails its future. Each event is
 * wrapped in an envelope holding a schema version, a random event id, a timestamp, the session id
 * and the caller context, and is queued under the context's uid. Crashes go through enqueueCrash
 * instead, and uploadNow hands packaging and transport to AppLogUploadWorkflow.
 */
package com.vellevik.lib_base.logging

import com.google.gson.Gson
import java.io.File
import java.io.PrintWriter
import java.io.Writer
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.future.await

object AppAnalytics {
    /**
     * Volatile so that threads reading uploader outside the synchronized initialize see the
     * instance once it is set.
     */
    @Volatile
    private var uploader: com.vellevik.lib_base.logging.AppLogUploader? = null

    @Volatile
    private var contextProvider: () -> Map<String, String> = { emptyMap() }

    /**
     * Generated once when the object is first used, so every event from this process carries the
     * same session id.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * Only append increments this counter, and only when its event was not queued.
     */
    private val dropped = AtomicLong()

    @Synchronized
    fun initialize(
        directory: File,
        keyId: String,
        pem: String,
        context: () -> Map<String, String>
    ): Boolean {
        // A later call keeps the first uploader, ignores the new key and context provider, and
        // still reports success.
        if (uploader != null) {
            return true
        }
        return try {
            // Strips the PEM armour lines and all whitespace to leave the base64 body. Bad base64,
            // a non-RSA key or a modulus under 2048 bits throws, and the catch turns that into
            // false.
            val encoded = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(Regex("\\s"), "")
            val key = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(Base64.getDecoder().decode(encoded))
            ) as RSAPublicKey
            require(key.modulus.bitLength() >= 2048)
            // The provider is set before the uploader so that the startup event below already
            // carries the new context.
            contextProvider = context
            uploader = com.vellevik.lib_base.logging.AppLogUploader(directory, keyId, key)
            emit("business", mapOf("name" to "logger.initialized"), module = "startup")
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Starts collecting with the given key and report context, as initialize does.
     */
    fun upload(directory: File, keyId: String, pem: String, context: () -> Map<String, String>): Boolean =
        initialize(directory, keyId, pem, context)

    /**
     * Packages what was collected for the signed-in account ("uid" of the context) and uploads it
     * through transport, resuming an earlier upload of that account that did not finish.
     */
    suspend fun uploadNow(directory: File, transport: LogUploader): Map<String, Any?> {
        // The uid is read once here for packaging, while the workflow also gets a lambda that
        // reads the current uid again when it needs it.
        val uid = currentContext()["uid"].orEmpty()
        return AppLogUploadWorkflow(directory, transport, { currentContext()["uid"] }, {
            packageLogs(uid, emptyMap()).await()
        }).upload(uid)
    }

    fun trackEvent(
        name: String,
        properties: Map<String, Any?> = emptyMap(),
        module: String = "app",
        summary: String? = null,
        level: String = "info"
    ) {
        val payload = mapOf("name" to name, "properties" to properties) +
            (if (summary.isNullOrBlank()) emptyMap() else mapOf("summary" to summary.take(512)))
        // If serialization fails the size counts as Int.MAX_VALUE, so that event is also replaced
        // by the size stub.
        val size = runCatching { Gson().toJson(payload).toByteArray(Charsets.UTF_8).size }.getOrDefault(Int.MAX_VALUE)
        // A payload over 65536 bytes of UTF-8 JSON is kept only as a stub. For example, a
        // 70000-byte payload becomes its name clipped to 256 chars, complete false, reason
        // size_limit and sizeBytes 70000. The stub is logged at the default info level.
        if (size > 65536) {
            emit("business", mapOf("name" to name.take(256), "complete" to false, "reason" to "size_limit", "sizeBytes" to size), module = module)
        } else {
            emit("business", payload, level = level, module = module)
        }
    }

    fun logException(error: Throwable, module: String = "app") {
        emit("exception", mapOf(
            "class" to error.javaClass.name,
            "message" to error.message?.take(4096),
            "stack" to clipStack(truncatedStackTrace(error, 16000))
        ), level = "error", module = module)
    }

    internal fun reportCrash(thread: Thread, error: Throwable): Boolean = runCatching {
        // Returns false when no uploader is configured, and runCatching also turns any failure
        // while building or enqueuing the report into false.
        val instance = uploader ?: return false
        val context = currentContext()
        val message = error.message
        // One char beyond the clip limit so truncation can be detected
        val stack = truncatedStackTrace(error, 16001)
        // A 20000-char stack comes back as 16001 chars here and is clipped to 16000 with
        // stackTruncated true. A message over 4096 chars is cut and flagged the same way, and
        // complete is true only when neither limit was hit.
        instance.enqueueCrash(context["uid"].orEmpty(), mapOf(
            "schemaVersion" to 1,
            "eventId" to UUID.randomUUID().toString(),
            "timestamp" to System.currentTimeMillis(),
            "sessionId" to sessionId,
            "source" to "android",
            "type" to "exception",
            "level" to "error",
            "module" to "crash",
            "context" to context,
            "payload" to mapOf(
                "fatal" to true,
                "threadName" to thread.name.take(256),
                "threadId" to thread.id,
                "class" to error.javaClass.name,
                "message" to message?.take(4096),
                "stack" to clipStack(stack),
                "stackTruncated" to (stack.length > 16000),
                "messageTruncated" to ((message?.length ?: 0) > 4096),
                "complete" to (stack.length <= 16000 && (message?.length ?: 0) <= 4096)
            )
        ))
    }.getOrDefault(false)

    /**
     * With no uploader there is nothing queued, so an already completed future is returned.
     */
    fun flush(): CompletableFuture<Unit> = uploader?.flushFuture()
        ?: CompletableFuture.completedFuture(Unit)
    fun queuedBytes(): Long = uploader?.queuedBytes() ?: 0L
    fun isInitialized(): Boolean = uploader != null
    fun isEnabled(): Boolean = isInitialized()

    fun track(name: String, eventProps: Map<String, Any?> = emptyMap(), feature: String = "app") =
        trackEvent(name, eventProps, feature)

    fun logEvent(eventType: String, level: String, context: Map<String, String>, data: Map<String, Any?>, module: String = "app"): Boolean =
        emit(eventType, data, level = level, module = module, context = context)

    /**
     * Records an event handed in from elsewhere (such as a Flutter page); one that cannot be
     * queued counts as dropped.
     */
    fun append(eventName: String, payload: Map<String, Any?>, level: String, tag: String, source: String): Boolean =
        emit(eventName, payload, level = level, module = tag, source = source).also { if (!it) dropped.incrementAndGet() }

    fun droppedCount(): Long = dropped.get()

    /**
     * When initialize has not succeeded, this fails the returned future instead of throwing, so
     * callers such as uploadNow see the error when they await it.
     */
    fun packageLogs(owner: String, completeness: Map<String, Any?>): CompletableFuture<com.vellevik.lib_base.logging.AppLogPackage> =
        uploader?.buildPackage(owner, completeness)
            ?: CompletableFuture<com.vellevik.lib_base.logging.AppLogPackage>().also {
                it.completeExceptionally(IllegalStateException("日志公钥未配置或采集尚未开启"))
            }

    private fun emit(
        type: String,
        payload: Map<String, Any?>,
        level: String = "info",
        module: String = "app",
        source: String = "android",
        context: Map<String, String> = currentContext()
    ): Boolean {
        // The default context argument is evaluated on each call, so every event gets the
        // provider's value at that moment. logEvent supplies its own context instead.
        val instance = uploader ?: return false
        return instance.enqueue(context["uid"].orEmpty(), mapOf(
            "schemaVersion" to 1,
            "eventId" to UUID.randomUUID().toString(),
            "timestamp" to System.currentTimeMillis(),
            "sessionId" to sessionId,
            "source" to source,
            "type" to type,
            "level" to level,
            "module" to module,
            "context" to context,
            "payload" to payload
        ))
    }

    /**
     * A provider that throws yields an empty context rather than failing the caller, and toMap
     * copies the result so later changes to the provider's map do not reach queued events.
     */
    internal fun currentContext(): Map<String, String> = runCatching { contextProvider().toMap() }
        .getOrDefault(emptyMap())

    private fun truncatedStackTrace(error: Throwable, limit: Int): String = StringBuilder().also {
        // LimitedWriter drops everything past limit chars, so a huge stack trace never grows the
        // buffer beyond that size.
        PrintWriter(LimitedWriter(limit, it)).use { writer -> error.printStackTrace(writer) }
    }.toString()

    // Cuts to the stack limit without splitting a surrogate pair
    private fun clipStack(value: String): String {
        val limit = minOf(value.length, 16000)
        // For example, if char 16000 is a high surrogate the result has 15999 chars, so no lone
        // half of a pair is left at the end.
        return value.substring(0, if (limit > 0 && Character.isHighSurrogate(value[limit - 1])) limit - 1 else limit)
    }

    private class LimitedWriter(private val limit: Int, private val builder: StringBuilder) : Writer() {
        override fun write(cbuf: CharArray, off: Int, len: Int) {
            // Once the builder is full, limit minus its length is zero or less and nothing is
            // appended. A write that crosses the limit keeps only its leading part.
            val count = minOf(len, limit - builder.length)
            if (count > 0) builder.append(cbuf, off, count)
        }

        override fun write(str: String, off: Int, len: Int) {
            val count = minOf(len, limit - builder.length)
            if (count > 0) builder.append(str, off, off + count)
        }

        /**
         * These do nothing because the builder needs no flushing and must stay readable after
         * PrintWriter.use closes the writer.
         */
        override fun flush() = Unit
        override fun close() = Unit
    }
}
