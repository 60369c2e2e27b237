/*
 * Requests topic viewing history from the API service after passing the map through
 * HttpParamsUtils.getHttpParams, and returns any failure other than cancellation as an error
 * BaseResponse instead of throwing it.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.utils.HttpParamsUtils
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun AppManager.getTopicViewingHistory(body: HashMap<String, String>): BaseResponse<List<HistoryTopicBean>> {
    return try {
        AppManager.getApiService()
            .getTopicViewingHistory(HttpParamsUtils.getHttpParams(body))
            .withFailureMessage()
    } catch (error: CancellationException) {
        // Rethrown so that cancellation reaches the caller rather than becoming an error response.
        throw error
    } catch (error: Exception) {
        // Throws here if the coroutine was cancelled while the request failed.
        currentCoroutineContext().ensureActive()
        error.toRequestErrorResponse()
    }
}
