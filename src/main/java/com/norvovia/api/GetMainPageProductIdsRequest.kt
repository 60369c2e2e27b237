/*
 * Requests the main page product ids as a list of strings. Parameters are built by
 * HttpParamsUtils, cancellation is rethrown, and other exceptions are mapped to an error
 * BaseResponse.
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

internal suspend fun HomeManager.getMainPageProductIdsRequest(body: HashMap<String, String>): BaseResponse<List<String>> {
    return try {
        val response = api.getMainPageProductIds(HttpParamsUtils.getHttpParams(body))
        response.withFailureMessage()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // If the coroutine was cancelled meanwhile, this throws cancellation instead of returning
        // the error response.
        currentCoroutineContext().ensureActive()
        exception.toRequestErrorResponse()
    }
}
