/*
 * Downloads a URL with one shared OkHttp client on the IO dispatcher, streams the body into the
 * device's Downloads folder, and hands the saved Uri or an error message to the callbacks in the
 * launching scope's context. The call and the save both run inside runCatching, so HTTP errors,
 * stream failures and storage errors all reach onError as a message. On Android 10 and later, save
 * writes a MediaStore entry; on older versions it writes a plain file. In both cases it deletes
 * the partial result when copying fails.
 */
package com.vellevik.lib_base.utils

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.vellevik.lib_base.base.AppContextHolder2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * 下载文件到系统“下载”目录：Android 10 起经 MediaStore 写入（无需存储权限），之前写入公共下载目录。
 * 成功与失败都在主线程回调。
 */
object FileDownloadUtils {

    private val client: OkHttpClient by lazy { OkHttpClient() }

    fun downloadFile(
        scope: CoroutineScope,
        url: String,
        fileName: String,
        onSuccess: (Uri) -> Unit,
        onError: (String) -> Unit
    ) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // use closes the response, and with it the body stream, after save has
                    // finished copying.
                    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        val body = response.body
                        if (!response.isSuccessful || body == null) throw IOException("下载失败：HTTP ${response.code}")
                        save(body.byteStream(), fileName)
                    }
                }
            }
            // An exception without a message falls back to a generic failure text.
            result.onSuccess(onSuccess).onFailure { onError(it.message ?: "下载失败") }
        }
    }

    /** 按文件扩展名给出 MIME 类型，未知时为空串 */
    fun getMimeType(fileName: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "")).orEmpty()

    private fun save(input: InputStream, fileName: String): Uri {
        val context = AppContextHolder2.getContext()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                // A file with an unknown extension is typed as generic binary data.
                put(MediaStore.Downloads.MIME_TYPE, getMimeType(fileName).ifEmpty { "application/octet-stream" })
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("无法创建下载文件")
            try {
                context.contentResolver.openOutputStream(uri)?.use { input.copyTo(it) } ?: throw IOException("无法写入下载文件")
            } catch (e: Exception) {
                // Removes the half-written MediaStore entry before rethrowing, so no empty
                // download is left behind.
                context.contentResolver.delete(uri, null, null)
                throw e
            }
            return uri
        }
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("无法创建下载目录")
        // An existing file with the same name in Downloads is overwritten.
        val file = File(dir, fileName)
        try {
            file.outputStream().use { input.copyTo(it) }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        return Uri.fromFile(file)
    }
}
