/*
 * Sends an account change through the API service and returns a CookieBean response; failures
 * other than cancellation come back as an error response instead of a thrown exception.
 */
package com.norvovia.api

import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.utils.HttpParamsUtils
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.HashMap
import java.util.concurrent.CancellationException

internal suspend fun AppManager.accountChangedRequest(
    body: HashMap<String, String>,
): BaseResponse<CookieBean> = try {
    AppManager.getApiService()
        .accountChanged(HttpParamsUtils.getHttpParams(body))
        .withFailureMessage()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // A cancelled coroutine throws here instead of returning an error response.
    currentCoroutineContext().ensureActive()
    e.toRequestErrorResponse()
}
