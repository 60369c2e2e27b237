/*
 * Cleans a shared link: it removes zero-width characters, tabs and line breaks, turns any Unicode
 * space separator into a plain space, trims the result, and returns "" for null.
 */
package com.norvovia.utils

object ShareTokenLinkUtils {
    private val pattern = Regex("([\\u200B\\u200C\\u200D\\uFEFF\\t\\r\\n])|(\\p{Zs})")

    fun format(link: String?): String = runCatching {
        pattern.replace(link.orEmpty()) { match ->
            if (match.groups[1] != null) "" else " "
        }.trim()
    }.getOrElse { "" }
}
