/*
 * Fetches a ShopSwitchBean from the API service's isAppMallOpen call and builds the request with
 * HttpParamsUtils.getGeneralParams, not the getHttpParams used by the other calls; exceptions
 * other than cancellation become an error BaseResponse.
 */
package com.norvovia.api

import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.utils.HttpParamsUtils
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun AppManager.isAppMallOpen(body: HashMap<String, String>): BaseResponse<ShopSwitchBean> {
    return try {
        AppManager.getApiService()
            .isAppMallOpen(HttpParamsUtils.getGeneralParams(body))
            .withFailureMessage()
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the generic Exception catch, which would otherwise
        // swallow it.
        throw error
    } catch (error: Exception) {
        currentCoroutineContext().ensureActive()
        error.toRequestErrorResponse()
    }
}
