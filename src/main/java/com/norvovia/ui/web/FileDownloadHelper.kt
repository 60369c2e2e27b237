/*
 * Downloads a file from a URL and then offers it to other apps through a chooser that can either
 * view or share it. downloadAndOpen checks the activity and the URL, and below Android Q it asks
 * for write-storage permission first. doDownloadFile then builds a timestamped name and hands the
 * work to FileDownloadUtils. Its success callback leads into openFileWithThirdParty, which turns a
 * file URI into a FileProvider content URI, resolves a display name and MIME type on the IO
 * dispatcher, and launches the chooser. The coroutines run in the activity's lifecycleScope, and
 * the activity's finishing or destroyed state is checked again before later steps.
 */
package com.norvovia.ui.web

import permission.PermissionMessage
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.utils.FileDownloadUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.R
import com.hjq.permissions.XXPermissions
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件下载 + 打开 辅助类
 */
internal object FileDownloadHelper {

    const val TAG = "FileDownloadHelper ==>"
    /**
     * Appended to the package name to form the FileProvider authority. If getUriForFile finds no
     * provider with that authority, it throws, and the generic catch in openFileWithThirdParty
     * reports that.
     */
    const val FILE_PROVIDER_SUFFIX = ".fileprovider"

    /**
     * 文件下载并打开
     */
    fun doDownloadFile(activity: FragmentActivity, fileUrl: String) {
        // The millisecond prefix keeps repeated downloads of one URL apart, e.g.
        // "<millis>_report.pdf".
        val fileName = "${System.currentTimeMillis()}_${getFileNameFromUrl(fileUrl)}"
        LogUtils.log(TAG, "downloadAndOpen fileName = $fileName")
        // Errors are shown through showDownloadError, which launches in lifecycleScope so the
        // toast runs on the main dispatcher.
        FileDownloadUtils.downloadFile(
            activity.lifecycleScope,
            fileUrl,
            fileName,
            onSuccess = { uri -> onDownloadSaved(activity, fileName, uri) },
            onError = { message -> showDownloadError(activity, message) }
        )
    }

