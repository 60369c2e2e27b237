/*
 * Fetches the topic category list. On success the list arrives inside the BaseResponse, and on a
 * thrown error the caller gets an error response rather than an exception.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.CategoryBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.requestTopicCategory(
    body: HashMap<String, String>
): BaseResponse<List<CategoryBean>> {
    return try {
        val response = HomeManager.api
            .getTopicCategory(HttpParamsUtils.getHttpParams(body))
        response.withFailureMessage()
    } catch (exception: CancellationException) {
        // Cancellation is caught first because the general Exception handler below would otherwise
        // swallow it.
        throw exception
    } catch (exception: Exception) {
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
