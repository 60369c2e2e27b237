/*
 * Requests a login verification code by SMS and returns the server's string payload in a
 * BaseResponse; exceptions other than cancellation come back as an error response.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.utils.HttpParamsUtils
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.sendSmsCodeV2Request(body: HashMap<String, String>): BaseResponse<String> =
    try {
        AppManager.getApiService().sendLoginVerifyCode(HttpParamsUtils.getHttpParams(body)).withFailureMessage()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // ensureActive throws if the scope was cancelled in the meantime, so a cancelled caller
        // never receives an error response.
        ensureActive()
        e.toRequestErrorResponse()
    }
