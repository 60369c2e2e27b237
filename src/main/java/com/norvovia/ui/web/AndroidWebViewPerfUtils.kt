/*
 * Provides a debug-only diagnostics layer for a WebView page. It loads JavaScript logger scripts
 * from assets as javascript: URLs and creates timestamped perf and network log files in the h5view
 * directory, deleting files from earlier days. It records the network environment for each loaded
 * URL on a background coroutine, and adds a draggable floating button whose tap opens
 * AndroidWebViewPerfDialog with both logs. Nearly every path checks isPerfLogEnabled, often again
 * after IO or thread hops, so turning the switch off stops work partway through. The base64
 * helpers find data:image...;base64, URIs so that large inline payloads become a placeholder
 * before text is logged.
 */
package com.norvovia.ui.web

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.uploadtool.VZanSDKLogBean
import com.norvovia.utils.LogFileOutputUtils
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val logTag = "Perf===>"
const val dataImagePrefix = "data:image"
/**
 * Inserted in place of each stripped payload; its length counts against maxLength in
 * stripBase64Images.
 */
const val base64Placeholder = "[base64图片已忽略]"
/**
 * Subdirectory name used both to create perf and network log files and to find old ones for
 * deletion.
 */
const val h5LogDir = "h5view"

/**
 * Reads network_logger.js on the IO dispatcher and returns it with a javascript: prefix so a
 * WebView can load it. It returns null when logging is disabled, when the coroutine is cancelled
 * or when the read throws, so callers only need a null check.
 */
internal suspend fun injectNetworkJS(): String? {
    return try {
        withContext(Dispatchers.IO) {
            if (!isPerfLogEnabled()) return@withContext null
            val script =
                AppContextHolder2.getContext().assets.open("network_logger.js").bufferedReader().use { reader ->
                    reader.readText()
                }
            val js = "javascript:${script.trimIndent()}"
            // The switch and isActive are checked again after the asset read, so a script is not
            // returned if logging was turned off or the caller was cancelled during file IO.
            if (isActive && isPerfLogEnabled()) {
                Log.d(logTag, "injectNetworkJS js isNullOrEmpty = ${js.isNullOrEmpty()}")
                js
            } else {
                null
            }
        }
    } catch (e: CancellationException) {
        null
    } catch (e: Exception) {
        Log.e(logTag, "injectNetworkJS failed: ${e.message}")
        null
    }
}

/**
 * Does the same work as injectNetworkJS, but for perf_interface_logger.js.
 */
suspend fun injectPerformanceJS(): String? {
    return try {
        withContext(Dispatchers.IO) {
            if (!isPerfLogEnabled()) return@withContext null
            val script =
                AppContextHolder2.getContext().assets.open("perf_interface_logger.js").bufferedReader().use { reader ->
                    reader.readText()
                }
            val js = "javascript:${script.trimIndent()}"
            if (isActive && isPerfLogEnabled()) {
                Log.d(logTag, "injectPerformanceJS js isNullOrEmpty = ${js.isNullOrEmpty()}")
                js
            } else {
                null
            }
        }
    } catch (e: CancellationException) {
        null
    } catch (e: Exception) {
        Log.e(logTag, "injectPerformanceJS failed: ${e.message}")
        null
    }
}

