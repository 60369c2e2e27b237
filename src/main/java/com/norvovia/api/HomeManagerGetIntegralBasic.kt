/*
 * Loads basic integral data from HomeManager.api with parameters prepared by HttpParamsUtils,
 * returning a BaseResponse for both success and ordinary failure.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.IntegralBasicBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

suspend fun getIntegralBasicResponse(body: HashMap<String, String?>): BaseResponse<IntegralBasicBean> =
    coroutineScope {
        try {
            val sites = HomeManager.api
            sites.getIntegralBasic(HttpParamsUtils.getHttpParams(body)).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ensureActive()
            e.toRequestErrorResponse()
        }
    }
