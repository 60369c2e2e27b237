/*
 * Serves WebView subresource requests from a local file cache and fills that cache in the
 * background. Static files, chosen by extension, and JSON GET data are stored under "static/" or
 * "data/" plus the SHA-256 hex of the full URL. readWithFallback decides per request whether to
 * answer from the cached file, queue a background fetch, or both. fetchIntoCache downloads on a
 * shared IO supervisor scope, writes to a temp file and commits it with the clear generation
 * captured before launch. Server data interception stays off until prepareAsync has completed with
 * true.
 */
package com.norvovia.ui.web.utils

import android.content.Context
import android.net.Uri
import android.system.ErrnoException
import android.system.OsConstants
import android.webkit.CookieManager
import com.vellevik.lib_base.network.FirstPartyNetworkPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

// region 常量
/** 日志统一标识。 */
private const val LOG_TAG = "H5CacheUtils===>"

/** 短超时，单位毫秒。 */
private const val TIMEOUT_SHORT_MS = 15_000

/** 长超时，单位毫秒。 */
private const val TIMEOUT_LONG_MS = 30_000

/** 小写十六进制摘要使用的字符集。 */
private const val HEX_DIGITS = "0123456789abcdef"
// endregion

// region 日志
/** 调试日志默认不输出。 */
private fun logDebugDisabled(message: String) = Unit

/** 错误日志交给 H5CacheUtils 输出。 */
private fun logErrorImpl(message: String, throwable: Throwable? = null) {
    // Only errors reach a real logger; the debug and warning helpers are no-ops, so their messages
    // are never output.
    H5CacheUtils.logError(message, throwable)
}

/** 告警日志默认不输出。 */
private fun logWarningDisabled(message: String, throwable: Throwable? = null) = Unit
// endregion

// region 哈希与 scheme
/** 执行沙箱清理并记录结果；clear 默认视为可清理。 */
internal fun H5CacheStorage.clearSandbox(
    scope: String,
    clear: () -> Boolean = { true },
): Boolean {
    // The result of tryClear is returned unchanged; the log call beside it does nothing.
    val success = tryClear(clear)
    logWarningDisabled("[Sandbox清理] success=$success$scope")
    return success
}

/** 低空间错误常以 cause 嵌套出现，沿 cause 链向上查找，已访问过的异常不再重复检查。 */
private fun Throwable?.isNoSpaceError(): Boolean {
    // The visited set ends the walk if a cause chain loops back on itself. For example, an
    // IOException caused by an ErrnoException with ENOSPC returns true on the second step.
    val visited = HashSet<Throwable>()
    var throwable = this
    while (throwable != null && visited.add(throwable)) {
        if (throwable is ErrnoException && throwable.errno == OsConstants.ENOSPC) {
            return true
        }
        // The message check catches wrappers that carry only the error text and not the
        // ErrnoException itself.
        val message = throwable.message ?: ""
        if (message.contains("ENOSPC", ignoreCase = true) ||
            message.contains("No space left", ignoreCase = true)
        ) {
            return true
        }
        throwable = throwable.cause
    }
    return false
}

/** 判断 scheme 是否为 HTTP/HTTPS（忽略大小写）。 */
internal fun String.isHttpScheme(): Boolean =
    equals("http", ignoreCase = true) ||
        equals("https", ignoreCase = true)
// endregion

// region SHA-256
/**
 * 计算 UTF-8 字节的 SHA-256 摘要，输出小写十六进制。
 */
private fun String.sha256Hex(): String {
    // A new MessageDigest is created on each call. The 32-byte digest becomes 64 hex characters.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(this.toByteArray(Charsets.UTF_8))
    return digest.toHex()
}

/**
 * 每个字节输出两个小写十六进制字符。
 */
private fun ByteArray.toHex(): String = buildString(size * 2) {
    for (byte in this@toHex) {
        // Masking turns a signed byte into 0..255, so -1 becomes 255 and prints "ff". For 0xA5
        // (165): 165 ushr 4 = 10 gives 'a', and 165 and 0x0f = 5 gives '5'.
        val value = byte.toInt() and 0xff
        append(HEX_DIGITS[value ushr 4])
        append(HEX_DIGITS[value and 0x0f])
    }
}
// endregion

// region fallback
/** 按需读取并入队；异常交给 failure 回调，回调自身抛出的异常被忽略。 */
/** 读取时的 CancellationException 继续抛出；入队时的 CancellationException 直接忽略。 */
internal inline fun <T> readWithFallback(
    shouldRead: Boolean,
    shouldEnqueue: Boolean,
    read: () -> T,
    enqueue: () -> Unit,
    failure: (Exception) -> Unit,
): T? {
    // If reading fails, failure is called and the result is null, but the enqueue step below still
    // runs.
    val value = if (shouldRead) {
        try {
            read()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the caller's cancellation still propagates and is not
            // reported as a read failure.
            throw exception
        } catch (exception: Exception) {
            runCatching { failure(exception) }
            null
        }
    } else {
        null
    }
    // Enqueue does not depend on the read outcome, so one call can both serve a cached file and
    // start a refresh.
    if (shouldEnqueue) {
        try {
            enqueue()
        } catch (exception: Exception) {
            // Cancellation from enqueue is dropped silently; any other exception goes to failure.
            if (exception !is CancellationException) {
                runCatching { failure(exception) }
            }
        }
    }
    return value
}

