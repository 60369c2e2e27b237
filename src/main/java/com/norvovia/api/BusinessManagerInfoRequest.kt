/*
 * Fetches business manager info with no arguments and wraps it in a BaseResponse; any exception
 * except cancellation becomes an error response.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.BusinessManagerInfoBean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

internal suspend fun AppManager.businessManagerInfoRequest(): BaseResponse<BusinessManagerInfoBean> = try {
    AppManager.getApiService()
        .getBusinessManagerInfo()
        .withFailureMessage()
} catch (e: CancellationException) {
    // Cancellation must escape so structured concurrency can stop the caller.
    throw e
} catch (e: Exception) {
    currentCoroutineContext().ensureActive()
    e.toRequestErrorResponse()
}
