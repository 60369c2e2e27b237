/*
 * Keeps a small key-value cache in a Preferences DataStore: site info stored as Gson JSON, a theme
 * color id, and one date string per agent. init must run before any other call. Every accessor
 * goes through requireDataStore, and every accessor catches its own exceptions. So before init,
 * saves do nothing and reads return null, with only a printed stack trace. Reads take the first
 * emission of the data flow, which gives the current stored snapshot as a one-shot value.
 */
package com.norvovia.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.norvovia.bean.SiteInfoModuleBean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate provides one shared store per process under this file name,
 * whichever Context reaches it.
 */
private val Context.siteInfoDataStore by preferencesDataStore(name = "site_info_prefs")

object SiteInfoDataStore {

    private val SITE_INFO_KEY = stringPreferencesKey("site_info_module")
    private val THEME_COLOR_KEY = stringPreferencesKey("theme_color")
    private val gson = Gson()

    private var appContext: Context? = null

    // Only the first call has any effect. Keeping the application context instead of the passed
    // one avoids holding on to an Activity.
    fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }

    // Throws IllegalStateException before init. The try blocks in the callers turn this into a
    // no-op or a null.
    private fun requireDataStore(): DataStore<Preferences> {
        return appContext?.siteInfoDataStore
            ?: throw IllegalStateException("SiteInfoDataStore not initialized. Call init(context) first.")
    }

    /**
     * 保存站点信息到 DataStore
     * 使用 suspend 函数，调用方需要在协程中调用
     */
    suspend fun saveSiteInfo(data: SiteInfoModuleBean?) {
        try {
            requireDataStore().edit { prefs ->
                if (data == null) {
                    prefs.remove(SITE_INFO_KEY)
                } else {
                    prefs[SITE_INFO_KEY] = gson.toJson(data)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 从 DataStore 获取站点信息
     * 使用 suspend 函数，调用方需要在协程中调用
     * 返回值为 null 表示没有缓存数据或读取失败
     */
    suspend fun getSiteInfo(): SiteInfoModuleBean? {
        return try {
            requireDataStore().data
                .map { preferences ->
                    val jsonString = preferences[SITE_INFO_KEY]
                    // A missing or empty entry reads as null. Malformed JSON is caught inside the
                    // map, so it also reads as null rather than failing the read.
                    if (jsonString.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            gson.fromJson(jsonString, SiteInfoModuleBean::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    }
                }
                .first()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // If the predicate returns false, the preferences stay untouched. A null or empty id removes
    // the stored color instead of writing it.
    suspend fun saveThemeColor(id: String?, enableSaveThemeColorToDataStore: () -> Boolean = { true }) {
        try {
            requireDataStore().edit { prefs ->
                // The condition is evaluated inside the edit transaction
                if (enableSaveThemeColorToDataStore()) {
                    if (id.isNullOrEmpty()) {
                        prefs.remove(THEME_COLOR_KEY)
                    } else {
                        prefs[THEME_COLOR_KEY] = id
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun getThemeColor(): String? {
        return try {
            requireDataStore().data
                .map { prefs -> prefs[THEME_COLOR_KEY] }
                .first()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun saveAgentBindShowDate(agentId: String, date: String) {
        try {
            // Each agent gets its own entry; for example, agentId "42" is stored under
            // "agent_bind_date_42".
            val key = stringPreferencesKey("agent_bind_date_$agentId")
            requireDataStore().edit { prefs -> prefs[key] = date }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun getAgentBindShowDate(agentId: String): String? {
        return try {
            val key = stringPreferencesKey("agent_bind_date_$agentId")
            requireDataStore().data
                .map { prefs -> prefs[key] }
                .first()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Clears the cached site info and theme color.
     */
    suspend fun clear() {
        // Only the site info and theme color are removed; the per-agent bind dates are left in
        // place.
        saveSiteInfo(null)
        saveThemeColor(null)
    }
}
