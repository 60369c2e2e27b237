/*
 * Receives network log entries from page JavaScript through @JavascriptInterface methods and
 * writes them to a LogFileOutputUtils file. The page can call isEnabled() before sending anything.
 * logRequest() filters and parses each JSON entry, adds the host fragment's current page snapshot,
 * classifies the entry as success or failure and writes one formatted block. The fragment and the
 * log utility are both held weakly, and every failure inside logRequest is swallowed after at most
 * one short error line.
 */
package com.norvovia.ui.web

import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.utils.LogFileOutputUtils
import org.json.JSONObject
import java.lang.ref.WeakReference

class NetworkLogBridge(fragment: Fragment, logUtils: LogFileOutputUtils) {

    private val fragmentRef = WeakReference(fragment)
    private val logUtilsRef = WeakReference(logUtils)

    @JavascriptInterface
    fun isEnabled(): Boolean {
        // Any exception, a collected utility or a closed one all read as false, so script never
        // sees an error.
        return runCatching {
            val utils = logUtilsRef.get()
            isPerfLogEnabled() && utils != null && !utils.isClosed
        }.getOrDefault(false)
    }

    @JavascriptInterface
    fun logRequest(message: String?) {
        val payload = message ?: return
        // Empty payloads and those over 65536 characters are dropped before any parsing.
        if (payload.isEmpty() || payload.length > 65536) return
        val utils = logUtilsRef.get() ?: return
        runCatching {
            // runCatching is inline, so these returns leave logRequest itself and skip the write
            // without reaching onFailure.
            if (!isPerfLogEnabled() || utils.isClosed) return
            // A null result from stripBase64Images drops the whole entry.
            val  cleaned = stripBase64Images(payload) ?: return
            val json = JSONObject(cleaned)
            val fragment = fragmentRef.get()
            // This runCatching is nested, so a failing snapshot only loses the page fields, not
            // the log line.
            val snapshot = runCatching {
                when (fragment) {
                    is BaseWebViewFragment<*, *> -> fragment.perfSnapshot()
                    is BaseTbsWebViewFragment<*, *> -> fragment.currentPageMap()
                    else -> emptyMap()
                }
            }.getOrDefault(emptyMap())
            // With org.json, putting a null value removes the key, so missing snapshot fields
            // leave no entry in the output.
            json.put("pageId", snapshot["pageId"])
            json.put("nativePageSequenceAtReceive", snapshot["pageSequence"])
            val nativeCurrentUrl = (snapshot["currentUrl"] as? String)?.take(2048)
            json.put("nativeCurrentUrlAtReceive", nativeCurrentUrl)
            val method = json.optString("method")
            val status = json.optString("status")
            val costTime = json.optString("costTime")
            val url = json.optString("url")
            // Navigation entries go only to the fragment's debug log, never to the file.
            val isNavigation = json.optString("type").equals("NAVIGATION")
            if (isBase64ImageText(url)) return
            if (isNavigation) {
               when (fragment) {
                     is BaseWebViewFragment<*, *> -> fragment.logDebug("navigation "+ json)
                     is BaseTbsWebViewFragment<*, *> -> fragment.logDebug("navigation "+ json)
                }
                return
            }
            // The response is taken as an embedded object, or parsed from a string that starts
            // with '{'; anything else gives null.
            val responseJson = (json.optJSONObject("response")
                ?: json.optString("response").trimStart().takeIf(String::isNotEmpty)?.let {
                    if (it.startsWith('{')) runCatching { JSONObject(it) }.getOrNull() else null
                })
            val isOkValue = responseJson?.optString("isok").orEmpty()
            val codeValue = responseJson?.optString("code").orEmpty()
            // Example: status "404" with response {"code":0} still counts as successful, because
            // optString turns 0 into "0".
            val successful = status == "200" || status == "202" || isOkValue == "true" || codeValue == "0"
            val logText = buildString {
                append("\n")
                append("${if (successful) " ✅" else " ❌"} ${method} $url (${costTime}ms) ($status)")
                append("\n")
                if (responseJson != null) {
                    append(" {isok:${isOkValue}，code:${codeValue}，msg:${responseJson.optString("msg").take(256)}}")
                    append("\n")
                } else if (url.contains(".js")) {
                    val responseTxt = json.optString("response")
                    if (responseTxt.isNotEmpty()) {
                        // The script text is removed from the JSON, so the dump appended below
                        // omits it.
                        json.remove("response")
                        append(" response:接口返回的js字符串，安卓内部做了忽略处理~")
                        append("\n")
                    }
                }
                append(" $json")
                append("\n")
            }
            // Checked again just before writing, so a switch-off after the first check still stops
            // the write.
            if (!isPerfLogEnabled()) return
            if (successful) utils.logD(logText) else utils.logE(logText)
        }.onFailure {
            runCatching {
                // Only the exception's class name is logged, never the payload.
                if (isPerfLogEnabled() && !utils.isClosed) utils.logE("网络日志解析失败: ${it.javaClass.simpleName}")
            }
        }
    }
}
