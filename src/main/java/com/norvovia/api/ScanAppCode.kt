/*
 * Submits a scan-code request built from the caller's map by the general parameter builder and
 * returns the response. Cancellation propagates, and other exceptions become error responses if
 * the scope is still active.
 */
package com.norvovia.api

import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.utils.HttpParamsUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.scanAppCode(body: java.util.HashMap<String, String?>): BaseResponse<MsgSettingBean> {
    return try {
        // Unlike the login calls, the map here may hold null values.
        val generalParams = HttpParamsUtils.getGeneralParams(body)
        AppManager.getApiService().scanAppCode(generalParams).withFailureMessage()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ensureActive()
        e.toRequestErrorResponse()
    }
}
