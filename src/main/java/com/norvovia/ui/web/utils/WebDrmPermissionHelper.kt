/*
 * Decides WebView permission requests that include the protected media resource. It grants only
 * that resource when the host fragment and its activity are still live, and denies the request
 * otherwise. Each decision logs a start event before the grant or deny callback and a returned or
 * error event after it. Events are uploaded on the IO dispatcher through the fragment's lifecycle
 * scope, so they are dropped once the fragment is gone.
 */
package com.norvovia.ui.web.utils

import android.os.SystemClock
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.uploadtool.LogUploadInfoUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * WebView DRM 权限请求处理器
 *
 * 处理 Protected Media (DRM) 资源请求：
 * - 弱引用 Fragment，避免内存泄漏
 * - 记录授权结果到远程日志
 */
@MainThread
class WebDrmPermissionHelper(
    fragment: Fragment,
    private val engine: String
) {
    private val fragmentRef = WeakReference(fragment)

    companion object {
        const val PROTECTED_MEDIA_RESOURCE = "android.webkit.resource.PROTECTED_MEDIA_ID"
    }

    /**
     * 处理权限请求
     *
     * @return true 如果处理了该请求
     */
    fun handlePermissionRequest(
        resources: Array<String>,
        grant: (Array<String>) -> Unit,
        deny: () -> Unit
    ): Boolean {
        // Requests without the protected media resource return false, so the caller can handle
        // them some other way.
        if (PROTECTED_MEDIA_RESOURCE !in resources) return false

        val fragment = fragmentRef.get()
        val activity = fragment?.activity

        // A mixed request, such as protected media plus camera, fails the last check and is denied
        // as a whole.
        val canGrant = fragment != null && fragment.isAdded && fragment.view != null &&
            activity != null && !activity.isFinishing && !activity.isDestroyed &&
            resources.all { it == PROTECTED_MEDIA_RESOURCE }
        val reason = if (canGrant) "grant" else "deny"

        val t0 = SystemClock.elapsedRealtime()
        record("${reason}_start")

        return try {
            if (canGrant) {
                // 只授权 DRM 资源
                grant(arrayOf(PROTECTED_MEDIA_RESOURCE))
            } else {
                deny()
            }

            val cost = SystemClock.elapsedRealtime() - t0
            record("${reason}_returned elapsedMs=$cost")
            true
        } catch (e: Exception) {
            LogUtils.i("WebDrmPermission", "$reason 失败: ${e.message}")
            record("${reason}_error:${e.javaClass.simpleName}")
            // Still returns true after a failing callback, because the request was taken on here.
            true
        }
    }

    private fun record(result: String) {
        fragmentRef.get()?.lifecycleScope?.launch(Dispatchers.IO) {
            runCatching {
                LogUploadInfoUtils.uploadInfo(7012, "0", 0L, "$engine-DRM_ERROR，$result")
            }.onFailure { e ->
                LogUtils.i("WebDrmPermission", "日志记录失败: ${e.message}")
            }
        }
    }
}
