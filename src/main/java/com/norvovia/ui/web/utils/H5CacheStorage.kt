/*
 * Keeps cache files under root within a byte limit, with downloads written to temp files in a
 * sibling directory and moved in through commitFile. The byte total is cached in usedBytes, where
 * null means unknown and causes a full measure on the next commit. Exceptions during clearing or
 * committing set it back to null. clearGeneration rises on each permitted clear, and commitFile
 * drops files whose expected generation is older. Clearing and committing run under one lock.
 */
package com.norvovia.ui.web.utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException

class H5CacheStorage(
    val root: File,
    private val maxBytes: Long = 2L * 1024L * 1024L * 1024L,
    private val deleteDirectory: (File) -> Boolean = File::deleteRecursively,
    private val rename: (File, File) -> Unit
) {
    private val lock = Any()
    @Volatile
    var clearGeneration = 0L
        private set
    private var usedBytes: Long? = null

    fun tryClear(canClear: () -> Boolean = { true }): Boolean = synchronized(lock) {
        runCatching {
            if (!canClear()) return@synchronized false
            clearGeneration++
            resetUsage()
        }.getOrElse {
            usedBytes = null
            false
        }
    }

    fun syncUsedSize(): Boolean = synchronized(lock) {
        runCatching {
            val dataRoot = resolveFile("data")
            // Known usage is reduced by what the data subdirectory holds, so 500 used with 120
            // under data gives 380. If deletion fails, usage becomes unknown.
            val releasedBytes = if (usedBytes != null) measureSize(dataRoot) else 0L
            val deleted = !dataRoot.exists() || deleteDirectory(dataRoot)
            usedBytes = usedBytes?.minus(releasedBytes)?.coerceAtLeast(0L)?.takeIf { deleted }
            deleted
        }.getOrElse {
            usedBytes = null
            false
        }
    }

    fun commitFile(
        temp: File,
        relativePath: String,
        expectedGeneration: Long,
        canCommit: () -> Boolean = { true }
    ): Result<Boolean> = synchronized(lock) {
        val result = runCatching {
        if (clearGeneration != expectedGeneration || !canCommit()) return@runCatching false
        val incomingBytes = temp.length()
        if (incomingBytes <= 0L || incomingBytes > maxBytes) return@runCatching false
        val targetFile = resolveFile(relativePath)
        // Unknown usage is measured once here and cached for later commits.
        val currentBytes = usedBytes ?: measureSize().also { usedBytes = it }
        // These are the bytes of a file this commit replaces. With a limit of 100 and 90 used,
        // replacing 10 with 15 gives 95 and fits, while 25 gives 105 and does not.
        val releasedBytes = if (targetFile.isFile) targetFile.length() else 0L

        // When the file would not fit, the whole cache is cleared before committing.
        if (!(currentBytes < maxBytes && currentBytes - releasedBytes + incomingBytes < maxBytes) && !resetUsage()) {
            return@runCatching false
        }

        val parent = targetFile.parentFile
        if (parent == null || !parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            // Returned directly so the known usage is kept.
            return@synchronized Result.failure(IOException("无法创建缓存目录"))
        }
        // Re-read after a possible clear, which may have removed the target.
        val oldBytes = if (targetFile.isFile) targetFile.length() else 0L
        if (!canCommit()) return@runCatching false
        rename(temp, targetFile)
        // With 90 used, an old file of 10 and 15 incoming, usage becomes 95. After a clear it
        // starts from 0.
        usedBytes = ((usedBytes ?: 0L) + incomingBytes - oldBytes).coerceAtLeast(0L)
        true
        }
        if (result.isFailure) usedBytes = null
        result
    }

    fun createTempFile(prefix: String): Result<File> = runCatching {
        val downloadDir = File(root.parentFile, "h5cache-download").apply {
            if (!isDirectory && !mkdirs() && !isDirectory) {
                // Appends an ENOSPC note when the parent volume reports no usable space.
                val space = root.parentFile?.takeIf { it.usableSpace == 0L }?.let { ": ENOSPC" }.orEmpty()
                throw IOException("无法创建缓存临时目录$space")
            }
        }
        File.createTempFile(prefix, ".tmp", downloadDir)
    }

    fun resolveFile(relativePath: String): File = File(root, relativePath)

    fun measureSize(directory: File = root): Long = if (!directory.exists()) 0L else directory.walkTopDown()
        .filter { it.isFile && it.name != ".nomedia" }
        .sumOf { it.length() }

    fun openEntry(relativePath: String): OpenCacheFile? {
        var stream: FileInputStream? = null
        return try {
            val file = resolveFile(relativePath)
            stream = file.inputStream()
            val length = stream.channel.size()
            // Empty files count as misses, and a returned stream is left open for the caller.
            if (length <= 0L) {
                stream.close()
                return null
            }
            OpenCacheFile(stream, length)
        } catch (_: Exception) {
            stream?.let { opened -> runCatching { opened.close() } }
            null
        }
    }

    fun resetUsage(): Boolean {
        val cleared = !root.exists() || deleteDirectory(root)
        usedBytes = if (cleared) 0L else null
        return cleared
    }
}
