/*
 * Appends timestamped, level-prefixed log lines to one file under the app's external cache
 * directory, and also reads, sizes, deletes and ages out those files. The log methods only enqueue
 * a WriteTask into a bounded channel. A single coroutine started at construction drains the
 * channel, formats each entry and writes it through a buffered stream. When the next entry would
 * pass the size cap, it first rotates the file to a ".1" sibling. Deletion and the writer share a
 * reopen flag, and once the writer ends or close is called, isClosed turns true and later log
 * calls are ignored.
 */
package com.norvovia.utils

import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.LogUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class LogFileOutputUtils(
    val fileName: String,
    val folderName: String = ""
) {

    /**
     * Only the writer coroutine formats with this instance, one entry at a time.
     */
    private val mSimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    }

    /**
     * timeMillis is captured at enqueue time, so the written timestamp is the call time rather
     * than the moment the entry reaches the file.
     */
    data class WriteTask(
        val prefix: String,
        val msg: String,
        val lineBreak: String,
        val timeMillis: Long
    )

    private val queueScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 队列有上限，满时丢弃最旧的日志任务，避免长时间堆积。
    private val writeQueue = Channel<WriteTask>(
        capacity = MAX_PENDING_LOGS,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Volatile so that log calls on any thread see a close, whether it comes from close() or from
     * the writer's own termination.
     */
    @Volatile
    var isClosed: Boolean = false
        private set

    // Set after the log file is deleted so the writer reopens a fresh file before its next entry.
    private val reopenRequested = AtomicBoolean(false)

    init {
        queueScope.launch {
            try {
                // With no usable path (no external cache dir, an uncreatable directory, or a name
                // that sanitizes to empty), the writer ends here and the outer finally marks the
                // instance closed.
                val logFile = getLogFile() ?: return@launch
                // Only one backup is kept, for example "app.log" rotates to "app.log.1".
                val rotatedFile = File(logFile.parentFile, logFile.name + ".1")
                var stream: BufferedOutputStream? = null
                var currentSize = 0L

                fun openStream(): BufferedOutputStream {
                    // FileOutputStream is opened without append, so it truncates any existing
                    // file; this is why currentSize can start at 0.
                    return BufferedOutputStream(FileOutputStream(logFile), 8192)
                }

                try {
                    stream = openStream()
                    // Suspends until an entry arrives, and ends after close() once the remaining
                    // entries are drained, or on cancellation.
                    for (task in writeQueue) {
                        val content =
                            "${task.prefix} ${mSimpleDateFormat.format(Date(task.timeMillis))} ${task.msg}${task.lineBreak}"
                        val bytes = content.toByteArray(Charsets.UTF_8)

                        // getAndSet clears the flag in the same step, so one delete causes exactly
                        // one reopen. Reopening creates a new file at the path instead of writing
                        // into the already-deleted one.
                        if (reopenRequested.getAndSet(false)) {
                            stream?.close()
                            stream = null
                            stream = openStream()
                            currentSize = 0L
                        }

                        // The cap is 5,242,880 bytes. For example, with currentSize 5,242,800 a
                        // 200-byte entry gives 5,243,000, so the file is rotated first and the
                        // entry goes to a fresh file.
                        if (currentSize + bytes.size > MAX_FILE_BYTES) {
                            stream?.close()
                            stream = null
                            // The old backup must be gone before the rename. If either step fails,
                            // the writer stops, its stream is closed and the instance becomes
                            // closed.
                            if (rotatedFile.exists() && !rotatedFile.delete()) {
                                reportLog { LogUtils.i(TAG, "rotate log failed: ${logFile.name}") }
                                break
                            }
                            if (!logFile.renameTo(rotatedFile)) {
                                reportLog { LogUtils.i(TAG, "rotate log failed: ${logFile.name}") }
                                break
                            }
                            stream = openStream()
                            currentSize = 0L
                        }

                        stream?.write(bytes)
                        currentSize += bytes.size
                        // Flushing only when nothing else is pending lets a burst of entries
                        // collect in the 8192-byte buffer.
                        if (writeQueue.isEmpty) {
                            stream?.flush()
                        }
                    }
                } finally {
                    // Closing flushes whatever is still buffered.
                    stream?.close()
                }
            } catch (e: CancellationException) {
                // 被手动关闭或作用域取消，属于预期结束
            } catch (e: Exception) {
                // Any I/O error ends the writer for good; later logs are rejected through isClosed
                // and the cancelled queue.
                reportLog { LogUtils.i(TAG, "Write task failed: folder=$folderName file=$fileName ${e.message}") }
            } finally {
                // 写入流程结束后标记关闭并取消队列，避免后续继续 send
                isClosed = true
                // Cancelling discards pending entries and makes any later trySend fail.
                writeQueue.cancel()
            }
        }
    }

    /**
     * Sets isClosed before closing the channel, so new writes are refused while the writer still
     * drains what was already queued.
     */
    fun close() = runLogOperation("close fileName=$fileName", Unit) {
        if (isClosed) {
            return@runLogOperation
        }
        isClosed = true
        writeQueue.close()
    }

    /**
     * Builds the path on each call and creates the directory if needed. It returns null rather
     * than throwing on failure.
     */
    fun getLogFile(): File? = runLogOperation("getLogFile fileName=$fileName", null) {
        val logDir = getLogDirectory(folderName)
        if (logDir == null) {
            return@runLogOperation null
        }
        // isDirectory is checked again after mkdirs returns false, which covers the directory
        // being created concurrently.
        if (!logDir.isDirectory && !logDir.mkdirs() && !logDir.isDirectory) {
            reportLog { LogUtils.i(TAG, "getLogFile cannot create directory: ${logDir.absolutePath}") }
            return@runLogOperation null
        }
        val normalizedFileName = normalizeFileName()
        if (normalizedFileName.isEmpty()) {
            return@runLogOperation null
        }
        File(logDir, normalizedFileName)
    }

    /**
     * Reports the on-disk size only, which excludes bytes still in the writer's buffer and the
     * ".1" backup.
     */
    fun getLogFileSize(): Long = runLogOperation("getLogFileSize fileName=$fileName", 0L) {
        val logFile = getLogFile() ?: return@runLogOperation 0L
        if (!logFile.exists() || !logFile.isFile) {
            return@runLogOperation 0L
        }
        Files.size(logFile.toPath())
    }

    /**
     * Never blocks the caller. While the channel is open, trySend succeeds and drops the oldest
     * pending entry once 256 are waiting; after the channel is closed or cancelled, it fails.
     */
    private fun writeLog(prefix: String, msg: String, lineBreak: String) = run {
        if (isClosed) {
            return@run
        }
        runLogOperation("writeLog", Unit) {
            // A 10,000-char message is cut to 8192 minus the 11-char marker, 8181 chars (8180 if a
            // surrogate pair would be split), and then the marker is appended.
            val normalizedMsg = if (msg.length > MAX_LOG_CHARS) {
                truncateAtCharacterBoundary(msg, MAX_LOG_CHARS - TRUNCATED_MARKER.length) + TRUNCATED_MARKER
            } else {
                msg
            }
            val normalizedLineBreak = truncateAtCharacterBoundary(lineBreak, MAX_LINE_BREAK_CHARS)
            val sendResult = writeQueue.trySend(
                WriteTask(
                    prefix = prefix,
                    msg = normalizedMsg,
                    lineBreak = normalizedLineBreak,
                    timeMillis = System.currentTimeMillis()
                )
            )
            sendResult.onFailure {
                reportLog { LogUtils.i(TAG, "writeLog enqueue failed: ${it?.message}") }
            }
        }
    }

    /**
     * Returns true only when both the main file and the backup are deleted or absent. Cancellation
     * yields false through runLogOperation.
     */
    suspend fun deleteFileOrDirectory(): Boolean = runLogOperation("deleteFileOrDirectory fileName=$fileName", false) {
        withContext(Dispatchers.IO) {
            if (!isActive) {
                return@withContext false
            }
            val logFile = getLogFile() ?: return@withContext false
            val mainDeleted = deleteFileOrDirectoryInternal(logFile)
            if (mainDeleted) {
                // Tells the writer that its open stream now points at an unlinked file.
                reopenRequested.set(true)
            }
            if (!isActive) {
                return@withContext false
            }
            val rotatedDeleted = deleteFileOrDirectoryInternal(File(logFile.parentFile, logFile.name + ".1"))
            mainDeleted && rotatedDeleted
        }
    }

    /**
     * A missing file counts as deleted, an unlistable directory counts as failure, and recursion
     * stops at the first child that cannot be removed.
     */
    private suspend fun deleteFileOrDirectoryInternal(file: File): Boolean =
        runLogOperation("deleteFileOrDirectory file=${file.name}", false) {
            if (!coroutineContext.isActive) {
                return@runLogOperation false
            }
            if (!file.exists()) {
                return@runLogOperation true
            }
            if (file.isDirectory) {
                val children = file.listFiles() ?: return@runLogOperation false
                children.forEach { child ->
                    if (!deleteFileOrDirectoryInternal(child)) {
                        return@runLogOperation false
                    }
                }
            }
            if (!coroutineContext.isActive) {
                return@runLogOperation false
            }
            file.delete()
        }

    /**
     * Returns at most the last 256 KiB of the main file, without the backup or still-buffered
     * entries, and returns "" on absence or cancellation.
     */
    suspend fun readLogText(): String = runLogOperation("readLogText fileName=$fileName", "") {
        withContext(Dispatchers.IO) {
            if (!coroutineContext.isActive) {
                return@withContext ""
            }
            val logFile = getLogFile() ?: return@withContext ""
            if (!(logFile.exists() && logFile.isFile)) {
                return@withContext ""
            }
            if (!coroutineContext.isActive) {
                return@withContext ""
            }
            RandomAccessFile(logFile, "r").use { file ->
                val length = file.length()
                // For example, a 300 KiB file gives start = 44 KiB (45,056 bytes) and reads
                // 262,144 bytes.
                val start = (length - MAX_PREVIEW_BYTES).coerceAtLeast(0L)
                file.seek(start)
                val size = (minOf(length, MAX_PREVIEW_BYTES.toLong())).toInt()
                val bytes = ByteArray(size)
                var total = 0
                while (total < size) {
                    if (!coroutineContext.isActive) {
                        return@withContext ""
                    }
                    val read = file.read(bytes, total, size - total)
                    if (read < 0) {
                        break
                    }
                    total += read
                }
                var offset = 0
                if (start > 0L) {
                    // UTF-8 continuation bytes match 10xxxxxx, so masking with 0xC0 and comparing
                    // to 0x80 finds them.
                    while (offset < total && (bytes[offset].toInt() and 0xC0) == 0x80) {
                        // 丢弃可能因 seek 位置落在 UTF-8 续字节中间的残片
                        offset += 1
                    }
                }
                val text = String(bytes, offset, total - offset, Charsets.UTF_8)
                // The notice is prepended only when the head of the file was skipped.
                if (start > 0L) "[仅显示最后 ${MAX_PREVIEW_BYTES / 1024} KiB，更多内容请导出]\n$text" else text
            }
        }
    }

    /**
     * Each run of path-unsafe characters or whitespace becomes one underscore, for example "my
     * app:main" becomes "my_app_main.log".
     */
    private fun normalizeFileName(): String {
        val sanitizedFileName = fileName.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
        if (sanitizedFileName.isEmpty()) {
            return ""
        }
        return if (sanitizedFileName.endsWith(".log")) sanitizedFileName else "$sanitizedFileName.log"
    }

    /**
     * If the last kept char is a high surrogate, the cut moves back one so no pair is split.
     * maxChars must be at least 1 when content is longer.
     */
    private fun truncateAtCharacterBoundary(content: String, maxChars: Int): String {
        if (content.length <= maxChars) {
            return content
        }
        var endIndex = maxChars
        // 若截断点落在 surrogate pair 后半截，继续向前退一格，避免写出半个字符
        if (Character.isHighSurrogate(content[endIndex - 1])) {
            endIndex -= 1
        }
        return content.substring(0, endIndex)
    }

    /**
     * Each level method only enqueues an entry and returns Unit immediately.
     */
    fun logD(msg: String, lineBreak: String = "\n") = Unit.also { writeLog("[D]", msg, lineBreak) }

    fun logE(msg: String, lineBreak: String = "\n") = Unit.also { writeLog("[E]", msg, lineBreak) }

    fun logI(msg: String, lineBreak: String = "\n") = Unit.also { writeLog("[I]", msg, lineBreak) }

    fun logV(msg: String, lineBreak: String = "\n") = Unit.also { writeLog("[V]", msg, lineBreak) }

    fun logW(msg: String, lineBreak: String = "\n") = Unit.also { writeLog("[W]", msg, lineBreak) }

    companion object {
        private const val MAX_FILE_BYTES = 5L * 1024L * 1024L
        private const val TAG = "LogFileOutputUtils ===>"
        private const val MAX_PENDING_LOGS = 256
        private const val MAX_LOG_CHARS = 8192
        private const val MAX_LINE_BREAK_CHARS = 16
        private const val MAX_PREVIEW_BYTES = 256 * 1024
        private const val TRUNCATED_MARKER = " [日志过长，已截断]"

        /**
         * Swallows failures of the logging call itself, so a broken logger cannot break a log
         * operation.
         */
        private inline fun reportLog(block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
            }
        }

        /**
         * Cancellation returns the fallback without being logged; any other exception is logged
         * with the operation label and then returns the fallback.
         */
        private inline fun <T> runLogOperation(operation: String, fallback: T, block: () -> T): T {
            return try {
                block()
            } catch (e: CancellationException) {
                fallback
            } catch (e: Exception) {
                reportLog { LogUtils.i(TAG, "$operation failed: ${e.message}") }
                fallback
            }
        }

        /**
         * 清理指定目录下超过保留时长的日志文件。
         *
         * 规则按 [File.lastModified] 判断：修改时间早于 `当前时间 - maxAgeHours` 的文件会被删除；
         * 遇到文件级异常只记录并跳过，避免单个文件损坏影响整次清理。
         */
        @JvmStatic
        fun cleanOldFiles(folderName: String, maxAgeHours: Int): Int {
            // A negative age deletes nothing.
            if (maxAgeHours < 0) {
                return 0
            }
            return runLogOperation("cleanOldFiles folder=$folderName", 0) {
                val logDir = getLogDirectory(folderName)
                if (logDir == null || !logDir.exists() || !logDir.isDirectory) {
                    return@runLogOperation 0
                }

                val now = System.currentTimeMillis()
                // For example, 24 hours gives 86,400,000 ms. The product is done in Long, so large
                // hour counts do not overflow Int.
                val maxAgeMillis = maxAgeHours.toLong() * 60L * 60L * 1000L
                var deletedCount = 0

                logDir.listFiles()?.forEach { file ->
                    runLogOperation("cleanOldFiles file=${file.name}", Unit) {
                        // Any regular file in the folder qualifies, not just .log files, provided
                        // it is strictly older than the limit.
                        if (file.isFile && now - file.lastModified() > maxAgeMillis) {
                            val deleted = file.delete()
                            if (deleted) {
                                deletedCount += 1
                                reportLog { LogUtils.log(TAG, "cleanOldFiles deleted: ${file.name}") }
                            } else {
                                reportLog { LogUtils.w(TAG, "cleanOldFiles failed to delete: ${file.name}") }
                            }
                        }
                    }
                }

                reportLog { LogUtils.log(TAG, "cleanOldFiles folder=$folderName, maxAgeHours=$maxAgeHours, deleted=$deletedCount") }
                deletedCount
            }
        }

        /**
         * Returns null when the external cache directory is unavailable. An empty folderName means
         * the cache directory itself.
         */
        fun getLogDirectory(folderName: String = ""): File? {
            return runLogOperation("getLogDirectory folder=$folderName", null) {
                val baseDir = AppContextHolder2.getContext().externalCacheDir
                if (baseDir == null) {
                    return@runLogOperation null
                }
                if (folderName.isNotEmpty()) File(baseDir, folderName) else baseDir
            }
        }
    }
}
