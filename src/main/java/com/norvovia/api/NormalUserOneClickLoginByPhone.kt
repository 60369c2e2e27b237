/*
 * Sends a one-click phone login request with the given login token and returns the cookie
 * response. Coroutine cancellation is rethrown so that callers stop normally. Any other exception
 * becomes an error response.
 */
package com.norvovia.api

import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.normalUserOneClickLoginByPhone(loginToken: String): BaseResponse<CookieBean> {
    return try {

        val map = HashMap<String, String>()
        map["loginToken"] = loginToken
        HttpParamsUtils.getHttpParams(map)
        val generalParams = HttpParamsUtils.getGeneralParams(map)

        AppManager.getApiService().oneClickLoginByPhone(generalParams)
       .withFailureMessage()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // If the scope was cancelled while the request failed, ensureActive throws here, so a
        // cancelled caller never receives an error response.
        ensureActive()
        e.toRequestErrorResponse()
    }
}