/** 构造响应时抛错则关闭 InputStream、记录错误并返回 null，避免 FD 泄露。 */
private inline fun InputStream.fetchOrCloseStream(
    fetch: () -> H5ResourceResponse,
): H5ResourceResponse? = try {
    // On success the stream belongs to the returned response; it is closed here only when building
    // the response throws.
    fetch()
} catch (error: Exception) {
    runCatching { close() }
    logErrorImpl("", error)
    null
}
// endregion

// region 下载
/** 缓存下载在后台进行，互不影响。 */
private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Created on first download: 15 s connect timeout, 30 s read timeout.
 */
private val cacheHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SHORT_MS.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(TIMEOUT_LONG_MS.toLong(), TimeUnit.MILLISECONDS)
        .build()
}

/**
 * 后台拉取 [request] 并把响应体提交到缓存的 [path]；同一路径同一时间只下载一次，
 * 下载期间缓存被清空（代数变化）或缓存被关闭时不提交。
 */
private fun fetchIntoCache(
    request: H5ResourceRequest,
    storage: H5CacheStorage,
    path: String,
    enabledCheck: () -> Boolean,
    tickets: TicketRegistry,
    withCookies: Boolean,
) {
    // With no ticket from the registry, nothing is launched. A ticket that was obtained is
    // released in the finally block, whatever the outcome.
    val ticket = tickets.acquire(path) ?: return
    // Captured before launch and passed to commitFile, so the commit can compare it with clears
    // made while the download ran.
    val generation = storage.clearGeneration
    cacheScope.launch {
        try {
            val url = request.uri.toString()
            val builder = Request.Builder().url(url).get()
            // Headers that OkHttp rejects are skipped one at a time instead of failing the whole
            // request.
            request.requestHeaders.forEach { (name, value) -> runCatching { builder.header(name, value) } }
            if (withCookies) {
                // Cookies are added only for the server data cache; static fetches pass
                // withCookies = false.
                CookieManager.getInstance().getCookie(url)?.let { builder.header("Cookie", it) }
            }
            cacheHttpClient.newCall(builder.build()).execute().use { response ->
                val body = response.body
                // Non-2xx responses and missing bodies write nothing and leave the cache as it
                // was.
                if (!response.isSuccessful || body == null) return@use
                val temp = storage.createTempFile("h5cache").getOrThrow()
                try {
                    // The whole body goes to the temp file before commit, so a partial download
                    // never appears at path.
                    temp.outputStream().use { body.byteStream().copyTo(it) }
                    storage.commitFile(temp, path, generation, enabledCheck).getOrThrow()
                } finally {
                    // The temp file is deleted whether or not the commit succeeded.
                    temp.delete()
                }
            }
        } catch (error: Exception) {
            if (error !is CancellationException) {
                logErrorImpl("H5缓存下载失败", error)
                // A no-space error anywhere in the cause chain also clears the sandbox.
                if (error.isNoSpaceError()) storage.clearSandbox("空间不足")
            }
        } finally {
            tickets.release(path, ticket)
        }
    }
}

/** 由缓存文件构造响应；跨域请求只对第一方来源按来源放行，带 Cookie 拉取的数据不向其他来源开放。 */
private fun cachedResponse(request: H5ResourceRequest, file: OpenCacheFile, mimeType: String, withCookies: Boolean = false): H5ResourceResponse? =
    file.input.fetchOrCloseStream {
        // Looks up the Origin header by name, ignoring case, and takes the first match.
        val origin = request.requestHeaders.entries.firstOrNull { it.key.equals("Origin", ignoreCase = true) }?.value
        // An Origin is echoed back only if its parsed host passes the first-party check; an
        // unparseable Origin gives an empty host.
        val firstPartyOrigin = origin?.takeIf { FirstPartyNetworkPolicy.isFirstPartyHost(Uri.parse(it).host.orEmpty()) }
        H5ResourceResponse(
            mimeType = mimeType,
            encoding = if (mimeType.startsWith("image/") || mimeType.startsWith("font/")) null else "UTF-8",
            statusCode = 200,
            reasonPhrase = "OK",
            responseHeaders = buildMap {
                put("Content-Length", file.length.toString())
                // Static responses (withCookies false) always get the header, set to the
                // first-party origin or "*". Data responses: no Origin gives "*"; a first-party
                // Origin is echoed and credentials are allowed; any other Origin gets no header,
                // so the browser blocks the cross-origin read.
                if (firstPartyOrigin != null || origin == null || !withCookies) put("Access-Control-Allow-Origin", firstPartyOrigin ?: "*")
                if (firstPartyOrigin != null) put("Access-Control-Allow-Credentials", "true")
            },
            data = file.input,
        )
    }
// endregion

// region 静态资源
/**
 * 页面静态资源（脚本、样式、图片、字体）缓存：命中时由本地文件响应，
 * 未命中时交给 WebView 正常加载，并在后台下载入库供下次使用。
 */
