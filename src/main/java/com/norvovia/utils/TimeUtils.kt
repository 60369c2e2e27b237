/*
 * Formats a Date as text, by default in the year-month-day hour:minute:second pattern.
 */
package com.norvovia.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Times as text in the device's time zone.
 */
object TimeUtils {

    private const val DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss"

    fun getNowTime(): String = DateUtil.getDateString(DEFAULT_FORMAT)

    fun getTimeStr(date: Date): String = getTimeStrWithFormat(date, DEFAULT_FORMAT)

    /**
     * A new formatter is built on each call, so calls from several threads share no formatter
     * state.
     */
    fun getTimeStrWithFormat(date: Date, format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(date)
}
