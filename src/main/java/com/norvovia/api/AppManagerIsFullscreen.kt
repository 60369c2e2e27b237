/*
 * Queries the API service's isFullscreen call with parameters built by
 * HttpParamsUtils.getHttpParams and returns its Boolean in a BaseResponse, turning failures other
 * than cancellation into an error response.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.utils.HttpParamsUtils
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun AppManager.isFullscreen(body: HashMap<String, String>): BaseResponse<Boolean> {
    return try {
        AppManager.getApiService()
            .isFullscreen(HttpParamsUtils.getHttpParams(body))
            .withFailureMessage()
    } catch (error: CancellationException) {
        // Must stay above the Exception catch, because CancellationException is itself an
        // Exception and would otherwise be converted.
        throw error
    } catch (error: Exception) {
        // Catches a cancellation that surfaced as a different exception type.
        currentCoroutineContext().ensureActive()
        error.toRequestErrorResponse()
    }
}
