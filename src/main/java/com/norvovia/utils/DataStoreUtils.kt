/*
 * Wraps the app_prefs Preferences DataStore in suspend getters and setters that look up the store
 * from the global app context on each call. Objects travel as Gson JSON through putString and
 * getString.
 */
package com.norvovia.utils

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import android.content.Context
import com.google.gson.Gson
import com.vellevik.lib_base.base.AppContextHolder2
import kotlinx.coroutines.flow.first

/**
 * Property delegate, so every Context reaches the same store for this name.
 */
internal val Context.appDataStore by preferencesDataStore(name = "app_prefs")

/**
 * The home page's cache in the "app_prefs" DataStore: strings, booleans, and objects stored as
 * their Gson JSON.
 */
object DataStoreUtils {

    private val store get() = AppContextHolder2.getContext().appDataStore

    // A null value removes the key instead of storing anything.
    suspend fun putString(key: String, value: String?) {
        store.edit { prefs ->
            if (value == null) prefs.remove(stringPreferencesKey(key)) else prefs[stringPreferencesKey(key)] = value
        }
    }

    // Takes one snapshot of the current data; null when the key is absent.
    suspend fun getString(key: String): String? = store.data.first()[stringPreferencesKey(key)]

    suspend fun putBoolean(key: String, value: Boolean) {
        store.edit { it[booleanPreferencesKey(key)] = value }
    }

    suspend fun getBoolean(key: String): Boolean? = store.data.first()[booleanPreferencesKey(key)]

    suspend fun putObject(key: String, value: Any?) {
        putString(key, value?.let { Gson().toJson(it) })
    }

    // Malformed JSON is caught and gives null, the same as a missing key.
    suspend fun <T> getObject(key: String, type: Class<T>): T? =
        getString(key)?.let { runCatching { Gson().fromJson(it, type) }.getOrNull() }

    /** Removes the given keys of string values. */
    suspend fun remove(vararg keys: String) {
        // Only string-typed keys are cleared, so booleans under the same names remain.
        store.edit { prefs -> keys.forEach { prefs.remove(stringPreferencesKey(it)) } }
    }
}