fun bindDragListener(
    fragment: Fragment,
    targetView: TextView,
    perf: Lazy<LogFileOutputUtils>,
    network: Lazy<LogFileOutputUtils>,
    durationMs: Long,
) {
    // Gesture state lives in these captured locals between events; the drag offset is always
    // measured from the ACTION_DOWN raw position and the view position at that moment, not added
    // up step by step.
    var downX = 0f
    var downY = 0f
    var downViewX = 0f
    var downViewY = 0f
    var dragging = false
    targetView.setOnTouchListener { view, event ->
        val parent = view.parent as? View ?: return@setOnTouchListener false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                downViewX = view.x
                downViewY = view.y
                dragging = false
                // Returning true for ACTION_DOWN is what makes the later MOVE and UP events arrive
                // at this listener.
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                // Movement must exceed 4dp on either axis before a drag starts; at a density of
                // 2.75 that is 11px after truncation. Once dragging is true it stays true until
                // the next ACTION_DOWN.
                val slop = dpToPx(4)
                if (!dragging && (abs(dx) > slop || abs(dy) > slop)) {
                    dragging = true
                }
                if (dragging) {
                    // coerceAtLeast(0) keeps the bound from going negative when the view is larger
                    // than its parent, since coerceIn throws if max is below min. Example: parent
                    // width 1080 and view width 200 give maxX 880, so downViewX 850 plus dx 100 is
                    // clamped from 950 to 880.
                    val maxX = (parent.width - view.width).coerceAtLeast(0)
                    val maxY = (parent.height - view.height).coerceAtLeast(0)
                    view.x = (downViewX + dx).coerceIn(0f, maxX.toFloat())
                    view.y = (downViewY + dy).coerceIn(0f, maxY.toFloat())
                }
                true
            }

            MotionEvent.ACTION_UP -> {
                // Only a touch that never passed the slop counts as a tap; an UP after a drag is
                // simply consumed.
                if (!dragging) {
                    val activity = fragment.activity ?: return@setOnTouchListener true
                    // The dialog is built only while the fragment is attached and its activity is
                    // alive; reading perf.value and network.value here forces both log writers to
                    // be created.
                    if (fragment.isAdded && !activity.isFinishing && !activity.isDestroyed) {
                        try {
                            if (!isPerfLogEnabled()) return@setOnTouchListener true
                            AndroidWebViewPerfDialog(
                                fragment,
                                perf.value,
                                network.value,
                                durationMs,
                            ).show()
                        } catch (e: CancellationException) {
                            return@setOnTouchListener true
                        } catch (e: Exception) {
                            Log.e(logTag, "show performance log failed: ${e.message}")
                        }
                        // Runs even when the dialog threw an ordinary exception, but not when
                        // logging is disabled or on cancellation, because those return first.
                        view.performClick()
                    }
                }
                true
            }

            else -> false
        }
    }
}

/**
 * Uses the application context's display metrics; toInt truncates, so fractional pixels are
 * dropped.
 */
private fun dpToPx(dp: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        AppContextHolder2.getContext().resources.displayMetrics,
    ).toInt()
}

/**
 * requireContext throws if the fragment is not attached. The layout gravity places the button at
 * the bottom end of a FrameLayout parent, and dragging then moves it through x and y.
 */
fun createPerfButton(
    fragment: Fragment,
    perf: Lazy<LogFileOutputUtils>,
    network: Lazy<LogFileOutputUtils>,
    durationMs: Long,
): TextView {
    return TextView(fragment.requireContext()).apply {
        text = "收集日志"
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#FFFFFF"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(18).toFloat()
            setColor(Color.parseColor("#007AFF"))
            setStroke(dpToPx(1), Color.parseColor("#FFFFFF"))
        }
        elevation = dpToPx(4).toFloat()
        layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
            }
        bindDragListener(fragment, this, perf, network, durationMs)
    }
}

/**
 * Logs host, transport types, network id, process binding, interface name and proxy for a URL the
 * WebView loads. The work runs on a new IO coroutine that no lifecycle owns, and the log Lazy is
 * held only through a WeakReference so the coroutine does not keep it reachable.
 */
