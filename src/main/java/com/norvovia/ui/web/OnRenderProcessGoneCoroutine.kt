/*
 * Offers a reload after the WebView's render process is gone. On the main thread, it shows a
 * dialog from the owning fragment's activity. Confirming refreshes through the client, and
 * cancelling shows a toast and reloads the page with a message.
 */
package com.norvovia.ui.web

import androidx.fragment.app.Fragment
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.dialog.MessageDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WebView渲染进程异常处理
 */
internal class OnRenderProcessGoneCoroutine(private val owner: Fragment, private val client: NewWebViewClient) {

    suspend fun start() {
        // 确保在主线程更新UI
        withContext(Dispatchers.Main) {
            try {
                // requireActivity throws if the fragment is not attached; the catch below then
                // only logs, so no dialog appears.
                val activity = owner.requireActivity()
                MessageDialog.showStyledMessage(
                    activity,
                    "页面加载异常",
                    "页面渲染进程出现问题，是否重新加载页面？",
                    "重新加载",
                    "取消",
                    onConfirm = { client.refreshAfterRenderProcessGone() },
                    onCancel = {
                        ToastUtil.m("页面加载异常，请手动刷新")
                        client.reloadPage("页面加载异常") }
                )
            } catch (e: Exception) {
                LogUtils.i(client.getLogTag(), "onRenderProcessGone 处理异常: ${e.message}")
            }
        }
    }
}
