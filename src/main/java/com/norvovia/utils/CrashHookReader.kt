/*
 * Reads the crash log written by the native crash hook, splits it into entries, and turns each
 * entry into a summary of signal, fault address and first non-system library frame. That summary
 * goes to CrashRecordStore along with the stderr tail near the crash time. consume is the only
 * public entry point: it checks the process, loads Java crash times from the AppCrashUtils file
 * once, and runs handleEntry for each entry. It then marks CrashFlags, saves a copy of the log,
 * resets SystemErrRecorder and empties the log. A native entry within five seconds of any Java
 * crash time is stored as merged.
 */
package com.norvovia.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.vellevik.lib_base.base.AppContextHolder2

/**
 * 读取 native 崩溃钩子写出的崩溃记录。
 *
 * 从每条记录中提取信号名、故障地址、崩溃栈中首个非系统 so 帧做摘要，连同 [SystemErrRecorder]
 * 捕获的 stderr 尾部一起写入 [CrashRecordStore]。
 *
 * 只在主进程消费并清空 native_crash.log，其它进程一律跳过。
 *
 * 与 Java 崩溃去重：读取 [AppCrashUtils] 记录中的“异常发生时间”，时间接近的 native 崩溃
 * 视为同一源崩溃的传导，按合并写入。
 */
object CrashHookReader {

    private const val TAG = "CrashHookReader"
    /** 时间落在该窗口内视为同一源崩溃 */
    private const val MERGE_WINDOW_MS = 5_000L

    /** 最近一次解析出的摘要，供调用方读取 */
    var lastSummary: String? = null
        /**
         * Only handleEntry writes this, so after consume it holds the summary of the last entry
         * that parsed, and it stays null if none did.
         */
        private set

    /** 跳过这些系统库帧，定位真正的源头 so */
    private val SKIP_SO = setOf(
        "libc.so", "libart.so", "libbase.so", "libbacktrace.so", "libutils.so", "libbinder.so",
        "libc++.so", "libc++abi.so", "libm.so", "liblog.so", "libhwui.so", "libcrypto.so",
        "libssl.so", "libcutils.so", "libz.so", "libnativeloader.so", "libnativewindow.so",
        "libsync.so", "libvndksupport.so", "libdl.so", "libdebuggerd.so", "libunwindstack.so",
        "libmemunreachable.so", "libopenjdkjvm.so", "libopenjdkjvmti.so", "libjavacrypto.so",
        "libjavacore.so", "libsigchain.so"
    )

    // native_crash.log 条目的字段解析
    private val RE_ENTRY = Regex("=== NATIVE_CRASH ===([\\s\\S]*?)=== END ===")
    /**
     * Seconds and fraction are captured separately, and handleEntry and consume combine them into
     * milliseconds.
     */
    private val RE_TS = Regex("ts:\\s*(\\d+)\\.(\\d+)")
    private val RE_SIGNAL = Regex("signal:\\s*(.+)")
    private val RE_FAULT = Regex("fault_addr:\\s*(\\S+)")
    /**
     * Captures the path token after the pc address, e.g. "/system/lib64/libc.so" from a "#01 pc
     * 0x1a2b /system/lib64/libc.so" line.
     */
    private val RE_FRAME = Regex("#\\d+ pc 0x[0-9a-fA-F]+ (\\S+)")
    // AppCrashUtils 写入的“异常发生时间”（用于与 native 崩溃合并去重）
    private val RE_JAVA_TIME = Regex("异常发生时间：(.+)")

