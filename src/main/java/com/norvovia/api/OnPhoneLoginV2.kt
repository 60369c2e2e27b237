/*
 * Sends a phone login using the caller's field map, passed through the shared parameter builder,
 * and returns the cookie response. Cancellation propagates, and other exceptions become error
 * responses while the scope is active.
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

/*
* 手机号登录
* */
suspend fun CoroutineScope.onPhoneLoginV2(body: java.util.HashMap<String, String>): BaseResponse<CookieBean> {
    return try {
        // This function adds no keys itself; the caller must fill the map before calling.
        val httpParams = HttpParamsUtils.getHttpParams(body)
        AppManager.getApiService().loginByPhone(httpParams)
       .withFailureMessage()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ensureActive()
        e.toRequestErrorResponse()
    }
}
