/*
 * Calls the API service's hasInviteRelation with no parameters and returns its Boolean in a
 * BaseResponse; failures other than cancellation come back as an error response.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun AppManager.hasInviteRelation(): BaseResponse<Boolean> {
    return try {
        AppManager.getApiService()
            .hasInviteRelation()
            .withFailureMessage()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        currentCoroutineContext().ensureActive()
        // Reached only while the coroutine is still active.
        error.toRequestErrorResponse()
    }
}
