package com.vellevik.lib_base.network

import java.net.InetAddress

/** Extracts a valid IP from an "IP: x.x.x.x" response, else returns the trimmed response sample. */
internal fun clientIpValueFromIpip(response: String): String? {
    // Looks at no more than 512 characters. Blank input gives null.
    val sample = response.trim().take(512).takeIf { it.isNotEmpty() } ?: return null
    val extracted =
        Regex("IP[：:]\\s*([0-9A-Fa-f:.]+)", RegexOption.IGNORE_CASE)
            .find(sample)
            ?.groupValues
            ?.getOrNull(1)
            ?.takeIf { it.isNotEmpty() }
    if (extracted != null && runCatching { InetAddress.getByName(extracted) }.isSuccess) {
        return extracted
    }
    return sample
}
