/*
 * Installs itself as the process-wide default uncaught exception handler when the object is first
 * initialized. On each crash it builds a text report with times, thread, process, memory, the app
 * version read from assets and the stack trace. The report goes to crash analytics, to the upload
 * call and to a size-capped local log file, and the exception is then passed to whichever handler
 * was installed before. The upload and the file write run as coroutines in the IO scope while the
 * crashing thread sleeps to give them time. A crash within 15 seconds of app start also cleans the
 * Tinker patch.
 */
package com.norvovia.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Debug
import android.util.Log
import appstart.AppStartRecorder
import com.tencent.tinker.lib.tinker.Tinker
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.logging.AppAnalytics
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.uploadtool.VZanSDKLogBean
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AppCrashUtils : Thread.UncaughtExceptionHandler {

    /**
     * The Tinker instance is taken once during object initialization and held weakly, so at crash
     * time get() may return null, in which case patch cleanup is skipped.
     */
    private val mTinker: WeakReference<Tinker> = WeakReference(Tinker.with(AppContextHolder2.getApplication()))

    /** 日志文件位置：外部缓存目录（不可用时为内部缓存目录）/Logs/AppCrash.log */
    private val mFile: File by lazy {
        File(File(AppContextHolder2.getApplication().externalCacheDir ?: AppContextHolder2.getApplication().cacheDir, FOLDER_NAME), FILE_NAME)
    }

    /**
     * SupervisorJob keeps a failure in one launch (upload or write) from cancelling the other or
     * the scope.
     */
    private val mIO: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Initializers run top to bottom, so this captures the previous handler, possibly null, before
     * the init block replaces it; uncaughtException chains to it.
     */
    private val mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        // 删除过大的日志文件，避免无限膨胀
        mIO.launch {
            // The size check is deferred 8 seconds and runs off the calling thread; a file of 5 MB
            // or more is deleted whole, not trimmed.
            delay(8000)
            runCatching {
                if (mFile.length() >= MAX_FILE_BYTES) {
                    mFile.delete()
                }
            }
        }
    }

    private fun customUncaughtException(thread: Thread, throwable: Throwable) {
        val msg = getLogStr(thread, throwable)
        Log.e(TAG, "customUncaughtException\n$msg")

        // 异步上报 + 写本地：各自独立 launch，互不阻塞
        mIO.launch {
            try {
                uploadMsg(msg)
            } catch (e: Throwable) {
                // A coroutine cancellation ends the upload quietly; any other failure is only
                // logged.
                if (e is CancellationException) return@launch
                runCatching { Log.e(TAG, "上报崩溃日志失败: ${e.message}") }
            }
        }
        // After both launches, the crashing thread blocks for 10 seconds so they can run before
        // control passes to the previous handler; work that takes longer may not finish.
        mIO.launch { writeLog(msg) }

        // 留出时间给上面两个协程执行
        Thread.sleep(10_000)
    }

    private fun getLogStr(thread: Thread, throwable: Throwable): String {
        // If even the stack trace cannot be rendered, only the exception class name is kept, and
        // that string is also the fallback body when the rest of the report fails.
        val stacktrace = runCatching {
            throwable.stackTraceToString()
        }.getOrElse {
            "异常堆栈收集失败：${throwable.javaClass.name}"
        }

        return runCatching {
            val info = AppStartRecorder
            val now = System.currentTimeMillis()
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

            val sb = StringBuilder()
                .append("异常发生时间：").append(formatter.format(Date(now))).append('\n')
                .append("应用启动时间：").append(formatter.format(Date(info.startTimeMillis()))).append('\n')
                .append("应用运行时长：").append(now - info.startTimeMillis()).append(" ms").append('\n')
                .append("\n【进程与崩溃线程】").append('\n')
                .append("线程：").append(thread.name)
                .append("，ID：").append(thread.id)
                .append("，状态：").append(thread.state).append('\n')
                .append("进程名：").append(getProcessName(AppContextHolder2.getApplication())).append('\n')
                .append("\n【内存状态，单位：byte】").append('\n')
                .append(getMemorySnapshot())
                .append("【应用版本】").append('\n')

            // apk_info 读取失败时记为 null
            val apkInfo = runCatching {
                AppContextHolder2.getApplication().assets.open("apk_info.txt").bufferedReader().use { it.readText() }
            }.getOrNull()

            sb.append(apkInfo)
                .append("\n【完整异常堆栈】").append('\n')
                .append(stacktrace)
                .append('\n').append('\n').toString()
        }.getOrNull() ?: "日志收集异常：$stacktrace"
    }

    /** 采集一份内存快照；任何一步失败时返回 null */
    private fun getMemorySnapshot() = runCatching {
        val sb = StringBuilder()

        // Java 堆
        val rt = Runtime.getRuntime()
        // Used heap is allocated minus free: 64 MB allocated with 16 MB free reports 48 MB used,
        // all in bytes.
        val total = rt.totalMemory()
        val free = rt.freeMemory()
        sb.append("Java 堆：已用 = ${total - free}，已分配 = $total，空闲 = $free，上限 = ${rt.maxMemory()}")

        // Native 堆
        sb.append("\nNative 堆：已用 = ${Debug.getNativeHeapAllocatedSize()}，总量 = ${Debug.getNativeHeapSize()}，空闲 = ${Debug.getNativeHeapFreeSize()}")

        // 系统内存
        val am = AppContextHolder2.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // The system memory line is omitted when the service is not an ActivityManager.
        if (am != null) {
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            sb.append("\n系统内存：总量 = ${mi.totalMem}，可用 = ${mi.availMem}，低内存阈值 = ${mi.threshold}，低内存 = ${mi.lowMemory}")
        }

        sb
    }.getOrNull()

    private fun getProcessName(context: Context): String? {
        // Application.getProcessName needs API 28; older versions fall back to the package name,
        // which names only the main process.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            context.packageName
        }
    }

    /** 启动 15 秒内崩溃时清除 Tinker 补丁 */
    private fun tinkerPatchUninstall() {
        val elapsed = System.currentTimeMillis() - AppStartRecorder.startTimeMillis()
        // A crash 12,000 ms after start cleans the patch; one at 15,001 ms does not. Exceptions
        // from cleanPatch are swallowed.
        if (elapsed > 15_000) return
        runCatching { mTinker.get()?.cleanPatch() }
    }

    /**
     * Calling this forces object initialization, which runs the init block that installs the
     * handler.
     */
    fun init() {
        // 单例已在 init 块中安装处理器；这里保留入口以便外部显式触发。
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun uploadMsg(msg: String) {
        LogUploadInfoUtils.uploadInfo(7400, msg)
    }

    internal fun writeLog(msg: String) {
        runCatching {
            // Because runCatching is inline, this return exits writeLog, so when the file is
            // already at the cap the new report is dropped.
            if (mFile.length() >= MAX_FILE_BYTES) return

            val device = runCatching { VZanSDKLogBean.device() }.getOrElse { "设备信息采集失败" }

            mFile.parentFile?.takeIf { !it.isDirectory }?.mkdirs()

            // Append mode keeps earlier reports, and each entry is framed by START and END lines
            // with the device info first.
            FileOutputStream(mFile, true).use { fos ->
                fos.bufferedWriter().use { bw ->
                    bw.append(START).append('\n')
                    bw.append(device).append('\n')
                    bw.append(msg).append('\n')
                    bw.append(END).append('\n')
                    bw.append('\n')
                    bw.flush()
                    // sync after flush pushes the bytes to storage, so the entry survives the
                    // process being killed right afterwards.
                    fos.fd.sync()
                }
            }
        }.onFailure {
            runCatching { Log.e(TAG, "写入崩溃日志失败: ${it.message}") }
        }
    }

    /**
     * Returns 0 if reading the length throws.
     */
    fun size(): Long = runCatching { mFile.length() }.getOrElse { 0L }
    fun file(): File = mFile

    override fun uncaughtException(t: Thread, e: Throwable) {
        // The order is analytics, patch cleanup, then the local report; finally makes sure the
        // previous handler still runs even if any of these throws.
        try {
            Log.e(TAG, "Thread.name = ${t.name}")
            runCatching {
                AppAnalytics.reportCrash(t, e)
            }

            tinkerPatchUninstall()
            customUncaughtException(t, e)
        } finally {
            // 交给原先的默认处理器
            mDefaultUncaughtExceptionHandler?.uncaughtException(t, e)
        }
    }

    private const val TAG = "AppCrashUtils ==>"
    private const val START = "=========================* Crash Start *========================="
    private const val END = "==========================* Crash End *=========================="
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, shared by the startup cleanup and writeLog.
     */
    private const val MAX_FILE_BYTES = 5 * 1024 * 1024L // 单文件最大 5 MB
    private const val FOLDER_NAME = "Logs"
    private const val FILE_NAME = "AppCrash.log"

}