    /**
     * 发起下载：地址为空时提示，低版本系统先申请存储权限
     */
    fun downloadAndOpen(activity: FragmentActivity, fileUrl: String?) {
        if (activity.isFinishing || activity.isDestroyed) return
        LogUtils.log(TAG, "downloadAndOpen fileUrl = $fileUrl")
        if (fileUrl.isNullOrEmpty()) {
            // The toast is launched in the scope, so it is dropped if the activity's lifecycle has
            // already ended.
            activity.lifecycleScope.launch {
                reportInvalidUrl()
            }
            return
        }
        // From Q on, scoped storage needs no write permission. Below Q the download waits for the
        // grant; a denial ends the flow without a message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            doDownloadFile(activity, fileUrl)
        } else {
            XXPermissions.with(activity)
                .permission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .interceptor(PermissionMessage(R.string.writePermission_permission_request))
                .request { _, allTrue ->
                    if (allTrue && !activity.isFinishing && !activity.isDestroyed) {
                        doDownloadFile(activity, fileUrl)
                    }
                }
        }
    }
    /**
     * 保存成功后尝试打开文件
     */
    private fun onDownloadSaved(activity: FragmentActivity, fileName: String, uri: Uri) {
        ToastUtil.show("保存成功：$uri")
        openFileWithThirdParty(activity, uri, fileName)
    }

    /**
     * 展示下载错误
     */
    private fun showDownloadError(activity: FragmentActivity, message: String) {
        activity.lifecycleScope.launch {
            showErrorMessage(message)
        }
    }

    /**
     * 请求打开文件：始终走外部应用选择（不触发二次下载）
     */
    fun openFileWithThirdParty(activity: FragmentActivity, uri: Uri, fileName: String) {
        activity.lifecycleScope.launch {
            try {
                if (activity.isFinishing || activity.isDestroyed) return@launch

                // Only content, file or scheme-less URIs get through; a URI with no scheme is
                // handled like a file path in the else branch below.
                if (uri.scheme != ContentResolver.SCHEME_CONTENT &&
                    uri.scheme != ContentResolver.SCHEME_FILE &&
                    uri.scheme != null
                ) {
                    ToastUtil.show("不支持的文件地址")
                    return@launch
                }

                val targetUri = when (uri.scheme) {
                    ContentResolver.SCHEME_CONTENT -> uri
                    else -> {
                        // A local path must name a readable regular file. It is then wrapped in a
                        // content URI, because a file URI handed to another app fails on newer
                        // Android versions.
                        val path = uri.path
                        if (path.isNullOrBlank()) {
                            ToastUtil.show("文件路径为空")
                            return@launch
                        }
                        val file = File(path)
                        if (!file.isFile || !file.canRead()) {
                            ToastUtil.show("文件不存在或无法读取")
                            return@launch
                        }
                        FileProvider.getUriForFile(
                            activity,
                            activity.packageName + FILE_PROVIDER_SUFFIX,
                            file
                        )
                    }
                }

                val (shareFileName, mimeType) = withContext(Dispatchers.IO) {
                    val contentResolver = activity.contentResolver
                    // The provider's display name is only queried for content URIs; file URIs fall
                    // back to the fileName argument.
                    val displayName = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                        try {
                            contentResolver.query(
                                uri,
                                arrayOf(OpenableColumns.DISPLAY_NAME),
                                null,
                                null,
                                null
                            )?.use { cursor ->
                                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
                            }
                        } catch (e: Exception) {
                            LogUtils.log(TAG, "读取文件名失败：${e.message}")
                            null
                        }
                    } else {
                        null
                    }

                    // Path separators are stripped so only the last segment remains, e.g.
                    // "a/b\c.pdf" becomes "c.pdf". A blank result, "." or ".." becomes
                    // "download_file".
                    val safeName = displayName?.takeIf { it.isNotBlank() } ?: fileName
                    val safeBaseName = safeName.substringAfterLast('/').substringAfterLast('\\')
                        .let { value ->
                            if (value.isBlank() || value == "." || value == "..") {
                                "download_file"
                            } else {
                                value
                            }
                        }

                    val contentType = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                        try {
                            contentResolver.getType(uri)
                        } catch (e: Exception) {
                            LogUtils.log(TAG, "读取文件类型失败：${e.message}")
                            null
                        }
                    } else {
                        null
                    }
                    val resolvedMimeType = FileDownloadUtils.getMimeType(safeBaseName.lowercase())
                        .ifBlank { contentType.orEmpty() }
                        .ifBlank { FileDownloadUtils.getMimeType(fileName.lowercase()) }
                        .ifBlank { "*/*" }
                        .trim()
                        .lowercase()

                    safeBaseName to resolvedMimeType
                }
                // The activity may have finished during the IO work, so its state is checked again
                // before starting an activity.
                if (activity.isFinishing || activity.isDestroyed) return@launch

                // The same ClipData and read flag go on all three intents, so the URI grant
                // reaches whichever app is picked, whether it views or sends the file.
                val clipData = ClipData.newRawUri(shareFileName, targetUri)
                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(targetUri, mimeType)
                    this.clipData = clipData
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = mimeType
                    putExtra(Intent.EXTRA_STREAM, targetUri)
                    this.clipData = clipData
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The chooser lists viewers of viewIntent, and EXTRA_ALTERNATE_INTENTS adds the
                // share targets.
                val chooserIntent = Intent.createChooser(viewIntent, "打开或分享文件").apply {
                    putExtra(Intent.EXTRA_ALTERNATE_INTENTS, arrayOf(shareIntent))
                    this.clipData = clipData
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                activity.startActivity(chooserIntent)
            } catch (_: CancellationException) {
                // 协程取消时直接结束
                return@launch
            } catch (_: ActivityNotFoundException) {
                ToastUtil.show("没有可用于打开或分享文件的应用")
            } catch (_: SecurityException) {
                ToastUtil.show("无法读取或分享文件，请重新下载后重试")
            } catch (e: Exception) {
                // Any other failure, such as a missing FileProvider, is shown with its message.
                e.printStackTrace()
                ToastUtil.show("无法打开文件：${e.message}")
            }
        }
    }

    private fun reportInvalidUrl() {
        ToastUtil.show("下载地址无效")
    }

    private fun showErrorMessage(message: String) {
        ToastUtil.show(message)
    }

    /**
     * 从文件URL中提取文件名
     */
    fun getFileNameFromUrl(url: String): String {
        return try {
            val uri = url.toUri()
            val lastPathSegment = uri.lastPathSegment

            if (!lastPathSegment.isNullOrEmpty() && lastPathSegment.contains(".")) {
                lastPathSegment
            } else {
                "file_${System.currentTimeMillis()}"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "file_${System.currentTimeMillis()}"
        }
    }
}
