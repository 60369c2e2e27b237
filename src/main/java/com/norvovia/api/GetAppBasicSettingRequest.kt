/*
 * Loads the app's basic settings as a BaseResponse of AppBasicSettingBean; exceptions become error
 * responses while cancellation propagates.
 */
package com.norvovia.api

import com.vellevik.lib_base.bean.AppBasicSettingBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

internal suspend fun AppManager.getAppBasicSettingRequest(): BaseResponse<AppBasicSettingBean> = try {
    AppManager.getApiService()
        .getAppBasicSetting()
        .withFailureMessage()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // Checked before converting, since a job cancelled while the call failed should end rather
    // than report an error.
    currentCoroutineContext().ensureActive()
    e.toRequestErrorResponse()
}