internal fun collectWebViewNetwork(
    url: String?,
    log: Lazy<LogFileOutputUtils>,
    source: String,
    traceId: String = "",
) {
    runCatching {
        // Empty URLs and URLs over 8192 characters are dropped before any coroutine is launched.
        if (!isPerfLogEnabled() || url.isNullOrEmpty() || url.length > 8192) return@runCatching

        val sink = WeakReference(log)
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                if (!isPerfLogEnabled()) return@launch
                // Only http and https URLs are logged; other schemes end the coroutine with no
                // output.
                val uri =
                    Uri.parse(url).takeIf { it.scheme == "http" || it.scheme == "https" }
                        ?: return@launch
                val host = uri.host ?: return@launch
                val appContext = AppContextHolder2.getContext()
                val cm =
                    appContext.getSystemService(ConnectivityManager::class.java)
                        ?: return@launch
                // A network bound to the process takes precedence over the default active network,
                // because the process's traffic uses the bound network.
                val boundNetwork = cm.boundNetworkForProcess
                val network = boundNetwork ?: cm.activeNetwork

                // Each ConnectivityManager query is wrapped on its own, so one that throws (for
                // example a SecurityException) does not stop the others; its failure is reported
                // through unavailable.
                val capabilitiesResult = runCatching {
                    network?.let { cm.getNetworkCapabilities(it) }
                }
                val linkPropertiesResult = runCatching {
                    network?.let { cm.getLinkProperties(it) }
                }
                val linkProperties = linkPropertiesResult.getOrNull()
                val capabilities = capabilitiesResult.getOrNull()
                // Example: Wi-Fi carrying a VPN gives "WIFI+VPN". Missing capabilities or none of
                // the listed transports give "UNKNOWN", and no network at all gives "OFFLINE".
                val networkType = when {
                    network == null -> "OFFLINE"
                    else -> listOf(
                        NetworkCapabilities.TRANSPORT_WIFI to "WIFI",
                        NetworkCapabilities.TRANSPORT_CELLULAR to "CELLULAR",
                        NetworkCapabilities.TRANSPORT_VPN to "VPN",
                        NetworkCapabilities.TRANSPORT_ETHERNET to "ETHERNET",
                        NetworkCapabilities.TRANSPORT_BLUETOOTH to "BLUETOOTH",
                    ).filter { capabilities?.hasTransport(it.first) == true }
                        .joinToString("+") { it.second }
                        .ifEmpty { "UNKNOWN" }
                }
                // The manager's default proxy is preferred, and the link's HTTP proxy is used only
                // when that is null.
                val proxyResult = runCatching {
                    val defaultProxy = cm.defaultProxy
                    defaultProxy ?: linkProperties?.httpProxy
                }
                // Lists only the queries that threw, as name:ExceptionClass, such as
                // "proxy:SecurityException"; the list is empty when all succeeded.
                val unavailable = listOf(
                    "capabilities" to capabilitiesResult.exceptionOrNull(),
                    "linkProperties" to linkPropertiesResult.exceptionOrNull(),
                    "proxy" to proxyResult.exceptionOrNull(),
                ).mapNotNull { (name, error) -> error?.let { "$name:${it.javaClass.simpleName}" } }
                if (!isPerfLogEnabled()) return@launch
                // The Lazy may already have been collected. Reading value forces the writer to be
                // created on this IO thread, and the switch and isClosed are checked again right
                // before writing.
                val networkLogHolder = sink.get() ?: return@launch
                val safeNetworkLog = networkLogHolder.value ?: return@launch
                if (!isPerfLogEnabled() || safeNetworkLog.isClosed) return@launch
                val processBound = boundNetwork != null
                val interfaceName = linkProperties?.interfaceName
                val proxy = proxyResult.getOrNull()
                safeNetworkLog.logD(
                    "$source traceId = $traceId networkInfo host = $host type = $networkType networkId = $network processBound = $processBound unavailable = $unavailable interface = $interfaceName proxy = ${proxy?.host}:${proxy?.port} pac = ${proxy?.pacFileUrl}",
                )
            }.onFailure { error ->
                runCatching {
                    // The error path writes only the exception class name, and only to a writer
                    // that already exists and is open, so a failure never creates a log file.
                    if (!isPerfLogEnabled()) return@runCatching
                    val networkLogHolder = sink.get() ?: return@runCatching
                    if (!networkLogHolder.isInitialized()) return@runCatching
                    val safeNetworkLog = networkLogHolder.value
                    if (safeNetworkLog.isClosed) return@runCatching
                    safeNetworkLog.logE("$source traceId = $traceId networkInfo unavailable: ${error.javaClass.simpleName}")
                }
            }
        }
    }
}

