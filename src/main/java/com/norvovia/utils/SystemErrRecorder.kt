/*
 * Mirrors everything written to System.err into a timestamped cache file, so recent error output
 * can be read back later. install swaps System.err for a PrintStream over TeeStream. TeeStream
 * forwards each write to the previous stream and also hands the text to appendText. appendText
 * splits it into lines, and writeEntry stores each line as "<ms>|<text>" and trims the file when
 * it grows too large. readTail later pulls a time window back out of the file. The pending buffer
 * and all file access share one lock, so writers, readTail and reset never interleave.
 */
package com.norvovia.utils

import android.util.Log
import com.vellevik.lib_base.base.AppContextHolder2
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream

/**
 * 轻量级 System.err 暂存缓冲：在 Java 层拦截所有 System.err 输出，
 * 按行拆分为独立事件追加到专用文件，用于在 native crash 时读取最近 N 秒的事件。
 *
 * 记录格式：每行 "<timestampMs>|<text>"。
 */
object SystemErrRecorder {
    private const val TAG = "SystemErrRecorder"
    /** 暂存文件最大字节数，超过会被裁剪到约一半 */
    private const val MAX_BYTES = 256 * 1024
    /** 缓冲区积压上限，超过强制写入，防止极端情况下吃内存 */
    private const val MAX_PENDING = 8 * 1024

    /**
     * Guards against wrapping System.err twice, which would chain a second TeeStream and record
     * every line twice.
     */
    private var installed = false
    private val lock = Any()
    /**
     * Holds text received after the last newline until its line is completed, or until it passes
     * MAX_PENDING.
     */
    private val pending = StringBuilder()

    /**
     * The path is built on first use, so the context from AppContextHolder2 must be available by
     * the first read or write.
     */
    private val errFile by lazy {
        val dir = File(AppContextHolder2.getContext().cacheDir, "native_crash")
        File(dir, "system_err.log")
    }

    fun install() {
        synchronized(lock) {
            if (installed) return
            val original = System.err
            // Autoflush is on, so println-style output reaches TeeStream, and therefore the file,
            // without an explicit flush.
            System.setErr(PrintStream(TeeStream(original), true))
            installed = true
        }
    }

    /**
     * 读取 [nowMs] 之前 [windowMs] 内（至 [nowMs] 后 1 秒）的暂存内容，按文件中的顺序返回。
     * 相同内容会被合并并标注重复次数，总长度超过 [maxChars] 时截断。
     */
    fun readTail(nowMs: Long, windowMs: Long = 10_000L, maxChars: Int = 4000): String? {
        synchronized(lock) {
            return try {
                if (!errFile.exists() || errFile.length() == 0L) return null
                val lines = errFile.readLines(Charsets.UTF_8)
                val from = nowMs - windowMs
                val to = nowMs + 1000 // 稍微超前 1 秒
                // 用 LinkedHashMap 做去重 + 保持插入顺序
                // key = text，value = 出现次数
                val dedupMap = LinkedHashMap<String, Int>()
                for (line in lines) {
                    // Only the first '|' separates the timestamp, so text containing '|' is kept
                    // whole; a line with no '|' or an empty timestamp gives sep <= 0 and is
                    // skipped.
                    val sep = line.indexOf('|')
                    if (sep <= 0) continue
                    val ts = line.substring(0, sep).toLongOrNull() ?: continue
                    if (ts < from || ts > to) continue
                    val text = line.substring(sep + 1)
                    // Duplicates merge even when they are not adjacent; each text keeps the
                    // position of its first occurrence.
                    dedupMap[text] = (dedupMap[text] ?: 0) + 1
                }
                if (dedupMap.isEmpty()) return null
                val sb = StringBuilder()
                for ((content, count) in dedupMap) {
                    val line = if (count > 1) {
                        "$content\n(同内容重复 $count 次)"
                    } else {
                        content
                    }
                    // The +1 counts the newline separator; with maxChars 4000 and 3990 chars
                    // already built, a 10-char line (3990+10+1) stops the loop and the marker is
                    // appended. If even the first entry is too long, only the marker is returned.
                    if (sb.length + line.length + 1 > maxChars) {
                        sb.append("\n...(已截断)")
                        break
                    }
                    if (sb.isNotEmpty()) sb.append('\n')
                    sb.append(line)
                }
                if (sb.isEmpty()) null else sb.toString()
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * Empties the file rather than deleting it; a partial line still waiting in pending is kept
     * and written later.
     */
    fun reset() {
        synchronized(lock) {
            try {
                if (errFile.exists()) errFile.writeText("")
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Sends every byte to the wrapped stream first, then records it, so console output is the same
     * as before install.
     */
    class TeeStream(private val original: PrintStream) : OutputStream() {
        override fun write(b: Int) {
            original.write(b)
            appendText(String(byteArrayOf(b.toByte()), Charsets.ISO_8859_1))
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            original.write(b, off, len)
            appendText(String(b, off, len, Charsets.UTF_8))
        }

        override fun close() {
            original.flush()
            // 不关闭 original，留给其他使用 System.err 的地方
        }

        override fun flush() {
            original.flush()
        }
    }

    /**
     * Runs under lock for every write; for example, "a\r\nb" writes entry "a" and leaves "b"
     * pending until a newline arrives.
     */
    private fun appendText(text: String) {
        synchronized(lock) {
            pending.append(text)
            var idx = pending.indexOf('\n')
            while (idx >= 0) {
                // Lines are trimmed and blank ones are dropped, so readTail never sees empty
                // entries.
                val line = pending.substring(0, idx).trimEnd('\r').trim()
                pending.delete(0, idx + 1)
                if (line.isNotBlank()) {
                    writeEntry(line)
                }
                idx = pending.indexOf('\n')
            }
            // Caps an unterminated run of text: it is written as one entry of at most MAX_PENDING
            // chars and the buffer is cleared.
            if (pending.length > MAX_PENDING) {
                writeEntry(pending.toString().take(MAX_PENDING))
                pending.setLength(0)
            }
        }
    }

    /**
     * Called only from appendText, so it runs with lock held; the timestamp is the time of
     * writing, not the time of the original output.
     */
    private fun writeEntry(text: String) {
        val ts = System.currentTimeMillis()
        val entry = "$ts|$text"
        try {
            errFile.parentFile?.mkdirs()
            FileOutputStream(errFile, true).use { fos ->
                fos.write((entry + "\n").toByteArray(Charsets.UTF_8))
            }
            // 仅在文件超过上限时裁剪；裁剪本身是 File 操作，放在 synchronized 里同步做。
            trimIfNeeded()
        } catch (t: Throwable) {
            Log.w(TAG, "system_err 暂存失败: ${t.message}")
        }
    }

    private fun trimIfNeeded() {
        if (errFile.length() <= MAX_BYTES) return
        // 保留末尾 MAX_BYTES / 2 字节并写回
        val all = errFile.readBytes()
        // Keeps the last 128 KiB (MAX_BYTES / 2); the cut can fall mid-line, leaving a partial
        // first line that readTail skips if the part before '|' is empty or not a number.
        val keep = all.copyOfRange(all.size - MAX_BYTES / 2, all.size)
        FileOutputStream(errFile, false).use { fos ->
            fos.write(keep)
            fos.fd.sync()
        }
    }
}
