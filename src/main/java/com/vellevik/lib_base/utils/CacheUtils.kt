/*
 * Measures and empties the internal and external cache directories. The size is the sum of every
 * file's length, walked recursively, and is shown with one decimal and a unit. Clearing deletes
 * each directory's contents but keeps the directories.
 */
package com.vellevik.lib_base.utils

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * The app's caches: its internal and external cache directories.
 */
object CacheUtils {

    /**
     * The size of both cache directories, e.g. "0.0B", "12.5KB", "3.2MB".
     */
    fun getTotalCacheSize(context: Context): String {
        val bytes = cacheDirs(context).sumOf { sizeOf(it) }
        return formatSize(bytes)
    }

    fun clearAllCache(context: Context) {
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /**
     * externalCacheDir can be null when shared storage is unavailable, and listOfNotNull drops it.
     */
    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()

    private fun formatSize(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value is below 1024 or the unit is GB. For example, 1536 bytes
        // gives "1.5KB", and anything larger stays in GB.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit])
    }
}