// Replaces base64 image data URIs with a placeholder; null when the result would exceed maxLength.
fun stripBase64Images(text: String, maxLength: Int = 524288): String? {
    // The builder is created at the first valid match, so text with no real image URI comes back
    // unchanged. Before each append the remaining budget, maxLength minus builder.length, is
    // checked, and null is returned as soon as the output would exceed it. Example: "a
    // data:image/png;base64,AAAA b" copies "a ", adds the placeholder, skips AAAA up to the space
    // and then appends " b".
    return runCatching {
        if (maxLength < 0) return@runCatching null
        var cursor = text.indexOf(dataImagePrefix, ignoreCase = true)
        // With no prefix anywhere, the text itself is returned, or null if it is too long.
        if (cursor < 0) return@runCatching text.takeIf { text.length <= maxLength }
        var writeFrom = 0
        var result: StringBuilder? = null
        while (cursor >= 0) {
            val end = findBase64ImageEnd(text, cursor)
            if (end < 0) {
                // A prefix that does not begin a valid header stays as plain text, and the search
                // resumes after it.
                cursor = text.indexOf(dataImagePrefix, cursor + dataImagePrefix.length, ignoreCase = true)
                continue
            }
            // Initial capacity is capped at 1024 characters whatever the budget.
            val builder = result ?: StringBuilder(minOf(maxLength, 1024)).also { result = it }
            if (cursor - writeFrom > maxLength - builder.length) return@runCatching null
            builder.append(text, writeFrom, cursor)
            if (base64Placeholder.length > maxLength - builder.length) return@runCatching null
            builder.append(base64Placeholder)
            cursor = end
            // Skip the base64 payload, including escaped slashes and percent-encoded characters.
            while (cursor < text.length) {
                val current = text[cursor]
                when {
                    current.isBase64Char() -> cursor++
                    current == '\\' -> {
                        var slashEnd = cursor
                        while (slashEnd < text.length && text[slashEnd] == '\\') {
                            slashEnd++
                        }
                        if (slashEnd < text.length && text[slashEnd] == '/') {
                            cursor = slashEnd + 1
                        } else {
                            break
                        }
                    }

                    // A percent escape is consumed only when it decodes to a base64 character,
                    // such as %2B for '+' or %3D for '='; %20 or a malformed escape ends the
                    // payload.
                    current == '%' && text.length - cursor >= 3 -> {
                        val high = text[cursor + 1].digitToIntOrNull(16) ?: break
                        val low = text[cursor + 2].digitToIntOrNull(16) ?: break
                        if (!(high * 16 + low).toChar().isBase64Char()) break
                        cursor += 3
                    }

                    else -> break
                }
            }
            // Copying resumes at the first character after the payload, and the next search starts
            // there.
            writeFrom = cursor
            cursor = text.indexOf(dataImagePrefix, writeFrom, ignoreCase = true)
        }
        // A null builder means no valid URI was found, so the original text is returned under the
        // same length rule.
        val builder = result ?: return@runCatching text.takeIf { text.length <= maxLength }
        if (text.length - writeFrom > maxLength - builder.length) return@runCatching null
        builder.append(text, writeFrom, text.length).toString()
    }.getOrNull()
}

// Returns the index just past the ',' of a base64 image data URI starting at start, or -1.
private fun findBase64ImageEnd(text: String, start: Int): Int {
    // start must leave room for the whole prefix; otherwise there is no match.
    if (start !in 0..(text.length - dataImagePrefix.length)) return -1
    if (!text.regionMatches(start, dataImagePrefix, 0, dataImagePrefix.length, ignoreCase = true)) return -1
    // A prefix directly after a letter, digit or one of + . _ - is part of a longer token, as in
    // "xdata:image", and is rejected.
    if (start > 0) {
        val previous = text[start - 1]
        if (previous in 'a'..'z' || previous in 'A'..'Z' || previous in '0'..'9' ||
            previous in "+._-"
        ) {
            return -1
        }
    }

    // The header search is limited to 256 characters from start, so malformed text cannot make it
    // scan far.
    val scanEnd = minOf(text.length, start + 256)
    var cursor = start + dataImagePrefix.length
    // Backslashes are allowed before the '/' so that escaped forms like data:image\/png still
    // match.
    while (cursor < scanEnd && text[cursor] == '\\') {
        cursor++
    }
    if (cursor >= scanEnd || text[cursor] != '/') return -1
    cursor++

    val typeStart = cursor
    // The subtype must hold at least one MIME token character and be followed at once by ';'.
    while (cursor < scanEnd) {
        val current = text[cursor]
        if (current in 'a'..'z' || current in 'A'..'Z' || current in '0'..'9' ||
            current in "!#\$&^_.+-"
        ) {
            cursor++
        } else {
            break
        }
    }
    if (cursor == typeStart || cursor >= scanEnd || text[cursor] != ';') return -1

    // Parameters are scanned up to the comma, which is accepted only if the seven characters
    // before it are ";base64" in any case. For "data:image/png;base64," the comma is at index 21,
    // so index 14 matches and 22 is returned, while "data:image/svg+xml;utf8," returns -1.
    while (cursor < scanEnd) {
        val current = text[cursor]
        when {
            current == ',' -> {
                return if (
                    text.regionMatches(
                        thisOffset = cursor - 7,
                        other = ";base64",
                        otherOffset = 0,
                        length = 7,
                        ignoreCase = true,
                    )
                ) {
                    cursor + 1
                } else {
                    -1
                }
            }

            // Whitespace, control characters, quotes, angle brackets or a backslash before the
            // comma mean the header ended without ";base64,", so the candidate is rejected.
            current <= ' ' || current == '"' || current == '\'' ||
                current == '<' || current == '>' || current == '\\' -> return -1

            else -> cursor++
        }
    }
    return -1
}

