/*
 * Normalizes a list of domain suffixes and one primary host, then matches URL hosts against the
 * suffixes and rewrites http/https URLs onto the primary host. Both inputs pass through
 * normalizeHost, which drops invalid entries. The suffix list is kept longest first, so the first
 * hit in matchHost is the most specific one. parseWebUri gates redirectToHost and skipReason,
 * accepting only absolute http/https URIs with a host.
 */
package com.norvovia.ui.web.utils

import java.net.URI
import java.util.Locale

/**
 * 应用域名规则,统一管理域名归一化、域名后缀匹配与主域名重定向目标构造。
 *
 * ## 规则说明
 * - 域名:去掉首尾空白和末尾的点,归一化为小写,逐段校验字符
 * - 后缀:host 等于已注册域名,或以 `.已注册域名` 结尾即命中
 *
 * @param domains 可用域名后缀配置
 * @param host 精确主域名,用于把不属于当前主域名的 URL 重定向过去
 */
class WebDomainRules(
    domains: List<String>?,
    host: String?,
) {
    /** 归一化并去重的域名列表,按长度降序排列,匹配时优先最长域名。 */
    private val domains: List<String> = domains.orEmpty()
        .mapNotNull(::normalizeHost)
        .distinct()
        .sortedWith(compareByDescending(String::length))

    /**
     * Null when host is missing or invalid. isConfigured checks only for blank, so an invalid
     * non-blank host gives "invalid_domain".
     */
    private val normalizedHost: String? = normalizeHost(host)

    /** 是否配置了主域名。 */
    val isConfigured: Boolean = !host.isNullOrBlank()

    // region 公开方法
    /** 返回当前配置下该 URL 的判定原因标识。 */
    fun skipReason(url: String?): String = when {
        // The checks run in order, so the first failing condition names the reason.
        !isConfigured     -> "not_configured"
        normalizedHost == null -> "invalid_domain"
        parseWebUri(url) == null  -> "invalid_url"
        else      -> "same_host"
    }

    /** 当 URL 不属于当前 host 时,生成应重定向到的目标 URL。 */
    fun redirectToHost(url: String?): String? {
        // Returns null if there is no valid target, if the URL does not parse, or if the URL
        // already uses the target host.
        val targetHost = normalizedHost ?: return null
        val uri = parseWebUri(url) ?: return null
        if (normalizeHost(uri.host) == targetHost) return null
        val target = buildString {
            uri.rawUserInfo?.let {
                append(it).append(AT_SIGN)
            }
            append(targetHost)
            if (uri.port != URI_PORT_ABSENT) {
                append(URL_PORT_SEPARATOR).append(uri.port)
            }
        }
        return buildString {
            // Raw components keep their original percent-encoding.
            append(uri.scheme).append(URL_SCHEME_SEPARATOR)
            append(target).append(uri.rawPath.orEmpty())
            uri.rawQuery?.let { append(QUERY_CHAR).append(it) }
            uri.rawFragment?.let { append(FRAGMENT_CHAR).append(it) }
        }
    }

    /**
     * 把 URL 与已注册域名匹配。
     *
     * 先截取到路径、查询或锚点之前的部分,再用 `java.net.URI` 解析 host；
     * host 等于某个已注册域名或以 `.域名` 结尾即命中。
     */
    fun matchHost(url: String?): Match? {
        val urlStr = url?.replace(SLASH_BACKSLASH, URL_PATH_SEPARATOR_CHAR) ?: return null
        // 必须带 scheme 分隔符,只处理绝对 URL
        val schemeEnd = urlStr.indexOf(URL_SCHEME_SEPARATOR)
        // indexOf returns -1 when "://" is missing, which rejects relative URLs.
        if (schemeEnd < URL_MIN_SCHEME_END) return null
        // Searches from just after "://" for the first '/', '?' or '#'.
        val pathStart = urlStr.indexOfAny(URL_PATH_BOUNDARIES, schemeEnd + URL_SCHEME_SEPARATOR_LENGTH)
        val authorityAndBefore =
            if (pathStart < URL_MIN_PATH_START) urlStr
            else urlStr.substring(URL_MIN_PATH_START, pathStart)
        // 只保留 scheme 与 authority 部分用于解析 host
        val uri = parseWebUri(authorityAndBefore) ?: return null
        val host = uri.host ?: return null
        val normalized = normalizeHost(host) ?: return null
        // With domains "example.com" and "cdn.example.com", the longer one is tried first, so
        // "img.cdn.example.com" matches "cdn.example.com". The leading dot stops "badexample.com"
        // from matching "example.com".
        val matched = domains.firstOrNull {
            normalized == it || normalized.endsWith(".$it")
        } ?: return null
        return Match(
            host = normalized,
            matched = matched,
            rule = if (normalized == matched) "exact_host" else "suffix",
        )
    }
    // endregion

    // region 私有方法
    /** 用 java.net.URI 解析,只接受带 host 的 http/https URL；解析失败返回 null。 */
    private fun parseWebUri(url: String?): URI? = url
        ?.runCatching {
            // A syntax error thrown by URI becomes null through runCatching; the scheme is
            // compared in lowercase.
            URI(this).takeIf { uri ->
                uri.scheme?.lowercase(Locale.ROOT) in listOf("http", "https") &&
                    uri.host != null
            }
        }
        ?.getOrNull()

    /** 域名按小写归一化；非法值丢弃,避免进入匹配逻辑。 */
    private fun normalizeHost(host: String?): String? {
        // " Example.COM. " becomes "example.com"; trimEnd removes every trailing dot.
        val value = host?.trim()?.trimEnd(TRAILING_DOT)?.lowercase(Locale.ROOT)
        // The whole host must be 1 to 253 characters.
        if (value == null || value.length < MIN_LENGTH || value.length >= MAX_HOST_LENGTH) return null
        val labels = value.split(LABEL_SEPARATOR)
        return value.takeIf {
            // Each label must be 1 to 63 characters of ASCII a-z, 0-9 or '-', and must not start
            // or end with '-'. Underscores are rejected, so "my_host.com" gives null.
            labels.isEmpty() || labels.all { label ->
                label.length in MIN_LENGTH until MAX_LABEL_LENGTH &&
                    label.first().isLetterOrDigit() &&
                    label.last().isLetterOrDigit() &&
                    label.all { char -> (char in 'a'..'z') || (char in '0'..'9') || char == '-' }
            }
        }
    }
    // endregion

    /** 命中结果:当前请求的 host、命中的域名及匹配模式。 */
    data class Match(
        val host: String,
        val matched: String,
        val rule: String,
    )

    private companion object {
        const val URL_SCHEME_SEPARATOR = "://"
        val URL_SCHEME_SEPARATOR_LENGTH = URL_SCHEME_SEPARATOR.length
        const val URL_MIN_SCHEME_END = 0
        const val URL_MIN_PATH_START = 0
        const val URI_PORT_ABSENT = -1
        val URL_PATH_BOUNDARIES = charArrayOf(URL_PATH_SEPARATOR_CHAR, QUERY_CHAR, FRAGMENT_CHAR)

        const val URL_PORT_SEPARATOR = ":"
        const val URL_PATH_SEPARATOR_CHAR = '/'
        const val QUERY_CHAR = '?'
        const val FRAGMENT_CHAR = '#'
        const val AT_SIGN = '@'

        /** host 末尾的点在归一化时去掉。 */
        const val TRAILING_DOT = '.'

        /** 解析 URL 前先把反斜杠归为路径分隔符。 */
        const val SLASH_BACKSLASH = '\\'
        const val LABEL_SEPARATOR = '.'

        /** host 与每段 label 的最小长度。 */
        const val MIN_LENGTH = 1

        /** host 长度上限(不含)。 */
        const val MAX_HOST_LENGTH = 254

        /** label 长度上限(不含)。 */
        const val MAX_LABEL_LENGTH = 64
    }
}
