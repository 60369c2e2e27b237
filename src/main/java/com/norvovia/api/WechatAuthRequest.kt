/*
 * Sends a WeChat authorization code, wrapped by HttpParamsUtils, to the wechatAuth endpoint and
 * returns a CookieBean response; failures other than cancellation return as an error response.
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

suspend fun CoroutineScope.wechatAuthRequest(
    code: String,
): BaseResponse<CookieBean> = try {
    AppManager.getApiService().wechatAuth(
        HttpParamsUtils.getHttpParams(
            hashMapOf(
                "code" to code,
            )
        )
    ).withFailureMessage()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // Checked before building the error, so a cancelled scope ends with CancellationException
    // instead of an error response.
    ensureActive()
    e.toRequestErrorResponse()
}
