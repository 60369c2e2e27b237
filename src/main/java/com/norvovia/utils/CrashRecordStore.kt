/*
 * Keeps a capped log of crash records as JSON lines in the app cache directory, plus two
 * single-number files holding the last Java-level crash time and a watermark. append builds one
 * JSON record, reads the stored lines through readAll, keeps the newest fifty and rewrites the
 * whole file through writeAll, carrying over the current uploaded header. markUploaded rewrites
 * the same records with the header set to uploaded=1. The writers share the object's monitor, and
 * every failure is caught and either logged or turned into an empty list, false or 0.
 */
package com.norvovia.utils

import android.util.Log
import com.vellevik.lib_base.base.AppContextHolder2
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import org.json.JSONObject

/**
 * 持久化异常崩溃记录。
 * 格式：首行为 uploaded 元数据，其后每一行一条 JSON。
 */
object CrashRecordStore {

    private const val RECORD_FILE = "crash_exit.log"
    private const val JAVA_TS_FILE = "crash_java_ts"
    private const val WATERMARK_FILE = "crash_exit_watermark"
    private const val META_UPLOADED_TRUE = "uploaded=1"
    private const val META_UPLOADED_FALSE = "uploaded=0"
    private const val MAX_RECORDS = 50 // 最多保留 50 条，避免文件膨胀
    private const val TAG = "CrashRecordStore"

    /**
     * Resolved lazily on first use, so the app context must be available by then.
     */
    private val recordFile by lazy {
        File(AppContextHolder2.getContext().cacheDir, RECORD_FILE)
    }

    private val javaTsFile by lazy {
        File(AppContextHolder2.getContext().cacheDir, JAVA_TS_FILE)
    }

    private val watermarkFile by lazy {
        File(AppContextHolder2.getContext().cacheDir, WATERMARK_FILE)
    }

    /** 写入一条崩溃记录（线程安全） */
    @Synchronized
    fun append(
        type: String,
        signal: String? = null,
        abortMessage: String? = null,
        topSo: String? = null,
        merged: Boolean = false,
        occurredAt: Long = System.currentTimeMillis(),
        javaTrace: String? = null,
    ) {
        try {
            val obj = JSONObject()
                .put("type", type)
                .put("occurredAt", occurredAt)
                .put("recordedAt", System.currentTimeMillis())
            if (signal != null) obj.put("signal", signal)
            // Messages longer than 300 characters keep only their first 300.
            if (abortMessage != null) obj.put("abortMessage", abortMessage.take(300))
            if (topSo != null) obj.put("topSo", topSo)
            if (merged) obj.put("merged", true)
            if (javaTrace != null) obj.put("javaTrace", javaTrace)

            // Read, append in memory, then trim; with 50 stored records, adding one gives 51 and
            // the loop drops index 0, the oldest.
            val records = readAll().toMutableList()
            records.add(obj.toString())
            while (records.size > MAX_RECORDS) {
                records.removeAt(0)
            }
            // Passing the current flag means a prior markUploaded survives later records.
            writeAll(isUploaded(), records)
        } catch (e: Throwable) {
            Log.e(TAG, "写入崩溃记录失败: ${e.message}")
        }
    }

    /** 是否存在崩溃记录 */
    fun hasCrashed(): Boolean = readAll().isNotEmpty()

    /** 是否已经完成上传（被 uploaded=1 标记过） */
    @Synchronized
    fun isUploaded(): Boolean {
        return try {
            if (!recordFile.exists()) return false
            // Only the first non-blank line counts, after trimming; a missing or uploaded=0 header
            // gives false.
            recordFile.readLines().firstOrNull { it.isNotBlank() }?.trim() == META_UPLOADED_TRUE
        } catch (e: Throwable) {
            false
        }
    }

    /** 读取 Java 层最近一次崩溃时间（毫秒），0 表示从未记录。 */
    fun lastJavaCrashAt(): Long = try {
        // A missing file or non-numeric text both land in the catch and give 0.
        javaTsFile.readText().trim().toLong()
    } catch (e: Throwable) {
        0L
    }

    /** 标记已上传（重写文件，保留历史记录） */
    @Synchronized
    fun markUploaded() {
        // Skips the rewrite when the header already reads uploaded=1.
        if (isUploaded()) return
        try {
            val records = readAll()
            writeAll(uploaded = true, records = records)
        } catch (e: Throwable) {
            Log.e(TAG, "置位 uploaded 失败: ${e.message}")
        }
    }

    /** 记录 Java 层崩溃时间 */
    @Synchronized
    fun noteJavaCrash(timestampMillis: Long = System.currentTimeMillis()) {
        try {
            javaTsFile.parentFile?.mkdirs()
            javaTsFile.outputStream().use { fos ->
                fos.write(timestampMillis.toString().toByteArray())
                // Forces the bytes to storage before returning, so the timestamp persists even if
                // the process dies right after.
                fos.fd.sync()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "记录 Java 崩溃时间失败: ${e.message}")
        }
    }

    /** 读取全部崩溃记录（不含 uploaded 元数据行） */
    @Synchronized
    fun readAll(): List<String> {
        return try {
            // Drops blank lines and header lines, returning records in file order, oldest first.
            if (!recordFile.exists()) emptyList()
            else recordFile.readLines()
                .filter { it.isNotBlank() && !it.startsWith("uploaded=") }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /** 更新水位，仅当新值大于当前水位时写入 */
    @Synchronized
    fun updateWatermark(value: Long) {
        // Strictly greater only: with a watermark of 1000, a value of 1000 or 999 writes nothing;
        // an unreadable file counts as 0.
        if (value <= watermark()) return
        try {
            watermarkFile.parentFile?.mkdirs()
            watermarkFile.outputStream().use { fos ->
                fos.write(value.toString().toByteArray())
                fos.fd.sync()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "更新水位失败: ${e.message}")
        }
    }

    fun watermark(): Long = try {
        watermarkFile.readText().trim().toLong()
    } catch (e: Throwable) {
        0L
    }

    /** 覆盖写入元数据行与全部记录，并同步到磁盘 */
    private fun writeAll(uploaded: Boolean, records: List<String>) {
        recordFile.parentFile?.mkdirs()
        // append=false truncates, so the header plus records replace everything.
        FileOutputStream(recordFile, /* append = */ false).use { fos ->
            val writer = BufferedWriter(OutputStreamWriter(fos, Charsets.UTF_8), 8192)
            writer.use { w ->
                w.appendLine(if (uploaded) META_UPLOADED_TRUE else META_UPLOADED_FALSE)
                records.forEach { w.appendLine(it) }
                // The buffered text must reach the stream before sync pushes it to disk.
                w.flush()
                fos.fd.sync()
            }
        }
    }
}
