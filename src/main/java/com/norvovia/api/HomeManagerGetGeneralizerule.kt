/*
 * Fetches the generalize rule through HomeManager.api, so a failed request yields an error
 * BaseResponse while cancellation still ends the calling coroutine.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.GeneralizeruleBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

suspend fun getGeneralizeruleResponse(body: HashMap<String, String?>): BaseResponse<GeneralizeruleBean> =
    coroutineScope {
        // Everything in this try, including building the parameters, is caught below, so any
        // thrown exception becomes an error response.
        try {
            val sites = HomeManager.api
            sites.getGeneralizeRule(HttpParamsUtils.getHttpParams(body)).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // coroutineScope supplies the scope this check needs, and a cancelled scope throws
            // here.
            ensureActive()
            e.toRequestErrorResponse()
        }
    }
