/*
 * Works out once per process whether this app start counts as a new session, by comparing the
 * current time with the startup time the previous process saved.
 */
package com.norvovia.ui.web.utils

import android.content.Context
import android.content.SharedPreferences
import com.vellevik.lib_base.base.AppContextHolder2

object H5CacheFirstPageRefreshUtils {

    private val prefsLazy = lazy {
        AppContextHolder2.getContext().getSharedPreferences(
            "APP_LAST_TIME",
            Context.MODE_PRIVATE
        )
    }
    private val prefs: SharedPreferences by prefsLazy
    /**
     * Reading the old value and saving the current time happen together on first access, so later
     * reads in this process keep the earlier value.
     */
    private val lastTimeLazy = lazy {
        val result = prefs.getLong("time", 0)
        val editor = prefs.edit()
        editor.putLong("time", System.currentTimeMillis())
        editor.apply()
        result
    }
    private val lastStartupTime: Long by lastTimeLazy
    /**
     * This is evaluated when the object initializes. 2100000 ms is 35 minutes, and a missing entry
     * reads as 0, which yields true.
     */
    val isNewSession = System.currentTimeMillis() - lastStartupTime > 2100000L
}
