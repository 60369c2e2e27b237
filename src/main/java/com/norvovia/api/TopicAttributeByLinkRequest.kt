/*
 * Looks up topic attributes for one link, sent as a one-entry map through
 * HttpParamsUtils.getHttpParams. Failures other than cancellation come back as an error
 * BaseResponse.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.TopicAttributeByLinkBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.topicAttributeByLinkRequest(
    link: String?
): BaseResponse<TopicAttributeByLinkBean> {
    return try {
        AppManager.getApiService().getTopicAttributeByLink(
                HttpParamsUtils.getHttpParams(HashMap<String, String?>().apply {
                    // A null link is kept as a null value.
                    put("link", link)
                })
            ).withFailureMessage()
    } catch (cause: CancellationException) {
        throw cause
    } catch (exception: Exception) {
        // Throws if the scope was cancelled meanwhile, so cancellation takes priority over the
        // error.
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
