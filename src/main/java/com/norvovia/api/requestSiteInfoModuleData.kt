/*
 * Loads site module data in the same way: params are built from body, one call goes to
 * HomeManager.api, and the reply is passed through withFailureMessage.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.requestSiteInfoModuleData(
    body: HashMap<String, String>
): BaseResponse<SiteInfoModuleBean> {
    return try {
        val response = HomeManager.api
            .getSiteInfoModuleData(HttpParamsUtils.getHttpParams(body))
        response.withFailureMessage()
    } catch (exception: CancellationException) {
        // Rethrowing keeps coroutine cancellation working; catching it here would let a cancelled
        // caller carry on with an error result.
        throw exception
    } catch (exception: Exception) {
        ensureActive()
        exception.toRequestErrorResponse()
    }
}
