/*
 * Retrieves the in-use template via HomeManager.api and maps thrown exceptions, other than
 * cancellation, to an error BaseResponse built by toRequestErrorResponse.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

suspend fun getInuseTemplateResponse(body: HashMap<String, String?>): BaseResponse<InuseTemplateBean> =
    coroutineScope {
        try {
            val sites = HomeManager.api
            sites.getInuseTemplate(HttpParamsUtils.getHttpParams(body)).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When the failure coincides with cancellation of this scope, this throws
            // CancellationException, so no error response is returned.
            ensureActive()
            e.toRequestErrorResponse()
        }
    }
