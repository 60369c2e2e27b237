/*
 * Keeps a small flag file in the cache directory that records that a crash happened and when the
 * first one happened. mark writes the file once, hasEverCrashed and firstCrashAt read it, and
 * clear removes it along with the pending native crash logs that CrashHook checks.
 */
package com.norvovia.utils

import android.util.Log
import com.vellevik.lib_base.base.AppContextHolder2
import java.io.File
import java.io.FileOutputStream

object CrashFlags {
    private const val TAG = "CrashFlags"
    private const val FLAG_FILE = "crashed.flag"

    private val flagFile by lazy { File(AppContextHolder2.getContext().cacheDir, FLAG_FILE) }

    @Synchronized
    fun mark(timeMillis: Long = System.currentTimeMillis()) {
        // Only the first crash is recorded, so later calls keep the original firstAt time.
        if (flagFile.exists()) return
        runCatching {
            flagFile.parentFile?.mkdirs()
            FileOutputStream(flagFile, false).use { os ->
                os.write("crashed=1\nfirstAt=$timeMillis\n".toByteArray())
                // Syncing the descriptor pushes the bytes to storage before the process may die.
                os.fd.sync()
            }
        }.onFailure { t ->
            Log.e(TAG, "写入崩溃标记失败: ${t.message}")
        }
    }

    @Synchronized
    fun clear() {
        runCatching { flagFile.delete() }
            .onFailure { t ->
                Log.e(TAG, "清除崩溃标记失败: ${t.message}")
            }
        runCatching {
            val dir = File(AppContextHolder2.getContext().cacheDir, "native_crash")
            val current = File(dir, "native_crash.log")
            // The current log is emptied rather than deleted, so hasCrashPending sees a length of
            // 0.
            if (current.exists()) current.writeText("")
            File(dir, "native_crash.last.log").delete()
        }.onFailure { t ->
            Log.e(TAG, "截断待消费崩溃记录失败: ${t.message}")
        }
    }

    fun hasEverCrashed(): Boolean = flagFile.exists()

    fun firstCrashAt(): Long {
        return runCatching {
            // For a line such as firstAt=1234 this yields 1234; a missing line or a bad number
            // yields 0.
            val content = flagFile.readLines().firstOrNull { it.startsWith("firstAt=") } ?: return@runCatching 0L
            content.substringAfter('=').toLongOrNull() ?: 0L
        }.getOrElse { 0L }
    }
}