private fun Char.isBase64Char(): Boolean {
    // Accepts both the standard alphabet ('+', '/') and the URL-safe one ('_', '-'), plus '='
    // padding.
    return this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' || this in "+/=_-"
}

/**
 * Returns true when the text is exactly the placeholder, or when, after leading whitespace, it
 * begins with a valid base64 image header; text that only contains such a URI later on gives
 * false. Any exception gives true.
 */
fun isBase64ImageText(text: String): Boolean {
    return runCatching {
        var start = 0
        while (start < text.length && text[start].isWhitespace()) {
            start++
        }
        text == base64Placeholder || findBase64ImageEnd(text, start) >= 0
    }.getOrDefault(true)
}

/**
 * Old perf files are deleted on a separate coroutine that may still be running while this file is
 * created; the new name starts with today's date, so the deletion skips it. Each header part is
 * written in its own runCatching, so one failure does not stop the others. Device info longer than
 * 10000 characters after stripping is left out entirely.
 */
fun createPerformanceLogFile(pageName: String = ""): LogFileOutputUtils {
    deleteOldPerfLog()
    // Seconds resolution: two calls within the same second produce the same file name.
    val fileName = "perf_${
        SimpleDateFormat(
            "yyyyMMdd_HHmmss",
            Locale.getDefault(),
        ).format(Date())
    }.log"
    return LogFileOutputUtils(fileName, h5LogDir).apply {
        runCatching {
            if (isPerfLogEnabled()) {
                logV("****************************************************** ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())} ******************************************************")
            }
        }
        runCatching {
            if (isPerfLogEnabled()) {
                val deviceInfo = VZanSDKLogBean.device()
                val safeDeviceInfo =
                    stripBase64Images(
                        deviceInfo,
                        10000,
                    )
                if (safeDeviceInfo != null && isPerfLogEnabled()) {
                    logV(safeDeviceInfo)
                }
            }
        }
        runCatching {
            if (isPerfLogEnabled() && pageName.isNotEmpty()) {
                logV("当前页面：${pageName}")
            }
        }
    }
}

/**
 * Creates the network log the same way as the perf log, but writes no header.
 */
fun createNetworkLogFile(): LogFileOutputUtils {
    deleteOldNetworkLog()
    val fileName = "network_${
        SimpleDateFormat(
            "yyyyMMdd_HHmmss",
            Locale.getDefault(),
        ).format(Date())
    }.log"
    return LogFileOutputUtils(fileName, h5LogDir)
}

private fun deleteOldPerfLog() {
    // Every perf_ file whose name does not start with today's perf_ date prefix is removed,
    // including files from earlier days written by this format.
    val fileName =
        "perf_${SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())}"
    CoroutineScope(Dispatchers.IO).launch {
        runCatching {
            val logDir = LogFileOutputUtils.getLogDirectory(h5LogDir) ?: return@launch
            if (!logDir.exists() || !logDir.isDirectory) return@launch
            logDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("perf_") && !file.name.startsWith(fileName)) {
                    file.delete()
                }
            }
        }.onFailure {
            // Cancellation ends the cleanup quietly; other failures are only logged.
            if (it is CancellationException) return@launch
            Log.e(logTag, "deleteOldPerfLog failed: ${it.message}")
        }
    }
}

private fun deleteOldNetworkLog() {
    // Uses the same today-prefix rule as deleteOldPerfLog, applied to network_ files.
    val fileName =
        "network_${SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())}"
    CoroutineScope(Dispatchers.IO).launch {
        runCatching {
            val logDir = LogFileOutputUtils.getLogDirectory(h5LogDir) ?: return@launch
            if (!logDir.exists() || !logDir.isDirectory) return@launch
            logDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("network_") && !file.name.startsWith(fileName)) {
                    file.delete()
                }
            }
        }.onFailure {
            if (it is CancellationException) return@launch
            Log.e(logTag, "deleteOldNetworkLog failed: ${it.message}")
        }
    }
}

internal fun isPerfLogEnabled(): Boolean {
    // The stored switch is read on every call, so a change takes effect at the next check in any
    // of these functions.
    return VzanSPUtils.isDebugWebRecent
}
