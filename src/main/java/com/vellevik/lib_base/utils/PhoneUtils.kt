/*
 * Masks the middle four digits of mobile numbers found inside text.
 */
package com.vellevik.lib_base.utils

import kotlin.text.Regex

object PhoneUtils {
    val PHONE_REGEX =
        Regex("""(?<!\d)(1[3-9]\d)\d{4}(\d{4})(?!\d)""")

    @JvmStatic
    fun maskPhone(s: String?): String? {
        if (s.isNullOrEmpty()) return s
        // E.g. 13900001111 becomes 139****1111.
        return s.replace(PHONE_REGEX) { "${it.groupValues[1]}****${it.groupValues[2]}" }
    }

}
