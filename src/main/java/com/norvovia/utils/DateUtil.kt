/*
 * Formats the current time with a caller-given pattern in the default locale; the constant is a
 * pattern down to sub-second digits.
 */
package com.norvovia.utils

import java.text.SimpleDateFormat
import java.util.Locale

class DateUtil {

    companion object {
        val YYYY_MM_DD_HH_mm_ss_SSSS: String = "yyyy-MM-dd HH:mm:ss SSSS"
        fun getDateString(format: String): String {
            return SimpleDateFormat(format, Locale.getDefault())
                .format(System.currentTimeMillis())
        }
    }


}
