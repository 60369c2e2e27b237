/*
 * Requests follow info from HomeManager.api after passing the body through
 * HttpParamsUtils.getHttpParams, and converts ordinary failures into a BaseResponse rather than
 * throwing.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.FollowInfoBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

suspend fun getFollowInfoResponse(body: HashMap<String, String?>): BaseResponse<FollowInfoBean> =
    coroutineScope {
        try {
            val sites = HomeManager.api
            sites.getFollowInfo(HttpParamsUtils.getHttpParams(body)).withFailureMessage()
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation keep propagating instead of becoming an error response.
            throw e
        } catch (e: Exception) {
            // If this scope was cancelled, the call throws here rather than returning an error.
            ensureActive()
            e.toRequestErrorResponse()
        }
    }
