/*
 * Finds an earlier compressed copy of a video by content hash and returns its path, or null. The
 * expected file lives in the external "VideoCompress" directory, named "Compress_" + MD5 + the
 * original suffix. Null is returned for a null URI, a name without an extension, a missing file,
 * or any exception. The lookup runs on Dispatchers.IO because hashing and file checks do I/O.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoCompressUtils {

    const val compressDirName = "VideoCompress"
    const val compressFilePrefix = "Compress_"

    suspend fun findCompressedVideo(source: Uri?): String? = withContext(Dispatchers.IO) {
        val uri = source ?: return@withContext null
        try {
            val md5 = FileUtils.getUriMd5(uri)
            val originalName = FileUtils.getFileName(uri)
            if (originalName.isNullOrEmpty() || !originalName.contains(".")) {
                return@withContext null
            }
            val suffixStart = originalName.lastIndexOf(".")
            if (suffixStart < 0 || suffixStart >= originalName.length) {
                return@withContext null
            }
            // For a file named "clip.mp4" the suffix is ".mp4", so the file looked for is
            // "Compress_" + md5 + ".mp4".
            val suffix = originalName.substring(suffixStart)
            val compressDir = FileUtils.getExternalChildDirPath(compressDirName)
            val compressFile = File(compressDir, compressFilePrefix + md5 + suffix)
            if (!compressFile.exists()) {
                return@withContext null
            }
            return@withContext compressFile.path
        } catch (e: Exception) {
            return@withContext null
        }
    }
}
