/*
 * Saves message settings by sending the caller's JSON text as the request body and returns the
 * settings response. Cancellation propagates, and other exceptions become error responses.
 */
package com.norvovia.api

import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun CoroutineScope.saveMsgSetting(json: String): BaseResponse<MsgSettingBean> {
    return try {
        // The string is sent unchanged with a UTF-8 JSON content type, so the caller must supply
        // well-formed JSON.
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        AppManager.getApiService().saveMsgSetting(body).withFailureMessage()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ensureActive()
        e.toRequestErrorResponse()
    }
}
