/*
 * Requests store settings by converting body through HttpParamsUtils, then returns the API reply
 * after withFailureMessage.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.StoreSettingBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.requestStoreSetting(
    body: HashMap<String, String>
): BaseResponse<StoreSettingBean> {
    return try {
        val response = HomeManager.api
            .getStoreSetting(HttpParamsUtils.getHttpParams(body))
        response.withFailureMessage()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // ensureActive runs before the error result is built, so an exception raised in a
        // cancelled scope ends as cancellation.
        ensureActive()
        // Any other exception becomes a failure BaseResponse for the caller.
        exception.toRequestErrorResponse()
    }
}
