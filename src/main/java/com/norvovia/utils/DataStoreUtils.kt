package com.norvovia.utils

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.vellevik.lib_base.base.AppContextHolder2
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one DataStore per process for "app_prefs". All access should go through this
 * property.
 */
internal val Context.appDataStore by preferencesDataStore(name = "app_prefs")

/**
 * The app's key-value cache in the "app_prefs" DataStore: strings, booleans and objects as Gson
 * JSON, written and read on the calling coroutine.
 */
object DataStoreUtils {

    private val gson = Gson()

    private val dataStore get() = AppContextHolder2.getContext().appDataStore

    suspend fun putString(key: String, value: String) {
        dataStore.edit { it[stringPreferencesKey(key)] = value }
    }

    suspend fun putBoolean(key: String, value: Boolean) {
        dataStore.edit { it[booleanPreferencesKey(key)] = value }
    }

    suspend fun putObject(key: String, value: Any) {
        putString(key, gson.toJson(value))
    }

    suspend fun getString(key: String): String? = dataStore.data.first()[stringPreferencesKey(key)]

    /** Removes the given keys of string values. */
    suspend fun remove(vararg keys: String) {
        dataStore.edit { it.removeKeys(arrayOf(*keys)) }
    }
}