    /**
     * 解析单条 native 条目，生成摘要并写入 [CrashRecordStore]。
     *
     * @param javaTimes AppCrash 记录里解析出的异常时间；若本次 native 崩溃与某条 Java 崩溃
     *                  时间接近，即判定为同一源崩溃的传导 → 合并。
     */
    private fun handleEntry(info: String, javaTimes: List<Long>) {
        // An entry with no ts line is skipped entirely, so nothing is stored for it.
        val ts = RE_TS.find(info) ?: return
        // The fraction digits are read as an integer and clamped, so "ts: 1700000000.123" gives
        // 1700000000123, "ts: 12.5" gives 12005 and "ts: 12.123456" gives 12999.
        val crashTime = ts.groupValues[1].toLong() * 1000 + ts.groupValues[2].toLong().coerceIn(0L, 999L)
        val signal = RE_SIGNAL.find(info)?.groupValues?.get(1)?.trim() ?: "unknown"
        val fault = RE_FAULT.find(info)?.groupValues?.get(1)
        // 跳过首帧,再找第一个非系统 so 帧
        val so = RE_FRAME.findAll(info)
            .drop(1)
            .map { it.groupValues[1].substringAfterLast('/') }
            .firstOrNull { it !in SKIP_SO } ?: "unknown"

        // 时间接近 → 与对应 Java 崩溃同源 → 合并
        val merged = javaTimes.any { kotlin.math.abs(it - crashTime) <= MERGE_WINDOW_MS }

        // Merge example: a Java time of 10000 and a crash time of 14000 differ by 4000, which is
        // within 5000, so merged is true.
        lastSummary = signal + "  so=" + so + if (merged) "（Java 传导，已合并）" else ""
        // 崩溃时间附近的 stderr 捕获
        val stderrLog = SystemErrRecorder.readTail(crashTime)
        CrashRecordStore.append("NATIVE_CRASH", if (fault != null) "$signal fault=$fault" else signal,
            topSo = so, merged = merged, occurredAt = crashTime, javaTrace = stderrLog)
    }

    /** 仅主进程消费。 */
    private fun isMainProcess(): Boolean {
        return try {
            val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                val am = AppContextHolder2.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // Before API 28 the name comes from the running process list matched by pid,
                // falling back to the package name, which then counts as the main process.
                am?.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
                    ?: AppContextHolder2.getContext().packageName
            }
            processName == AppContextHolder2.getContext().packageName
        } catch (t: Throwable) {
            // Any exception here lets consume proceed as if it were running in the main process.
            true // 出错时按主进程处理
        }
    }

    /** 读取 AppCrash 记录文件中的所有“异常发生时间”时间戳（毫秒），用于 native 去重合并。 */
    private fun readAppCrashTimes(): List<Long> {
        return try {
            val f = AppCrashUtils.file()
            if (!f.exists()) return emptyList()
            // 只读文件尾部最多 64KB
            val maxBytes = 64 * 1024
            val text = java.io.RandomAccessFile(f, "r").use { rf ->
                val start = (f.length() - maxBytes).coerceAtLeast(0)
                rf.seek(start)
                val buf = ByteArray((f.length() - start).toInt())
                rf.readFully(buf)
                String(buf, Charsets.UTF_8)
            }
            // Times are parsed in the default time zone; values that fail to parse are dropped by
            // runCatching instead of failing the whole list.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            RE_JAVA_TIME.findAll(text).mapNotNull {
                runCatching { sdf.parse(it.groupValues[1].trim())?.time }.getOrNull()
            }.toList()
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /**
     * 消费 native 崩溃钩子写出的记录：解析入库（主进程）+ 清空文件。
     * @return 本次是否处理过 native 崩溃记录
     */
    fun consume(): Boolean {
        // 子进程不消费
        if (!isMainProcess()) return false
        val file = CrashHook.crashFile()
        if (!file.exists()) return false
        // A read failure is treated like an empty file, so consume returns false and the file is
        // left as it is.
        val text = try { file.readText(Charsets.UTF_8) } catch (t: Throwable) { "" }
        if (text.isBlank()) return false

        // 与 Java 崩溃时间接近的 native 崩溃按同源传导合并
        val javaTimes = readAppCrashTimes()
        // Each entry is parsed in its own try, so a malformed entry is logged and the remaining
        // entries are still stored.
        RE_ENTRY.findAll(text).forEach { m ->
            try {
                handleEntry(m.groupValues[1], javaTimes)
            } catch (t: Throwable) {
                Log.e(TAG, "解析 native 崩溃记录失败: ${t.message}")
            }
        }
        // 标记时间:取首个有效的 native 条目 ts;解析不到时退化为当前时间
        val lastTs = RE_TS.findAll(text).map {
            // Same conversion as handleEntry; the first positive value in file order wins, so with
            // several entries the first one sets the mark.
            it.groupValues[1].toLong() * 1000 + it.groupValues[2].toLong().coerceIn(0L, 999L)
        }.filter { it > 0 }.firstOrNull()
        CrashFlags.mark(lastTs ?: System.currentTimeMillis())
        // 留一份上次崩溃现场
        runCatching { java.io.File(file.parentFile, "native_crash.last.log").writeText(text) }
        // 重置 stderr 捕获
        SystemErrRecorder.reset()
        // The log is emptied only after the backup copy is written, and consume returns true even
        // if no entry parsed.
        try { file.writeText("") } catch (t: Throwable) {} // 清空，避免重复消费
        return true
    }
}
