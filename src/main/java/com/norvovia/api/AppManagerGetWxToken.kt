/*
 * Requests the token from the API service and sends the caller's map with no HttpParamsUtils step,
 * unlike the other calls here; exceptions other than cancellation become an error BaseResponse.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.WxTokenBean
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun AppManager.getWxToken(body: Map<String, String>): BaseResponse<WxTokenBean> {
    return try {
        AppManager.getApiService()
            .getWxToken(body)
            .withFailureMessage()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Throws CancellationException if the job was cancelled, so a cancelled caller does not
        // receive an error response.
        currentCoroutineContext().ensureActive()
        error.toRequestErrorResponse()
    }
}
