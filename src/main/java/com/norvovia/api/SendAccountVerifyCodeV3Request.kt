/*
 * Sends an account verification code through the API service and returns a BaseResponse, turning
 * any failure other than cancellation into an error response instead of throwing.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.utils.HttpParamsUtils
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.sendAccountVerifyCodeV3Request(body: HashMap<String, String>): BaseResponse<Any> =
    try {
        AppManager.getApiService().sendAccountVerifyCode(HttpParamsUtils.getHttpParams(body))
            .withFailureMessage()
    } catch (e: CancellationException) {
        // Rethrown before the general catch so that cancelling the coroutine stops the caller
        // rather than becoming an error response.
        throw e
    } catch (e: Exception) {
        ensureActive()
        e.toRequestErrorResponse()
    }
