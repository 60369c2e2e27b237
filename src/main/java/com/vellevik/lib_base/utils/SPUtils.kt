/*
 * Reads and writes typed values in one private preferences file, reached through the context from
 * AppContextHolder2. Every write uses apply, so a read right after it sees the new value in memory
 * while the disk write finishes later.
 */
package com.vellevik.lib_base.utils

import android.content.Context
import android.content.SharedPreferences
import com.vellevik.lib_base.base.AppContextHolder2

/**
 * The app's key-value store: one SharedPreferences file of the Application.
 */
object SPUtils {

    private const val FILE_NAME = "app_preferences"

    /**
     * The file is looked up on each access. The platform caches the instance per file name, so
     * repeated lookups return the same preferences.
     */
    private val preferences: SharedPreferences
        get() = AppContextHolder2.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * A stored null reads as defValue.
     */
    fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun getLong(key: String, defValue: Long): Long = preferences.getLong(key, defValue)

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
