/*
 * Posts an app-link match request and returns the match result. If the request fails and the
 * body's link contains both marker phrases, a toast shows the server code and message. The
 * clipboard helper is then asked to read again before the failure response is returned.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.vellevik.lib_base.utils.ClipboardHelper
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.bean.AppMatchLinkBean
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.onAppMatchLink(body: java.util.HashMap<String, String>): BaseResponse<AppMatchLinkBean> {
    return try {
        val apiService = AppManager.getApiService()
        val response = apiService.matchAppLink(body)

        // Only failed responses whose body has a link key reach this check. A null value counts as
        // empty text, which can never match.
        if (!response.isSuccess && body.containsKey("link")) {
            val link = body["link"] ?: ""
            if (link.contains("复制文案到") && link.contains("app打开观看")) {
                ToastUtil.showToast("口令失败:code = " + response.code + " msg = " + response.msg)
                ClipboardHelper.INSTANCE.readClipboard(true)
            }
        }
        response.withFailureMessage()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ensureActive()
        e.toRequestErrorResponse()
    }
}
