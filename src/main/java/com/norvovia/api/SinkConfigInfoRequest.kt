/*
 * Fetches sink config info from a url the caller supplies. Any failure other than cancellation
 * comes back as an error BaseResponse instead of being thrown.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.uploadtool.SinkConfigInfoUrlBean
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.sinkConfigInfoRequest(
    url: String,
    body: HashMap<String, String?>
): BaseResponse<SinkConfigInfoUrlBean> {
    return try {
        // Unlike the topic requests, the body goes out without HttpParamsUtils.
        AppManager.getApiService().getSinkConfigInfo(url, body).withFailureMessage()
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation still stops the coroutine.
        throw cause
    } catch (exception: Exception) {
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
