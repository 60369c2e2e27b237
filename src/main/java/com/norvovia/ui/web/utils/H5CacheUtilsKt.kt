package com.norvovia.ui.web.utils

import android.system.ErrnoException
import android.system.OsConstants
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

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
    val success = tryClear(clear)
    logWarningDisabled("[Sandbox清理] success=$success$scope")
    return success
}

/** 低空间错误常以 cause 嵌套出现，沿 cause 链向上查找，已访问过的异常不再重复检查。 */
private fun Throwable?.isNoSpaceError(): Boolean {
    val visited = HashSet<Throwable>()
    var throwable = this
    while (throwable != null && visited.add(throwable)) {
        if (throwable is ErrnoException && throwable.errno == OsConstants.ENOSPC) {
            return true
        }
        val message = throwable.message ?: ""
        if (message.contains("ENOSPC", ignoreCase = true) ||
            message.contains("No space left", ignoreCase = true) ||
            message.contains("", ignoreCase = true)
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
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(this.toByteArray(Charsets.UTF_8))
    return digest.toHex()
}

/**
 * 每个字节输出两个小写十六进制字符。
 */
private fun ByteArray.toHex(): String = buildString(size * 2) {
    for (byte in this@toHex) {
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
    val value = if (shouldRead) {
        try {
            read()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            runCatching { failure(exception) }
            null
        }
    } else {
        null
    }
    if (shouldEnqueue) {
        try {
            enqueue()
        } catch (exception: Exception) {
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
    fetch()
} catch (error: Exception) {
    runCatching { close() }
    logErrorImpl("", error)
    null
}
// endregion
