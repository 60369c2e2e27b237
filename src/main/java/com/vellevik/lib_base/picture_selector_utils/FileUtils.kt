/*
 * Gathers file helpers for the picture selector around the shared context from AppContextHolder2.
 * They write a Bitmap out as a JPEG, copy a local or content path into a sandbox file, delete
 * files, and read the name, size, MIME type and extension of a Uri. The helpers also build
 * app-private and external app directory paths, creating subdirectories on demand, and compute a
 * sampled MD5 of a Uri's content. Content URIs go through the ContentResolver, while file URIs are
 * handled as plain Files. Several methods report failure by returning null, false, 0 or an empty
 * string after printing the stack trace, rather than throwing.
 */
package com.vellevik.lib_base.picture_selector_utils

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.core.net.toFile
import com.luck.picture.lib.basic.PictureContentResolver
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.utils.PictureFileUtils
import com.vellevik.lib_base.base.AppContextHolder2
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Description: 文件操作工具类 ||  Uri转化 || 文件复制 || 删除等
 */
object FileUtils {
    const val TAG: String = "UriToFile"

    /**
     * 保存图片到缓存目录  注意：只能保存jpg格式的
     *
     * @param bitmap        要保存的图片
     * @param isSavedCache  是否保存到应用缓存
     * @return 图片路径
     */
    fun saveBitmap(bitmap: Bitmap, isSavedCache: Boolean = false): String {
        // The stream is declared outside the try so the finally block can close it however the
        // method exits.
        var fos: FileOutputStream? = null
        try {
            // isSavedCache=true writes into the internal cache directory; otherwise the target is
            // the app's external Pictures directory, which getExternalFilesDir can return as null
            // when that storage is unavailable.
            val temp = if (isSavedCache) AppContextHolder2.getContext().cacheDir else AppContextHolder2.getContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            if (temp != null) {
                if (!temp.exists()) {
                    temp.mkdirs()
                }
            }
            // A random UUID name means each call creates a new file rather than overwriting an
            // earlier one.
            val uuid: String = UUID.randomUUID().toString()
            val picName = "$uuid.jpg"
            val imgPath: String = File(temp, picName).absolutePath
            val imgFile = File(imgPath)
            if (!imgFile.exists()) {
                imgFile.createNewFile()
            }
            fos = FileOutputStream(imgFile)
            // The output is always JPEG at quality 100, whatever the bitmap's source, so the .jpg
            // name matches the content.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            // The bitmap is recycled only after a successful write, so callers must not draw it
            // again once a path is returned; on an exception it is left untouched.
            bitmap.recycle()
            return imgPath
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (fos != null) {
                try {
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // An empty string is the failure value and is reached only after an exception, so callers
        // should check for it before using the path.
        return ""
    }

    /**
     * 跳过输入流中指定数目的字节。
     *
     * [InputStream.skip] 不保证一次跳过全部字节，因此循环调用，直到跳够或无法继续跳过为止。
     *
     * @param input The input stream to skip.
     * @param totalBytesToSkip The total number of bytes to skip.
     * @throws IOException if something unexpected happens.
     */
    @Throws(IOException::class)
    private fun skipFully(input: InputStream, totalBytesToSkip: Long) {
        var bytesSkipped: Long = 0
        while (bytesSkipped < totalBytesToSkip) {
            val bytesToSkip = totalBytesToSkip - bytesSkipped
            // skip may move fewer bytes than asked; a return of 0, as at end of stream, stops the
            // loop, so a short stream ends early without an error.
            val skip = input.skip(bytesToSkip)
            if (skip == 0L) {
                break
            }
            bytesSkipped += skip
        }
    }

    /**
     * Hashes a sample instead of the whole stream: up to totalBytesToSkip reads of skipBufferSize
     * bytes, then a skip of totalBytesToSkip×skipBufferSize bytes, then up to the same number of
     * reads again. With the defaults and a 10 MiB stream where every read fills the buffer, bytes
     * 0–3 MiB are hashed, 3–6 MiB are skipped, 6–9 MiB are hashed and the last MiB is ignored. A
     * stream under 3 MiB is hashed in full, because the first loop reaches end of stream.
     */
    private fun computeMd5(input: InputStream, skipBufferSize: Int = 1024 * 1024, totalBytesToSkip: Int = 3): String {
        val digest = MessageDigest.getInstance("MD5")
        val digestBuffer = ByteArray(skipBufferSize)
        for (i in 0 until totalBytesToSkip) {
            // read can fill less than the buffer, so only the returned count is fed to the digest,
            // and the later skip starts wherever these reads stopped.
            val read = input.read(digestBuffer)
            if (read == -1) {
                break
            }
            digest.update(digestBuffer, 0, read)
        }
        skipFully(input, totalBytesToSkip.toLong() * skipBufferSize)
        for (i in 0 until totalBytesToSkip) {
            val read = input.read(digestBuffer)
            if (read == -1) {
                break
            }
            digest.update(digestBuffer, 0, read)
        }
        val md5 = digest.digest()
        // The 16 digest bytes become 32 lowercase hex characters.
        return md5.joinToString("") { byte -> byteToHex(byte) }
    }

    private fun byteToHex(byte: Byte): CharSequence {
        // Formatting a Byte with %02x gives its unsigned two-digit form: -1 becomes "ff" and 10
        // becomes "0a".
        return String.format("%02x", byte)
    }

    /**
     * 把文件复制到沙盒路径，成功时返回该路径
     */
    fun copyToSandbox(context: Context?, path: String?, outputPath: String): String? {
        // An empty output path, or a source that PictureMimeType.isHasHttp accepts, gives null
        // before any stream is opened.
        if (outputPath.isEmpty()) {
            return null
        }
        try {
            if (PictureMimeType.isHasHttp(path)) {
                return null
            }
            val inputStream = if (PictureMimeType.isContent(path)) {
                PictureContentResolver.openInputStream(context, Uri.parse(path))
            } else {
                FileInputStream(path)
            }
            val outputFile = File(outputPath)
            // The copy goes first to a UUID-named file beside the target, and only a completed
            // copy is renamed onto outputPath, so a partly written copy is not left under the
            // final name.
            val tempFile = File(outputFile.parentFile, UUID.randomUUID().toString())
            val outputStream = try {
                FileOutputStream(tempFile)
            } catch (e: Exception) {
                inputStream?.close()
                throw e
            }
            val copySuccess = PictureFileUtils.writeFileFromIS(inputStream, outputStream)
            if (copySuccess) {
                if (tempFile.exists()) {
                    tempFile.renameTo(outputFile)
                }
                return outputPath
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 直接删除uri对应的文件
     */
    fun deleteUri(uri: Uri): Boolean {
        return try {
            // A file URI is deleted directly; any other URI is handed to deleteDocument, and the
            // catch returns false if that fails.
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                val file = uri.toFile()
                file.delete()
            } else {
                val contentResolver: ContentResolver = AppContextHolder2.getContext().contentResolver
                DocumentsContract.deleteDocument(contentResolver, uri)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 删除文件
     */
    fun deleteFile(file: File): Boolean {
        return try {
            // File.delete returns false when nothing was removed, such as for a missing file; the
            // catch also maps a SecurityException to false.
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 获取文件名
     *
     * @param uri 资源路径
     * @return 文件名称
     */
    fun getFileName(uri: Uri): String? {
        // For a file URI the name is the last segment of its path, read without a storage query; a
        // file URI without a path gives null.
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val filePath = uri.path ?: return null
            val file = File(filePath)
            file.name
        } else {
            // Other URIs are queried for all columns; a null cursor, an empty result or a missing
            // DISPLAY_NAME column each give null.
            val cursor: Cursor = AppContextHolder2.getContext().contentResolver.query(uri, null, null, null, null)
                ?: return null
            // use closes the cursor even when the name is returned from inside the lambda.
            return cursor.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (columnIndex != -1) {
                        return it.getString(columnIndex)
                    }
                }
                null
            }
        }
    }

    /**
     * 获取文件大小
     *
     * @param uri 资源路径
     * @return 文件大小
     */
    fun getFileSize(uri: Uri): Long {
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            // A file URI must have a path or the !! throws; File.length gives 0 for a file that
            // does not exist.
            val file = File(uri.path!!)
            file.length()
        } else {
            // For other URIs, a null cursor, no first row or no SIZE column all fall back to 0, so
            // 0 cannot tell an empty file from an unknown size.
            val cursor: Cursor = AppContextHolder2.getContext().contentResolver.query(uri, null, null, null, null)
                ?: return 0
            return cursor.use {
                var size = 0L
                if (it.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (columnIndex != -1) {
                        size = it.getLong(columnIndex)
                    }
                }
                size
            }
        }
    }

    /**
     * 得到文件后缀名
     *
     * @param mimeType ContentResolver.getType(uri) 获取到的媒体类型
     */
    fun getFileExtension(path: String?, mimeType: String?): String {
        try {
            val extIndex = if (path != null) {
                path.lastIndexOf(".")
            } else {
                -1
            }
            // When path is null the range is 0..<-1 and therefore empty, so only a dot found
            // inside the path passes; "/a/b.jpg" returns ".jpg", dot included.
            if (extIndex in 0..<(path?.length ?: -1)) {
                return path?.substring(extIndex) ?: ""
            }
            if (mimeType != null && mimeType.isNotEmpty()) {
                // The fallback uses the MIME subtype: "image/png" gives "/png" and then ".png". A
                // MIME string without '/' makes substring(-1) throw, and the empty catch turns
                // that into an empty string.
                val extensionIndex = mimeType.lastIndexOf("/")
                val extension = mimeType.substring(extensionIndex)
                return extension.replace("/", ".")
            }
        } catch (e: Exception) {
        }
        // The result is an empty string when neither the path nor the MIME type yields an
        // extension.
        return ""
    }

    fun getMimeType(uri: Uri): String? {
        // getType can return null when the provider reports no type; the isAudioUri, isImageUri
        // and isVideoUri checks below treat that as false.
        return AppContextHolder2.getContext().contentResolver.getType(uri)
    }

    fun getUriMd5(uri: Uri): String? {
        // Hashing reads several MiB-sized blocks, so a call from the main thread throws
        // IllegalStateException instead of running.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("This operation must be performed on an IO thread.")
        }
        // The result is null when the resolver gives no stream, and use closes the stream after
        // hashing. The value is computeMd5's sampled hash, so two contents that differ only in
        // unsampled bytes share a value.
        val inputStream = AppContextHolder2.getContext().contentResolver.openInputStream(uri)?: return null
        inputStream.use { stream ->
            return computeMd5(stream)
        }
    }

    /**
     *  获取私有目录 路径：/data/user/0/packagename/files
     */
    fun getFilesDirPath(): String? {
        return AppContextHolder2.getContext().filesDir.absolutePath
    }

    /**
     *  获取私有目录下的Music的路径 路径：/data/user/0/packagename/files/Music
     */
    fun getMusicDirPath(): String {
        return getFilesSubDirPath(childFileName = Environment.DIRECTORY_MUSIC)
    }

    /**
     *  获取某个子目录的路径 路径：/data/user/0/packagename/files/${childFileName}
     *
     */
    fun getFilesSubDirPath(childFileName: String): String {
        // The subdirectory under filesDir is created when missing, so callers get a path that
        // exists unless mkdirs fails.
        val file = File(getFilesDirPath(), childFileName)
        if (!file.exists()) file.mkdirs()
        return file.absolutePath
    }

    /**
     *  获取私有目录下的pictures的路径  路径：/data/user/0/packagename/files/Pictures
     */
    fun getPicturesDirPath(): String {
        return getFilesSubDirPath(Environment.DIRECTORY_PICTURES)
    }

    /**
     *  获取私有目录下的 movies的路径  路径：/data/user/0/packagename/files/Movies
     */
    fun getMoviesDirPath(): String {
        return getFilesSubDirPath(Environment.DIRECTORY_MOVIES)
    }

    /**
     * 获取Android/data/yourPackageName/files/目录 路径：/storage/emulated/0/Android/data/yourPackageName/files
     */
    fun getExternalFilesDirPath(): String? {
        // getExternalFilesDir returns null when external storage is unavailable, and these
        // external getters then return null too.
        val file = AppContextHolder2.getContext().getExternalFilesDir(null)
        return file?.absolutePath
    }

    /**
     * 获取Android/data/yourPackageName/files/目录下的的Music路径  路径：/storage/emulated/0/Android/data/yourPackageName/files/Music
     */
    fun getExternalMusicDirPath(): String? {
        val file = AppContextHolder2.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        return file?.absolutePath
    }

    /**
     * 获取自定义child路径  路径：/storage/emulated/0/Android/data/yourPackageName/files/${childFileName}
     *
     * @param childFileName 自定义的子目录
     */
    fun getExternalChildDirPath(childFileName: String): String {
        // This builds on getExternalFilesDirPath and creates the child directory when it is
        // missing.
        val file = File(getExternalFilesDirPath(), childFileName)
        if (!file.exists()) file.mkdirs()
        return file.absolutePath
    }

    /**
     * 获取Android/data/yourPackageName/files/目录下的的pictures路径  路径：/storage/emulated/0/Android/data/yourPackageName/files/Pictures
     */
    fun getExternalPicturesDirPath(): String? {
        val file = AppContextHolder2.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return file?.absolutePath
    }

    /**
     * 获取Android/data/yourPackageName/files/目录下的的movies的路径  路径：/storage/emulated/0/Android/data/yourPackageName/files/Movies
     */
    fun getExternalMoviesDirPath(): String? {
        val file = AppContextHolder2.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return file?.absolutePath
    }

    fun toUri(filePath: String): Uri? {
        if (filePath.isEmpty()) {
            return null
        }
        val file = File(filePath)
        if (file.isFile) {
            return Uri.fromFile(file)
        }
        return Uri.parse(filePath)
    }

    fun isAudioUri(uri: Uri): Boolean {
        val mimeType = getMimeType(uri)
        // The resolved MIME type gets a case-insensitive prefix match, and a null type gives
        // false.
        return mimeType?.startsWith("audio/", true) == true
    }

    fun isImageUri(uri: Uri): Boolean {
        val mimeType = getMimeType(uri)
        return mimeType?.startsWith("image/", true) == true
    }

    fun isVideoUri(uri: Uri): Boolean {
        val mimeType = getMimeType(uri)
        return mimeType?.startsWith("video/", true) == true
    }
}
