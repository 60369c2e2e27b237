/*
 * Fetches one history topic for a live url, passing the caller's map through
 * HttpParamsUtils.getHttpParams. Any failure except cancellation is returned as an error
 * BaseResponse.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.topicInfoByLiveUrlRequest(
    body: HashMap<String, String?>
): BaseResponse<HistoryTopicBean> {
    return try {
        AppManager.getApiService().getTopicInfoByLiveUrl(
                HttpParamsUtils.getHttpParams(
                    body
                )
            ).withFailureMessage()
    } catch (cause: CancellationException) {
        throw cause
    } catch (exception: Exception) {
        // If the scope's job is no longer active, this throws CancellationException instead of
        // building an error response.
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
