/*
 * Decides whether a URL counts as whitelisted by matching its registrable domain against a domain
 * list from the server settings. isUrlWhitelisted runs on the IO dispatcher and checks these in
 * order: a static-resource extension on a cached site, a scheme containing "ws", a fixed first
 * label of the registrable domain, and then the cached list. The cache is the object's shared
 * whitelistHosts and lastFetchTime. It is fetched again through AppManager only when five minutes
 * have passed since the last successful fetch, and any exception gives false.
 */
package com.norvovia.ui.web

import com.norvovia.api.AppManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.URI
import java.util.Locale

object H5SslWhitelistUtils {

    /**
     * Null until a fetch fills it. It holds registrable domains such as example.com, not full
     * hosts.
     */
    private var whitelistHosts: HashSet<String>? = null

    /**
     * Set only after a successful fetch. Its start value of 0 makes the first lookup fetch, and a
     * failed fetch is tried again on the next miss.
     */
    private var lastFetchTime = 0L

    /**
     * Lowercase extensions without the dot, compared with the text after the last dot of the
     * path's final segment.
     */
    private val fileExtensions = setOf(
// 基础资源
        "js", "mjs", "cjs", "css", "map", "wasm", "json", "xml", "txt", "webmanifest",
// 图片
        "png", "jpg", "jpeg", "jfif", "gif", "webp", "svg", "svgz", "ico", "bmp", "avif", "apng", "tif", "tiff", "heic",
        "heif", "svga",
// 字体
        "woff", "woff2", "ttf", "otf", "eot",
// 视频 / HTTP 流
        "mp4", "m4v", "webm", "avi", "mov", "mkv", "flv", "wmv", "3gp", "mpeg", "mpg", "m3u8", "m3u", "mpd", "ts",
        "m4s", "swf",
// 音频
        "mp3", "m4a", "aac", "wav", "ogg", "oga", "ogv", "opus", "flac", "wma", "amr",
// 下载 / 文档
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip", "rar", "7z", "tar", "gz", "br", "apk", "exe", "bin",
    )

    // Registrable domain; falls back to the host itself
    private fun String.siteName() = try {
        "https://${this}".toHttpUrlOrNull()?.topPrivateDomain() ?: this
    } catch (e: Throwable) {
        // For example, cdn.a.example.com becomes example.com. An IP host has no registrable domain
        // and so stays as it is.
        this
    }

    suspend fun isUrlWhitelisted(url: String?): Boolean = withContext(Dispatchers.IO) {
        try {
            if (url.isNullOrEmpty()) {
                return@withContext false
            }
            val urlJni = try {
                URI(url)
            } catch (e: Throwable) {
                return@withContext false
            }
            // For example, "/static/app.min.js" gives fileName "app.min.js" and fileExt "js". A
            // segment with no dot gives "", which is not in the set.
            val path = urlJni.path ?: ""
            val fileName = path.substringAfterLast('/')
            val fileExt = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            // This branch only reads the cache and never starts a fetch, so a resource URL that
            // misses here goes on to the checks below.
            if (fileExt in fileExtensions &&
                urlJni.host?.lowercase(Locale.ROOT)?.siteName()?.let { whitelistHosts?.contains(it) } == true
            ) {
                return@withContext true
            }
            val asciiScheme = urlJni.scheme
            if (asciiScheme!!.contains("ws")) {
                return@withContext true
            }
            val urlHost = urlJni.host ?: return@withContext false
            val lowerHost = urlHost.lowercase(Locale.ROOT)
            // Passes any host whose registrable domain begins with the fixed label, for example
            // a.<label>.com or <label>.cn, without using the whitelist.
            if ("https://$lowerHost".toHttpUrlOrNull()?.topPrivateDomain()?.substringBefore('.') == "exampleco") {
                return@withContext true
            }
            val siteName = lowerHost.siteName()
            if (whitelistHosts?.contains(siteName) == true) {
                return@withContext true
            }
            // Within 300000 ms of the last successful fetch, a cache miss returns false without
            // asking the server again.
            if (System.currentTimeMillis() - lastFetchTime < 5 * 60 * 1000) {
                return@withContext false
            }
            val resp = AppManager.getAppBasicSetting()
            if (resp.isSuccess) {
                lastFetchTime = System.currentTimeMillis()
            }
            // Replaces the cache with whatever this response holds, so it becomes null when the
            // response has no data.
            whitelistHosts = resp.dataBean?.domainInterceptWhitelist?.mapNotNull {
                try {
                    val trimmed = it.trim()
                    // Adds a scheme to entries that lack one, so "//cdn.x.com" and "cdn.x.com/p"
                    // both parse to host cdn.x.com. Entries that fail to parse are dropped by
                    // mapNotNull.
                    val withScheme = if (!trimmed.contains("://")) {
                        "https://" + trimmed.removePrefix("//")
                    } else {
                        trimmed
                    }
                    URI(withScheme).host?.lowercase(Locale.ROOT)?.siteName()
                } catch (e: Throwable) {
                    null
                }
            }?.toHashSet()
            // Checks the same site name against the new list, and gives false if the list is null.
            whitelistHosts?.contains(siteName) ?: false
        } catch (e: Throwable) {
            false
        }
    }

}
