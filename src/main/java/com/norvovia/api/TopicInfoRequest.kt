package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.topicInfoRequest(topicId: String?): BaseResponse<Any> {
    return try {
        // This map is sent as is, without HttpParamsUtils.getHttpParams; a null topicId is kept as
        // a null value.
        withFailureMessage(
            AppManager.apiService
                .getTopicInfo(mapOf("topicId" to topicId))
        )
    } catch (cause: CancellationException) {
        throw cause
    } catch (exception: Exception) {
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
