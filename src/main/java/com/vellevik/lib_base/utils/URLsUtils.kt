package com.vellevik.lib_base.utils

import java.net.URLDecoder

/**
 * Reads URLs the app is handed.
 */
object URLsUtils {

    /**
     * The query parameters of [url], decoded, by name: "a?msg=%E5%A4%B1&x" gives {msg=失, x=""}.
     * A fragment after '#' is not part of the query.
     */
    fun URLRequest(url: String): Map<String, String> {
        val query = url.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return emptyMap()
        return query.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            decode(name) to decode(value)
        }
    }

    private fun decode(text: String): String = runCatching { URLDecoder.decode(text, "UTF-8") }.getOrDefault(text)
}
