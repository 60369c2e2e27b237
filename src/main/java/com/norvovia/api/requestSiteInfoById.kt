/*
 * Fetches live-room site info by running the caller's body through HttpParamsUtils and sending it
 * with HomeManager.api. Any failure other than cancellation comes back as an error BaseResponse
 * instead of being thrown.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.requestSiteInfoById(
    body: HashMap<String, String>
): BaseResponse<LiveRoomInfoBean> {
    return try {
        val response = HomeManager.api
            .getSiteInfoById(HttpParamsUtils.getHttpParams(body))
        response.withFailureMessage()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Throws if the scope is already cancelled, so a failure caused by cancellation is not
        // reported as a request error.
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
