/*
 * Reads the broadcast reminder switch for the given body and returns a BaseResponse of
 * BroadcastReminderSwitchBean; exceptions other than cancellation become an error response.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.BroadcastReminderSwitchBean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.HashMap
import java.util.concurrent.CancellationException

internal suspend fun AppManager.getAppBroadcastReminderSwitchRequest(
    body: HashMap<String, String>,
): BaseResponse<BroadcastReminderSwitchBean> = try {
    // The body is sent as given, without the common http params.
    AppManager.getApiService()
        .getBroadcastReminderSwitch(body)
        .withFailureMessage()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // If the coroutine was cancelled while the request failed, this throws CancellationException,
    // so a cancelled caller gets no error response.
    currentCoroutineContext().ensureActive()
    e.toRequestErrorResponse()
}
