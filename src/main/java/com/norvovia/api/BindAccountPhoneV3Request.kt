/*
 * Sends the authorization, phone and code to the API service's bindAccountPhone and returns a
 * Boolean BaseResponse; exceptions other than cancellation become an error response.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.utils.HttpParamsUtils
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.HashMap
import java.util.concurrent.CancellationException

internal suspend fun AppManager.bindAccountPhoneV3Request(
    authorization: String,
    phone: String,
    code: String,
): BaseResponse<Boolean> = try {
    // The extra params are built from an empty map; phone and code travel as separate arguments.
    AppManager.getApiService()
        .bindAccountPhone(authorization, phone, code, HttpParamsUtils.getHttpParams(HashMap<String, String?>()))
        .withFailureMessage()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    currentCoroutineContext().ensureActive()
    e.toRequestErrorResponse()
}
