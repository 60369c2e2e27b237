/*
 * Fetches the topic list. Unlike the other helpers here, it passes getTopicList a fixed absolute
 * URL along with the params built from body, then applies withFailureMessage.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.TopicBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.requestTopicList(
    body: HashMap<String, String>
): BaseResponse<List<TopicBean>> {
    return try {
        // The endpoint is fixed in this call, so changing its host or path means editing the
        // string passed here.
        val response = HomeManager.api
            .getTopicList(
                "https://live-gw.example/datalive/v1/h5/es/topics/getTopicList",
                HttpParamsUtils.getHttpParams(body)
            )
        response.withFailureMessage()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A cancelled scope throws here instead of getting an error response.
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