internal object StaticResourceCache {
    /**
     * Each cache has its own registry, so static and data downloads do not share tickets.
     */
    private val tickets = TicketRegistry()

    private val mimeTypes = mapOf(
        "js" to "application/javascript",
        "css" to "text/css",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "svg" to "image/svg+xml",
        "ico" to "image/x-icon",
        "woff" to "font/woff",
        "woff2" to "font/woff2",
        "ttf" to "font/ttf",
    )

    /**
     * Uses the extension of the last path segment, lowercased, so the query is ignored.
     * "/a/app.min.JS" gives "js". A segment with no dot gives "", which has no entry, so the
     * result is null.
     */
    private fun mimeTypeOf(uri: Uri): String? =
        uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()?.let { mimeTypes[it] }

    /**
     * Main-frame documents, non-GET methods, non-HTTP schemes and unknown extensions are left to
     * the WebView.
     */
    fun canHandle(request: H5ResourceRequest): Boolean =
        !request.isForMainFrame &&
            request.method.equals("GET", ignoreCase = true) &&
            request.uri.scheme?.isHttpScheme() == true &&
            mimeTypeOf(request.uri) != null

    fun handle(
        context: Context,
        request: H5ResourceRequest,
        storageProvider: () -> H5CacheStorage,
        enabledCheck: () -> Boolean,
    ): H5ResourceResponse? {
        val mimeType = mimeTypeOf(request.uri) ?: return null
        val storage = storageProvider()
        // The key hashes the full URL, query included, so URLs that differ only in query string
        // are separate entries.
        val path = "static/" + request.uri.toString().sha256Hex()
        val cached = storage.resolveFile(path).isFile
        // A hit is only read and a miss is only queued. Static entries are never refreshed once
        // stored.
        return readWithFallback(
            shouldRead = cached,
            shouldEnqueue = !cached && enabledCheck(),
            read = { storage.openEntry(path)?.let { cachedResponse(request, it, mimeType) } },
            enqueue = { fetchIntoCache(request, storage, path, enabledCheck, tickets, withCookies = false) },
            failure = { logErrorImpl("静态资源缓存读取失败", it) },
        )
    }
}
// endregion

// region 接口数据
/**
 * 页面接口数据（GET 请求的 JSON）缓存：开关允许时先用本次会话已缓存的数据响应页面，
 * 需要时在后台重新拉取以更新缓存。启动后的首次准备会清掉上次会话留下的数据。
 */
internal object ServerDataCacheUtils {
    private val tickets = TicketRegistry()

    /**
     * A global switch checked before any other condition in intercept.
     */
    @Volatile
    private var serverDataEnabled = true

    /**
     * Holds the first preparation job; later prepareAsync calls return this same Deferred.
     */
    @Volatile
    private var prepared: Deferred<Boolean>? = null

    fun setServerDataEnabled(enabled: Boolean) {
        serverDataEnabled = enabled
    }

    /** 只在第一次调用时清理上次会话的数据，之后返回同一结果。 */
    @Synchronized
    fun prepareAsync(storageProvider: () -> H5CacheStorage): Deferred<Boolean> =
        prepared ?: cacheScope.async { storageProvider().syncUsedSize() }.also { prepared = it }

    /**
     * True only after prepareAsync's job has completed with true. It is false before the first
     * call and while the job is still running.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun isReady(): Boolean = prepared?.let { it.isCompleted && it.getCompleted() } == true

    fun intercept(
        request: H5ResourceRequest,
        storageProvider: () -> H5CacheStorage,
        enabledCheck: () -> Boolean,
        serverDataSwitchHelper: H5CacheServerDataSwitchHelper,
    ): H5ResourceResponse? {
        // Main-frame, non-GET and non-HTTP requests are never served from the data cache.
        if (!serverDataEnabled || !isReady() || request.isForMainFrame ||
            !request.method.equals("GET", ignoreCase = true) || request.uri.scheme?.isHttpScheme() != true
        ) return null
        val accept = request.requestHeaders.entries.firstOrNull { it.key.equals("Accept", ignoreCase = true) }?.value
        // An Accept header must be present and contain "json"; without one the request passes
        // through.
        if (accept?.contains("json", ignoreCase = true) != true) return null
        val storage = storageProvider()
        val path = "data/" + request.uri.toString().sha256Hex()
        // Reading and refreshing use separate helper switches, so a hit can also trigger a
        // background refetch, and a miss may queue nothing.
        val cached = serverDataSwitchHelper.isServerDataEnabled() && storage.resolveFile(path).isFile
        return readWithFallback(
            shouldRead = cached,
            shouldEnqueue = serverDataSwitchHelper.isServerDataRequired() && enabledCheck(),
            read = { storage.openEntry(path)?.let { cachedResponse(request, it, "application/json", withCookies = true) } },
            enqueue = { fetchIntoCache(request, storage, path, enabledCheck, tickets, withCookies = true) },
            failure = { logErrorImpl("接口数据缓存读取失败", it) },
        )
    }
}
// endregion
