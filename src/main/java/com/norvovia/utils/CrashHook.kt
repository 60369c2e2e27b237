/*
 * Loads the monitor library and installs the native crash handler, pointing it at a native_crash
 * folder under the cache directory. Callers can then ask whether crash records are pending.
 * consumeEarly starts SystemErrRecorder and reads the records through CrashHookReader on the IO
 * dispatcher.
 */
package com.norvovia.utils

import android.util.Log
import com.vellevik.lib_base.base.AppContextHolder2
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob

object CrashHook {
    private const val TAG = "CrashHook"
    private const val DIR_NAME = "native_crash"

    external fun nativeInstall(crashDir: String): Boolean

    fun install() {
        runCatching { System.loadLibrary("monitor") }
            .onFailure { t ->
                Log.e(TAG, "monitor 加载失败，native 崩溃捕获未启用: ${t.message}")
                // onFailure is inline, so this returns from install and nativeInstall is never
                // called when the library failed to load.
                return
            }
        val dir = File(AppContextHolder2.getContext().cacheDir, DIR_NAME)
        runCatching { dir.mkdirs() }
        val ok = runCatching { nativeInstall(dir.absolutePath) }.getOrDefault(false)
        Log.i(TAG, "native crash hook installed: $ok")
    }

    fun crashFile(): File = File(File(AppContextHolder2.getContext().cacheDir, DIR_NAME), "native_crash.log")

    fun hasCrashPending(): Boolean = runCatching {
        val dir = crashFile().parentFile
        val last = File(dir, "native_crash.last.log")
        // Records count as pending if the flag file exists or either log is non-empty; any file
        // error counts as not pending.
        CrashFlags.hasEverCrashed() ||
            (crashFile().exists() && crashFile().length() > 0) ||
            (last.exists() && last.length() > 0)
    }.getOrDefault(false)

    fun consumeEarly() {
        runCatching { SystemErrRecorder.install() }
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { CrashHookReader.consume() }
        }
    }
}
