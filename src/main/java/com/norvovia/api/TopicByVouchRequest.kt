/*
 * Fetches a list of history topics for the given vouch parameters, which pass through
 * HttpParamsUtils.getHttpParams first. The list may be null, and non-cancellation failures come
 * back as an error BaseResponse.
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

suspend fun CoroutineScope.topicByVouchRequest(
    body: HashMap<String, String?>
): BaseResponse<List<HistoryTopicBean>?> {
    return try {
        AppManager.getApiService()
                .getTopicByVouch(HttpParamsUtils.getHttpParams(body)).withFailureMessage()
    } catch (cause: CancellationException) {
        // This catch must come before the generic one, which would otherwise swallow cancellation.
        throw cause
    } catch (exception: Exception) {
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
