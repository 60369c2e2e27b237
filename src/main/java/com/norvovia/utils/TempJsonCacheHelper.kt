/*
 * Caches one JSON string per zbid in its own file, named prefix_zbid.json, under filesDir. A blank
 * zbid makes every call a no-op. A failed read deletes the file, so the next read returns null
 * instead of failing again. Writing a blank string removes the entry instead of storing it.
 */
package com.norvovia.utils

import android.content.Context
import java.io.File

object TempJsonCacheHelper {

    private const val CACHE_FILE_PREFIX = "temp_json_list_cache"
    
    private fun getCacheFile(context: Context, zbid: String): File {
        return File(context.filesDir, "${CACHE_FILE_PREFIX}_${zbid}.json")
    }

    fun read(context: Context, zbid: String): String? {
        if (zbid.isBlank()) return null
        val file = getCacheFile(context, zbid)
        if (!file.exists() || file.length() == 0L) return null
        return try {
            file.readText()
        } catch (e: Exception) {
            e.printStackTrace()
            // A file that cannot be read is discarded, so callers fall back to fresh data.
            file.delete()
            null
        }
    }

    fun write(context: Context, zbid: String, jsonString: String) {
        if (zbid.isBlank()) return
        val file = getCacheFile(context, zbid)
        if (jsonString.isBlank()) {
            file.delete()
            return
        }
        try {
            file.writeText(jsonString)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clear(context: Context, zbid: String) {
        if (zbid.isBlank()) return
        getCacheFile(context, zbid).delete()
    }

    fun clearAll(context: Context) {
        // Matches every zbid's file by prefix and suffix; listFiles can return null, in which case
        // nothing is deleted.
        val files = context.filesDir.listFiles { _, name ->
            name.startsWith(CACHE_FILE_PREFIX) && name.endsWith(".json")
        }
        files?.forEach { it.delete() }
    }
}
