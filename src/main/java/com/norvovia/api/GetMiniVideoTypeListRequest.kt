/*
 * Loads mini video categories as CategoryBean items from the host in domainUrl. It appends
 * /liveajax/GetMiniVideoTypeList and calls api.getCategoryList with that URL and the body
 * converted by HttpParamsUtils. Cancellation propagates, and other exceptions become an error
 * BaseResponse.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.CategoryBean
import com.norvovia.utils.HttpParamsUtils
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun HomeManager.getMiniVideoTypeListRequest(domainUrl: String?, body: HashMap<String, String>): BaseResponse<List<CategoryBean>> {
    return try {
        val requestUrl = domainUrl?.trimEnd(*charArrayOf()) + "/liveajax/GetMiniVideoTypeList"
        val response = api.getCategoryList(
            requestUrl,
            HttpParamsUtils.getHttpParams(body)
        )
        // withFailureMessage runs inside the try as well, so an exception it throws is mapped the
        // same way as a network failure.
        response.withFailureMessage()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        currentCoroutineContext().ensureActive()
        exception.toRequestErrorResponse()
    }
}
