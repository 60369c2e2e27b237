/*
 * Shares a local file through the system share chooser, launched from the top activity that
 * ActivityStackManager reports. The file becomes a FileProvider content URI, which goes into both
 * the extras and the ClipData, and read access is granted before the chooser starts. Any exception
 * is caught and only logged, so callers never learn that a share failed.
 */
package com.norvovia.utils

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.LogUtils
import java.io.File

/**
 * Describe: 分享日志文件
 *
 */
object ShareLogFile2Wechat {
    private const val TAG = "ShareLogFile2Wechat==>"

    /**
     * Gives a read grant on the URI to each package that resolves the send intent. If the grant
     * fails for one package, the failure is logged and the loop moves on.
     */
    private fun grantShareUriPermissions(intent: Intent, uri: Uri) {
        val packageManager = AppContextHolder2.getContext().packageManager
        val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        resInfoList.forEach { resolveInfo ->
            val packageName = resolveInfo.activityInfo?.packageName ?: return@forEach
            runCatching {
                AppContextHolder2.getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.onFailure {
                LogUtils.i(TAG, "grantShareUriPermissions failed: ${it.message}")
            }
        }
    }

    /**
     * 分享日志文件
     */
    fun shareFile2Wechat(file: File, desc: String = "日志文件", mimeType: String = "text/plain") {
        runCatching {
            val activity = ActivityStackManager.currentActivity()
            // Silently does nothing when no live activity is on top or the file is missing.
            // Because runCatching is inline, this return leaves shareFile2Wechat itself.
            if (activity == null || activity.isFinishing || !file.exists()) return
            val uri =
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = mimeType
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.putExtra(Intent.EXTRA_SUBJECT, file.name)
            intent.putExtra(Intent.EXTRA_TEXT, desc)
            intent.clipData = ClipData.newUri(activity.contentResolver, file.name, uri)
            // 授予可接收该分享的应用读取 URI 的权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            grantShareUriPermissions(intent, uri)
            val chooserIntent = Intent.createChooser(intent, "分享日志文件")
            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(chooserIntent)
        }.onFailure {
            LogUtils.i(TAG, "shareFile2Wechat failed: ${it.message}")
        }
    }
}
