/*
 * Builds diagnostic maps of web page navigations, keeping the scheme, host, path-only URL and hash
 * route but never query or fragment contents. Each enterPage call replaces the immutable Page
 * snapshot with one of higher sequence, moving current into previous. currentTrace and enterPage
 * both pass a snapshot to buildTrace, which pairs a source summary with a freshly parsed target.
 */
package com.norvovia.ui.web.utils

import java.net.URI
import java.util.Locale
import java.util.UUID

/**
 * 维护 WebView 页面级导航 trace，只记录 URL 安全构造和分类，不保存完整查询参数。
 */
class WebNavigationTrace {
    /**
     * The id is random per instance, so traces from different instances can be told apart.
     */
    private val pageId = UUID.randomUUID().toString()

    /** 页面级状态集合以不可变对象整体替换，避免读者看到半更新状态。 */
    @Volatile
    private var page = Page()

    /** 页面级 trace 集合，只保存 route、host 和 URL 结构，不保存完整 query 或 fragment。 */
    private data class Page(
        val sequence: Long = 0,
        val current: Map<String, Any?>? = null,
        val previous: Map<String, Any?>? = null
    )

    fun currentTrace(url: String?, configuredUrl: String?): Map<String, Any?> {
        // The volatile field is read once so that every value in the trace comes from the same
        // snapshot.
        val state = page
        return buildTrace(state, state.current, url, configuredUrl)
    }

    fun enterPage(url: String?, configuredUrl: String?): Map<String, Any?> {
        val old = page
        val next = Page(
            sequence = old.sequence + 1,
            current = parseUrl(url),
            previous = old.current
        )
        page = next
        return buildTrace(next, old.current, url, configuredUrl)
    }

    private fun buildTrace(
        state: Page,
        source: Map<String, Any?>?,
        url: String?,
        configuredUrl: String?
    ): Map<String, Any?> {
        val target = parseUrl(url)
        // crossHost is null rather than false when either side is not http(s) or lacks a host, for
        // example a file: URL or a null source on the first page.
        val crossHost = if (source?.get("scheme") in listOf("http", "https") &&
            target?.get("scheme") in listOf("http", "https") &&
            source?.get("host") != null && target?.get("host") != null
        ) {
            source["host"] != target["host"]
        } else {
            null
        }
        return mapOf(
            "pageId" to pageId,
            "pageSequence" to state.sequence,
            "source" to source,
            "target" to target,
            "currentPage" to state.current,
            "previousPage" to state.previous,
            "configuredPage" to parseUrl(configuredUrl),
            "crossHost" to crossHost
        )
    }

    companion object {
        private const val MAX_URL_LENGTH = 8192
        private const val MAX_URL_COMPONENT_LENGTH = 2048

        /**
         * 将 URL 解析为诊断摘要，不保存完整 URL 查询参数。
         */
        fun parseUrl(url: String?): Map<String, Any?>? {
            if (url == null) return null
            // 先用字符数拒绝超大 URL。
            if (url.length > MAX_URL_LENGTH) {
                // Oversized input still reports its length but is not parsed.
                return mapOf("parsed" to false, "length" to url.length, "reason" to "size_limit")
            }
            return runCatching {
                val parsed = URI(url)
                val scheme = parsed.scheme?.lowercase()
                val host = parsed.host?.lowercase()
                // Because runCatching is inline, this return leaves parseUrl directly with the
                // component-size result.
                if ((scheme?.length ?: 0) > 32 || (host?.length ?: 0) > 253) {
                    return mapOf("parsed" to false, "length" to url.length, "reason" to "component_size_limit")
                }
                val cleanUrl = if (!parsed.isOpaque && host != null) {
                    // Rebuilding from scheme, host, port and path drops user info, query and
                    // fragment. A port of -1 is left out, and opaque URIs such as mailto: get no
                    // url.
                    URI(scheme, null, host, parsed.port, parsed.path, null, null)
                        .toASCIIString()
                } else {
                    null
                }
                // Only hash routes starting with a slash count; for example, #/orders/5?tab=2
                // gives /orders/5.
                val fragmentRoute = parsed.rawFragment
                    ?.takeIf { it.startsWith("/") }
                    ?.substringBefore('?')
                    ?.take(1024)
                mapOf(
                    "parsed" to true,
                    "scheme" to scheme,
                    "host" to host,
                    "url" to cleanUrl?.take(MAX_URL_COMPONENT_LENGTH),
                    "urlTruncated" to ((cleanUrl?.length ?: 0) > MAX_URL_COMPONENT_LENGTH),
                    "route" to fragmentRoute,
                    "queryPresent" to (parsed.rawQuery != null),
                    "fragmentPresent" to (parsed.rawFragment != null),
                    "length" to url.length
                )
            }.getOrElse {
                // A URISyntaxException from malformed input, or any other failure inside the
                // block, ends here with only the length kept.
                mapOf("parsed" to false, "length" to url.length, "reason" to "invalid_uri")
            }
        }
    }
}
