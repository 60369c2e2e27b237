package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

suspend fun CoroutineScope.topicInfoRequest(topicId: String?): BaseResponse<Any> {
    return try {
        // This map is sent as is, without HttpParamsUtils.getHttpParams; a null topicId is kept as
        // a null value.
        // Through LiveApi's default-argument bridge, which sends the WebView's default User-Agent.
        suspendCoroutineUninterceptedOrReturn<BaseResponse<Any>> { continuation ->
            LiveApi.DefaultImpls.getTopicInfoDefault(AppManager.getApiService(), mapOf("topicId" to topicId), "", continuation, 2, null)
        }.withFailureMessage()
    } catch (cause: CancellationException) {
        throw cause
    } catch (exception: Exception) {
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
